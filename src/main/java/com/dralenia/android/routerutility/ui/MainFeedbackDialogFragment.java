/*
 * Dialog fragment that collects an email address and a comment and sends them as a debug report
 * through DebugReportSubmitter. The toolbar's menu item calls submitFeedback, which validates the
 * input, starts a submitter and shows a cancelable progress AlertDialog. The submitter's callbacks
 * close that dialog and show a Snackbar with the result. debugReportSubmitter and alertDialog
 * track the submission in flight and its dialog, and each is nulled once finished so later cancel
 * and hide calls do nothing. The host must implement OnFeedbackDialogListener, which is told when
 * the view is created and destroyed.
 */
package com.dralenia.android.routerutility.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.cmd.DebugReportSubmitter;
import com.dralenia.android.routerutility.cmd.RUBaseCommand;
import com.dralenia.android.routerutility.entity.GlobalSettings;

public class MainFeedbackDialogFragment extends AppCompatDialogFragment {
    private final static String tag = "RULog.Feedback";

    private OnFeedbackDialogListener listener = null;
    private AlertDialog alertDialog = null;
    private DebugReportSubmitter debugReportSubmitter = null;

    private View fragmentView, rootView;
    private TextInputLayout mailTextInputLayout, commentTextInputLayout;
    private TextInputEditText mailTextInputEditText, commentTextInputEditText;

    public MainFeedbackDialogFragment() {
        super();
    }

