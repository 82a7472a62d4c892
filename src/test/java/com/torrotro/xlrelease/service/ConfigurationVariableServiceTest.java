/*
 * Checks that replaceFromUsagePoint copies a variable's value into the release property mapped to
 * it and drops that mapping. It also checks that asking for a key no variable has throws
 * LogFriendlyNotFoundException.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.domain.variables.reference.VariableMappingUsagePoint;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.repository.CiProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import scala.jdk.javaapi.CollectionConverters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConfigurationVariableServiceTest {

    @Test
    void aMappedPropertyGetsTheValueOfItsVariable() {
        Release release = Type.valueOf(Release.class).getDescriptor().newInstance("Applications/Release1");
        // The mapping is a mutable copy because the service is expected to remove the entry.
        release.setVariableMapping(new HashMap<>(Map.of("scriptUserPassword", "${secret}")));
        PasswordStringVariable secret = Type.valueOf(PasswordStringVariable.class).getDescriptor().newInstance("Applications/Release1/Variable1");
        secret.setKey("secret");
        secret.setValue("s3cret");
        // orElseThrow fails the test early if the release type has no such property.
        VariableMappingUsagePoint usagePoint = new VariableMappingUsagePoint(release, "scriptUserPassword", CiProperty.of(release, "scriptUserPassword").orElseThrow());

        // The service takes a Scala Seq, so the Java list is converted first.
        ConfigurationVariableService.replaceFromUsagePoint("secret", usagePoint, CollectionConverters.asScala(List.<Variable>of(secret)).toSeq());
        assertEquals("s3cret", release.getScriptUserPassword());
        assertFalse(release.getVariableMapping().containsKey("scriptUserPassword"));
        // The key other matches no variable in the list, so the lookup fails.
        assertThrows(LogFriendlyNotFoundException.class,
                () -> ConfigurationVariableService.replaceFromUsagePoint("other", usagePoint, CollectionConverters.asScala(List.<Variable>of(secret)).toSeq()));
    }
}
