/*
 * Backs an expandable list with two fixed groups whose titles come from string resources and whose
 * rows pair a label resource with a value string. The label tables are static, and the constructor
 * fills the value table in the same shape: two rows in the first group and five in the second.
 * Both view methods reuse convertView when one is given and inflate a layout otherwise.
 */
package com.dralenia.android.routerutility.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.data.SystemDetails;

/**
 * Two groups for the serial-conflict dialog: the details saved in the profile and those of the
 * device actually connected. The values are taken once, when the adapter is built.
 */
class MainDevicesListConflictDetailsExpandableListAdapter extends BaseExpandableListAdapter {
    private static final int[] groupTitleResIds = {
            R.string.conflict_details_saved, R.string.conflict_details_connected};
    /**
     * Row i of group g is labelled childTitleResIds[g][i] and shows childContents[g][i], so the
     * two tables must keep the same shape and order.
     */
    private static final int[][] childTitleResIds = {
            {R.string.model, R.string.serialnumber},
            {R.string.routername, R.string.model, R.string.hardwarerev, R.string.serialnumber, R.string.firmware}};

    private final String[][] childContents;

    /**
     * A null SystemDetails would throw here, because its getters are called directly; the
     * connected values may be null and are handled when the row is drawn.
     */
    MainDevicesListConflictDetailsExpandableListAdapter(DeviceProfile deviceProfile) {
        SystemDetails saved = deviceProfile.getSystemDetails();
        childContents = new String[][]{
                {saved.getModelName(), saved.getSerialNumberDisplayString()},
                {deviceProfile.getConnectedRouterName(), deviceProfile.getConnectedModelName(),
                        deviceProfile.getConnectedHardwareRevision(),
                        deviceProfile.getConnectedSerialNumberDisplayString(),
                        deviceProfile.getConnectedVersionString()}};
    }

    @Override
    public int getGroupCount() {
        return groupTitleResIds.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childTitleResIds[groupPosition].length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the title's resource id boxed as an Integer, not the title text.
        return groupTitleResIds[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childContents[groupPosition][childPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at 0 in every group; ExpandableListView combines them with the group
        // id, so combined ids still differ between groups.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.list_expandable_title_item, parent, false);
        ((TextView) view.findViewById(R.id.titleTextView)).setText(groupTitleResIds[groupPosition]);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.list_two_line_item, parent, false);
        String content = childContents[groupPosition][childPosition];
        ((TextView) view.findViewById(R.id.titleTextView)).setText(childTitleResIds[groupPosition][childPosition]);
        ((TextView) view.findViewById(R.id.contentTextView)).setText(content != null ? content : "-");
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
