/*
 * The four status values a photo can take while it loads.
 */
package app.core;

public enum PhotoStatus {DOWNLOADING, NO_PHOTO, FINISHED, INITIALIZED}
