/*
 * Builds two SystemDetails from constructor arguments alone, with no router involved. The version
 * string "8.3.0 build 1234" must parse into the parts 8, 3, 0 and build 1234. The two argument
 * sets must give the Balance and MAX product types, which differ in model, name and third argument
 * while sharing the version.
 */
package com.dralenia.android.routerutility.entity.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemDetailsTest {

    @Test
    public void readsVersionAndProductType() {
        SystemDetails balance = new SystemDetails("Dralenia Router A", "Office", "2",
                "8.3.0 build 1234", "1111-2222-AAAA", null, null);
        SystemDetails max = new SystemDetails("Router B", "Car", "1",
                "8.3.0 build 1234", "1111-2222-BBBB", null, null);

        SystemDetails.Version version = balance.getVersion();
        assertTrue(version.equals(8, 3, 0));
        assertEquals(1234, version.getBuild());
        assertEquals(SystemDetails.ProductType.Balance, balance.getProductType());
        assertEquals(SystemDetails.ProductType.MAX, max.getProductType());
    }
}
