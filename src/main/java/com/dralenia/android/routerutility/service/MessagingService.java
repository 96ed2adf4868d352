/*
 * Receives push messages and reads the serial, time, event type and text from the data payload.
 * Complete messages are handed to MessageManager as ReceivedMessage entries. onNewToken only logs
 * the new token.
 */
package com.dralenia.android.routerutility.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dralenia.android.routerutility.entity.ReceivedMessage;
import com.dralenia.android.routerutility.ui.MessageManager;

public class MessagingService extends FirebaseMessagingService {
    private static final String TAG = "RULog.Messaging";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Token: " + token);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        String serialNumber = message.getData().get("sn");
        String tm = message.getData().get("tm");
        String evt = message.getData().get("evt");
        String msg = message.getData().get("msg");
        String from = message.getFrom();
        long sentTime = message.getSentTime();
        // Messages whose sender equals this constant are only logged and never stored.
        boolean fromGoogle = "1063631820728".equals(from);
        Log.d(TAG, String.format("From: %s, Sent: %d, Time: %s, Serial: %s, Type: %s, Message: %s"
                , fromGoogle?"Google":"Firebase", sentTime, tm, serialNumber, evt, msg));
        // All four payload fields must be present; a message missing any of them is dropped
        // without notice.
        if (!fromGoogle && tm != null && serialNumber != null && evt != null && msg != null) {
            try {
                // A non-numeric evt throws NumberFormatException, which is caught below, so such
                // messages are dropped.
                int type = Integer.parseInt(evt);
                final String deviceTag = ": ";
                int pos = msg.indexOf(deviceTag);
                // Cuts everything up to and including the first ": " when it does not start the
                // text, e.g. "Router1: Link down" becomes "Link down". Text that starts with ": "
                // or lacks it is kept whole.
                String text = pos>0 ? msg.substring(pos + deviceTag.length()) : msg;
                ReceivedMessage receivedMessage
                        = new ReceivedMessage(from, sentTime, type, tm, serialNumber, text);
                MessageManager.addDeviceMessage(this, receivedMessage);
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
