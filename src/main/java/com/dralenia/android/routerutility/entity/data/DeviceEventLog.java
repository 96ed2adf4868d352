package com.dralenia.android.routerutility.entity.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One event log line split into its leading timestamp and the rest of the text.
 */
public class DeviceEventLog {
    private String timestamp;
    private String message;


    @Deprecated
    public DeviceEventLog() {
        this.setTimestamp("");
        this.setMessage("");
    }

    /**
     * @param entry The event log string must start with a timestamp matching:
     * <p>
     * [a-zA-Z]+\s+\d+\s+\d+:\d+:\d+
     * </p>
     * <p>
     * followed by the message. Some timestamp examples are:
     * </p>
     * <ul>
     * <li>Mar 1 12:28:07</li>
     * <li>Mar 01 12:28:07</li>
     * <li>Mar 199 0:28:07</li>
     * </ul>
     * @throws IllegalArgumentException If the entry is null or does not start with a timestamp
     */
    public DeviceEventLog(String entry) throws IllegalArgumentException {
        if (entry == null) {
            throw new IllegalArgumentException();
        }

        // Only the start of the entry is matched, and find() with ^ needs the timestamp at the
        // very beginning. "Mar 1 12:28:07 WAN up" gives "Mar 1 12:28:07" and "WAN up". No year or
        // range is checked.
        Pattern pattern = Pattern.compile("^[a-zA-Z]+\\s+\\d+\\s+\\d+:\\d+:\\d+");
        Matcher matcher = pattern.matcher(entry);
        if (!matcher.find()) {
            throw new IllegalArgumentException();
        }

        this.timestamp = matcher.group();
        // An entry that is only a timestamp gives an empty message.
        this.message = entry.substring(matcher.end()).trim();
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    @Deprecated
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return this.message;
    }

    @Deprecated
    public void setMessage(String message) {
        this.message = message;
    }

}
