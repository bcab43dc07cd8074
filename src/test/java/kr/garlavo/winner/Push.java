/*
 * Test helpers for Robolectric. start opens the app through IntroActivity and switches
 * notifications on. deliver feeds push data to MyFirebaseMessagingService as its start intent and
 * waits until the service stops itself. posted, titles and tap read back what was posted. images
 * serves files from src/main/res over local HTTP and records each requested path in asked.
 */
package kr.garlavo.winner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Test helpers: the app's start, a push message delivered as the host does, an image server. */
class Push {

    /**
     * Joined by etc, this reads false, none, normal, none, ticker, none, nick, normal, with ab&#ba
     * between each field.
     */
    static final String PLAIN = etc(false, "none", "normal", "none", "nick", "normal");
    /**
     * Request paths seen by the image server. The server thread appends to it, and every images()
     * call clears it.
     */
    static final List<String> asked = new ArrayList<>();
    /**
     * Stays null until the first images() call; after that, one server is reused for the rest of
     * the JVM.
     */
    static String images;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The launcher starts the app (badge and channel); then notifications are switched on. */
    static void start() {
        // Static fields outlive a test's activities in Robolectric's sandbox.
        MainActivity.active = false;
        BoardSetting.active = false;
        // setup runs IntroActivity through create, start and resume.
        Robolectric.buildActivity(IntroActivity.class).setup();
        // Drops what IntroActivity launched, so later checks see only the activities a test
        // causes.
        shadowOf(app()).clearNextStartedActivities();
        // commit writes synchronously, so the switch is in place before any deliver.
        prefs().edit().putBoolean("all_noti", true).commit();
    }

    static String etc(boolean profile, String profileUrl, String style, String picture, String nick, String popup) {
        // Joins eight fields with ab&#ba; the fifth is always ticker and the sixth always none.
        return profile + "ab&#ba" + profileUrl + "ab&#ba" + style + "ab&#ba" + picture + "ab&#baticker" + "ab&#banone"
                + "ab&#ba" + nick + "ab&#ba" + popup;
    }

    /** Starts the messaging service with the message as its start intent and waits for it. */
    static void deliver(String type, String title, String content, String etc) throws InterruptedException {
        // The RemoteMessage here keeps only String extras, so badge is passed as the string "7".
        Intent intent = new Intent(app(), MyFirebaseMessagingService.class)
                .putExtra("type", type).putExtra("title", title).putExtra("content", content).putExtra("etc", etc)
                .putExtra("address", "https://board.test/1").putExtra("keypass", "kp").putExtra("badge", "7")
                .putExtra("channel", IntroActivity.CHANNEL_ID);
        // startCommand returns at once, because the message is handled on the service's worker
        // thread.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1).get();
        // Waits at most 200 × 50 ms, or 10 s; after that it carries on without failing.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        // Runs whatever is queued on the main looper before the test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static StatusBarNotification[] posted() {
        return ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    static Notification posted(String title) {
        for (StatusBarNotification p : posted()) {
            // The first notification with a matching title wins; null is returned when none
            // matches.
            if (p.getNotification().extras.getString(Notification.EXTRA_TITLE).equals(title)) {
                return p.getNotification();
            }
        }
        return null;
    }

    /** The intent that a tap on the notification sends. */
    static Intent tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * Duplicate titles collapse into one entry.
     */
    static Set<String> titles() {
        Set<String> titles = new HashSet<>();
        for (StatusBarNotification p : posted()) {
            titles.add(p.getNotification().extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    /** The placeholders are circles of one colour each, so the centre tells which image it is. */
    static final int TEAL_LAUNCHER = Color.rgb(0, 137, 123), BLUE_COMMENT = Color.rgb(30, 136, 229), PURPLE_MESSAGE = Color.rgb(142, 36, 170);

    static int centre(Bitmap bitmap) {
        // Integer division picks the middle pixel; a width of 5 gives x = 2.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The base URL of a server on 127.0.0.1 that serves src/main/res, 404 for what is missing. */
    static String images() throws Exception {
        asked.clear();
        if (images == null) {
            // Port 0 lets the system choose a free port; the real port is read back once the
            // server has started.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                asked.add(exchange.getRequestURI().getPath());
                byte[] body = new byte[0];
                try {
                    // The path is resolved against the working directory, so /drawable/a.png maps
                    // to src/main/res/drawable/a.png.
                    body = Files.readAllBytes(Paths.get("src/main/res" + exchange.getRequestURI().getPath()));
                    exchange.sendResponseHeaders(200, body.length);
                } catch (IOException e) {
                    // A length of -1 means no body; body stays empty, so the write that follows
                    // sends nothing.
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            images = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return images;
    }
}
