/*
 * Immutable notification record, built either from push data or, during the old-settings import,
 * from a PushMessage whose type text and message body are parsed here.
 */
package com.dralenia.android.routerutility.entity;

import com.dralenia.android.routerutility.entity.data.SerialNumber;

public class ReceivedMessage {
	private final String senderId;
	private final long sentTime;
	private final int type;
	private final String eventTime;
	private final SerialNumber serialNumber;
	private final String message;

	public ReceivedMessage(String senderId, long sentTime, int type, String eventTime,
						   String serial, String message) {
		this.senderId = senderId;
		this.sentTime = sentTime;
		this.type = type;
		this.eventTime = eventTime;
		// The serial string is wrapped in a SerialNumber once, at construction.
		this.serialNumber = new SerialNumber(serial);
		this.message = message;
	}

	/**
	 * Create a local device message from PushMessage format
	 * @param msg the stored push message
	 */
	ReceivedMessage(PushMessage msg) {
		// Imported messages carry no sender and a sent time of 0.
		this.senderId = null;
		this.sentTime = 0;
		int msgType;
		try {
			// Non-numeric type text, for example "abc", becomes type 0.
			msgType = Integer.parseInt(msg.getEventType(), 10);
		} catch (NumberFormatException e) {
			msgType = 0;
		}
		this.type = msgType;
		this.eventTime = msg.getEventTime();
		this.serialNumber = new SerialNumber(msg.getEventDeviceSerialNum());
		String body = msg.getEventMessage();
		if (body != null) {
			// Drops the text up to the first ": ", so "Router: link down" becomes "link down";
			// with no separator, or one at index 0, the text stays whole.
			int pos = body.indexOf(": ");
			if (pos>0) {
				pos += 2; // skip the ": " separator
				body = body.substring(pos);
			}
		} else {
			body = "";
		}
		this.message = body;
	}

	@Override
	public String toString() {
		// Produces "eventTime: message", with null parts written as empty text.
		StringBuilder builder = new StringBuilder();
		builder.append(eventTime != null ? eventTime : "");
		builder.append(": ");
		builder.append(message != null ? message : "");
		return builder.toString();
	}

	public long getSentTime() {
		return sentTime;
	}

	public int getType() {
		return type;
	}

	public String getEventTime() {
		return eventTime;
	}

	public SerialNumber getSerialNumber() {
		return serialNumber;
	}

	public String getMessage() {
		return message;
	}
}
