/*
 * Builds, on a background thread, a list of device event log entries, each flagged as highlighted
 * when a received message has the same event time and message text. The caller executes the task
 * with one Params; onPostExecute passes the result to the listener on the main thread. The
 * listener reference is dropped after delivery or on cancel. Each received message can highlight
 * at most one entry.
 */
package com.dralenia.android.routerutility.ui;

import android.os.AsyncTask;

import com.dralenia.android.routerutility.entity.ReceivedMessage;
import com.dralenia.android.routerutility.entity.data.DeviceEventLog;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
class MainDeviceDetailsEventLogAsyncTask
    extends AsyncTask<MainDeviceDetailsEventLogAsyncTask.Params, Integer, ArrayList<MainDeviceDetailsEventLogAsyncTask.Item>> {

  private OnEventLogAsyncTaskListener listener;

  MainDeviceDetailsEventLogAsyncTask(OnEventLogAsyncTaskListener listener) {
    this.listener = listener;
  }

  @Override
  protected ArrayList<Item> doInBackground(Params... params) {
    // Missing or empty params, or cancellation before work starts, yield null; if not cancelled,
    // the listener receives that null.
    if (!(params != null && params.length > 0) || isCancelled()) {
      return null;
    }
    final Params param = params[0];
    final List<DeviceEventLog> latestDeviceEventLogEntryList = param.eventLogList;
    // Matched messages are removed from a copy, so the caller's list is untouched. Example: two
    // identical log entries and one matching message highlight only the first entry.
    final ArrayList<ReceivedMessage> receivedMessageEventLogEntryList = new ArrayList<>(param.receivedMessages);
    final ArrayList<Item> eventLogItemList = new ArrayList<>(latestDeviceEventLogEntryList.size());
    for (int i = 0; i < latestDeviceEventLogEntryList.size(); ++i) {
      final DeviceEventLog eventLogEntry = latestDeviceEventLogEntryList.get(i);
      boolean highlight = false;
      for (int j = 0; j < receivedMessageEventLogEntryList.size(); ++j) {
        ReceivedMessage receivedMessage = receivedMessageEventLogEntryList.get(j);
        highlight = receivedMessage.getEventTime().equals(eventLogEntry.getTimestamp()) && receivedMessage.getMessage().equals(eventLogEntry.getMessage());
        if (highlight) {
          receivedMessageEventLogEntryList.remove(j);
          break;
        }
      }
      // The list holds exactly i items at this point, so add(i, ...) appends in log order.
      eventLogItemList.add(i, new Item(eventLogEntry, highlight));
    }
    return eventLogItemList;
  }

  @Override
  protected void onPostExecute(ArrayList<Item> items) {
    super.onPostExecute(items);
    listener.onPostExecute(items);
    // The listener is cleared once the result is delivered, so the task no longer references it.
    listener = null;
  }

  @Override
  protected void onCancelled(ArrayList<Item> items) {
    super.onCancelled(items);
    // A cancelled task gives no callback; the listener is simply dropped.
    listener = null;
  }

  interface OnEventLogAsyncTaskListener {
    void onPostExecute(ArrayList<Item> items);
  }

  /**
   * One log entry with its highlight flag.
   */
  static class Item {
    DeviceEventLog eventLog;
    boolean highlight;

    Item(DeviceEventLog eventLog, boolean highlight) {
      this.eventLog = eventLog;
      this.highlight = highlight;
    }
  }

  /**
   * The log entries to show and the received messages to match against.
   */
  static class Params {
    List<DeviceEventLog> eventLogList;
    ArrayList<ReceivedMessage> receivedMessages;

    Params(List<DeviceEventLog> eventLogList, ArrayList<ReceivedMessage> receivedMessages) {
      this.eventLogList = eventLogList;
      this.receivedMessages = receivedMessages;
    }
  }
}
