/*
 * fromView checks the type, builds an instance, fills it through the base class, then sets title,
 * folder and nested ids. toView fills the view through the base class and then replaces every set-
 * or list-of-items property with values from toViewValue. toViewValue recurses through collections
 * and contained items, so a nested item becomes a map of its own properties. toAnonymizedView
 * copies only four fields and no properties.
 */
package com.torrotro.xlrelease.views.converters;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.utils.IdUtils;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.IdType;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;
import com.torrotro.xlrelease.views.ConfigurationView;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Shared configurations to and from their views. Contained items become maps of their properties
 * (as the view sends them back), references to other configurations their view ids; every password
 * is masked.
 */
@Component
public class ConfigurationItemViewConverter extends BaseConfigurationItemViewConverter {

    @Autowired
    public ConfigurationItemViewConverter(ConfigurationRepository configurationRepository) {
        super(configurationRepository);
    }

    /** A title given beside the properties wins over the one among them. */
    public Configuration fromView(ConfigurationView view) {
        // view.type() is called only when the type string is non-null, so a missing type reaches
        // the check as null.
        Type type = view.getType() == null ? null : view.type();
        // Rejects a null type, a type outside Configuration and a virtual type with
        // IllegalArgumentException, before any instance is made.
        Preconditions.checkArgument(type != null && type.instanceOf(Type.valueOf(Configuration.class)) && !type.getDescriptor().isVirtual(),
                "Not a configuration type: %s", view.getType());
        // The new instance is filled from the view's properties before the title override below.
        Configuration configuration = newInstance(view);
        fillItem(configuration, view);
        if (view.getTitle() != null) {
            configuration.setTitle(view.getTitle());
        }
        // The folder id is copied even when null.
        configuration.setFolderId(view.getFolderId());
        // Contained items need ids for their masked passwords to be matched with the stored ones.
        IdUtils.createMissingNestedIds(configuration);
        return configuration;
    }

    public ConfigurationView toView(Configuration configuration) {
        ConfigurationView view = new ConfigurationView();
        fillView(view, configuration);
        view.setFolderId(configuration.getFolderId());
        // Only set and list of item properties are replaced; properties of other kinds keep what
        // fillView put in the view.
        getPropertyDescriptors(configuration.getType())
                .filter(pd -> pd.getKind() == PropertyKind.SET_OF_CI || pd.getKind() == PropertyKind.LIST_OF_CI)
                .forEach(pd -> view.getProperties().put(pd.getName(), toViewValue(pd, pd.get(configuration))));
        return view;
    }

    /** Only what tells the configurations apart: id, type, title and folder. */
    public ConfigurationView toAnonymizedView(Configuration configuration) {
        ConfigurationView view = new ConfigurationView();
        view.setId(configuration.getId());
        view.setType(configuration.getType().toString());
        view.setTitle(configuration.getTitle());
        view.setFolderId(configuration.getFolderId());
        return view;
    }

    private Object toViewValue(PropertyDescriptor pd, Object value) {
        // A collection becomes a list whose elements are each converted with the same descriptor.
        if (value instanceof Collection<?> items) {
            return items.stream().map(item -> toViewValue(pd, item)).toList();
        }
        // A referenced configuration (neither contained nor nested) becomes its view id; contained
        // or nested ones fall through to the map case.
        if (value instanceof Configuration reference && !pd.isAsContainment() && !pd.isNested()) {
            return IdType.CONFIGURATION.convertToViewId(reference.getId());
        }
        // Any other item becomes a map with id and type first, then every property converted
        // recursively with its own descriptor.
        if (value instanceof ConfigurationItem item) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", item.getId());
            map.put("type", item.getType().toString());
            getPropertyDescriptors(item.getType()).forEach(property -> map.put(property.getName(), toViewValue(property, property.get(item))));
            return map;
        }
        // Only a non-null password value is masked; a null password stays null, and all other
        // values pass through unchanged.
        return pd.isPassword() && value != null ? PasswordVerificationUtils.PASSWORD_MASK() : value;
    }
}
