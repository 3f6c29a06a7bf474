/*
 * A ContentProvider, under authority test.gallery, that stands in for the phone's gallery and
 * answers any Uri with a generated 40x30 PNG. Both query and openFile go through file(), which
 * writes the image into the cache directory once for each last path segment and reuses that file
 * afterwards. query reports the file's name, size and path in one row, and openFile opens it
 * read-only. Writes through insert, delete and update change nothing.
 */
package talmelia.pro.library.stories;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** The phone's photo gallery that the system picker returns from: one PNG picture per Uri. */
public class PhoneGallery extends ContentProvider {
    static final String AUTHORITY = "test.gallery";

    static byte[] png() throws Exception {
        // Every call yields the same all-black 40x30 picture, because a new BufferedImage starts
        // with zero pixels.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private File file(Uri uri) throws Exception {
        File f = new File(getContext().getCacheDir(), "gallery-" + uri.getLastPathSegment() + ".png");
        // Written only the first time, so repeated query or openFile calls read the same bytes.
        if (!f.exists()) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(png());
            }
        }
        return f;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            File f = file(uri);
            // The "_data" column carries the file path, for readers that look for a path instead
            // of opening a stream.
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "_data"});
            c.addRow(new Object[] {f.getName(), f.length(), f.getPath()});
            return c;
        } catch (Exception e) {
            // Any failure while writing or reading the file gives a null cursor instead of an
            // exception.
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            // Opened read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
