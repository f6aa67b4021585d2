package app.report;

import m6.DefaultArgsMarker;

public abstract class ResourceBase {
    private final Object value;

    /**
     * The marker is ignored; this behaves like the private constructor.
     */
    public ResourceBase(Object value, DefaultArgsMarker marker) {
        this(value);
    }

    private ResourceBase(Object value) {
        this.value = value;
    }

    public final Object getValue() {
        return value;
    }
}
