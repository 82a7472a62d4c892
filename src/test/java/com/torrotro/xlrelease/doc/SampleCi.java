/*
 * Sample configuration item that extends SampleBase with properties of many kinds: primitives and
 * an enum with defaults given as strings, a date, list, set and map collections, a password in its
 * own category, a plain reference to another SampleCi, contained children, and a hidden, large,
 * deprecated text field.
 */
package com.torrotro.xlrelease.doc;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Metadata(description = "A sample CI with a property of each kind. Used by the tests.")
public class SampleCi extends SampleBase {
    @Property(defaultValue = "3")
    int count;
    @Property(defaultValue = "true")
    boolean enabled;
    @Property(defaultValue = "HIGH")
    Level level;
    @Property
    Date dueDate;
    @Property(defaultValue = "a,b")
    List<String> tags;
    @Property
    Set<String> labels;
    @Property
    Map<String, String> settings;
    @Property(password = true, category = "Security")
    String secret;
    @Property
    SampleCi owner;
    /**
     * Containment pairs with SampleChild.parent, which is itself marked asContainment and points
     * back to this type.
     */
    @Property(asContainment = true)
    List<SampleChild> children;
    @Deprecated
    @Property(hidden = true, size = Property.Size.LARGE)
    String internalNote;

    public enum Level {
        LOW, HIGH
    }
}
