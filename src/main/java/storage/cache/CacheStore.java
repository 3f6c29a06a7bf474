package storage.cache;

import android.content.Context;

import java.io.File;
import java.util.Calendar;

/**
 * The listing cache on disk: one folder per day of the month ("1" to "31") under the app's cache
 * directory. Only the folders of today and yesterday are in use; the others may be deleted.
 */
public class CacheStore {

    public static File cacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "listings");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    // the folder of today's listings
    public static File todayDir(Context context) {
        File dir = new File(cacheDir(context), "" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    // the days of the month whose folders are in use: today and yesterday
    public static Integer[] activeDays() {
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        return new Integer[]{today.get(Calendar.DAY_OF_MONTH), yesterday.get(Calendar.DAY_OF_MONTH)};
    }
}
