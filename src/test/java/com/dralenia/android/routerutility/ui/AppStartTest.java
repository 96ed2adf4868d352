/*
 * Checks the first screen after launch. With no saved profile the device list is empty and the
 * hint overlay is visible. With one profile saved beforehand, its name appears and the overlay is
 * not visible.
 */
package com.dralenia.android.routerutility.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;

import org.junit.Test;

public class AppStartTest extends JobTestBase {

    @Test
    public void startsWithTheDeviceListAndTheHintWhenNoProfileIsSaved() {
        launch();
        RecyclerView list = deviceList();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainHintOverlay).getVisibility());
    }

    @Test
    public void startsWithASavedProfileListedByName() {
        saveProfiles(routerProfile(null, null).setProfileName("Office").build());
        launch();
        // The row fills in asynchronously after launch, hence the wait.
        waitUntil("the row", () -> screenTexts().contains("Office"));
        assertTrue(activity.findViewById(R.id.mainHintOverlay).getVisibility() != View.VISIBLE);
    }
}
