package com.dralenia.android.routerutility.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.DatabaseManager;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.dralenia.android.routerutility.entity.GlobalSettings;
import com.dralenia.android.routerutility.entity.ReceivedMessage;
import com.dralenia.android.routerutility.entity.data.SerialNumber;
import com.dralenia.android.routerutility.service.ActionManager;
import com.dralenia.android.routerutility.service.NotificationBroadcastReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Unread push messages: each is a row of the event log database, and each router with rows has
 * one notification. A removed row counts as read. The methods are synchronized because they are
 * called from the push service thread and the main thread.
 */
public final class MessageManager {
    private static final String GROUP_KEY = "com.dralenia.android.routerutility.DEVICE_MESSAGES";
    // Device notifications carry the serial as tag, so the untagged id 0 is free for the summary.
    private static final int SUMMARY_ID = 0;
    private static final int MAX_INBOX_LINES = 5;
    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent. Android 12
     * and later require an explicit mutability flag.
     */
    private static final int PENDING_INTENT_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    public static void addDeviceMessage(Context context, ReceivedMessage message) {
        addDeviceMessage(context, message, true);
    }

    /**
     * Without notify the message is only stored, as the settings import needs: it runs before the
     * activity is set up and trims the rows itself.
     */
    public static synchronized void addDeviceMessage(Context context, ReceivedMessage message, boolean notify) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        // The row is added before trimming, so the new message counts toward maxCount.
        db.addEventLog(message);
        if (notify) {
            int maxCount = GlobalSettings.getInstance(context).getMaxNotificationCount();
            // A maxCount of zero or less keeps every row.
            if (maxCount > 0) {
                db.removeOldEventLogs(message.getSerialNumber().getDataString(), maxCount);
            }
            // Only this router's notification is posted again, and it may alert.
            postNotifications(context, message.getSerialNumber(), true);
            ActionManager.sendUpdateDeviceStatusAction(context);
        }
    }

    public static synchronized void rebuildNotifications(Context context, boolean alert) {
        // postNotifications only posts routers that still have rows. Cancelling everything first
        // removes the notifications of routers without rows.
        NotificationManagerCompat.from(context).cancelAll();
        postNotifications(context, null, alert);
    }

    public static boolean removeDeviceMessage(Context context, DeviceProfile deviceProfile) {
        return removeDeviceMessage(context, deviceProfile.getSerialNumber());
    }

    public static boolean removeDeviceMessage(Context context, SerialNumber serialNumber) {
        // A null serial is passed on and skipped, so only the summary is refreshed.
        return removeDeviceMessage(context, Collections.singleton(serialNumber));
    }

    /**
     * Null elements stand for profiles without a serial number and are skipped.
     */
    public static synchronized boolean removeDeviceMessage(Context context, Collection<SerialNumber> serialNumbers) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        int removedCount = 0;
        for (SerialNumber serialNumber : serialNumbers) {
            if (serialNumber != null) {
                removedCount += db.removeEventLog(serialNumber.getDataString());
                // The tag and id must match those used in postNotifications, or the notification
                // stays.
                manager.cancel(serialNumber.getDataString(), serialNumber.getUniqueID());
            }
        }
        // The summary is recounted from the remaining rows and is removed when fewer than two
        // routers are left.
        postSummary(context, manager, db.getSerialsWithEventLogMessages().size());

        if (removedCount > 0) {
            ActionManager.sendUpdateDeviceStatusAction(context);
        }
        return removedCount > 0;
    }

    public static synchronized boolean removeAllDeviceMessages(Context context) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        int removedCount = 0;
        for (String serial : db.getSerialsWithEventLogMessages()) {
            removedCount += db.removeEventLog(serial);
        }
        // Also removes the summary, since no rows remain.
        NotificationManagerCompat.from(context).cancelAll();

        if (removedCount > 0) {
            ActionManager.sendUpdateDeviceStatusAction(context);
        }
        return removedCount > 0;
    }

    /**
     * Posts the notification of one router, or of every router when serialNumber is null. Sound
     * and vibration are allowed at most once every two seconds; other posts are silent.
     */
    private static void postNotifications(Context context, SerialNumber serialNumber, boolean alert) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Creating an existing channel again keeps the importance the user set, so repeating this
        // on every post is harmless.
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(
                context.getString(R.string.message_channel_id), NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.message_channel_name))
                .build());

        GlobalSettings globalSettings = GlobalSettings.getInstance(context);
        long now = System.currentTimeMillis();
        boolean audible = alert && globalSettings.canMakeAudibleAlert(now);
        // The time is recorded only for audible posts, so silent posts never lengthen the quiet
        // window.
        if (audible) {
            globalSettings.setMadeAudibleAlert(now);
        }

        // Newest message first within each router.
        ArrayList<ArrayList<ReceivedMessage>> messagesBySerial =
                DatabaseManager.getInstance(context).getEventLogMessagesBySerial(false, 0);
        for (ArrayList<ReceivedMessage> messages : messagesBySerial) {
            SerialNumber serial = messages.get(0).getSerialNumber();
            if (serialNumber == null || serialNumber.equals(serial)) {
                manager.notify(serial.getDataString(), serial.getUniqueID(),
                        buildDeviceNotification(context, serial, messages, audible));
            }
        }
        // Counts every router with messages, even when only one notification was posted.
        postSummary(context, manager, messagesBySerial.size());
    }

    private static Notification buildDeviceNotification(Context context, SerialNumber serial,
                                                         ArrayList<ReceivedMessage> messages, boolean audible) {
        DeviceProfile deviceProfile = DeviceProfileManager.getInstance(context).getDeviceProfile(serial);
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        // Shows at most the five newest lines, while setNumber carries the full count. With 8
        // messages, 5 lines show and the number is 8.
        for (int i = 0; i < messages.size() && i < MAX_INBOX_LINES; i++) {
            style.addLine(messages.get(i).toString());
        }

        // The serial in the action keeps the pending intents of different routers apart.
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(ActionManager.ACTION_DEVICE_PREFIX + "." + serial.getDataString())
                .putExtra(ActionManager.ID_SERIAL, serial.getDataString())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return new NotificationCompat.Builder(context, context.getString(R.string.message_channel_id))
                .setSmallIcon(R.drawable.ic_stat_device_message)
                .setContentTitle(deviceProfile != null ? deviceProfile.getDisplayName() : serial.getDisplayString())
                .setContentText(messages.get(0).toString())
                .setStyle(style)
                .setNumber(messages.size())
                .setGroup(GROUP_KEY)
                .setAutoCancel(true)
                .setSilent(!audible)
                .setContentIntent(PendingIntent.getActivity(context, serial.getUniqueID(), intent, PENDING_INTENT_FLAGS))
                .addAction(0, context.getString(R.string.message_mark_as_read), createMarkAsReadIntent(context, serial))
                .build();
    }

    /**
     * The summary groups the notifications of two or more routers; it is removed otherwise.
     */
    private static void postSummary(Context context, NotificationManagerCompat manager, int deviceCount) {
        // A single router's notification stands alone without a summary.
        if (deviceCount < 2) {
            manager.cancel(SUMMARY_ID);
            return;
        }

        manager.notify(SUMMARY_ID, new NotificationCompat.Builder(context, context.getString(R.string.message_channel_id))
                .setSmallIcon(R.drawable.ic_stat_device_message)
                .setContentTitle(context.getString(R.string.message_summary_fmt, deviceCount))
                .setGroup(GROUP_KEY)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setSilent(true)
                .addAction(0, context.getString(R.string.message_mark_all_as_read), createMarkAsReadIntent(context, null))
                .build());
    }

    /**
     * Without a serial the receiver marks the messages of every router as read. The data Uri
     * keeps routers whose unique IDs collide apart.
     */
    private static PendingIntent createMarkAsReadIntent(Context context, SerialNumber serial) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class)
                .setAction(ActionManager.ACTION_MARK_AS_READ);
        if (serial != null) {
            // Intents that differ only in extras match as the same pending intent, so the data Uri
            // is what separates routers. The all-routers intent has no data and uses request code
            // 0.
            intent.setData(Uri.fromParts(ActionManager.ID_SERIAL, serial.getDataString(), null))
                    .putExtra(ActionManager.ID_SERIAL, serial.getDataString());
        }
        return PendingIntent.getBroadcast(context, serial != null ? serial.getUniqueID() : 0, intent, PENDING_INTENT_FLAGS);
    }
}
