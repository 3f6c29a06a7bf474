/*
 * Wraps each component a ComponentRegistrar returns so that creating its instance runs inside a
 * trace named after the component. Components whose i() is null are passed through unchanged, and
 * the returned list keeps the original order.
 */
package app.components;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import v7.c_2;
import v7.i_2;

/**
 * Class to wrap components with tracing instructions.
 */
public class TracingComponentRegistrar implements i_2 {

    @Override
    public List<c_2<?>> a(ComponentRegistrar registrar) {
        List<c_2<?>> originalComponents = registrar.getComponents();
        List<c_2<?>> wrappedComponents = new ArrayList<>();

        for (c_2<?> originalComponent : originalComponents) {
            String originalName = originalComponent.i();
            // The raw cast lets the tracing lambda be passed to t() despite the wildcard type; the
            // lambda delegates to the original factory from h().
            c_2<?> wrappedComponent = (originalName == null) ? originalComponent :
                    ((c_2) originalComponent).t(
                            container -> {
                                // The finally block ends the trace even when the original factory
                                // throws, so every beginTrace call is paired with one endTrace.
                                try {
                                    // Begin tracing component creation
                                    Tracer.beginTrace(originalName);
                                    return originalComponent.h().a(container);
                                } finally {
                                    // End tracing component creation
                                    Tracer.endTrace();
                                }
                            });
            wrappedComponents.add(wrappedComponent);
        }
        return wrappedComponents;
    }
}
