/*
 * Plain record of one notification stored in the old XML settings file; every field is a required
 * element, and the package-private getters feed ReceivedMessage's conversion constructor.
 */
package com.dralenia.android.routerutility.entity;

import org.simpleframework.xml.Element;

public class PushMessage {
	@Element
	private String localtime = "00:00";

	@Element
	private String eventTime = "";

	@Element
	private String eventType = "";

	@Element
	private String eventMessage = "";

	@Element
	private String eventDeviceSerialNum = "";

	public PushMessage() {
		// default constructor
	}

	String getEventTime() {
		return this.eventTime;
	}

	String getEventType() {
		return this.eventType;
	}

	String getEventMessage() {
		return this.eventMessage;
	}

	String getEventDeviceSerialNum() {
		return this.eventDeviceSerialNum;
	}
}
