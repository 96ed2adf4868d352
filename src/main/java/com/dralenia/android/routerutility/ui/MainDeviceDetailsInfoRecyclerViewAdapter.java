/*
 * Fills a fixed list of rows, one per Item constant in declaration order, pairing a title string
 * with either a static device detail read from DeviceProfile or a live value held in the adapter's
 * own fields. Live values start as placeholders (-1 or "-") and are replaced through the notify
 * methods, each of which stores the new value and then redraws only the rows it affects, located
 * through Item.getIndex. A long press on a static row hands that row's title and text to the
 * listener for copying.
 */
package com.dralenia.android.routerutility.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.DeviceProfile;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

public class MainDeviceDetailsInfoRecyclerViewAdapter extends RecyclerView.Adapter<MainDeviceDetailsInfoRecyclerViewAdapter.ViewHolder> {

    private final DeviceProfile deviceProfile;
    private final MainDeviceDetailsInfoFragment.OnDeviceDetailsInfoInteractionListener listener;

    /**
     * A value of -1 means no reading has arrived yet; formatCpuLoad and formatBandwidth render any
     * negative value as "-".
     */
    private double cpuLoad = -1.0;
    private long inboundBandwidth = -1;
    private long outboundBandwidth = -1;
    private String uptimeString = "-";
    private String systemTimeString = "-";

    MainDeviceDetailsInfoRecyclerViewAdapter(
            DeviceProfile deviceProfile,
            MainDeviceDetailsInfoFragment.OnDeviceDetailsInfoInteractionListener listener
    ) {
        this.deviceProfile = deviceProfile;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_two_line_clickable_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The position is used directly as the enum ordinal, so the row order is the declaration
        // order of Item, not the order of the switch cases. For example, position 5 is UPTIME and
        // position 7 is MODEM_SUPPORT_VER.
        final Item item = Item.values()[position];
        holder.titleTextView.setText(item.titleResId);

        // only the static device details can be copied to the clipboard
        String content;
        boolean copyable;
        switch (item) {
            case NAME:
                content = deviceProfile.getConnectedRouterName();
                copyable = true;
                break;
            case MODEL:
                content = deviceProfile.getConnectedModelName();
                copyable = true;
                break;
            case HW_REV:
                content = deviceProfile.getConnectedHardwareRevision();
                copyable = true;
                break;
            case SERIAL_NUMBER:
                content = deviceProfile.getConnectedSerialNumberDisplayString();
                copyable = true;
                break;
            case FIRMWARE_VER:
                content = deviceProfile.getConnectedVersionString();
                copyable = true;
                break;
            case MODEM_SUPPORT_VER:
                content = deviceProfile.getConnectedModemSupportVersion();
                copyable = true;
                break;
            case UPTIME:
                content = uptimeString;
                copyable = false;
                break;
            case TIME:
                content = systemTimeString;
                copyable = false;
                break;
            case CPU_LOAD:
                content = formatCpuLoad(cpuLoad);
                copyable = false;
                break;
            case DOWNLOAD:
                content = formatBandwidth(inboundBandwidth);
                copyable = false;
                break;
            case UPLOAD:
                content = formatBandwidth(outboundBandwidth);
                copyable = false;
                break;
            default:
                content = "N/A";
                copyable = false;
                break;
        }

        holder.contentTextView.setText(content);

        // Only static rows with non-null content get a handler. Every other row gets null, which
        // clears a handler left on a recycled holder that was earlier bound to a copyable row.
        // Returning false when there is no listener leaves the long press unconsumed.
        holder.mView.setOnLongClickListener(
                (copyable && nonNull(content)) ?
                        v -> {
                            if (nonNull(listener)) {
                                listener.onCopyToClipboardRequested(item.titleResId, content);
                                return true;
                            }
                            return false;
                        } : null
        );
    }

    @Override
    public int getItemCount() {
        // The row count is the number of Item constants, which is eleven, and does not depend on
        // the profile.
        return Item.values().length;
    }

    /**
     * Stores the reading and redraws only the CPU row. Passing a negative value turns the row back
     * into "-".
     */
    void notifyCpuLoadChanged(double cpuLoad) {
        this.cpuLoad = cpuLoad;
        notifyItemChanged(Item.CPU_LOAD.getIndex());
    }

    void notifyBandwidthChanged(long inbound, long outbound) {
        this.inboundBandwidth = inbound;
        this.outboundBandwidth = outbound;

        notifyItemChanged(Item.DOWNLOAD.getIndex());
        notifyItemChanged(Item.UPLOAD.getIndex());
    }

    /**
     * When systemTime is null, the caller's currentTime string is shown unchanged. Otherwise the
     * device time is formatted in LONG date and LONG time style for the default locale.
     */
    void notifyUptimeChanged(String uptime, String currentTime, Date systemTime) {
        this.uptimeString = uptime;
        this.systemTimeString = isNull(systemTime) ? currentTime
                : DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(systemTime);

        notifyItemChanged(Item.UPTIME.getIndex());
        notifyItemChanged(Item.TIME.getIndex());
    }

    private static String formatCpuLoad(double cpuLoad) {
        // "%.0f" rounds to a whole percent, so 42.6 is shown as "43 %".
        return cpuLoad >= 0 ?
                String.format(Locale.getDefault(), "%.0f %%", cpuLoad) : "-";
    }

    private static String formatBandwidth(long bandwidth) {
        // Integer division by 1000 truncates the value. For example, 1234567 is shown as "1234
        // kbps", and any value from 0 to 999 is shown as "0 kbps".
        return bandwidth >= 0 ?
                String.format(Locale.getDefault(), "%d kbps", bandwidth / 1000) : "-";
    }

    enum Item {
        NAME(R.string.routername),
        MODEL(R.string.model),
        HW_REV(R.string.hardwarerev),
        SERIAL_NUMBER(R.string.serialnumber),
        FIRMWARE_VER(R.string.firmware),
        UPTIME(R.string.uptime),
        TIME(R.string.time),
        MODEM_SUPPORT_VER(R.string.modemsupportver),
        CPU_LOAD(R.string.cpuload),
        DOWNLOAD(R.string.download),
        UPLOAD(R.string.upload),
        ;

        private final int titleResId;
        /**
         * Holds the constants in declaration order. getIndex searches this list, so the index it
         * returns equals the ordinal, which is the same position onBindViewHolder reads back.
         */
        static ArrayList<Item> itemArrayList = new ArrayList<>();

        static {
            Collections.addAll(itemArrayList, values());
        }

        Item(int titleResId) {
            this.titleResId = titleResId;
        }

        int getIndex() {
            // A linear search that always finds this constant, because the static block adds every
            // value.
            return itemArrayList.indexOf(this);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView titleTextView;
        final TextView contentTextView;

        ViewHolder(View view) {
            super(view);
            mView = view;
            titleTextView = view.findViewById(R.id.titleTextView);
            contentTextView = view.findViewById(R.id.contentTextView);
        }
    }
}
