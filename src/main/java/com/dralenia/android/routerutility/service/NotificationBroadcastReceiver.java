/*
 * Handles broadcast intents. For the mark-as-read action it clears stored device messages through
 * MessageManager, either for one serial or for all; any other action is only logged.
 */
package com.dralenia.android.routerutility.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dralenia.android.routerutility.entity.data.SerialNumber;
import com.dralenia.android.routerutility.ui.MessageManager;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "RULog.Receiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final Context appContext = context.getApplicationContext();

        Log.d(TAG, String.format("Action: %s", action));
        if (action != null) {
            switch (action) {
                case ActionManager.ACTION_MARK_AS_READ:
                    Bundle extras = intent.getExtras();
                    // A missing extras bundle or a missing serial extra clears every device's
                    // messages. Otherwise only the messages for that serial are removed.
                    String serialString = extras!=null ? extras.getString(ActionManager.ID_SERIAL) : null;
                    if (serialString == null) {
                        MessageManager.removeAllDeviceMessages(appContext);
                    } else {
                        MessageManager.removeDeviceMessage(appContext, new SerialNumber(serialString));
                    }
                    break;
            }
        }
    }
}
