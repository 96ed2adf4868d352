/*
 * Shows the About screen as a RecyclerView of section titles and two-line items built from the
 * fixed itemClasses table. ItemAdapter picks a view holder by each entry's Type. Taps open a URL,
 * ask the host to start feedback, or feed a character into a SecretLocker; long presses on
 * copyable entries ask the host to copy the text. The host activity must implement
 * OnAboutInteractionListener. It is captured in onAttach and is also told when the view starts and
 * stops.
 */
package com.dralenia.android.routerutility.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.util.StringUtil;

public class MainAboutFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach; every callback below calls it without a null check,
     * so it assumes the fragment is attached.
     */
    private OnAboutInteractionListener listener = null;
    private SecretLocker devModeSecretLocker;

    /**
     * Array order is display order, and adapter positions index this array directly. Rows with a
     * URL open it, and rows with a secret code take taps as locker input.
     */
    private final ItemClass[] itemClasses = {
        new ItemClass(ItemClass.Type.TITLE, R.string.about_general),
        new ItemClass(ItemClass.Type.ITEM, R.string.about_version, StringUtil.getVersion(), 'a', true),
        new ItemClass(ItemClass.Type.ITEM, R.string.about_copyright, R.string.copyrighttext, 'b', true),
        new ItemClass(ItemClass.Type.ITEM, R.string.feedback_title, R.string.feedback_title_description, ItemClass.Action.SUBMIT_FEEDBACK),
        new ItemClass(ItemClass.Type.TITLE, R.string.about_information),
        new ItemClass(ItemClass.Type.ITEM, R.string.communityforum, R.string.about_forum_url),
        new ItemClass(ItemClass.Type.ITEM, R.string.privacypolicy, R.string.about_privacy_url),
        new ItemClass(ItemClass.Type.ITEM, R.string.about_facebook, R.string.about_facebook_https_url) {
            // This anonymous subclass picks the link at click time. It uses the app-specific URL
            // when the checked package is installed and enabled, and the https URL otherwise.
            @Override
            public String getUrl(Fragment fragment) {
                return getString(isFacebookAppEnabled()? R.string.about_facebook_fb_url : R.string.about_facebook_https_url);
            }
        },
        new ItemClass(ItemClass.Type.ITEM, R.string.about_twitter, R.string.about_twitter_url),
    };

    interface OnAboutInteractionListener {
        void onAboutFeedbackClicked();
        void onAboutSecretToggled();
        void onAboutViewStarted(int titleResId);
        void onAboutViewStopped();
        void onAboutCopyToClipboardRequested(String title, String content);
    }

    /**
     * One row of the About list. A zero resource id, null content or a space secret code means
     * "not set", and the adapter tests these values to choose the text and click behaviour.
     */
    private static class ItemClass {
        enum Type {ITEM, TITLE}

        enum Action {NONE, SUBMIT_FEEDBACK,}

        private final Type type;
        private final int titleResId;
        private final String content;
        private final int contentResId;
        private final int urlResId;
        private final boolean copyable;
        private final char secretCode;
        private final Action action;

        /**
         * TITLE rows go through the two-argument constructor and set only the title; the other
         * fields matter only for ITEM rows.
         */
        ItemClass(Type type, int titleResId, String content, int contentResId, int urlResId, boolean copyable, char secretCode, Action action) {
            this.type = type;
            this.titleResId = titleResId;
            this.content = content;
            this.contentResId = contentResId;
            this.urlResId = urlResId;
            this.copyable = copyable;
            this.secretCode = secretCode;
            this.action = action;
        }

        ItemClass(Type type, int titleResId) {
            this(type, titleResId, null, 0, 0, false, ' ', Action.NONE);
        }

        ItemClass(Type type, int titleResId, String content, char secretCode, boolean copyable) {
            this(type, titleResId, content, 0, 0, copyable, secretCode, Action.NONE);
        }

        ItemClass(Type type, int titleResId, int contentResId, char secretCode, boolean copyable) {
            this(type, titleResId, null, contentResId, 0, copyable, secretCode, Action.NONE);
        }

        ItemClass(Type type, int titleResId, int urlResId) {
            this(type, titleResId, null, 0, urlResId, false, ' ', Action.NONE);
        }

        ItemClass(Type type, int titleResId, int contentResId, Action action) {
            this(type, titleResId, null, contentResId, 0, false, ' ', action);
        }

        /**
         * Returns an empty string when no URL resource is set; the adapter calls this only for
         * rows with urlResId > 0.
         */
        public String getUrl(Fragment fragment) {
            return urlResId != 0 ? fragment.getString(urlResId) : "";
        }
    }

    /**
     * The arguments bundle is empty; all content comes from itemClasses.
     */
    public static MainAboutFragment newInstance() {
        MainAboutFragment fragment = new MainAboutFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_list, container, false);

        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(new ItemAdapter());

            // The locker's code constant and number are passed as given. When it unlocks, it asks
            // the host to react through onAboutSecretToggled.
            devModeSecretLocker = new SecretLocker(SecretLocker.SECRET_CODE_BATAILLE_DECISIVE, 440, new SecretLocker.OnSecretLockerEventListener() {
                @Override
                public void onSecretLockerUnlocked() {
                    listener.onAboutSecretToggled();
                }
            });
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tells the host which title resource the visible screen uses; it is paired with
        // onAboutViewStopped in onStop.
        listener.onAboutViewStarted(R.string.menu_about);
    }

    @Override
    public void onStop() {
        super.onStop();
        listener.onAboutViewStopped();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host does not implement the listener, because the adapter and
        // lifecycle callbacks call it unconditionally.
        if (context instanceof OnAboutInteractionListener) {
            listener = (OnAboutInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                + " must implement OnAboutInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        class TitleViewHolder extends RecyclerView.ViewHolder {
            final TextView title;

            TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
                super(inflater.inflate(R.layout.list_title_item, parent, false));
                title = itemView.findViewById(R.id.titleTextView);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView content;

            ItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
                super(inflater.inflate(R.layout.list_two_line_clickable_item, parent, false));
                title = itemView.findViewById(R.id.titleTextView);
                content = itemView.findViewById(R.id.contentTextView);
            }
        }

        ItemAdapter() {
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent
                , int viewType) {
            // viewType is the ordinal of ItemClass.Type from getItemViewType. TITLE rows get the
            // single-line holder and all other rows get the two-line clickable one.
            if (viewType == ItemClass.Type.TITLE.ordinal()) {
                return new TitleViewHolder(LayoutInflater.from(parent.getContext()), parent);
            } else {
                return new ItemViewHolder(LayoutInflater.from(parent.getContext()), parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder
                , int position) {
            // Each binding is redone in full because holders are recycled, and listeners are set
            // to null explicitly when a row has none.
            final ItemClass itemClass = itemClasses[position];
            if (holder.getItemViewType() == ItemClass.Type.TITLE.ordinal()) {
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                titleViewHolder.title.setText(itemClass.titleResId);
            } else {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                itemViewHolder.title.setText(itemClass.titleResId);
                int visibility;
                // A content resource id takes priority over a literal string. With neither, as for
                // the link rows, the second line is hidden.
                if (itemClass.contentResId > 0) {
                    itemViewHolder.content.setText(itemClass.contentResId);
                    visibility = View.VISIBLE;
                } else if (itemClass.content != null) {
                    itemViewHolder.content.setText(itemClass.content);
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                itemViewHolder.content.setVisibility(visibility);

                View.OnClickListener onClickListener;
                // Click precedence is URL, then the feedback action, then the secret code; a row
                // with none of these gets no click listener.
                if (itemClass.urlResId > 0) {
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The URL is resolved on each click, so an overriding getUrl, such as
                            // the link row's above, sees the current installed-app state.
                            openUrl(itemClass.getUrl(getMainAboutFragment()));
                        }
                    };
                } else if (itemClass.action == ItemClass.Action.SUBMIT_FEEDBACK) {
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onAboutFeedbackClicked();
                        }
                    };
                } else if (itemClass.secretCode != ' ') {
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            devModeSecretLocker.input(itemClass.secretCode);
                        }
                    };
                } else {
                    onClickListener = null;
                }
                itemViewHolder.itemView.setOnClickListener(onClickListener);

                View.OnLongClickListener onLongClickListener;
                if (itemClass.copyable) {
                    onLongClickListener = new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // Uses the same precedence as binding: resource text first, literal
                            // string second. Returning false when there is no text leaves the long
                            // press unconsumed.
                            String content;
                            if (itemClass.contentResId > 0) {
                                content = getString(itemClass.contentResId);
                            } else {
                                content = itemClass.content;
                            }
                            if (content != null) {
                                listener.onAboutCopyToClipboardRequested(getString(itemClass.titleResId)
                                    , content);
                                return true;
                            }

                            return false;
                        }
                    };
                } else {
                    onLongClickListener = null;
                }
                itemViewHolder.itemView.setOnLongClickListener(onLongClickListener);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the ordinal of the row's Type; onCreateViewHolder compares it against
            // TITLE.ordinal().
            return itemClasses[position].type.ordinal();
        }

        @Override
        public int getItemCount() {
            return itemClasses.length;
        }

        /**
         * Hands the URL to whatever activity handles ACTION_VIEW; startActivity here is the
         * enclosing fragment's.
         */
        private void openUrl(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        /**
         * Gives the anonymous click listener a reference to the enclosing fragment for getUrl.
         */
        final MainAboutFragment getMainAboutFragment() {
            return MainAboutFragment.this;
        }
    }

    /**
     * True only when an activity is present and the checked package is both installed and enabled.
     * A missing package throws NameNotFoundException, which yields false.
     */
    private boolean isFacebookAppEnabled() {
        Activity activity = getActivity();
        if (activity != null) {
            try {
                activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                return activity.getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }
}
