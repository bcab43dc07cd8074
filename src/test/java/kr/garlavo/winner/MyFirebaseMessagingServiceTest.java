/*
 * Drives the messaging service one message at a time through Push.deliver and checks what can be
 * observed: posted notifications with their icons, styles and tap intents, badge broadcasts,
 * started popups, heads-ups, wake locks, sound and vibration. Every test begins with Push.start()
 * and changes only preferences between deliveries, so the order of commits and deliveries inside a
 * test decides which setting each message sees. Some tests lower Build.VERSION.SDK_INT to 25 to
 * reach the older paths, and the @After step sets it back to 35.
 */
package kr.garlavo.winner;

import static kr.garlavo.winner.Push.BLUE_COMMENT;
import static kr.garlavo.winner.Push.PLAIN;
import static kr.garlavo.winner.Push.PURPLE_MESSAGE;
import static kr.garlavo.winner.Push.TEAL_LAUNCHER;
import static kr.garlavo.winner.Push.centre;
import static kr.garlavo.winner.Push.deliver;
import static kr.garlavo.winner.Push.etc;
import static kr.garlavo.winner.Push.posted;
import static kr.garlavo.winner.Push.prefs;
import static kr.garlavo.winner.Push.tap;
import static kr.garlavo.winner.Push.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Before
    public void setUp() {
        Push.start();
    }

    @After
    public void restoreSdk() {
        // SDK_INT is a static field changed by reflection for the whole sandbox, so without this
        // reset a below26 call would carry into the next test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private static void below26() {
        // 25 is the last level before 26, where the heads-up priority and wake-lock tests below
        // expect different behaviour.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
    }

    @Test
    public void notifiesInItsStyleWithTheFetchedPictures() throws Exception {
        String images = Push.images();
        prefs().edit().putString("small_icon", "Y").commit();
        // The picture URLs point at Push.images(), so the requests can be checked by path in
        // Push.asked. The asserted order shows the profile picture is fetched before the big
        // picture.
        deliver("Document", "Sale", "Free coffee", etc(true, images + "/drawable/comment.png", "big_picture", images + "/drawable/message.png", "nick", "normal"));

        assertEquals(Arrays.asList("/drawable/comment.png", "/drawable/message.png"), Push.asked);
        assertEquals(1, posted().length);
        Notification n = posted("Sale");
        assertEquals(IntroActivity.CHANNEL_ID, n.getChannelId());
        assertEquals("Free coffee", n.extras.getString(Notification.EXTRA_TEXT));
        // newpost is the Document icon, chosen because small_icon is Y.
        assertEquals(R.drawable.newpost, n.getSmallIcon().getResId());
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        // The colour at each bitmap's centre shows which image became the large icon and which
        // became the big picture.
        assertEquals(BLUE_COMMENT, centre(n.getLargeIcon().getBitmap()));
        assertEquals(PURPLE_MESSAGE, centre((Bitmap) n.extras.get(Notification.EXTRA_PICTURE)));

        Intent tap = tap(n);
        assertEquals(IntroActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("push", tap.getStringExtra("sort"));
        assertEquals("https://board.test/1", tap.getStringExtra("address"));
        assertEquals("kp", tap.getStringExtra("keypass"));
        // The tap intent carries the id the notification was posted under, which a later popup or
        // heads-up uses to cancel it.
        assertEquals(posted()[0].getId(), tap.getIntExtra("dummyuniqueInt", -1));
    }

    @Test
    public void failedDownloadsKeepTheLauncherIconAndLeaveNoBigPicture() throws Exception {
        String images = Push.images();
        // Neither URL yields an image, so the large icon stays the launcher bitmap and no picture
        // extra is set.
        deliver("Comment", "t", "c", etc(true, images + "/missing.png", "big_picture", images + "/missing.png", "nick", "normal"));
        Notification n = posted("t");
        assertEquals(TEAL_LAUNCHER, centre(n.getLargeIcon().getBitmap()));
        assertNull(n.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void typeIconOnlyWithSmallIconY() throws Exception {
        // Delivered before small_icon is set, so it keeps the generic icon although Vote has its
        // own.
        deliver("Vote", "plain", "c", PLAIN);
        prefs().edit().putString("small_icon", "Y").commit();
        deliver("Vote", "vote", "c", PLAIN);
        // An unknown type keeps the generic icon even with small_icon Y.
        deliver("Unknown", "unknown", "c", PLAIN);
        assertEquals(R.drawable.ic_stat_name, posted("plain").getSmallIcon().getResId());
        assertEquals(R.drawable.recommand, posted("vote").getSmallIcon().getResId());
        assertEquals(R.drawable.ic_stat_name, posted("unknown").getSmallIcon().getResId());
    }

    @Test
    public void randomIdsStackAndTheFixedIdReplaces() throws Exception {
        deliver("Comment", "a", "c", PLAIN);
        deliver("Comment", "b", "c", PLAIN);
        // With duplication on, each message gets its own id, and its tap intent carries that id.
        assertEquals(posted()[1].getId(), tap(posted()[1].getNotification()).getIntExtra("dummyuniqueInt", -1));

        prefs().edit().putBoolean("push_duplication", false).commit();
        // With push_duplication off every message uses one fixed id, so d replaces c, while a and
        // b, posted under their own ids, remain.
        deliver("Comment", "c", "c", PLAIN);
        deliver("Comment", "d", "c", PLAIN);
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "d")), titles());
        // The tap intent carries the fixed id too.
        assertEquals(204413, tap(posted("d")).getIntExtra("dummyuniqueInt", -1));
    }

    @Test
    public void keywordFilterOnlyForDocumentProductAndMarket() throws Exception {
        // The keyword list is comma-separated, and a match in either the title or the content lets
        // a message through.
        prefs().edit().putBoolean("choose_board_keyword", true).putString("notification_board_keyword_setting", "sale,free").commit();
        deliver("Document", "Big sale", "x", PLAIN);
        deliver("Product", "y", "all free", PLAIN);
        // A Market message with neither keyword is dropped.
        deliver("Market", "nothing", "here", PLAIN);
        // Comment is outside the keyword filter, so it shows without a match.
        deliver("Comment", "other type", "here", PLAIN);
        prefs().edit().putString("notification_board_keyword_setting", "coffee").commit();
        // With the list now "coffee", the Document "no" about tea is dropped, and "hot" shows
        // because its content matches.
        deliver("Document", "no", "tea", PLAIN);
        deliver("Document", "hot", "coffee", PLAIN);
        prefs().edit().putString("notification_board_keyword_setting", "(sale").commit();
        // A keyword with an unbalanced ( or [ must still match text that contains it literally, as
        // the expected titles show.
        deliver("Document", "(sale) now", "x", PLAIN);
        prefs().edit().putString("notification_board_keyword_setting", "tea,[free").commit();
        deliver("Market", "z", "all [free]", PLAIN);
        // Of the eight messages, only Market "nothing" and Document "no" are missing.
        assertEquals(new HashSet<>(Arrays.asList("Big sale", "y", "other type", "hot", "(sale) now", "z")), titles());
    }

    @Test
    public void nicknameFilterHidesAndWinsOverAKeyword() throws Exception {
        prefs().edit().putBoolean("choose_board_keyword", true).putString("notification_board_keyword_setting", "sale")
                .putBoolean("choose_board_nick", true).putString("notification_board_nick_setting", "bad,worse").commit();
        // The title holds the keyword sale, yet the nickname worse is on the list, so the message
        // is hidden: the nickname check wins over a keyword match.
        deliver("Document", "sale 1", "x", etc(false, "none", "normal", "none", "worse", "normal"));
        deliver("Comment", "shown", "x", etc(false, "none", "normal", "none", "good", "normal"));
        prefs().edit().putString("notification_board_nick_setting", "bad").commit();
        // The nickname filter also applies to Comment, unlike the keyword filter.
        deliver("Comment", "hidden", "x", etc(false, "none", "normal", "none", "bad", "normal"));
        assertEquals(new HashSet<>(Arrays.asList("shown")), titles());
    }

    @Test
    public void deleteAndTheMasterSwitchShowNothingAndRefreshBadgeOnlySetsTheBadge() throws Exception {
        // Delete posts nothing, and RefreshBadge posts no notification but still broadcasts a
        // badge.
        deliver("Delete", "deleted", "x", PLAIN);
        deliver("RefreshBadge", "refresh", "x", PLAIN);
        prefs().edit().putBoolean("all_noti", false).commit();
        // all_noti off drops the Document entirely, while the RefreshBadge that follows still
        // broadcasts.
        deliver("Document", "off", "x", PLAIN);
        deliver("RefreshBadge", "refresh", "x", PLAIN);
        assertEquals(0, posted().length);
        // Both broadcasts carry 7, the server count for these messages, and the all_noti switch
        // does not affect it.
        assertEquals(Arrays.asList(7, 7), badges());
    }

    @Test
    public void badgeCountsUpLocallyOrShowsTheServerCount() throws Exception {
        prefs().edit().putString("badge", "4").commit();
        deliver("Comment", "t", "c", PLAIN);
        // Local counting reads the stored string, adds one and stores the result: 4 becomes 5, and
        // the broadcast carries 5.
        assertEquals("5", prefs().getString("badge", ""));
        Intent badge = shadowOf(Push.app()).getBroadcastIntents().get(0);
        // The broadcast names the launcher activity and the app package.
        assertEquals(IntroActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        assertEquals("kr.garlavo.winner", badge.getStringExtra("badge_count_package_name"));

        prefs().edit().putString("ncenterlite", "Y").commit();
        deliver("Comment", "t", "c", PLAIN);
        // With ncenterlite Y the server count 7 is broadcast instead, and the stored local count
        // stays at 5.
        assertEquals(Arrays.asList(5, 7), badges());
        assertEquals("5", prefs().getString("badge", ""));
    }

    private static List<Integer> badges() {
        // Collects badge_count from every broadcast in the order sent, with -1 for a broadcast
        // without one.
        List<Integer> badges = new ArrayList<>();
        for (Intent broadcast : shadowOf(Push.app()).getBroadcastIntents()) {
            badges.add(broadcast.getIntExtra("badge_count", -1));
        }
        return badges;
    }

    @Test
    public void lockPrivacyReplacesTitleTextPictureStyleAndPopup() throws Exception {
        String images = Push.images();
        prefs().edit().putBoolean("lock", true).putBoolean("popup_noti", true).commit();
        // With lock on but lock_use still off, the title shows unchanged.
        deliver("Comment", "shown", "while the lock is not in use", PLAIN);
        prefs().edit().putBoolean("lock_use", true).commit();
        deliver("Comment", "secret", "text", etc(true, images + "/drawable/comment.png", "big_picture", images + "/drawable/message.png", "nick", "popup"));

        // With both set, the second message's title is replaced by Board.
        assertEquals(new HashSet<>(Arrays.asList("shown", "Board")), titles());
        Notification n = posted("Board");
        assertEquals("You have a new message.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("You have a new message.", n.tickerText.toString());
        // The profile picture is not used: the large icon stays the launcher bitmap.
        assertEquals(TEAL_LAUNCHER, centre(n.getLargeIcon().getBitmap()));
        // No template means the big picture style was dropped as well.
        assertNull(n.extras.getString(Notification.EXTRA_TEMPLATE));
        // No popup starts, although popup_noti is on and the message asks for one.
        assertNull(shadowOf(Push.app()).getNextStartedActivity());
    }

    @Test
    public void popupOpensWithTheMessageAndClearsTheTaskOnlyWhenNoScreenIsOpen() throws Exception {
        deliver("Comment", "no popup", "c", etc(false, "none", "normal", "none", "nick", "popup"));
        // A popup message starts nothing while popup_noti is off.
        assertNull(shadowOf(Push.app()).getNextStartedActivity());

        prefs().edit().putBoolean("popup_noti", true).commit();
        // The picture URLs are only passed on, and the popup intent carries them unchanged.
        deliver("Comment", "t", "c", etc(true, "http://127.0.0.1:1/p.png", "big_picture", "http://127.0.0.1:1/b.png", "nick", "popup"));
        Intent popup = shadowOf(Push.app()).getNextStartedActivity();
        assertEquals(Popup.class.getName(), popup.getComponent().getClassName());
        // No screen of the app is active, so the popup clears the task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, popup.getFlags());
        assertEquals("c", popup.getStringExtra("content"));
        assertEquals("http://127.0.0.1:1/p.png", popup.getStringExtra("profile"));
        assertEquals("http://127.0.0.1:1/b.png", popup.getStringExtra("src"));
        // The popup carries the posted notification's id, so its OK can cancel that notification.
        assertEquals(tap(posted("t")).getIntExtra("dummyuniqueInt", -1), popup.getIntExtra("dummyuniqueInt", -2));

        Robolectric.buildActivity(MainActivity.class).setup();
        // Empties the queue, so the next start read is the new popup.
        shadowOf(Push.app()).clearNextStartedActivities();
        deliver("Comment", "t", "c", etc(false, "none", "normal", "none", "nick", "popup"));
        popup = shadowOf(Push.app()).getNextStartedActivity();
        // With MainActivity active the task is kept, so only NEW_TASK is set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, popup.getFlags());
        // A message without pictures passes none for both, the value that MainActivity's receiver
        // reads as no image.
        assertEquals("none", popup.getStringExtra("src"));
        assertEquals("none", popup.getStringExtra("profile"));
    }

    @Test
    public void headsupShowsInMainActivityWhileItIsOpen() throws Exception {
        prefs().edit().putBoolean("headsup_noti", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Delivered while MainActivity is started, so the heads-up reaches its receiver as a local
        // broadcast.
        deliver("Comment", "Hi", "there", etc(false, "none", "normal", "none", "nick", "headsup"));

        View bar = main.findViewById(R.id.headsup_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Hi", ((TextView) main.findViewById(R.id.headsup_title)).getText().toString());
        assertEquals("there", ((TextView) main.findViewById(R.id.headsup_content)).getText().toString());
        bar.performClick();
        // The click cancelled the notification posted with the heads-up.
        assertEquals(0, posted().length);
        assertEquals("https://board.test/1", shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void systemHeadsupBelowApi26OnlyWithoutMainActivity() throws Exception {
        prefs().edit().putBoolean("headsup_noti", true).commit();
        below26();
        String headsup = etc(false, "none", "normal", "none", "nick", "headsup");
        deliver("Comment", "system", "c", headsup);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        deliver("Comment", "in app", "c", headsup);
        // Stopping clears MainActivity.active again.
        main.pause().stop();
        deliver("Comment", "setting off", "c", PLAIN);
        // Only the first message, a heads-up with no open MainActivity, is raised to PRIORITY_MAX;
        // a plain message stays at the default even with headsup_noti on.
        assertEquals(Notification.PRIORITY_MAX, posted("system").priority);
        assertEquals(Notification.PRIORITY_DEFAULT, posted("in app").priority);
        assertEquals(Notification.PRIORITY_DEFAULT, posted("setting off").priority);
    }

    @Test
    public void wakesTheLockedScreenBelowApi26() throws Exception {
        prefs().edit().putBoolean("wakelock_noti", true).commit();
        // On API 35 no wake lock is taken.
        deliver("Comment", "t", "c", PLAIN);
        below26();
        // Below 26 but with the keyguard unlocked, still none is taken.
        deliver("Comment", "t", "c", PLAIN);
        assertNull(ShadowPowerManager.getLatestWakeLock());

        shadowOf((KeyguardManager) Push.app().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        deliver("Comment", "t", "c", PLAIN);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(wakeLock);
        // The lock was created and already released by the time deliver returned.
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void soundAndVibrationFollowTheSettingAndTheRingerMode() throws Exception {
        below26();
        AudioManager audio = (AudioManager) Push.app().getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) Push.app().getSystemService(Context.VIBRATOR_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Uri ring = Uri.parse("content://media/internal/audio/media/1");
        // Robolectric's MediaPlayer needs media info registered for a data source, or preparing
        // that source fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Push.app(), ring), new ShadowMediaPlayer.MediaInfo());
        final List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, so the count shows whether any sound was attempted.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        prefs().edit().putString("sound_vib_setting", "1").putString("notifications_ringtone", ring.toString()).commit();
        deliver("Comment", "t", "c", PLAIN);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        // Setting 1 in the normal ringer mode both plays the ringtone and vibrates for 500 ms.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        // The vibrate mode plays no sound; the silent mode nothing at all.
        vibrator.cancel();
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        prefs().edit().putString("sound_vib_setting", "2").commit();
        deliver("Comment", "t", "c", PLAIN);
        // Setting 2 in vibrate mode does not vibrate.
        assertFalse(shadowOf(vibrator).isVibrating());
        prefs().edit().putString("sound_vib_setting", "3").commit();
        deliver("Comment", "t", "c", PLAIN);
        // Setting 3 vibrates in vibrate mode.
        assertTrue(shadowOf(vibrator).isVibrating());
        vibrator.cancel();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        prefs().edit().putString("sound_vib_setting", "1").commit();
        deliver("Comment", "t", "c", PLAIN);
        assertFalse(shadowOf(vibrator).isVibrating());
        // Still one player: neither the vibrate-mode messages nor the silent one created another.
        assertEquals(1, players.size());
    }
}
