/*
 * Checks the app's screens together with the Push helpers. The tests cover the launch setup in
 * IntroActivity, the path from a tapped notification through IntroActivity into MainActivity's
 * WebView, and the settings screen reached from MainActivity's menu, whose stored values then
 * change what the service posts. Each test starts with Push.start() and reads activity starts from
 * Robolectric's queue of started intents.
 */
package kr.garlavo.winner;

import static kr.garlavo.winner.Push.deliver;
import static kr.garlavo.winner.Push.PLAIN;
import static kr.garlavo.winner.Push.posted;
import static kr.garlavo.winner.Push.prefs;
import static kr.garlavo.winner.Push.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startSetsTheBadgeOnceCreatesTheChannelAndOpensMainActivity() {
        Push.start();
        // The seed is the string "0", not an int, matching IntroActivity's putString.
        assertEquals("0", prefs().getString("badge", ""));
        NotificationManager notificationManager = (NotificationManager) Push.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel(IntroActivity.CHANNEL_ID).getImportance());

        prefs().edit().putString("badge", "4").commit();
        // A second launch must keep the stored "4" rather than reset it, and must still finish
        // itself.
        assertTrue(Robolectric.buildActivity(IntroActivity.class).setup().get().isFinishing());
        assertEquals("4", prefs().getString("badge", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(Push.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedNotificationShowsItsAddressInMainActivity() throws Exception {
        Push.start();
        deliver("Comment", "t", "c", PLAIN);
        // Building IntroActivity from the notification's tap intent reproduces a user tapping the
        // notification.
        Robolectric.buildActivity(IntroActivity.class, tap(posted()[0].getNotification())).setup();

        Intent main = shadowOf(Push.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // keypass reaching MainActivity shows that IntroActivity forwards every extra, not only
        // the address.
        assertEquals("kp", main.getStringExtra("keypass"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("https://board.test/1", shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void settingsFromTheMenuStoreWhatTheServiceReads() throws Exception {
        Push.start();
        // all_noti is turned off first, so the checkbox change below is what turns delivery back
        // on.
        prefs().edit().putBoolean("all_noti", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.getItem(0));
        ActivityController<BoardSetting> setting = Robolectric.buildActivity(BoardSetting.class, shadowOf(Push.app()).getNextStartedActivity()).setup();
        // active is true only after setup has run onStart.
        assertTrue(BoardSetting.active);

        ((CheckBoxPreference) setting.get().findPreference("all_noti")).setChecked(true);
        ((ListPreference) setting.get().findPreference("small_icon")).setValue("Y");
        // push_duplication shows as checked although it was never stored, so its default in the
        // settings resource is true.
        assertTrue(((CheckBoxPreference) setting.get().findPreference("push_duplication")).isChecked());
        setting.pause().stop();
        assertFalse(BoardSetting.active);

        deliver("Message", "t", "c", PLAIN);
        // The Message icon appears because the settings screen wrote small_icon Y to the same
        // default preferences that the service reads.
        assertEquals(R.drawable.message, posted()[0].getNotification().getSmallIcon().getResId());
    }
}
