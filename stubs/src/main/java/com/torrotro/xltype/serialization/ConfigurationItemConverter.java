/*
 * Stand-in for the maker's CI converter, which cannot be had here: reads CIs from a CiReader and
 * writes them to a CiWriter, driven by the descriptors. CI references met while reading are bound
 * afterwards by resolveReferences, to the CIs read here or to those of a repository.
 */
package com.torrotro.xltype.serialization;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.xml.bind.DatatypeConverter;

public class ConfigurationItemConverter {
    private final Map<String, ConfigurationItem> readCis = new HashMap<>();
    private final List<UnresolvedReference> unresolvedReferences = new ArrayList<>();
    private int remainingDepth;

    public ConfigurationItem readCi(CiReader reader) {
        Descriptor descriptor = Type.valueOf(reader.getType()).getDescriptor();
        ConfigurationItem ci = descriptor.newInstance(reader.getId());
        if (ci instanceof BaseConfigurationItem base) {
            base.set$token(reader.getToken());
            if (reader.getCiAttributes() != null) {
                base.set$ciAttributes(reader.getCiAttributes());
            }
        }
        if (ci.getId() != null) {
            readCis.put(ci.getId(), ci);
        }
        while (reader.hasMoreProperties()) {
            reader.moveIntoProperty();
            PropertyDescriptor property = descriptor.getPropertyDescriptor(reader.getCurrentPropertyName());
            if (property != null) {
                readProperty(ci, property, reader);
            }
            reader.moveOutOfProperty();
        }
        return ci;
    }

    private void readProperty(ConfigurationItem ci, PropertyDescriptor property, CiReader reader) {
        switch (property.getKind()) {
            case SET_OF_STRING, LIST_OF_STRING -> property.set(ci, reader.getStringValues());
            case MAP_STRING_STRING -> property.set(ci, reader.getStringMap());
            case CI -> {
                if (!reader.isCiReference()) {
                    property.set(ci, readCi(reader.moveIntoNestedProperty()));
                } else if (reader.getCiReference() != null) {
                    unresolvedReferences.add(new UnresolvedReference(ci, property, List.of(reader.getCiReference())));
                } else {
                    property.set(ci, null);
                }
            }
            case SET_OF_CI, LIST_OF_CI -> {
                CiListReader listReader = reader.getCurrentCiListReader();
                List<Object> elements = new ArrayList<>();
                boolean hasReferences = false;
                while (listReader.hasMoreChildren()) {
                    listReader.moveIntoChild();
                    if (listReader.isCiReference()) {
                        elements.add(listReader.getCiReference());
                        hasReferences = true;
                    } else {
                        elements.add(readCi(listReader.getCurrentCiReader()));
                    }
                    listReader.moveOutOfChild();
                }
                if (hasReferences) {
                    unresolvedReferences.add(new UnresolvedReference(ci, property, elements));
                } else {
                    property.set(ci, elements);
                }
            }
            default -> readStringProperty(ci, property, reader);
        }
    }

    protected void readStringProperty(ConfigurationItem ci, PropertyDescriptor property, CiReader reader) {
        property.set(ci, property.fromString(reader.getStringValue()));
    }

    /** Binds the references read so far: to a CI read by this converter, else to the repository's. */
    public void resolveReferences(Repository repository) {
        for (UnresolvedReference reference : unresolvedReferences) {
            List<ConfigurationItem> resolved = new ArrayList<>();
            for (Object element : reference.elements()) {
                resolved.add(element instanceof String id ? lookup(id, repository) : (ConfigurationItem) element);
            }
            Object value = reference.property().getKind() == PropertyKind.CI ? resolved.get(0) : resolved;
            reference.property().set(reference.ci(), value);
        }
        unresolvedReferences.clear();
    }

    private ConfigurationItem lookup(String id, Repository repository) {
        ConfigurationItem ci = readCis.get(id);
        if (ci == null && repository != null && repository.exists(id)) {
            ci = repository.read(id);
        }
        if (ci == null) {
            throw new IllegalArgumentException("Cannot resolve the reference to " + id);
        }
        return ci;
    }

    public void writeCi(ConfigurationItem ci, CiWriter writer) {
        writeCi(ci, writer, Integer.MAX_VALUE);
    }

    /** Writes the CI; nested CIs deeper than ciRefsFromLevel are written as references. */
    public void writeCi(ConfigurationItem ci, CiWriter writer, int ciRefsFromLevel) {
        if (ci instanceof ValidatedConfigurationItem validated) {
            ci = validated.getWrapped();
        }
        writer.startCi(ci.getType().toString(), ci.getId());
        if (ci instanceof BaseConfigurationItem base) {
            writer.token(base.get$token());
            writer.ciAttributes(base.get$ciAttributes());
        }
        writeValidationMessages(ci, writer);
        writeProperties(ci, writer, ciRefsFromLevel);
        writer.endCi();
    }

    protected void writeValidationMessages(ConfigurationItem ci, CiWriter writer) {
        if (ci instanceof ValidatedConfigurationItem validated) {
            writer.validationMessages(validated.getValidations());
        }
    }

    @SuppressWarnings("unchecked")
    protected void writeProperties(ConfigurationItem ci, CiWriter writer, int ciRefsFromLevel) {
        for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
            if (property.isTransient()) {
                continue;
            }
            Object value = property.get(ci);
            writer.startProperty(property.getName());
            remainingDepth = ciRefsFromLevel;
            switch (property.getKind()) {
                case SET_OF_STRING, LIST_OF_STRING -> writer.valuesAsStrings((Collection<String>) value);
                case MAP_STRING_STRING -> writer.mapAsStrings((Map<String, String>) value);
                case CI -> writeCiProperty(value, property, writer);
                case SET_OF_CI, LIST_OF_CI -> {
                    writer.startList();
                    if (value != null) {
                        for (Object element : (Collection<Object>) value) {
                            remainingDepth = ciRefsFromLevel;
                            writeCiProperty(element, property, writer);
                        }
                    }
                    writer.endList();
                }
                default -> writeStringProperty(value, property, writer);
            }
            writer.endProperty();
        }
    }

    protected void writeStringProperty(Object value, PropertyDescriptor property, CiWriter writer) {
        writer.valueAsString(toString(value));
    }

    /** A nested or contained CI is written in full while the depth allows, any other as a reference. */
    protected void writeCiProperty(Object value, PropertyDescriptor property, CiWriter writer) {
        ConfigurationItem ci = (ConfigurationItem) value;
        boolean inline = property.isNested() || (property.getKind() != PropertyKind.CI && property.isAsContainment());
        if (ci != null && inline && remainingDepth > 0) {
            writeCi(ci, writer, remainingDepth - 1);
        } else {
            writer.ciReference(ci == null ? null : ci.getId());
        }
    }

    protected static String toString(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return DatatypeConverter.printDateTime(calendar);
        } else if (value instanceof Enum<?> constant) {
            return constant.name();
        }
        return String.valueOf(value);
    }

    private record UnresolvedReference(ConfigurationItem ci, PropertyDescriptor property, List<Object> elements) {
    }
}
