package com.dralenia.android.routerutility.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.GlobalSettings;
import com.dralenia.android.routerutility.util.StringUtil;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AboutJobsTest extends JobTestBase {
    /**
     * These are adapter positions in the About list. The four link rows start at 5, so FACEBOOK,
     * at 7, is the third of them, as the urls loop assumes.
     */
    private static final int VERSION = 1, COPYRIGHT = 2, FEEDBACK = 3, FACEBOOK = 7;

    private void openAbout() {
        launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The action has to be visible before it is triggered, so a hidden menu item fails here
        // instead of passing unnoticed.
        assertTrue(toolbar.getMenu().findItem(R.id.action_about).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_about, 0);
        idle();
    }

    /** The About list's row at a position, scrolled into view. */
    private View row(int position) {
        RecyclerView list = (RecyclerView) fragment(MainAboutFragment.class).getView();
        // RecyclerView binds only rows near the viewport, so the list scrolls and idles before the
        // holder lookup; otherwise the lookup could give null.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int resId) {
        return context.getString(resId);
    }

    @Test
    public void aboutShowsTheAppOpensItsLinksAndCopiesVersionAndCopyright() {
        openAbout();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i <= 8; i++) {
            shown.addAll(texts(row(i)));
        }
        assertEquals(Arrays.asList(text(R.string.about_general), text(R.string.about_version), StringUtil.getVersion(),
                text(R.string.about_copyright), text(R.string.copyrighttext), text(R.string.feedback_title),
                text(R.string.feedback_title_description), text(R.string.about_information), text(R.string.communityforum),
                text(R.string.privacypolicy), text(R.string.about_facebook), text(R.string.about_twitter)), shown);

        int[] urls = {R.string.about_forum_url, R.string.about_privacy_url, R.string.about_facebook_https_url,
                R.string.about_twitter_url};
        // i pairs each link row with its URL resource in order, e.g. i = 2 is row 7.
        // getNextStartedActivity takes the intent off the queue, so each check sees only its own
        // click.
        for (int i = 0; i < urls.length; i++) {
            row(5 + i).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(text(urls[i]), intent.getDataString());
        }
        // With the Facebook app installed, its own link is used.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        facebook.applicationInfo.enabled = true;
        // Once the package is known to the package manager, the next click on the FACEBOOK row
        // opens the app link instead of the web URL.
        shadowOf(context.getPackageManager()).installPackage(facebook);
        row(FACEBOOK).performClick();
        assertEquals(text(R.string.about_facebook_fb_url), shadowOf(activity).getNextStartedActivity().getDataString());

        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        // performLongClick returns true only when a listener handled it, so the assertion also
        // proves the row has one.
        assertTrue(row(VERSION).performLongClick());
        assertEquals(StringUtil.getVersion(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(text(R.string.text_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
        assertTrue(row(COPYRIGHT).performLongClick());
        assertEquals(text(R.string.copyrighttext), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Taps the Version ('a') and Copyright ('b') rows in this order, pausing between taps. */
    private void tapSecret(String code, long pauseMillis) {
        for (char c : code.toCharArray()) {
            row(c == 'a' ? VERSION : COPYRIGHT).performClick();
            // idleFor advances the main looper's clock by the pause. So the timing of the sequence
            // is real: 300 ms between taps is accepted, and 600 ms in the other test is not.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pauseMillis));
        }
    }

    /** Developer mode as stored, read back as the app reads it on start. */
    private boolean storedDevMode() {
        // Dropping the singleton makes getInstance reload from storage, so the result is what was
        // persisted and not an in-memory flag.
        GlobalSettings.destroyInstance();
        return GlobalSettings.getInstance(context).isDevModeEnabled();
    }

    @Test
    public void secretSequenceTogglesDeveloperMode() {
        openAbout();
        // The same sequence entered twice toggles the mode on, then off again.
        tapSecret(SecretLocker.SECRET_CODE_BATAILLE_DECISIVE, 300);
        assertEquals("Developer mode enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(storedDevMode());
        tapSecret(SecretLocker.SECRET_CODE_BATAILLE_DECISIVE, 300);
        assertEquals("Developer mode disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(storedDevMode());
    }

    @Test
    public void wrongOrSlowSequenceLeavesDeveloperModeAlone() {
        openAbout();
        String code = SecretLocker.SECRET_CODE_BATAILLE_DECISIVE;
        // This is the code with its last tap swapped, e.g. a final 'a' becomes 'b', followed by
        // the right code with pauses that are too long.
        tapSecret(code.substring(0, code.length() - 1) + (code.endsWith("a") ? "b" : "a"), 300);
        tapSecret(code, 600);
        // No toast at all means neither attempt reached the toggle.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(storedDevMode());
    }

    /** Opens the feedback form from the About list and fills it in. */
    private View feedbackForm(String eMail, String comment) {
        openAbout();
        // The FEEDBACK row opens the form as a MainFeedbackDialogFragment.
        row(FEEDBACK).performClick();
        idle();
        View form = fragment(MainFeedbackDialogFragment.class).getView();
        ((EditText) form.findViewById(R.id.feedbackDialogEMailTextInputEditText)).setText(eMail);
        ((EditText) form.findViewById(R.id.feedbackDialogCommentTextInputEditText)).setText(comment);
        return form;
    }

    private static void send(View form) {
        ((Toolbar) form.findViewById(R.id.dialogToolbar)).getMenu().performIdentifierAction(R.id.action_send, 0);
    }

    @Test
    public void feedbackUploadsTheReportAndShowsItsId() {
        View form = feedbackForm("tester@example.com", "The list stays empty");
        send(form);
        // The upload runs asynchronously, so the test waits for a line with the success prefix and
        // a space. The report id is that line's last word, and it is used to fetch what pushServer
        // received.
        waitUntil("the report id", () -> screenTexts().stream().anyMatch(
                t -> t.startsWith(text(R.string.feedback_sent_success_pfx) + " ")));
        String shown = screenTexts().stream()
                .filter(t -> t.startsWith(text(R.string.feedback_sent_success_pfx))).findFirst().get();
        Map<String, String> report = pushServer.report(shown.substring(shown.lastIndexOf(' ') + 1));
        assertTrue(report.get("file").contains("tester@example.com"));
        assertTrue(report.get("file").contains("The list stays empty"));
        // After a successful send the form's fragment is gone.
        assertNull(fragment(MainFeedbackDialogFragment.class));
    }

    @Test
    public void feedbackSentWhileTheAppIsInTheBackgroundStillClosesTheForm() {
        send(feedbackForm("tester@example.com", "The list stays empty"));
        // The activity is paused and stopped right after sending, so the result arrives in the
        // background. The form must still close, and the activity is then restarted and resumed.
        controller.pause().stop();
        waitUntil("the form to close", () -> fragment(MainFeedbackDialogFragment.class) == null);
        controller.restart().resume();
    }

    @Test
    public void feedbackRefusesAnInvalidAddressAndCanBeCancelled() {
        View form = feedbackForm("tester@", "Hello");
        // An address without a domain is refused in place: the field shows the error and no dialog
        // opens.
        send(form);
        assertEquals(text(R.string.feedback_email_error_message),
                ((TextInputLayout) form.findViewById(R.id.feedbackDialogEMailTextInputLayout)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) form.findViewById(R.id.feedbackDialogEMailTextInputEditText)).setText("tester@example.com");
        // With a valid address, sending opens an AlertDialog, and its negative button cancels,
        // which leads to the cancelled message.
        send(form);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil("the cancel message", () -> screenTexts().contains(text(R.string.feedback_cancelled)));
    }
}
