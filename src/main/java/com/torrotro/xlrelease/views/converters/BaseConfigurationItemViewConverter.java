/*
 * Converts configuration items to and from their generic view form in both directions, using the
 * non-hidden property descriptors of the item's type. fillItem reads each property from the view
 * and converts it by property kind: it resolves CI references through the configuration
 * repository, builds CIs from inline maps, copies string sets and decrypts passwords, then writes
 * the value unless the property is read-only. fillView goes the other way, turning CI references
 * into view ids and masking passwords that are set. configurationItemFromMap and fillItem call
 * each other, so maps nested inside maps are converted recursively.
 */
package com.torrotro.xlrelease.views.converters;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.IdType;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;
import com.torrotro.xlrelease.views.BaseConfigurationItemView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

abstract class BaseConfigurationItemViewConverter {

    protected final ConfigurationRepository configurationRepository;

    @Autowired
    public BaseConfigurationItemViewConverter(final ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
    }

    @SuppressWarnings("unchecked")
    void fillItem(final ConfigurationItem item, final BaseConfigurationItemView view) {
        // Every non-hidden descriptor is visited, not only the keys present in the view. A missing
        // key gives null, and for a writable property that null overwrites the item's current
        // value.
        getPropertyDescriptors(item.getType()).forEach(pd -> {
            Object propertyValue = view.getProperty(pd.getName());
            if (propertyValue != null) {
                if (pd.getKind() == PropertyKind.CI) {
                    propertyValue = extractCiValue(pd, propertyValue);
                } else if (pd.getKind() == PropertyKind.SET_OF_STRING) {
                    propertyValue = Sets.newHashSet((Collection<String>) propertyValue);
                } else if (pd.getKind() == PropertyKind.STRING) {
                    // STRING values change only when the descriptor is a password; other strings
                    // come back from extractPassword as they were.
                    propertyValue = extractPassword(pd, propertyValue);
                } else if (pd.getKind() == PropertyKind.SET_OF_CI) {
                    List<Object> listOfCiRepresentations = (List<Object>) propertyValue;
                    // The new empty collection is filled in place by handleCollectionOfCis. The
                    // set form drops elements that are equal by equals, and the list form keeps
                    // the view's order.
                    propertyValue = new HashSet<ConfigurationItem>();
                    handleCollectionOfCis(pd, listOfCiRepresentations, propertyValue);
                } else if (pd.getKind() == PropertyKind.LIST_OF_CI) {
                    List<Object> listOfCiRepresentations = (List<Object>) propertyValue;
                    propertyValue = new ArrayList<ConfigurationItem>();
                    handleCollectionOfCis(pd, listOfCiRepresentations, propertyValue);
                }
            }

            // Read-only properties are still converted above, but the result is discarded, so a
            // value sent for them in the view has no effect.
            if (!pd.isReadonly()) {
                item.setProperty(pd.getName(), propertyValue);
            }
        });

        // The id always comes from the view, even when it is null.
        item.setId(view.getId());
    }

    /**
     * A string is treated as an id. Unless it contains "Configuration/Custom", it is a view id and
     * is converted to internal form before the repository read. The stored CI must be assignable
     * to the descriptor's referenced type, or checkArgument throws IllegalArgumentException. A map
     * becomes a new inline CI, and any other value passes through unchanged.
     */
    private Object extractCiValue(final PropertyDescriptor pd, Object propertyValue) {
        if (propertyValue instanceof String) {
            String internalId = (String) propertyValue;
            if (!internalId.contains("Configuration/Custom")) {
                internalId = IdType.CONFIGURATION.convertToInternalId((String) propertyValue);
            }
            propertyValue = configurationRepository.read(internalId);
            Type referencedType = ((Configuration) propertyValue).getType();
            Preconditions.checkArgument(referencedType.getDescriptor().isAssignableTo(pd.getReferencedType()),
                    "Type of CI must be " + pd.getReferencedType().getName() + " got " + referencedType.getName());
        } else if (propertyValue instanceof Map) {
            propertyValue = configurationItemFromMap((Map) propertyValue);
        }
        return propertyValue;
    }

    /**
     * For password properties the value's string form goes through ensureDecrypted; any other
     * value is returned untouched.
     */
    private Object extractPassword(final PropertyDescriptor pd, Object propertyValue) {
        if (pd.isPassword()) {
            propertyValue = PasswordEncrypter.getInstance().ensureDecrypted(propertyValue.toString());
        }
        return propertyValue;
    }

