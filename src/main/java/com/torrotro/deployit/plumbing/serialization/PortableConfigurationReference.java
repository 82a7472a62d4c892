package com.torrotro.deployit.plumbing.serialization;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.repository.Ids;

import scala.Option;

/**
 * A reference to a shared configuration that holds on another server: its type and title
 * ({@code <type>:<title>}) instead of its id.
 */
public final class PortableConfigurationReference {
    private static final String SEPARATOR = ":";

    private final Type type;
    private final String title;

    private PortableConfigurationReference(Type type, String title) {
        this.type = type;
        this.title = title;
    }

    /** None for an item that is no stored shared configuration with a title. */
    public static Option<PortableConfigurationReference> from(BaseConfiguration ci) {
        if (ci instanceof Configuration configuration && configuration.getTitle() != null
                && configuration.getId() != null && configuration.getId().startsWith(Ids.CUSTOM_CONFIGURATION_ROOT + "/")) {
            return Option.apply(new PortableConfigurationReference(configuration.getType(), configuration.getTitle()));
        }
        return Option.empty();
    }

    /** None when the reference id is not of a known configuration type. */
    public static Option<PortableConfigurationReference> parse(String referenceId) {
        int separator = referenceId == null ? -1 : referenceId.indexOf(SEPARATOR);
        if (separator > 0 && referenceId.lastIndexOf('.', separator) > 0) {
            Type type = Type.valueOf(referenceId.substring(0, separator));
            if (type.instanceOf(Type.valueOf(Configuration.class))) {
                return Option.apply(new PortableConfigurationReference(type, referenceId.substring(separator + 1)));
            }
        }
        return Option.empty();
    }

    public Type type() {
        return type;
    }

    public String title() {
        return title;
    }

    public String portableReferenceId() {
        return type + SEPARATOR + title;
    }
}
