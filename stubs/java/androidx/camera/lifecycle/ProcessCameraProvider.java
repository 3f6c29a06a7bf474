// Stand-in for CameraX's ProcessCameraProvider: binds use cases to a lifecycle owner and a
// camera. The stand-in's provider is ready at once; binding marks the use cases bound, and they
// are unbound when the owner is destroyed.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * The returned future is already done, so listeners run as soon as they are added rather than
 * after CameraX finishes initializing.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<UseCase>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ProcessCameraProvider get() {
                return INSTANCE;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return INSTANCE;
            }
        };
    }

    /**
     * Use cases are marked bound at once, whatever the selector or lifecycle state; CameraX throws
     * when no camera matches the selector and runs use cases only while the owner is started.
     */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, final UseCase... useCases) {
        for (UseCase useCase : useCases) {
            useCase.onBind(selector);
            bound.add(useCase);
        }
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbind(useCases);
            }
        });
    }

    public void unbind(UseCase... useCases) {
        for (UseCase useCase : useCases) {
            useCase.onBind(null);
            bound.remove(useCase);
        }
    }

    public void unbindAll() {
        for (UseCase useCase : bound) {
            useCase.onBind(null);
        }
        bound.clear();
    }

    public boolean isBound(UseCase useCase) {
        return bound.contains(useCase);
    }
}