    /**
     * Map elements become new inline CIs. Every other element is cast to String in
     * extractValueForElement and resolved as a stored reference, so an element that is neither a
     * map nor a string throws ClassCastException.
     */
    private void handleCollectionOfCis(final PropertyDescriptor pd, final List<Object> listOfCiRepresentations, final Object propertyValue) {
        for (Object ciRepresentation : listOfCiRepresentations) {
            if (ciRepresentation instanceof Map) {
                ConfigurationItem ci = configurationItemFromMap((Map) ciRepresentation);
                ((Collection<ConfigurationItem>) propertyValue).add(ci);
            } else {
                extractValueForElement(pd, ciRepresentation, propertyValue);
            }
        }
    }

    /**
     * Performs the same id conversion, repository read and type check as extractCiValue, but for
     * one element, and adds the result to the collection passed in.
     */
    private void extractValueForElement(final PropertyDescriptor pd, final Object ciRepresentationValue, final Object collectionValue) {
        Collection<ConfigurationItem> propertyValues = (Collection<ConfigurationItem>) collectionValue;
        String ciRepresentation = (String) ciRepresentationValue;
        if (!ciRepresentation.contains("Configuration/Custom")) {
            ciRepresentation = IdType.CONFIGURATION.convertToInternalId(ciRepresentation);
        }
        BaseConfiguration ciValue = configurationRepository.read(ciRepresentation);
        Type referencedType = ciValue.getType();
        Preconditions.checkArgument(referencedType.getDescriptor().isAssignableTo(pd.getReferencedType()),
                "Type of CI must be " + pd.getReferencedType().getName() + " got " + referencedType.getName());
        propertyValues.add(ciValue);
    }

    /**
     * Returns null when the map has no "type" entry, and that null is then stored as the property
     * value or added as a collection element. For example, {"type": T, "id": I, "title": S, ...}
     * gives a new T with id I, filled from the same map.
     */
    protected ConfigurationItem configurationItemFromMap(Map map) {
        ConfigurationItem item = null;
        String id = (String) map.get("id");
        String typeName = (String) map.get("type");
        String title = (String) map.get("title");
        if (null != typeName) {
            Type type = Type.valueOf(typeName);
            Descriptor typeDescriptor = type.getDescriptor();
            item = typeDescriptor.newInstance(id);
            // The anonymous view keeps the id in its own field through the overridden getId and
            // setId.
            BaseConfigurationItemView view = new BaseConfigurationItemView() {
                private String id;

                @Override
                public String getId() {
                    return id;
                }

                @Override
                public void setId(final String id) {
                    this.id = id;
                }
            };
            view.setId(id);
            view.setType(typeName);
            view.setTitle(title);
            // The whole map, including its id, type and title entries, serves as the property
            // source; fillItem reads only the names that match descriptors.
            view.setProperties(map);
            fillItem(item, view);
        }
        return item;
    }

    /**
     * Writes into the view's existing property map. CI references become view ids, with null kept
     * as null, and passwords that are set become the mask. Every other kind, including CI
     * collections, is copied as stored.
     */
    void fillView(BaseConfigurationItemView view, ConfigurationItem instance) {
        view.setId(instance.getId());
        view.setType(instance.getType().toString());
        view.setTitle((String) instance.getProperty("title"));

        Map<String, Object> properties = view.getProperties();
        getPropertyDescriptors(instance.getType()).forEach(pd -> {
            String propertyName = pd.getName();
            if (pd.getKind() == PropertyKind.CI) {
                Configuration configuration = (Configuration) instance.getProperty(propertyName);
                properties.put(propertyName, configuration != null ? IdType.CONFIGURATION.convertToViewId(configuration.getId()) : null);
            } else if (pd.isPassword() && instance.getProperty(propertyName) != null) {
                // A null password is not masked; it falls to the else branch and appears as null.
                properties.put(propertyName, PasswordVerificationUtils.PASSWORD_MASK());
            } else {
                properties.put(propertyName, instance.getProperty(propertyName));
            }
        });
    }

    /**
     * The cast is unchecked, so a T that does not match the view's actual type fails only where
     * the result is used.
     */
    @SuppressWarnings("unchecked")
    <T extends ConfigurationItem> T newInstance(BaseConfigurationItemView view) {
        Descriptor descriptor = view.type().getDescriptor();
        return (T) descriptor.newInstance(view.getId());
    }

    /**
     * Hidden properties are filtered out here, so both fillItem and fillView ignore them.
     */
    Stream<PropertyDescriptor> getPropertyDescriptors(final Type type) {
        return type.getDescriptor()
                .getPropertyDescriptors()
                .stream()
                .filter(pd -> !pd.isHidden());
    }
}
