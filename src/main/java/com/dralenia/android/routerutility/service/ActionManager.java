/*
 * Wraps the app's LocalBroadcastManager so one in-process status-update broadcast can be
 * registered for and sent, and defines the action strings and extra key that other classes put on
 * intents. Receivers register through the lazily created singleton, while sending uses a static
 * method that needs only a Context. Callers must unregister the same receiver object they
 * registered.
 */
package com.dralenia.android.routerutility.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ActionManager {

    private static final String ACTION_PREFIX = "com.dralenia.android.routerutility";
    public static final String ACTION_DEVICE_PREFIX = ACTION_PREFIX + ".DEVICE";
    public static final String ACTION_MARK_AS_READ = ACTION_PREFIX + ".ACTION_MARK_AS_READ";
    public static final String ACTION_UPDATE_STATUS = ACTION_PREFIX + ".ACTION_UPDATE_STATUS";
    public static final String ACTION_VIEW_DEVICES = ACTION_PREFIX + ".ACTION_VIEW_DEVICES";
    public static final String ID_SERIAL = "serial";

    /**
     * Created on the first getInstance call and reused after that, so the Context passed on later
     * calls is ignored.
     */
    private static ActionManager instance = null;
    private final LocalBroadcastManager localBroadcastManager;

    public static ActionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ActionManager(context);
        }
        return instance;
    }

    private ActionManager(Context context) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void registerUpdateDeviceStatusActionReceiver(BroadcastReceiver receiver) {
        localBroadcastManager.registerReceiver(receiver, new IntentFilter(ACTION_UPDATE_STATUS));
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        localBroadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Static, so senders need no instance. Receivers added through
     * registerUpdateDeviceStatusActionReceiver get this intent with only its action set.
     */
    public static void sendUpdateDeviceStatusAction(Context context) {
        Intent intent = new Intent(ACTION_UPDATE_STATUS);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
