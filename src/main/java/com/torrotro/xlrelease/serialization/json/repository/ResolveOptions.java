package com.torrotro.xlrelease.serialization.json.repository;

/**
 * How a release or task is read: whether the services run the metadata decorators on it
 * afterwards, and whether the CIs it refers to outside its own document are resolved. The
 * repositories here always resolve those references when they read (there are no lazy proxies), so
 * asking for them changes nothing there.
 */
public final class ResolveOptions {
    private static final ResolveOptions WITH_DECORATORS = new ResolveOptions(true, false);
    private static final ResolveOptions WITHOUT_DECORATORS = new ResolveOptions(false, false);

    private final boolean decorators;
    private final boolean references;

    private ResolveOptions(boolean decorators, boolean references) {
        this.decorators = decorators;
        this.references = references;
    }

    public static ResolveOptions WITH_DECORATORS() {
        return WITH_DECORATORS;
    }

    public static ResolveOptions WITHOUT_DECORATORS() {
        return WITHOUT_DECORATORS;
    }

    public boolean hasDecorators() {
        return decorators;
    }

    public boolean hasReferences() {
        return references;
    }

    /** These options, also resolving references. */
    public ResolveOptions withReferences() {
        return new ResolveOptions(decorators, true);
    }
}
