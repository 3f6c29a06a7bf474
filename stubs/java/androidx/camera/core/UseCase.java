// Stand-in for CameraX's UseCase: a job bound to the camera (preview, analysis, capture); it
// knows whether it is bound.
package androidx.camera.core;

public abstract class UseCase {
    private CameraSelector boundSelector = null;

    /** Called by the camera provider when the use case is bound (a selector) or unbound (null). */
    public void onBind(CameraSelector selector) {
        boundSelector = selector;
    }

    public boolean isBound() {
        return boundSelector != null;
    }

    public CameraSelector getBoundSelector() {
        return boundSelector;
    }
}
