/*
 * Jackson module that attaches serializers and deserializers to domain and Spring Data types
 * through mix-ins, so those classes need no Jackson annotations themselves. Global and folder
 * variable containers get masked output, while variables and value provider configurations use the
 * CI serializer pair. Password string variables get field-level handling, and pages use
 * PageSerializer.
 */
package com.torrotro.xlrelease.serialization;

import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.ValueProviderConfiguration;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.serialization.domain.CiSerializingJsonMixin;
import com.torrotro.xlrelease.serialization.domain.MaskedCiSerializingJsonMixin;
import com.torrotro.xlrelease.serialization.domain.PageSerializingJsonMixin;
import com.torrotro.xlrelease.serialization.domain.PasswordStringVariableJsonMixin;

import org.springframework.data.domain.Page;

import tools.jackson.databind.JacksonModule;
import tools.jackson.databind.module.SimpleModule;

public class XLReleaseJacksonModule extends SimpleModule {
    public XLReleaseJacksonModule() {
        super("xl-release");
    }

    @Override
    public void setupModule(final JacksonModule.SetupContext context) {
        // Registers whatever the SimpleModule base holds before the mix-ins are added.
        super.setupModule(context);

        context.setMixIn(GlobalVariables.class, MaskedCiSerializingJsonMixin.class);
        context.setMixIn(FolderVariables.class, MaskedCiSerializingJsonMixin.class);
        context.setMixIn(Variable.class, CiSerializingJsonMixin.class);
        context.setMixIn(ValueProviderConfiguration.class, CiSerializingJsonMixin.class);
        context.setMixIn(PasswordStringVariable.class, PasswordStringVariableJsonMixin.class);
        context.setMixIn(Page.class, PageSerializingJsonMixin.class);

        // ReportFilter is looked up by name so this module still loads without it; when the class
        // is absent its mix-in is simply skipped.
        try {
            context.setMixIn(Class.forName("com.torrotro.xlrelease.reports.filters.ReportFilter"), CiSerializingJsonMixin.class);
        } catch (ClassNotFoundException ignore) {
            // ReportFilter may not be on the classpath
        }
    }
}