    public static MainFeedbackDialogFragment newInstance() {
        return new MainFeedbackDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(tag, "onCreateView");
        fragmentView = inflater.inflate(R.layout.dialog_feedback, container, false);
        // Snackbar anchor in the host activity, so a message can stay visible after this dialog is
        // dismissed. It is null when there is no activity.
        rootView = getActivity() != null ? getActivity().findViewById(R.id.appCoordinatorLayout) : null;

        Toolbar toolbar = fragmentView.findViewById(R.id.dialogToolbar);
        toolbar.inflateMenu(R.menu.feedback_dialog);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Log.d(tag, "Submitting feedback");
                submitFeedback();
                return true;
            }
        });

        toolbar.setNavigationIcon(R.drawable.ic_close_white_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mailTextInputLayout = fragmentView.findViewById(R.id.feedbackDialogEMailTextInputLayout);
        mailTextInputEditText = fragmentView.findViewById(R.id.feedbackDialogEMailTextInputEditText);
        // Re-validates on every keystroke, so the error text appears and disappears as the user
        // types.
        mailTextInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateEMailAddressErrorMessage();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        commentTextInputLayout = fragmentView.findViewById(R.id.feedbackDialogCommentTextInputLayout);
        commentTextInputEditText = fragmentView.findViewById(R.id.feedbackDialogCommentTextInputEditText);

        // listener was set in onAttach, which runs before onCreateView.
        listener.onFeedbackDialogViewCreated();

        return fragmentView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context must implement OnFeedbackDialogListener or attaching fails with a
        // RuntimeException.
        if (!(context instanceof OnFeedbackDialogListener))
            throw new RuntimeException(context.toString() + " must implement OnFeedbackDialogListener");
        else
            listener = (OnFeedbackDialogListener)context;
    }

    @Override
    public void onDestroyView() {
        // Any submission in flight and its progress dialog are ended before the host is told that
        // the dialog closed.
        cancelSubmission();
        hideSubmissionDialog();
        listener.onFeedbackDialogClosed();
        super.onDestroyView();
    }

    /**
     * Lets the host route its back press here so the submission is cleaned up before dismissing.
     */
    public void performBackPress() {
        cancelSubmission();
        hideSubmissionDialog();
        dismiss();
    }

    private void submitFeedback() {
        Activity activity = getActivity();
        Context context = activity != null ? activity.getApplicationContext() : null;

        // A submission already running, for example when Retry is tapped, is cancelled first, so
        // at most one runs at a time.
        if (debugReportSubmitter != null) {
            debugReportSubmitter.cancel();
            debugReportSubmitter = null;
        }

        // Without an application context nothing is sent. The user only sees the cancelled
        // message.
        if (context == null) {
            Snackbar.make(rootView, R.string.feedback_cancelled, Snackbar.LENGTH_SHORT).show();
            return;
        }

        String eMail = getValidatedEMailAddress();
        String comment = getFeedbackComment();
        // An invalid email or an over-long comment stops the submission. Only the email error text
        // is refreshed here.
        if (eMail == null || comment == null) {
            updateEMailAddressErrorMessage();
            return;
        }

        debugReportSubmitter = new DebugReportSubmitter(context, GlobalSettings.getInstance(context).getFirebaseToken(), eMail, comment, new DebugReportSubmitter.DebugReportSubmitterListener() {
            @Override
            public void onDebugReportSubmitSuccess(String reportId) {
                Log.d(tag, "Feedback sent with ID " + reportId);
                // Shown on the activity's view because this dialog is dismissed just below. It
                // stays until the user taps Close, whose handler does nothing more.
                Snackbar.make(rootView, getString(R.string.feedback_sent_success_pfx) + " " + reportId, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.action_close, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Do nothing
                            }
                        })
                        .show();
                debugReportSubmitter = null;
                hideSubmissionDialog();
                // dismissAllowingStateLoss is used because this callback can arrive after the
                // fragment's state has been saved.
                dismissAllowingStateLoss();
            }

            @Override
            public void onDebugReportSubmitFailed(RUBaseCommand.ResponseCode responseCode) {
                Log.d(tag, "Feedback submission failed");
                // The dialog stays open on failure, so the Snackbar is attached to its own view.
                // Retry re-reads the current fields.
                Snackbar.make(fragmentView, R.string.feedback_sent_failed, Snackbar.LENGTH_LONG)
                        .setAction(R.string.action_retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(tag, "Retry submitting feedback");
                                submitFeedback();
                            }
                        })
                        .show();
                debugReportSubmitter = null;
                hideSubmissionDialog();
            }
        });

        showSubmissionDialog(activity);
    }

    /**
     * The cancelled message is shown only when a submission was actually in flight.
     */
    private void cancelSubmission() {
        if (debugReportSubmitter != null) {
            debugReportSubmitter.cancel();
            debugReportSubmitter = null;
            Log.d(tag, "Feedback submission cancelled");
            Snackbar.make(fragmentView, R.string.feedback_cancelled, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Both cancelling the dialog and its negative button cancel the submission and drop the
     * reference, so hideSubmissionDialog will not dismiss it again.
     */
    private void showSubmissionDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.feedback_dialog_title)
                .setMessage(R.string.feedback_dialog_message)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelSubmission();
                        alertDialog = null;
                    }
                })
                .setNegativeButton(R.string.feedback_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelSubmission();
                        alertDialog = null;
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void hideSubmissionDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    private String getValidatedEMailAddress() {
        Editable text = mailTextInputEditText.getText();
        String eMail = text != null ? text.toString().trim() : null;
        if (eMail == null || !Patterns.EMAIL_ADDRESS.matcher(eMail).matches())
            eMail = null;

        return eMail;
    }

    /**
     * Returns null when the comment is longer than the layout's counter maximum. Exactly the
     * maximum is accepted, and an empty comment comes back as "". For example, with a maximum of
     * 500, a 501-character comment gives null.
     */
    private String getFeedbackComment() {
        String feedbackComment = null;
        int maxLength = commentTextInputLayout.getCounterMaxLength();
        Editable text = commentTextInputEditText.getText();
        if (text != null) {
            String comment = text.toString();
            if (comment.length() <= maxLength)
                feedbackComment = comment;
        }

        return feedbackComment;
    }

    /**
     * A null error clears the message once the address is valid.
     */
    private void updateEMailAddressErrorMessage() {
        String errorMsg = getValidatedEMailAddress() == null ? getString(R.string.feedback_email_error_message) : null;
        mailTextInputLayout.setError(errorMsg);
    }

    public interface OnFeedbackDialogListener {
        void onFeedbackDialogViewCreated();
        void onFeedbackDialogClosed();
    }
}
