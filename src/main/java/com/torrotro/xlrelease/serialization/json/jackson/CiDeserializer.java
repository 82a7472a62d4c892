package com.torrotro.xlrelease.serialization.json.jackson;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;
import com.torrotro.xltype.serialization.json.CiJsonReader;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.BeanProperty;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JavaType;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.node.ObjectNode;

/**
 * Reads a configuration item from its typed JSON form; without a "type" the declared type of the
 * target is taken. Passwords may come plain or encrypted. References to other items are resolved to
 * the items read with it, else to the stored items that the server sets (those of the releases and
 * the shared configurations).
 */
public class CiDeserializer extends ValueDeserializer<ConfigurationItem> {
    private static Repository references;

    private final JavaType targetType;

    public CiDeserializer() {
        this(null);
    }

    private CiDeserializer(JavaType targetType) {
        this.targetType = targetType;
    }

    public static void setReferences(Repository repository) {
        references = repository;
    }

    @Override
    public ValueDeserializer<?> createContextual(DeserializationContext context, BeanProperty property) {
        JavaType type = property == null ? context.getContextualType() : property.getType();
        return new CiDeserializer(type != null && type.isContainerType() ? type.getContentType() : type);
    }

    @Override
    public ConfigurationItem deserialize(JsonParser parser, DeserializationContext context) {
        ObjectNode json = (ObjectNode) context.readTree(parser);
        if (!json.has("type") && targetType != null) {
            json.put("type", Type.valueOf(targetType.getRawClass()).toString());
        }
        ConfigurationItemConverter converter = new ConfigurationItemConverter() {
            @Override
            protected void readStringProperty(ConfigurationItem ci, PropertyDescriptor property, CiReader reader) {
                String value = reader.getStringValue();
                if (property.isPassword() && value != null) {
                    property.set(ci, PasswordEncrypter.getInstance().ensureDecrypted(value));
                } else {
                    super.readStringProperty(ci, property, reader);
                }
            }
        };
        ConfigurationItem ci = converter.readCi(CiJsonReader.create(json.toString()));
        converter.resolveReferences(references);
        return ci;
    }
}
