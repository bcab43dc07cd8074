/*
 * Checks Popup as the service opens it. popup() delivers a Comment with popup_noti on and builds
 * Popup from the started intent, and each test then presses its controls. OK cancels the
 * notification and sends the message's extras to IntroActivity. Close and a touch outside finish
 * it without cancelling. The bell turns popup_noti off and finishes only after its dialog's OK.
 * The message text is shortened, more so when an image is shown, and Picasso fills the images
 * asynchronously.
 */
package kr.garlavo.winner;

import static kr.garlavo.winner.Push.BLUE_COMMENT;
import static kr.garlavo.winner.Push.PURPLE_MESSAGE;
import static kr.garlavo.winner.Push.centre;
import static kr.garlavo.winner.Push.deliver;
import static kr.garlavo.winner.Push.etc;
import static kr.garlavo.winner.Push.posted;
import static kr.garlavo.winner.Push.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    static final String POPUP = etc(false, "none", "normal", "none", "nick", "popup");
    /**
     * 120 characters of a, built by replacing the NUL characters of a new char array.
     */
    static final String LONG = new String(new char[120]).replace('\0', 'a');

    @Before
    public void setUp() {
        Push.start();
        prefs().edit().putBoolean("popup_noti", true).commit();
    }

    /** The popup as the service opens it for a message. */
    static Popup popup(String content, String etc) throws Exception {
        deliver("Comment", "Title", content, etc);
        // Takes the start that the delivery queued, so each call consumes exactly one queued
        // intent.
        return Robolectric.buildActivity(Popup.class, shadowOf(Push.app()).getNextStartedActivity()).setup().get();
    }

    static String message(Popup popup) {
        return ((TextView) popup.findViewById(R.id.popup_message)).getText().toString();
    }

    @Test
    public void okCancelsTheNotificationAndOpensTheMessage() throws Exception {
        Popup popup = popup("Hello", POPUP);
        assertEquals("Title", ((TextView) popup.findViewById(R.id.popup_title)).getText().toString());
        assertEquals("Hello", message(popup));
        assertEquals(1, posted().length);

        popup.findViewById(R.id.popup_positive_button).performClick();
        // OK cancelled the notification carrying the popup's id.
        assertEquals(0, posted().length);
        Intent intro = shadowOf(Push.app()).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("push", intro.getStringExtra("sort"));
        assertEquals("https://board.test/1", intro.getStringExtra("address"));
        assertEquals("kp", intro.getStringExtra("keypass"));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void textIsCutTwiceWithAnImageAndPicassoLoadsThePictures() throws Exception {
        Popup popup = popup(LONG, POPUP);
        // Without an image, the 120 characters become 103.
        assertEquals(103, message(popup).length());
        assertEquals(View.GONE, popup.findViewById(R.id.popup_img).getVisibility());

        String images = Push.images();
        popup = popup(LONG, etc(true, images + "/drawable/comment.png", "big_picture", images + "/drawable/message.png", "nick", "popup"));
        // With an image, the same text becomes 43.
        assertEquals(43, message(popup).length());
        ImageView img = (ImageView) popup.findViewById(R.id.popup_img);
        ImageView pro = (ImageView) popup.findViewById(R.id.image_profile);
        // Up to 100 rounds wait for both images. Each round sleeps so Picasso's background
        // download can finish, then moves the main looper 250 ms ahead.
        for (int i = 0; i < 100 && (img.getDrawable() == null || pro.getDrawable() == null); i++) {
            // Picasso hands on its results in batches, 200 ms apart.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // The centre colours show that the big picture went to popup_img and the profile to
        // image_profile.
        assertEquals(PURPLE_MESSAGE, centre(((BitmapDrawable) img.getDrawable()).getBitmap()));
        assertEquals(BLUE_COMMENT, centre(((BitmapDrawable) pro.getDrawable()).getBitmap()));
    }

    @Test
    public void closeButtonAndATouchOutsideClose() throws Exception {
        Popup popup = popup("Hello", POPUP);
        popup.findViewById(R.id.popup_close_button).performClick();
        assertTrue(popup.isFinishing());

        popup = popup("Hello", POPUP);
        long now = SystemClock.uptimeMillis();
        // A down event at (1, 1) on web_wrapper counts as a touch outside.
        popup.findViewById(R.id.web_wrapper).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(popup.isFinishing());
        // Neither way of closing cancels, so both notifications remain.
        assertEquals(2, posted().length);
    }

    @Test
    public void bellTurnsPopupsOffAndItsDialogOkCloses() throws Exception {
        Popup popup = popup("Hello", POPUP);
        popup.findViewById(R.id.popup_change_setting).performClick();
        // The bell stores popup_noti false at once, before the dialog is answered.
        assertFalse(prefs().getBoolean("popup_noti", true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(popup.getString(R.string.to_popup), shadowOf(dialog).getMessage().toString());
        // The popup stays open while the dialog shows.
        assertFalse(popup.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's click handling on the main looper before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isFinishing());
    }
}
