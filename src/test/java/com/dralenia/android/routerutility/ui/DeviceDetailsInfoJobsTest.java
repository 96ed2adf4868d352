package com.dralenia.android.routerutility.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.RouterStandIn;

@Config(qualifiers = "h2000dp")
public class DeviceDetailsInfoJobsTest extends JobTestBase {

    /** Opens the router's details from its connected row of the device list and taps the tab. */
    private void openTab(String user, String password, MainDeviceDetailsTabbedRootFragment.TabId tabId) {
        saveProfiles(routerProfile(user, password).build());
        launch();
        DeviceProfile profile = DeviceProfileManager.getInstance(context).getProfiles().get(0);
        waitUntil("the router connects", () -> profile.getState() == DeviceProfile.State.CONNECTED);
        deviceList().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        TabLayout tabs = activity.findViewById(R.id.device_tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (context.getString(tabId.titleResId).contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        idle();
    }

    @Test
    public void systemInfoShowsTheRouterAndCopiesARowOnLongPress() {
        openTab(RouterStandIn.USER_USERNAME, RouterStandIn.USER_PASSWORD, MainDeviceDetailsTabbedRootFragment.TabId.SYSTEM_INFO);
        RecyclerView list = (RecyclerView) fragment(MainDeviceDetailsInfoFragment.class).getView();
        waitUntil("the live rows", () -> texts(list).contains("13 %") && !texts(list).contains("-"));
        List<String> rows = texts(list);
        assertTrue(rows.containsAll(List.of("Router Name", RouterStandIn.NAME, RouterStandIn.MODEL, RouterStandIn.SERIAL,
                RouterStandIn.FIRMWARE, "13 %", "17418 kbps", "3271 kbps")));
        assertTrue(rows.get(rows.indexOf("Uptime") + 1).matches("\\d+ .*"));
        list.findViewHolderForAdapterPosition(3).itemView.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(RouterStandIn.SERIAL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(context.getString(R.string.text_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }
}
