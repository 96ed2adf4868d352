/*
 * Describes one cloud service: a key, a display name, a sort order, an icon picked from the key in
 * the constructor, and an optional linked profile set later. Equality depends only on the key,
 * while sorting depends only on order.
 */
package com.dralenia.android.routerutility.entity.data;

import android.text.TextUtils;

import com.dralenia.android.routerutility.R;

public abstract class SpeedFusionCloudService implements Comparable<SpeedFusionCloudService> {
    private final String key;
    private final String name;
    private final int iconResId;
    private final int order;

    private SpeedFusionCloud.Profile linkedProfile = null;

    public SpeedFusionCloudService(int order, String key, String name) {
        this.order = order;
        this.key = key;
        this.name = name;

        // Keys in the first group get the cloud icon, keys in the second get the video camera
        // icon, and any other key gets the settings icon.
        switch (key) {
            case "DPBX":
            case "EXCH":
            case "MSOF":
            case "OFFC":
            case "SCRM":
            case "SHPT":
            case "GSUI":
                this.iconResId = R.drawable.ic_cloud_black_24dp;
                break;

            case "SKYP":
            case "WEBX":
            case "LIFE":
            case "ZOOM":
                this.iconResId = R.drawable.ic_videocam_black_24dp;
                break;

            default:
                this.iconResId = R.drawable.ic_settings_black_24dp;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // TextUtils.equals treats two null keys as equal; name, order, icon and linkedProfile play
        // no part.
        return this == obj || (obj instanceof SpeedFusionCloudService && TextUtils.equals(this.key, ((SpeedFusionCloudService) obj).key));
    }

    @Override
    public int compareTo(SpeedFusionCloudService o) {
        // A null argument returns 1, so this service sorts after null; otherwise order 3 against
        // order 5 gives -2.
        if (o == null) {
            return 1;
        } else {
            return this.order - o.order;
        }
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getIconResId() {
        return iconResId;
    }

    public SpeedFusionCloud.Profile getLinkedProfile() {
        return linkedProfile;
    }

    public void setLinkedProfile(SpeedFusionCloud.Profile profile) {
        this.linkedProfile = profile;
    }
}
