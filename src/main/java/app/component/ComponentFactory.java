/*
 * Builds ComponentKey values for a namespace: keyOf uses a fixed value, while component registers
 * a lambda that passes the container to resolveKey. resolveKey reads the Context from that
 * container and uses the StringMapper's result as the key value.
 */
package app.component;

import android.content.Context;

import v7.c_2;
import v7.d_2;
import v7.q_2;

public abstract class ComponentFactory {

    public static c_2 keyOf(final String namespace,
                            final String value) {
        return c_2.l(ComponentKey.of(namespace, value), ComponentKey.class);
    }

    public static c_2 component(final String namespace,
                                final StringMapper mapper) {
        return c_2.m(ComponentKey.class)
                .b(q_2.j(Context.class))
                .f(container -> resolveKey(namespace, mapper, container))
                .d();
    }

    private static ComponentKey resolveKey(final String namespace,
                                           final StringMapper mapper,
                                           final d_2 container) {
        return ComponentKey.of(
                namespace,
                mapper.map(container.a(Context.class))
        );
    }

    /**
     * Receives whatever container.a(Context.class) returns; its return value becomes the key's
     * value.
     */
    public interface StringMapper {

        String map(Object value);
    }
}
