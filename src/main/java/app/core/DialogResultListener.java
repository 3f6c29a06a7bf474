/*
 * Callback through which dialogs report a tag, a cancelled flag and a value.
 */
package app.core;

public interface DialogResultListener {
    public void onResult(String alertTag, boolean cancelled, CharSequence value);
}
