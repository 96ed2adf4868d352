/*
 * Stand-in for Google's Firebase Cloud Messaging, which needs Google Play services and Google's
 * servers that no machine here has. A received push message: its data, sender and sent time.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;
    private final String from;
    private final long sentTime;

    private RemoteMessage(Builder builder) {
        data = Collections.unmodifiableMap(new HashMap<>(builder.data));
        from = builder.from;
        sentTime = builder.sentTime;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return from;
    }

    public long getSentTime() {
        return sentTime;
    }

    public static class Builder {
        private final Map<String, String> data = new HashMap<>();
        private final String from;
        private long sentTime = 0;

        /**
         * Firebase's Builder takes the recipient here; this stub returns it from getFrom instead.
         */
        public Builder(String from) {
            this.from = from;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setSentTime(long sentTime) {
            this.sentTime = sentTime;
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(this);
        }
    }
}
