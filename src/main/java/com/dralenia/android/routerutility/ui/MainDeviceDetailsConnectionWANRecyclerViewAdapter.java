/*
 * Shows a router's WAN connections as a RecyclerView list grouped by priority, with optional group
 * title rows, expandable detail tables and an edit mode for dragging connections between groups.
 * update() flattens a priority-to-connections map into StatusItem rows, where a title row is a row
 * with a null WANStatus, in the group order 1, 2, 3, 4, -1, and DiffUtil then animates the change.
 * While editing, new maps are only stored and the shown list stays frozen. startEditing adds
 * titles for empty groups, a drag from a row's handle moves the row and rewrites its priority, and
 * stopEditing either rebuilds from the stored map or drops empty titles again.
 * createChangedWanIdPriorityMap compares the dragged rows with the last stored map to report which
 * connections moved. Binding and click handling share a set of expanded connection ids.
 */
package com.dralenia.android.routerutility.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.data.BandDetails;
import com.dralenia.android.routerutility.entity.data.BaseMobileDetails;
import com.dralenia.android.routerutility.entity.data.GobiDetails;
import com.dralenia.android.routerutility.entity.data.ModemDetails;
import com.dralenia.android.routerutility.entity.data.WANStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Device Detail Connection page - WAN Recycler view Adapter
 */
public class MainDeviceDetailsConnectionWANRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The two view types; getItemViewType returns TYPE_TITLE exactly when a row's wanStatus is
     * null, so the row data alone decides the type.
     */
    private final int TYPE_TITLE = 1;
    private final int TYPE_ITEM = 2;
    /**
     * Order in which priority groups are listed; only these keys are read from the map, so
     * connections under any other priority are never shown. Priority -1 comes last, and
     * getPriorityStringResId gives it the disabled title because its index of -2 falls outside the
     * four named priorities.
     */
    private static final int[] VISIBLE_PRIORITY_ORDERS = {1, 2, 3, 4, -1};
    private final Context context;
    /**
     * When false, createStatusItemList adds no titles, but startEditing still inserts titles for
     * groups that have no rows.
     */
    private final boolean showPriorityTitle;
    /**
     * When false, MODEM connections without modem details or without an adaptor type are left out
     * of the list.
     */
    private final boolean showUnconnectedUsbWan;

    /**
     * Created on first call to getItemTouchHelper; while it is null, touching a drag handle
     * consumes the event but starts no drag.
     */
    private ItemTouchHelper itemTouchHelper = null;
    /**
     * Last map given to update, stored even during editing; stopEditing(true) rebuilds from it and
     * createChangedWanIdPriorityMap reads the original priorities from it.
     */
    private ArrayMap<Integer, ArrayList<WANStatus>> priorityWANStatusListMap = null;

    /**
     * Rows currently shown; update replaces the whole list, while edit mode changes it in place
     * and notifies the adapter for each insert, remove or move.
     */
    private ArrayList<StatusItem> statusItemArrayList = new ArrayList<>();
    /**
     * Expanded rows are keyed by connection id rather than position, so a row stays expanded when
     * DiffUtil moves it or a holder is rebound.
     */
    private final HashSet<Integer> expandedWanConnectionSet = new HashSet<>();

    /**
     * Checked by binding, click and touch handlers and by update, which stops redrawing the list
     * while this is true.
     */
    private boolean isEditing = false;

    /**
     * Package-private; the owning screen chooses whether titles and unconnected USB WANs appear,
     * and these choices are fixed for the adapter's lifetime.
     */
    MainDeviceDetailsConnectionWANRecyclerViewAdapter(Context context, boolean showPriorityTitle, boolean showUnconnectedUsbWan) {
        this.context = context;
        this.showPriorityTitle = showPriorityTitle;
        this.showUnconnectedUsbWan = showUnconnectedUsbWan;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than TYPE_TITLE gets the connection layout.
        if (viewType != TYPE_TITLE) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_device_connection_wan, parent, false);
            return new ItemViewHolder(view);

        } else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_device_connection_title, parent, false);
            return new TitleViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // wanStatus is null for title rows and is only dereferenced in the TYPE_ITEM branch.
        final StatusItem statusItem = statusItemArrayList.get(position);
        final WANStatus wanStatus = statusItem.wanStatus;
        switch (holder.getItemViewType()) {
            case TYPE_TITLE: {
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                titleViewHolder.priorityTitleTextView.setText(getPriorityStringResId(statusItem.priority));
                break;
            }
            case TYPE_ITEM: {
                final int connectionId = wanStatus.getId();
                // A row can expand only outside edit mode and when its LED is not RED, GRAY or
                // EMPTY; a GREEN or FLASH row can expand, a RED one cannot.
                final boolean isShowable = (!isEditing && (wanStatus.getLed() != WANStatus.LED.RED && wanStatus.getLed() != WANStatus.LED.GRAY && wanStatus.getLed() != WANStatus.LED.EMPTY));
                final boolean isLoading = (wanStatus.getLed() == WANStatus.LED.FLASH);
                boolean isExpanded = expandedWanConnectionSet.contains(connectionId);

                // Protected against display error
                if (isExpanded && !isShowable) {
                    expandedWanConnectionSet.remove(connectionId);
                    isExpanded = false;
                }

                final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                itemViewHolder.nameTextView.setText(wanStatus.getWanName());
                itemViewHolder.statusTextView.setText(wanStatus.getStatusString());

                String ip = wanStatus.getIP();
                itemViewHolder.ipTextView.setText(ip);
                // Blank or null IP hides the line so the row does not reserve space for it.
                itemViewHolder.ipTextView.setVisibility(ip != null && !ip.isEmpty() ? View.VISIBLE : View.GONE);

                itemViewHolder.statusImageView.setImageResource(getIconResId(wanStatus));
                // Holders are recycled, so the animation must be cleared explicitly; otherwise a
                // holder reused for a non-flashing connection would keep spinning.
                if (isLoading) {
                    Animation loading = AnimationUtils.loadAnimation(context, R.anim.loading);
                    itemViewHolder.statusImageView.startAnimation(loading);
                } else {
                    itemViewHolder.statusImageView.clearAnimation();
                }

                itemViewHolder.expandImageView.setVisibility(isShowable ? View.VISIBLE : View.GONE);
                // The detail table is rebuilt on every bind, even when collapsed, so it already
                // holds current data when the user expands it.
                initExpandedDetailsTableLayout(itemViewHolder.expandedTableLayout, wanStatus);
                updateExpandedDetails(itemViewHolder.expandedTableLayout, itemViewHolder.expandImageView, isExpanded);

                itemViewHolder.handleImageView.setVisibility(isEditing ? View.VISIBLE : View.GONE);
                // A background resource of 0 removes the edit highlight.
                itemViewHolder.mView.setBackgroundResource(isEditing ? R.color.colorListHighlightBackground : 0);

                // Non-showable rows get a null listener so taps do nothing; the listener toggles
                // the shared id set and updates the captured holder's views directly, without
                // notifying the adapter.
                itemViewHolder.mView.setOnClickListener(isShowable ? new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Re-checks edit mode in case a tap reaches a listener bound before
                        // startEditing's rebind replaced it.
                        if (!isEditing) {
                            final boolean newExpandValue;
                            if (expandedWanConnectionSet.contains(connectionId)) {
                                expandedWanConnectionSet.remove(connectionId);
                                newExpandValue = false;
                            } else {
                                expandedWanConnectionSet.add(connectionId);
                                newExpandValue = true;
                            }

                            updateExpandedDetails(itemViewHolder.expandedTableLayout, itemViewHolder.expandImageView, newExpandValue);
                        }
                    }
                } : null);

                // Long-press drag is disabled in the touch helper, so pressing this handle is the
                // only way to start a drag; the touch is consumed only on ACTION_DOWN in edit
                // mode, and performClick keeps the view's click handling consistent for
                // accessibility.
                itemViewHolder.handleImageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (isEditing && event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.performClick();
                            if (itemTouchHelper != null) {
                                itemTouchHelper.startDrag(itemViewHolder);
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                break;
            }
        }
    }

    /**
     * Priorities 1 to 4 map to their own strings through index priority - 1; any other value, such
     * as -1 or 0, gets the disabled string.
     */
    private static int getPriorityStringResId(int priority) {
        final int[] priorityStringResIds = new int[]{R.string.priorityone, R.string.prioritytwo, R.string.prioritythree, R.string.priorityfour};
        final int index = priority - 1;
        if (index >= 0 && index < priorityStringResIds.length) {
            return priorityStringResIds[index];
        } else {
            return R.string.disabled;
        }
    }

    /**
     * Chooses the icon from the LED colour, refined by the status text or, for GREEN with cellular
     * details, by signal level: levels 1 to 5 get matching bars and any other level, such as 0 or
     * 7, gets the zero-bar icon.
     */
    private static int getIconResId(@NonNull WANStatus wanStatus) {
        final String statusText = wanStatus.getStatusString();
        final GobiDetails gobiDetails = wanStatus.getGobiDetails();
        switch (wanStatus.getLed()) {
            case GREEN: {
                if (gobiDetails == null) {
                    return R.drawable.ic_ru_online_24;
                }
                switch (gobiDetails.getSignalLevel()) {
                    case 1:
                        return R.drawable.ic_signal_cellular_1_level_online_24dp;
                    case 2:
                        return R.drawable.ic_signal_cellular_2_level_online_24dp;
                    case 3:
                        return R.drawable.ic_signal_cellular_3_level_online_24dp;
                    case 4:
                        return R.drawable.ic_signal_cellular_4_level_online_24dp;
                    case 5:
                        return R.drawable.ic_signal_cellular_5_level_online_24dp;
                    default:
                        return R.drawable.ic_signal_cellular_0_level_online_24dp;
                }
            }

            case FLASH: {
                return R.drawable.ic_ru_connecting_24;
            }

            case GRAY:
            case EMPTY: {
                // Plain case-sensitive substring test on the status text; a null status text
                // always gives the disabled icon.
                if (statusText != null && statusText.contains("Standby")) {
                    return R.drawable.ic_ru_standby_24;
                } else {
                    return R.drawable.ic_ru_disabled_24;
                }
            }

            case RED: {
                // A RED status whose text contains "SIM" gets the no-SIM error icon; any other RED
                // status gets the general error icon.
                if (statusText != null && statusText.contains("SIM")) {
                    return R.drawable.ic_ru_error_no_sim_24;
                } else {
                    return R.drawable.ic_ru_error_24;
                }
            }

            // LED values not handled above reuse the Standby text test but map to the cold-standby
            // or warning icons.
            default: {
                if (statusText != null && statusText.contains("Standby")) {
                    return R.drawable.ic_ru_cold_standby_24;
                } else {
                    return R.drawable.ic_ru_warning_24;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return statusItemArrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Title rows are exactly the rows whose wanStatus is null.
        return statusItemArrayList.get(position).wanStatus != null ? TYPE_ITEM : TYPE_TITLE;
    }

    /**
     * Turns null or empty into "-" so an always-shown row has a visible placeholder.
     */
    private String formatText(String value) {
        return (value == null || value.isEmpty()) ? "-" : value;
    }

    /**
     * Integer.MIN_VALUE marks a missing reading and shows "-", while -70 shows "-70 dBm".
     */
    private String formatSignal(int value) {
        return value != Integer.MIN_VALUE ? value + " dBm" : "-";
    }

    /**
     * Returns null for a missing value so the callers' appendTableDetails(..., false, false) skip
     * the row entirely.
     */
    private String formatSignal(Integer value) {
        return value != null ? value + " dBm" : null;
    }

    /**
     * Locale.ENGLISH keeps a dot as the decimal separator in every locale; 12.34 gives "12.3 dB",
     * and null is passed through so the row is skipped.
     */
    private String formatSignal(Double value) {
        return value != null ? String.format(Locale.ENGLISH, "%.1f dB", value) : null;
    }

    /**
     * Shows or hides the detail table and switches the arrow between the less and more icons.
     */
    private void updateExpandedDetails(TableLayout expandedTableLayout, ImageView imageView, boolean isExpanded) {
        expandedTableLayout.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        imageView.setImageResource(isExpanded ? R.drawable.ic_expand_less_black_24 : R.drawable.ic_expand_more_black_24);
    }

    /**
     * Inflates one title/value row into the table; a positive titleResId wins over the literal
     * title, and value may be null for header-only rows.
     */
    private void appendTableDetails(TableLayout expandedTableLayout, @StringRes int titleResId,
                                    @Nullable String title, String value) {
        final View tableRow = LayoutInflater.from(expandedTableLayout.getContext()).inflate(R.layout.fragment_device_connection_wan_expanded_item, expandedTableLayout, false);
        final TextView titleTV = tableRow.findViewById(R.id.wanStatusExpendedTitleTextView);
        final TextView valueTV = tableRow.findViewById(R.id.wanStatusExpendedValueTextView);
        if (titleResId > 0) {
            titleTV.setText(titleResId);
        } else {
            titleTV.setText(title);
        }
        valueTV.setText(value);
        expandedTableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds a row with a resource title and an unfiltered value, so null or empty values still
     * produce a row.
     */
    private void appendTableDetails(TableLayout expandedTableLayout, @StringRes int titleResId, String details) {
        appendTableDetails(expandedTableLayout, titleResId, null, details);
    }

    /**
     * Adds a header row with a literal title and no value, used for band names.
     */
    private void appendTableDetails(TableLayout expandedTableLayout, String title) {
        appendTableDetails(expandedTableLayout, 0, title, null);
    }

    /**
     * Adds the row only when details is non-empty or alwaysShow is set; formatText therefore
     * changes output only for always-shown empty values, e.g. a TYPE row with a null method shows
     * "-".
     */
    private void appendTableDetails(TableLayout expandedTableLayout, @StringRes int titleResId, String details, boolean formatText, boolean alwaysShow) {
        if ((details != null && !details.isEmpty()) || alwaysShow) {
            appendTableDetails(expandedTableLayout, titleResId, formatText ? formatText(details) : details);
        }
    }

    /**
     * APN rows appear only when an APN exists; the APN itself always gets a row, with "-" when
     * empty, while empty username, password or dial number are skipped.
     */
    private void appendTableAPNDetails(TableLayout expandedTableLayout, String apn, String cellUsername, String cellPassword, String cellDialNum) {
        if (apn != null) {
            appendTableDetails(expandedTableLayout, R.string.apn, formatText(apn));
            appendTableDetails(expandedTableLayout, R.string.cellusername, cellUsername, true, false);
            appendTableDetails(expandedTableLayout, R.string.cellpassword, cellPassword, true, false);
            appendTableDetails(expandedTableLayout, R.string.dialnum, cellDialNum, true, false);
        }
    }

    /**
     * Kinds of detail sections; each connection type picks an ordered subset of these in
     * initExpandedDetailsTableLayout.
     */
    private enum Type {
        GOBI,
        WIFI,
        MODEM,
        TYPE,
        IP,
        SUBNET,
        GATEWAY,
        MTU,
        SIGNAL,
        CARRIER,
        DNS,
        MORE_IP
    }

    /**
     * Treats 0 as no value, so the caller's row is skipped rather than showing "0".
     */
    private String getNonZeroIntegerString(int value) {

        return value != 0 ? String.valueOf(value) : null;
    }

    /**
     * Clears first because the holder may be recycled from another connection; without it, rows
     * from earlier binds would pile up.
     */
    private void initExpandedDetailsTableLayout(TableLayout expandedTableLayout, WANStatus wanStatus) {
        expandedTableLayout.removeAllViews();

        final Type[] detailsItemTypes;
        BaseMobileDetails baseMobileDetails = null;
        // baseMobileDetails is set only for GOBI and MODEM, and the CARRIER and SIGNAL sections
        // depend on it for those types.
        switch (wanStatus.getType()) {
            case GOBI: {
                detailsItemTypes = new Type[]{Type.GOBI, Type.CARRIER, Type.SIGNAL, Type.IP, Type.SUBNET, Type.GATEWAY, Type.DNS, Type.MORE_IP};
                baseMobileDetails = wanStatus.getGobiDetails();
                break;
            }

            case WIFI: {
                detailsItemTypes = new Type[]{Type.WIFI, Type.SIGNAL, Type.IP, Type.SUBNET, Type.DNS, Type.MORE_IP};
                break;
            }

            case MODEM: {
                detailsItemTypes = new Type[]{Type.MODEM, Type.CARRIER, Type.SIGNAL, Type.IP, Type.SUBNET, Type.GATEWAY, Type.MTU, Type.DNS, Type.MORE_IP};
                baseMobileDetails = wanStatus.getModemDetails();
                break;
            }

            case ETHERNET: {
                detailsItemTypes = new Type[]{Type.TYPE, Type.IP, Type.SUBNET, Type.MTU, Type.DNS, Type.MORE_IP};
                break;
            }

            // Connection types not listed here get an empty detail table.
            default: {
                detailsItemTypes = new Type[]{};
                break;
            }
        }

        // Rows appear in the order of the chosen array, and each section skips itself when its
        // source data is missing.
        for (final Type detailsItemType : detailsItemTypes) {
            switch (detailsItemType) {
                case TYPE: {
                    appendTableDetails(expandedTableLayout, R.string.type, wanStatus.getMethod(), true, true);
                    break;
                }
                case IP: {
                    appendTableDetails(expandedTableLayout, R.string.ipaddress, wanStatus.getIP(), true, false);
                    break;
                }
                case MTU: {
                    // MTU values of 0 or less are omitted.
                    final int value = wanStatus.getMTU();
                    if (value > 0) {
                        appendTableDetails(expandedTableLayout, R.string.mtu, String.valueOf(value));
                    }
                    break;
                }
                case MODEM: {
                    final ModemDetails modemDetails = wanStatus.getModemDetails();
                    if (modemDetails != null) {
                        // The modem name row is always shown, with "-" when the name is empty,
                        // while IMSI and ESN are skipped when empty.
                        appendTableDetails(expandedTableLayout, R.string.modem_name, modemDetails.getModemName(), true, true);
                        appendTableDetails(expandedTableLayout, R.string.simcardimsi, modemDetails.getIMSI(), true, false);
                        // ICCID is passed unformatted, so an empty one is skipped and never shown
                        // as "-".
                        appendTableDetails(expandedTableLayout, R.string.sim_iccid, modemDetails.getICCID(), false, false);
                        appendTableDetails(expandedTableLayout, R.string.esn, modemDetails.getESN(), true, false);
                        appendTableAPNDetails(expandedTableLayout, modemDetails.getCarrierAPN(), modemDetails.getCarrierUsername()
                                , modemDetails.getCarrierPassword(), modemDetails.getCarrierDialNumber());
                    }
                    break;
                }
                case CARRIER: {
                    if (baseMobileDetails != null) {
                        appendTableDetails(expandedTableLayout, R.string.carrier, baseMobileDetails.getCarrierName(), true, false);
                        // The country row depends only on the carrier name being non-null, so an
                        // empty carrier name skips its own row but can still let the country row
                        // through.
                        if (baseMobileDetails.getCarrierName() != null) {
                            appendTableDetails(expandedTableLayout, R.string.countryregion, baseMobileDetails.getCarrierCountry(), true, false);
                        }
                    }
                    break;
                }
                case SIGNAL: {
                    switch (wanStatus.getType()) {
                        case GOBI:
                        case MODEM: {
                            if (baseMobileDetails != null) {
                                // With a band list, each band gets a header row followed by only
                                // its non-null metrics; without one, a single overall
                                // signal-strength row is added.
                                final List<BandDetails> bandDetailsList = baseMobileDetails.getBandDetailsList();
                                if (bandDetailsList != null) {
                                    for (BandDetails bandDetails : bandDetailsList) {
                                        appendTableDetails(expandedTableLayout, bandDetails.getName());
                                        appendTableDetails(expandedTableLayout, R.string.signal_rssi, formatSignal(bandDetails.getRSSI()), false, false);
                                        appendTableDetails(expandedTableLayout, R.string.signal_sinr, formatSignal(bandDetails.getSINR()), false, false);
                                        appendTableDetails(expandedTableLayout, R.string.signal_snr, formatSignal(bandDetails.getSNR()), false, false);
                                        appendTableDetails(expandedTableLayout, R.string.signal_ecio, formatSignal(bandDetails.getECIO()), false, false);
                                        appendTableDetails(expandedTableLayout, R.string.signal_rsrp, formatSignal(bandDetails.getRSRP()), false, false);
                                        appendTableDetails(expandedTableLayout, R.string.signal_rsrq, formatSignal(bandDetails.getRSRQ()), false, false);
                                    }
                                } else {
                                    appendTableDetails(expandedTableLayout, R.string.signalstrength, formatSignal(baseMobileDetails.getSignalStrength()));
                                }
                            }
                            break;
                        }
                        // Only WIFI, GOBI and MODEM list SIGNAL in their section arrays, so no
                        // other type reaches this switch.
                        case WIFI: {
                            if (wanStatus.getWiFiDetails() != null) {
                                appendTableDetails(expandedTableLayout, R.string.signalstrength, formatSignal(wanStatus.getWiFiDetails().getSignalStrength()));
                            }
                            break;
                        }
                    }
                    break;
                }
                case GATEWAY: {
                    // Gateway, like subnet below, is shown only when the connection has a non-null
                    // IP.
                    if (wanStatus.getIP() != null) {
                        appendTableDetails(expandedTableLayout, R.string.defaultgateway, wanStatus.getDefaultGateway(), true, false);
                    }
                    break;
                }
                case SUBNET: {
                    if (wanStatus.getIP() != null) {
                        appendTableDetails(expandedTableLayout, R.string.subnetmask, wanStatus.getSubnetMask(), true, false);
                    }
                    break;
                }
                case DNS: {
                    final List<String> dnsList = wanStatus.getDNSList();
                    if (dnsList != null && dnsList.size() > 0) {
                        // All DNS servers share one row, one per line.
                        appendTableDetails(expandedTableLayout, R.string.dnsservers, TextUtils.join("\n", dnsList));
                    }
                    break;
                }
                case WIFI: {
                    if (wanStatus.getWiFiDetails() != null) {
                        appendTableDetails(expandedTableLayout, R.string.ssid, wanStatus.getWiFiDetails().getSsid(), true, true);
                    }
                    break;
                }
                case MORE_IP: {
                    final List<String> allIPList = wanStatus.getIPList();
                    // The first list entry is skipped; a list of three addresses shows the second
                    // and third as additional IPs, and a list of one shows nothing.
                    if (allIPList != null && allIPList.size() > 1) {
                        appendTableDetails(expandedTableLayout, R.string.additionalips, TextUtils.join("\n", allIPList.subList(1, allIPList.size())));
                    }
                    break;
                }
                case GOBI: {
                    final GobiDetails gobiDetails = wanStatus.getGobiDetails();
                    if (gobiDetails != null) {
                        final List<GobiDetails.SimInfo> simInfoList = gobiDetails.getSimInfoList();
                        if (simInfoList != null) {
                            for (final GobiDetails.SimInfo simInfo : simInfoList) {
                                // Case SIM not inserted result in hasSim false and empty status
                                if (!simInfo.hasSim && TextUtils.isEmpty(simInfo.status)) {
                                    continue;
                                }

                                // An id of "1" labels the block SIM A and any other id labels it
                                // SIM B; the header row has no value.
                                int simNumResId = simInfo.id.equals("1") ? R.string.sim_a : R.string.sim_b;
                                appendTableDetails(expandedTableLayout, simNumResId, null);
                                if (simInfo.status != null && !simInfo.status.isEmpty()) {
                                    // For IMSI "X" and status "Ready" this gives "X (Ready)"; with
                                    // no IMSI it gives "(Ready)", trim removing the leading space.
                                    String simStatus = String.format("%s (%s)", TextUtils.isEmpty(simInfo.imsi) ? "" : simInfo.imsi, simInfo.status).trim();
                                    appendTableDetails(expandedTableLayout, R.string.simcardimsi, simStatus, false, false);
                                } else if (simInfo.imsi != null) {
                                    // Without a status, the IMSI is shown alone, with the
                                    // localized active suffix when the SIM is active.
                                    String imsi = simInfo.imsi + (simInfo.active ? " " + context.getString(R.string.sim_active_sfx) : "");
                                    appendTableDetails(expandedTableLayout, R.string.simcardimsi, imsi, false, false);
                                }
                                appendTableDetails(expandedTableLayout, R.string.sim_iccid, simInfo.iccid, false, false);
                                appendTableAPNDetails(expandedTableLayout, simInfo.apn, simInfo.username, simInfo.password, simInfo.dialNumber);
                            }
                        } else {
                            // Older detail data without a per-SIM list gets one IMSI row for the
                            // module.
                            appendTableDetails(expandedTableLayout, R.string.simcardimsi, gobiDetails.getIMSI(), true, false);

                        }
                        appendTableDetails(expandedTableLayout, R.string.meidhex, gobiDetails.getMEIDHex(), true, false);
                        appendTableDetails(expandedTableLayout, R.string.meiddec, gobiDetails.getMEIDDec(), true, false);
                        appendTableDetails(expandedTableLayout, R.string.esn, gobiDetails.getESN(), true, false);
                        appendTableDetails(expandedTableLayout, R.string.imei, gobiDetails.getIMEI(), true, false);
                        // Tower values of 0 are treated as unknown and their rows skipped.
                        appendTableDetails(expandedTableLayout, R.string.tower_plmn, getNonZeroIntegerString(gobiDetails.getCellPLMN()), true, false);
                        appendTableDetails(expandedTableLayout, R.string.tower_tac, getNonZeroIntegerString(gobiDetails.getCellTAC()), true, false);
                        appendTableDetails(expandedTableLayout, R.string.tower_cell_id, getNonZeroIntegerString(gobiDetails.getCellID()), true, false);
                        appendTableDetails(expandedTableLayout, R.string.tower_utran_cell_id, getNonZeroIntegerString(gobiDetails.getCellUTRANID()), true, false);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Caches the connection row's views once per holder so binding avoids repeated view lookups.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView statusImageView;
        final TextView nameTextView;
        final TextView statusTextView;
        final TextView ipTextView;
        final ImageView expandImageView;
        final TableLayout expandedTableLayout;
        final ImageView handleImageView;

        ItemViewHolder(View view) {
            super(view);
            mView = view;
            statusImageView = view.findViewById(R.id.wanStatusStatusImageView);
            nameTextView = view.findViewById(R.id.wanStatusNameTextView);
            statusTextView = view.findViewById(R.id.wanStatusStatusTextView);
            ipTextView = view.findViewById(R.id.wanStatusIpTextView);
            expandImageView = view.findViewById(R.id.wanStatusExpandImageView);
            expandedTableLayout = view.findViewById(R.id.wanStatusExpendedTableLayout);
            handleImageView = view.findViewById(R.id.wanStatusHandleImageView);
        }

    }

    /**
     * Holds the single text view of a priority title row.
     */
    static class TitleViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView priorityTitleTextView;

        TitleViewHolder(View view) {
            super(view);
            mView = view;
            priorityTitleTextView = view.findViewById(R.id.wanStatusTitleTextView);
        }

    }

    /**
     * One list row; a null wanStatus marks a group title, and priority is mutable because onMove
     * reassigns it while dragging.
     */
    private static class StatusItem {
        int priority;
        WANStatus wanStatus;

        StatusItem(int priority, WANStatus wanStatus) {
            this.priority = priority;
            this.wanStatus = wanStatus;
        }
    }

    /**
     * Builds the rows group by group in VISIBLE_PRIORITY_ORDERS, adding a title just before the
     * first connection kept in each group, so a group whose entries are all filtered out gets no
     * title. With titles on, {1:[A,B], -1:[C]} becomes [title 1, A, B, title -1, C].
     */
    private ArrayList<StatusItem> createStatusItemList(@NonNull ArrayMap<Integer, ArrayList<WANStatus>> priorityWANStatusListMap) {
        final ArrayList<StatusItem> statusItemArrayList = new ArrayList<>();

        for (int visiblePriority : VISIBLE_PRIORITY_ORDERS) {
            final List<WANStatus> priorityWANStatusArrayList = priorityWANStatusListMap.get(visiblePriority);
            if (priorityWANStatusArrayList != null && !priorityWANStatusArrayList.isEmpty()) {
                boolean isGroupTitleNeeded = showPriorityTitle;

                for (int i = 0; i < priorityWANStatusArrayList.size(); i++) {
                    final WANStatus wanStatus = priorityWANStatusArrayList.get(i);
                    // Prevent show usb wan when SHOW_UNCONNECTED_USB_WAN is false, adaptor is not installed.
                    if (!showUnconnectedUsbWan &&
                            wanStatus.getType() == WANStatus.Type.MODEM &&
                            (wanStatus.getModemDetails() == null || wanStatus.getModemDetails().getAdaptorType() == null)) {
                        continue;
                    }

                    if (isGroupTitleNeeded) {
                        isGroupTitleNeeded = false;
                        statusItemArrayList.add(new StatusItem(visiblePriority, null));
                    }

                    statusItemArrayList.add(new StatusItem(visiblePriority, priorityWANStatusArrayList.get(i)));
                }
            }
        }

        return statusItemArrayList;
    }

    /**
     * Walks the list group by group, counting consecutive rows of each priority, and inserts a
     * title where a group has none. Rows must be ordered like VISIBLE_PRIORITY_ORDERS; [T1, A,
     * T-1, C] becomes [T1, A, T2, T3, T4, T-1, C], with each insert notified at its own index.
     */
    private void insertEmptyPriorityGroupTitle() {
        int statusItemArrayListIndex = 0;
        for (int visiblePriority : VISIBLE_PRIORITY_ORDERS) {
            int sameVisiblePriorityItem = 0;
            while (statusItemArrayListIndex < statusItemArrayList.size()) {
                if (statusItemArrayList.get(statusItemArrayListIndex).priority == visiblePriority) {
                    statusItemArrayListIndex++;
                    sameVisiblePriorityItem++;
                } else {
                    break;
                }
            }

            if (sameVisiblePriorityItem <= 0) {
                statusItemArrayList.add(statusItemArrayListIndex, new StatusItem(visiblePriority, null));
                notifyItemInserted(statusItemArrayListIndex);
                statusItemArrayListIndex++;
            }
        }
    }

    /**
     * Walks backwards so removals do not shift rows not yet visited, counting the connections that
     * follow each title within its priority and removing titles with none. [T1, A, T2, T3, T4,
     * T-1, C] returns to [T1, A, T-1, C].
     */
    private void removeEmptyPriorityGroupTitle() {
        int sameVisiblePriorityItem = 0;
        int currentVisiblePriority = Integer.MIN_VALUE;
        for (int i = statusItemArrayList.size() - 1; i >= 0; i--) {
            final StatusItem statusItem = statusItemArrayList.get(i);
            if (statusItem.priority != currentVisiblePriority) {
                currentVisiblePriority = statusItem.priority;
                sameVisiblePriorityItem = 0;
            }
            if (statusItem.wanStatus != null) {
                sameVisiblePriorityItem++;
            } else {
                if (sameVisiblePriorityItem <= 0) {
                    statusItemArrayList.remove(i);
                    notifyItemRemoved(i);
                }
                sameVisiblePriorityItem = 0;
            }
        }
    }

    /**
     * Rebinds only connection rows, so their handles, highlight and expand arrow follow the edit
     * state; title rows look the same in both modes.
     */
    private void notifyNonPriorityGroupTitleItems() {
        for (int i = 0; i < statusItemArrayList.size(); i++) {
            if (statusItemArrayList.get(i).wanStatus != null) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Always stores the map but redraws only outside edit mode; isAllItemChanged reports every
     * connection row as changed so all are rebound, for example to hide edit handles after a
     * revert.
     */
    private void update(@NonNull ArrayMap<Integer, ArrayList<WANStatus>> priorityWANStatusListMap, final boolean isAllItemChanged) {
        this.priorityWANStatusListMap = priorityWANStatusListMap;

        // If isEditing, don't update direct draw list
        if (isEditing) {
            return;
        }

        final ArrayList<StatusItem> newArrayList = createStatusItemList(priorityWANStatusListMap);
        // The adapter must already hold the new list when dispatchUpdatesTo sends notifications,
        // because RecyclerView may query it during those calls.
        final ArrayList<StatusItem> oldArrayList = statusItemArrayList;

        statusItemArrayList = newArrayList;
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldArrayList.size();
            }

            @Override
            public int getNewListSize() {
                return newArrayList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                final StatusItem oldItem = oldArrayList.get(oldItemPosition);
                final StatusItem newItem = newArrayList.get(newItemPosition);
                // A title and a connection are never the same item.
                if ((oldItem.wanStatus != null) ^ (newItem.wanStatus != null)) {
                    return false;
                }

                // Compare priority if it is a title
                if (oldItem.wanStatus == null) {
                    return oldItem.priority == newItem.priority;
                }

                // Compare connection ID if it is a wan
                return oldItem.wanStatus.getId() == newItem.wanStatus.getId();
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                final StatusItem oldItem = oldArrayList.get(oldItemPosition);
                final StatusItem newItem = newArrayList.get(newItemPosition);
                if ((oldItem.wanStatus != null) ^ (newItem.wanStatus != null)) {
                    return false;
                }

                // Compare priority if it is a title
                if (oldItem.wanStatus == null) {
                    return oldItem.priority == newItem.priority;
                }

                // Compare detail if it is a wan
                return !isAllItemChanged && oldItem.wanStatus.equals(newItem.wanStatus);
            }
        }, true).dispatchUpdatesTo(this);
    }

    // Allow update the data first, and forward it to renderer
    void update(@NonNull ArrayMap<Integer, ArrayList<WANStatus>> priorityWANStatusListMap) {
        update(priorityWANStatusListMap, false);
    }

    // Each item will return <connectionId, new Priority>
    @NonNull
    ArrayMap<Integer, Integer> createChangedWanIdPriorityMap() {
        final ArrayMap<Integer, Integer> changedWanIdPriorityMap = new ArrayMap<>();
        final ArrayMap<Integer, Integer> originalWanIdPriorityMap = new ArrayMap<>();
        if (statusItemArrayList != null && priorityWANStatusListMap != null) {
            for (int priority : priorityWANStatusListMap.keySet()) {
                final List<WANStatus> wanStatusList = priorityWANStatusListMap.get(priority);
                if (wanStatusList != null) {
                    for (final WANStatus wanStatus : wanStatusList) {
                        originalWanIdPriorityMap.put(wanStatus.getId(), priority);
                    }
                }
            }

            for (final StatusItem statusItem : statusItemArrayList) {
                if (statusItem.wanStatus != null) {
                    final int connectionId = statusItem.wanStatus.getId();
                    final int newPriority = statusItem.priority;

                    Integer oldPriority = originalWanIdPriorityMap.get(connectionId);
                    if (oldPriority != null && oldPriority != newPriority) {
                        changedWanIdPriorityMap.put(connectionId, newPriority);
                    }
                }
            }
        }

        return changedWanIdPriorityMap;
    }


    /**
     * Title rows count too, so this is true whenever any row, even a lone title, is shown.
     */
    boolean hasItem() {
        return statusItemArrayList.size() > 0;
    }

    ItemTouchHelper getItemTouchHelper() {
        if (itemTouchHelper == null) {
            // Built once and reused; the same helper is stored for the handle touch listeners to
            // start drags.
            itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

                @Override
                public boolean isLongPressDragEnabled() {
                    // Off so rows can only be dragged from their handles in edit mode.
                    return false;
                }

                @Override
                public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                    // Rows move only up and down; swiping is disabled.
                    final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                    final int swipeFlags = 0;
                    return makeMovementFlags(dragFlags, swipeFlags);
                }

                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                    // Moving down swaps step by step and gives the dragged row the priority of
                    // each row it passes; moving up gives it the priority of the row now directly
                    // above it. In [T1, A, T2, B], dragging B from 3 to 2 gives [T1, A, B, T2]
                    // with B in priority 1.
                    final int from = viewHolder.getAdapterPosition();
                    final int to = target.getAdapterPosition();

                    final StatusItem fromStatusItem = statusItemArrayList.get(from);

                    // Nothing may move to position 0, above the first title; this also keeps i - 2
                    // at 0 or more in the upward loop, since i is at least to + 1.
                    if (to > 0) {
                        if (from < to) {
                            for (int i = from; i < to; i++) {
                                Collections.swap(statusItemArrayList, i, i + 1);
                                fromStatusItem.priority = statusItemArrayList.get(i).priority;
                            }
                        } else {
                            for (int i = from; i > to; i--) {
                                Collections.swap(statusItemArrayList, i, i - 1);
                                fromStatusItem.priority = statusItemArrayList.get(i - 2).priority;
                            }
                        }

                        notifyItemMoved(from, to);
                        return true;
                    }

                    return false;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                    // Not supported
                }
            });
        }
        return itemTouchHelper;
    }

    /**
     * Collapses every row, rebinds connection rows to show handles, then adds titles for empty
     * groups so rows can be dropped into any group.
     */
    void startEditing() {
        if (!isEditing) {
            isEditing = true;

            expandedWanConnectionSet.clear();
            notifyNonPriorityGroupTitleItems();
            insertEmptyPriorityGroupTitle();
        }
    }

    /**
     * With forceRemoveChange, rebuilds the list from the stored map, discarding drags and forcing
     * every connection row to rebind; otherwise keeps the dragged order, rebinds rows to hide
     * handles and removes titles left with no connections.
     */
    void stopEditing(boolean forceRemoveChange) {
        if (isEditing) {
            isEditing = false;

            if (forceRemoveChange && priorityWANStatusListMap != null) {
                update(priorityWANStatusListMap, true);
                return;
            }

            notifyNonPriorityGroupTitleItems();
            removeEmptyPriorityGroupTitle();
        }
    }

    boolean isEditing() {
        return isEditing;
    }


}
