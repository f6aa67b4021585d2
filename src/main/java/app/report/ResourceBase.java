/*
 * Abstract holder for one final value, read through getValue; subclasses reach the private
 * constructor only through the DefaultConstructorMarker overload.
 */
package app.report;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ResourceBase {
    private final Object value;

    public ResourceBase(Object value, DefaultConstructorMarker marker) {
        this(value);
    }

    private ResourceBase(Object value) {
        this.value = value;
    }

    public final Object getValue() {
        return value;
    }
}
