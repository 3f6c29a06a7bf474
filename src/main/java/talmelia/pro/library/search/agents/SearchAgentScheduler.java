package talmelia.pro.library.search.agents;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Schedules the search agents (the saved searches that notify of new listings): a repeating alarm
 * sends the app's "ACTIVATE_SEARCH_AGENTS" broadcast every few hours. Scheduling again replaces the
 * earlier alarm.
 */
public class SearchAgentScheduler {

    public static final long INTERVAL_MILLIS = AlarmManager.INTERVAL_HOUR * 3;

    public static void schedule(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent(context.getPackageName() + ".ACTIVATE_SEARCH_AGENTS");
        intent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + INTERVAL_MILLIS, INTERVAL_MILLIS, pendingIntent);
    }
}
