/*
 * A plain mutable record for one image, with public fields for its download progress, location,
 * size, display flags and tags, each set to a neutral default. Its state starts at IMG_NEEDED.
 */
package app.core;

import java.util.ArrayList;

public class ImageEntry {
    public enum DownloadState {IMG_NEEDED, IMG_DOWNLOADING, DOWNLOAD_COMPLETE}

    public DownloadState state = DownloadState.IMG_NEEDED;
    public String sourcePath = "";
    public long lastModified = 0;
    public int attempts = 0;
    public String fileName = "";
    public String thumbnailPath = "";
    public boolean selected = false;
    public boolean visible = true;
    public boolean enabled = true;
    public String url = "";
    public int width = 0;
    public int height = 0;
    public int rotation = 0;
    public int priority = 0;
    public ArrayList<String> tags = new ArrayList<String>();
}
