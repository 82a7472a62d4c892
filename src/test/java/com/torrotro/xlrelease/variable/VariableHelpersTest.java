/*
 * Checks variable helpers without a database: keeping stored passwords when the mask is sent back,
 * scrubbing password values out of text, parsing ISO dates and converting property values to and
 * from the view, and moving variable ids under a container id.
 */
package com.torrotro.xlrelease.variable;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.utils.DateVariableUtils;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

import scala.Tuple2;

import static com.torrotro.xlrelease.utils.PasswordVerificationUtils.PASSWORD_MASK;
import static com.torrotro.xlrelease.utils.PasswordVerificationUtils.replacePasswordIfNeeded;
import static com.torrotro.xlrelease.utils.PasswordVerificationUtils.replacePasswordPropertiesInCiIfNeededJava;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VariableHelpersTest {
    /**
     * Container id used both for the test release and as the target of the id fix-up.
     */
    private static final String RELEASE = "Applications/Release1";

    @Test
    void maskedPasswordsKeepTheirStoredValues() {
        // The mask returns the stored value, while any other value replaces it.
        assertEquals("old", replacePasswordIfNeeded("old", PASSWORD_MASK()));
        assertEquals("new", replacePasswordIfNeeded("old", "new"));

        Release stored = release(password(RELEASE + "/Variable1", "s3cret"));
        stored.setScriptUserPassword("user-secret");
        // Variable1 matches a stored variable by id and gets "s3cret" back; Variable2 has no
        // stored match, so its masked value becomes null; the script user password is restored the
        // same way.
        Release incoming = release(password(RELEASE + "/Variable1", PASSWORD_MASK()), password(RELEASE + "/Variable2", PASSWORD_MASK()));
        incoming.setScriptUserPassword(PASSWORD_MASK());
        replacePasswordPropertiesInCiIfNeededJava(Optional.of(stored), incoming);
        assertEquals("user-secret", incoming.getScriptUserPassword());
        assertEquals("s3cret", incoming.getVariables().get(0).getValue());
        assertNull(incoming.getVariables().get(1).getValue());
    }

    @Test
    void passwordValuesOfUsedVariablesAreScrubbed() {
        // Only values of variables whose key is in the set are masked: "abc123" for token is
        // replaced, while "xyz" for other stays, and a disabled scrubber changes nothing.
        SensitiveValueScrubber scrubber = new SensitiveValueScrubber(Set.of("token"), Map.of("${token}", "abc123", "${other}", "xyz"));
        assertEquals("login with " + PASSWORD_MASK() + " and xyz", scrubber.scrubValues("login with abc123 and xyz"));
        assertEquals("abc123", SensitiveValueScrubber.disabled().scrubValues("abc123"));
    }

    @Test
    void datesAndViewValuesAreConverted() {
        assertEquals(new Date(0), DateVariableUtils.parseDate("1970-01-01T00:00:00Z"));
        // 02:00 at offset +01:00 is 01:00 UTC, which is 3,600,000 ms after the epoch; text that is
        // not an ISO date throws IllegalArgumentException.
        assertEquals(new Date(3_600_000), DateVariableUtils.parseDate("1970-01-01T02:00:00+01:00"));
        assertThrows(IllegalArgumentException.class, () -> DateVariableUtils.parseDate("tomorrow"));

        PropertyDescriptor password = Type.valueOf(PasswordStringVariable.class).getDescriptor().getPropertyDescriptor("value");
        PropertyDescriptor key = Type.valueOf(StringVariable.class).getDescriptor().getPropertyDescriptor("key");
        PropertyDescriptor requiresValue = Type.valueOf(StringVariable.class).getDescriptor().getPropertyDescriptor("requiresValue");
        // fromView returns a pair of variable reference and value: for the password value a
        // "${...}" string becomes a reference with no value, for the key it stays plain text, and
        // for the boolean "true" parses to true.
        assertEquals(new Tuple2<>("${secret}", null), VariableViewHelper.fromView(password, "${secret}", null));
        assertEquals(new Tuple2<>(null, "${text}"), VariableViewHelper.fromView(key, "${text}", null));
        assertEquals(new Tuple2<>(null, true), VariableViewHelper.fromView(requiresValue, "true", null));
        // toView shows the mask for a password, the reference for the boolean, and the plain value
        // "text" for the key even though a reference is also given.
        assertEquals(PASSWORD_MASK(), VariableViewHelper.toView(password, null, "s3cret", false));
        assertEquals("${flag}", VariableViewHelper.toView(requiresValue, "${flag}", false, false));
        assertEquals("text", VariableViewHelper.toView(key, "${other}", "text", false));
    }

    @Test
    void variableIdsAreFixedUpBelowTheContainer() {
        Variable own = password(RELEASE + "/Variable1", "a");
        Variable foreign = password("Applications/Release9/Variable1", "b");
        Variable moved = password("Applications/Release9/Variable7", "c");
        Variable fresh = password(null, "d");
        List<Variable> variables = new ArrayList<>(List.of(own, foreign, moved, fresh));
        // Variable1 already sits under the release and is kept; Variable7 from another release
        // keeps its last segment under the release; the foreign Variable1 would clash and gets a
        // new id; the one with no id gets a generated one.
        VariablePersistenceHelper.fixUpVariableIds(RELEASE, variables, new CiIdService());
        assertEquals(RELEASE + "/Variable1", own.getId());
        assertEquals(RELEASE + "/Variable7", moved.getId());
        assertTrue(foreign.getId().startsWith(RELEASE + "/Variable") && !foreign.getId().equals(own.getId()));
        assertTrue(fresh.getId().startsWith(RELEASE + "/Variable"));
    }

    private static Release release(Variable... variables) {
        Release release = create(Release.class, RELEASE);
        release.setVariables(List.of(variables));
        return release;
    }

    private static Variable password(String id, String value) {
        PasswordStringVariable variable = create(PasswordStringVariable.class, id);
        // The key is the last id segment, or "fresh" when there is no id.
        variable.setKey(id == null ? "fresh" : id.substring(id.lastIndexOf('/') + 1));
        variable.setValue(value);
        return variable;
    }

    private static <T extends ConfigurationItem> T create(Class<T> type, String id) {
        return Type.valueOf(type).getDescriptor().newInstance(id);
    }
}
