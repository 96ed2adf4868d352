/*
 * Builds a single-choice AlertDialog from a Type stored by ordinal in the arguments. The Type
 * supplies the title and the ordered options, each option is mapped to a label resource, and the
 * option equal to the stored selection is pre-checked. The listener is a plain field set by the
 * caller, so it is not restored when the system recreates the fragment; with no listener a pick
 * only closes the dialog.
 */
package com.dralenia.android.routerutility.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.data.Constraint;

/**
 * Single-choice dialog of the client list's sort or filter options. Picking an option reports it
 * to the listener, if one is set, and closes the dialog.
 */
public class SortingDialogFragment extends AppCompatDialogFragment {
    private static final String ARG_PARAM_TYPE = "type";
    private static final String ARG_PARAM_SELECTED = "selected";

    private OnSortingDialogItemClickedListener listener = null;

    /**
     * The first option of each type is its default.
     */
    public enum Type {
        /**
         * The ordinals of these constants go into the arguments, so reordering them changes which
         * Type a restored dialog opens as.
         */
        MAXClientListSorting(R.string.sorting_sort_title, Constraint.NAME, Constraint.IP,
                Constraint.SSID, Constraint.SIGNAL, Constraint.DOWNLOAD, Constraint.UPLOAD),
        BalanceClientListSorting(R.string.sorting_sort_title, Constraint.NAME, Constraint.IP,
                Constraint.DOWNLOAD, Constraint.UPLOAD),
        ClientListFiltering(R.string.sorting_filter_title, Constraint.ALL, Constraint.ONLINE,
                Constraint.DHCP, Constraint.ONLINE_DHCP);

        private final int titleResId;
        /**
         * Dialog rows follow this array's order; a click on row which reports options[which].
         */
        private final Constraint[] options;

        Type(int titleResId, Constraint... options) {
            this.titleResId = titleResId;
            this.options = options;
        }

        public Constraint getDefaultConstraint() {
            // For example NAME for both sorting types and ALL for filtering.
            return options[0];
        }
    }

    public SortingDialogFragment() {
        super();
    }

    /**
     * Both choices are stored by ordinal, as Constraint expects.
     */
    public static SortingDialogFragment newInstance(Type type, Constraint selectedConstraint) {
        SortingDialogFragment fragment = new SortingDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM_TYPE, type.ordinal());
        args.putInt(ARG_PARAM_SELECTED, selectedConstraint.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces any earlier listener; null stops the reports, but a pick still closes the dialog.
     */
    public void setOnSortingDialogItemClickedListener(@Nullable OnSortingDialogItemClickedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // An ordinal outside Type.values() would throw ArrayIndexOutOfBoundsException; arguments
        // set by newInstance always hold a valid one.
        final Type type = Type.values()[args.getInt(ARG_PARAM_TYPE)];
        Constraint selected = Constraint.parse(args.getInt(ARG_PARAM_SELECTED));

        String[] labels = new String[type.options.length];
        // Stays -1, so no row is checked, when the selection is not among this type's options, for
        // example SSID passed with BalanceClientListSorting.
        int checkedItem = -1;
        for (int i = 0; i < type.options.length; i++) {
            labels[i] = getString(getLabelResId(type.options[i]));
            if (type.options[i] == selected) {
                checkedItem = i;
            }
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle(type.titleResId)
                .setSingleChoiceItems(labels, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onSortingDialogItemClicked(type.options[which]);
                        }
                        // Dismissing after every click, even on the row that is already checked,
                        // makes a single pick close the dialog.
                        dismiss();
                    }
                })
                .create();
    }

    private static int getLabelResId(Constraint constraint) {
        switch (constraint) {
            case IP: return R.string.sorting_ip;
            case SSID: return R.string.sorting_ssid;
            case SIGNAL: return R.string.sorting_signal;
            case DOWNLOAD: return R.string.sorting_download;
            case UPLOAD: return R.string.sorting_upload;
            case ALL: return R.string.sorting_all;
            case ONLINE: return R.string.sorting_online;
            case DHCP: return R.string.sorting_dhcp;
            case ONLINE_DHCP: return R.string.sorting_online_dhcp;
            // NAME, and any constraint not listed above, falls back to the name label.
            default: return R.string.sorting_name;
        }
    }

    public interface OnSortingDialogItemClickedListener {
        void onSortingDialogItemClicked(Constraint item);
    }
}
