package app.component;

public abstract class VersionInfo {
    // Returns null when the version class is not available at runtime.
    public static String getVersion() {
        try {
            // Reading this field throws NoClassDefFoundError when its class is absent.
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
