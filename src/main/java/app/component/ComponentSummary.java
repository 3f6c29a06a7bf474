/*
 * Describes a set of ComponentKey entries as one space-separated string. The constructor joins the
 * keys it is given once and stores the result. describe then appends the Registry singleton's
 * current entries on each call. create takes the key set from container.g(ComponentKey.class) and
 * Registry.getInstance().
 */
package app.component;

import java.util.Iterator;
import java.util.Set;

import v7.c_2;
import v7.d_2;
import v7.q_2;

public class ComponentSummary implements Describable {

    private final String summary;

    private final Registry registry;

    ComponentSummary(final Set<ComponentKey> keys,
                    final Registry registry) {
        // The summary text is fixed here, so keys added to the set later do not show in describe.
        this.summary = join(keys);
        this.registry = registry;
    }

    public static c_2 component() {
        return c_2.c(Describable.class)
                .b(q_2.m(ComponentKey.class))
                .f(container -> create(container))
                .d();
    }

    private static Describable create(final d_2 container) {
        return new ComponentSummary(container.g(ComponentKey.class), Registry.getInstance());
    }

    // Joins the keys as "namespace/value" entries separated by spaces.
    private static String join(final Set<ComponentKey> keys) {
        StringBuilder builder = new StringBuilder();
        Iterator<ComponentKey> iterator = keys.iterator();
        while (iterator.hasNext()) {
            ComponentKey key = iterator.next();
            builder.append(key.getNamespace())
                    .append('/')
                    .append(key.getValue());
            // A space goes only between entries: keys a/x and b/y give "a/x b/y", and an empty set
            // gives "".
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }
    @Override
    public String describe() {
        // With no registry entries, the stored text is returned as it is, with no trailing space.
        if (registry.getEntries().isEmpty()) {
            return summary;
        }
        return summary + " " + join(registry.getEntries());
    }
}
