/*
 * Exposes an in-memory configuration item through the CiReader pull interface, so a converter can
 * walk it property by property. The caller loops on hasMoreProperties and moveIntoProperty, then
 * reads the current property as a string, list, map, reference or nested reader. Every such getter
 * reads currentProperty, so moveIntoProperty must come first. With a target type, the reader
 * reports that type and only those of its properties that the source also has, while nested items
 * are read as their own type.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.ExternalProperty;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xlrelease.utils.CiHelper;
import com.torrotro.xltype.serialization.CiListReader;
import com.torrotro.xltype.serialization.CiReader;

import jakarta.xml.bind.DatatypeConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an in-memory configuration item, optionally as another target type
 */
public class CiMemoryReader implements CiReader {
    protected final ConfigurationItem ci;
    /**
     * Consumed once; a reader cannot be rewound, so each pass needs a new instance.
     */
    private final Iterator<PropertyDescriptor> propertyIterator;
    private final Type targetType;
    /**
     * Null until the first moveIntoProperty.
     */
    private PropertyDescriptor currentProperty;

    public CiMemoryReader(final ConfigurationItem ci) {
        this.ci = ci;
        this.targetType = this.ci.getType();
        this.propertyIterator = this.targetType.getDescriptor().getPropertyDescriptors().iterator();
    }

    public CiMemoryReader(final ConfigurationItem ci, final Type targetType) {
        this.ci = ci;
        this.targetType = targetType;
        // Keeps the target descriptor's order and drops, by name, target properties the source
        // lacks.
        this.propertyIterator = targetType.getDescriptor().getPropertyDescriptors().stream()
                .filter(pd -> ci.hasProperty(pd.getName()))
                .iterator();
    }

    @Override
    public String getType() {
        // Equals the source's type unless the two-argument constructor supplied another.
        return targetType.toString();
    }

    @Override
    public String getId() {
        return ci.getId();
    }

    @Override
    public String getToken() {
        // Token and attributes exist only on BaseConfigurationItem; other items yield null.
        if (ci instanceof BaseConfigurationItem) {
            return ((BaseConfigurationItem) ci).get$token();
        }
        return null;
    }

    @Override
    public CiAttributes getCiAttributes() {
        if (ci instanceof BaseConfigurationItem) {
            return ((BaseConfigurationItem) ci).get$ciAttributes();
        }
        return null;
    }

    @Override
    public boolean hasMoreProperties() {
        return propertyIterator.hasNext();
    }

    @Override
    public void moveIntoProperty() {
        // Throws NoSuchElementException once properties run out, so check hasMoreProperties first.
        currentProperty = propertyIterator.next();
    }

    @Override
    public CiReader moveIntoNestedProperty() {
        // The nested value must be non-null, because the new reader's constructor calls getType on
        // it; isCiReference reports a null nested value as a reference instead.
        ConfigurationItem nestedCi = (ConfigurationItem) currentProperty.get(ci);
        return new CiMemoryReader(nestedCi);
    }

    /**
     * Nothing to undo: the position is only currentProperty, which the next moveIntoProperty
     * replaces.
     */
    @Override
    public void moveOutOfProperty() {
    }

    @Override
    public String getCurrentPropertyName() {
        return currentProperty.getName();
    }

    @Override
    public String getStringValue() {
        Object value = currentProperty.get(ci);

        if (value == null) return null;

        // Dates are printed as xsd:dateTime text in the JVM's default time zone.
        if (value instanceof Date) {
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime((Date) value);
            return DatatypeConverter.printDateTime(calendar);
        }

        // Item values become their id; everything else uses String.valueOf, so Integer 5 gives "5"
        // and true gives "true".
        if (value instanceof ConfigurationItem)
            return ((ConfigurationItem) value).getId();
        else
            return String.valueOf(value);
    }

    @Override
    public List<String> getStringValues() {
        Collection<String> values = (Collection<String>) currentProperty.get(ci);
        // Copied, so the returned list is independent of the item's collection.
        return values == null ? null : new ArrayList<>(values);
    }

    @Override
    public Map<String, String> getStringMap() {
        Map<String, String> values = (Map<String, String>) currentProperty.get(ci);
        // LinkedHashMap keeps the source map's iteration order.
        return values == null ? null : new LinkedHashMap<>(values);
    }

    @Override
    public boolean isCiReference() {
        // Only CI-kind properties can be references. A nested one counts as a reference only when
        // it is null. A non-nested one counts unless its value is a child of this item through a
        // child property, so a null value is a reference too.
        if (currentProperty != null && currentProperty.getKind() == PropertyKind.CI) {
            Object value = currentProperty.get(ci);
            if (currentProperty.isNested()) {
                return value == null;
            } else {
                final ConfigurationItem ciValue = (ConfigurationItem) value;
                return ciValue == null || !CiHelper.isChildViaOneOfChildProperties(ciValue, ci);
            }
        } else {
            return false;
        }
    }

    @Override
    public String getCiReference() {
        // Reuses getStringValue, which turns an item value into its id.
        return getStringValue();
    }

    @Override
    public List<String> getCiReferences() {
        return getStringValues();
    }

    @Override
    public CiListReader getCurrentCiListReader() {
        Collection<ConfigurationItem> referencedCis = (Collection<ConfigurationItem>) currentProperty.get(ci);
        // Containment collections get a full reader over their items; other collections only yield
        // references.
        if (currentProperty.isAsContainment()) {
            return new CiListMemoryReader(referencedCis);
        } else {
            // non-containment collections are read as plain references
            return new CiListAsReferencesReader(referencedCis);
        }
    }

    @Override
    public List<ValidationMessage> getValidationMessages() {
        return Collections.emptyList();
    }

    @Override
    public Map<String, ExternalProperty> getExternalProperties() {
        // A fresh empty map on each call.
        return new HashMap<>();
    }
}
