package com.dralenia.android.routerutility.entity.data;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Extends {@link java.util.ArrayList} for the sort function which takes in the arraylist
 */
public class ClientStatusArrayList extends ArrayList<ClientStatus> {
    // Sorting Constants
    public enum Order {
        NATURAL, REVERSE
    }

    /**
     * Trims a given String and compares them for sorting
     * including null case where empty is greater than actual value
     *
     * @param str1 The first String to compare
     * @param str2 The second String to compare
     * @return The comparison result as an int
     */
    private static int compareTrimmedStringIgnoreCase(@Nullable String str1, @Nullable String str2) {
        // Null and blank strings count as empty and always sort after real values, whatever the
        // order. The caller's sign flip reverses this in REVERSE order.
        String actualString1 = str1 == null ? "" : str1.trim();
        String actualString2 = str2 == null ? "" : str2.trim();

        // Null is always greater than actual value
        if (actualString1.isEmpty() && actualString2.isEmpty()) {
            return 0; // There is no actual value so they're the same. Might as well return 0 earlier
        }
        if (actualString1.isEmpty()) {
            return 1;
        }
        if (actualString2.isEmpty()) {
            return -1;
        }

        return actualString1.compareToIgnoreCase(actualString2);
    }

    /**
     * Sorts the given list in place. A sortBy with no case here, including UNKNOWN, sorts by name.
     * NATURAL puts IP, SSID and name ascending, and signal, download and upload descending;
     * REVERSE flips each.
     */
    public static void sort(ArrayList<ClientStatus> clientStatusArrayList,
                            Constraint sortBy,
                            Order order) {
        // The sort order - positive for natural and negative for reverse
        final int orderNumber = order == Order.NATURAL ? 1 : -1;
        final Comparator<ClientStatus> comparator;

        // Sort by the requested constraint
        switch (sortBy) {
            case IP:
                comparator = new Comparator<ClientStatus>() {
                    @Override
                    public int compare(ClientStatus o1, ClientStatus o2) {
                        return orderNumber * Long.compare(o1.getIpNumber(), o2.getIpNumber());
                    }
                };
                break;
            case SSID:
                comparator = new Comparator<ClientStatus>() {
                    @Override
                    public int compare(ClientStatus o1, ClientStatus o2) {
                        return orderNumber * compareTrimmedStringIgnoreCase(o1.getSSID(), o2.getSSID());
                    }
                };
                break;
            case SIGNAL: // Reverse by default because you want highest first
                comparator = new Comparator<ClientStatus>() {
                    @Override
                    public int compare(ClientStatus o1, ClientStatus o2) {
                        int signal1 = o1.getSignal();
                        int signal2 = o2.getSignal();

                        // Special case: no signal. Push null devices to the bottom of the list
                        if (signal1 == 0 && signal2 == 0) {
                            return 0;
                        } else if (signal1 == 0) {
                            return orderNumber;
                        } else if (signal2 == 0) {
                            return -orderNumber;
                        } else {
                            return -orderNumber * Integer.compare(o1.getSignal(), o2.getSignal());
                        }
                    }
                };
                break;
            case DOWNLOAD:
                comparator = new Comparator<ClientStatus>() {
                    @Override
                    public int compare(ClientStatus o1, ClientStatus o2) {
                        // Negated so the highest download rate comes first in NATURAL order,
                        // matching upload.
                        return -orderNumber * Integer.compare(o1.getRateDown(), o2.getRateDown());
                    }
                };
                break;
            case UPLOAD:
                comparator = new Comparator<ClientStatus>() {
                    @Override
                    public int compare(ClientStatus o1, ClientStatus o2) {
                        return -orderNumber * Integer.compare(o1.getRateUp(), o2.getRateUp());
                    }
                };
                break;
            default:
                comparator = new Comparator<ClientStatus>() {
                    @Override
                    public int compare(ClientStatus o1, ClientStatus o2) {
                        return orderNumber * compareTrimmedStringIgnoreCase(o1.getName(), o2.getName());
                    }
                };
        }

        // Do a sort
        Collections.sort(clientStatusArrayList, comparator);
    }
}
