package talmelia.pro.library.commons;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Watches the device's location settings while a screen is registered: when a location provider is
 * switched on or off it sends the local broadcast "CheckDevicePosition", so the screen asks for its
 * position again.
 */
public class LocationHelper {

    private Context registeredContext = null;

    private final BroadcastReceiver providersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("CheckDevicePosition"));
        }
    };

    public void register(Activity activity) {
        if (registeredContext != null) {
            return;
        }
        registeredContext = activity;
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(providersReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(providersReceiver, filter);
        }
    }

    public void unregister(Activity activity) {
        if (registeredContext == null) {
            return;
        }
        try {
            registeredContext.unregisterReceiver(providersReceiver);
        } catch (IllegalArgumentException e) {
        }
        registeredContext = null;
    }
}
