/*
 * Runs the app's launch and one push delivery inside a Robolectric sandbox through JUnit, then
 * prints the posted notifications, badge broadcasts, started activities and any in-app heads-up.
 * main packs the command-line arguments into a system property and runs the single test method,
 * and the exit code follows its outcome. run turns those arguments into preferences and message
 * extras, drives IntroActivity and then MainActivity, starts the messaging service with the
 * message, waits for the service to stop itself, and reports. printStarted takes and prints one
 * queued activity start per call.
 */
package kr.garlavo.winner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.TreeSet;

/**
 * Starts the app with Robolectric as its host, as Android would, delivers one push message and
 * prints what the app did. Not a test: the README's start command runs it.
 * Arguments: main=open keeps MainActivity on screen (else it is closed); pref.KEY=VALUE sets a
 * preference as BoardSetting stores it (true and false as booleans, else a string); any other
 * KEY=VALUE is a data field of the message.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    // Robolectric loads this class again in its sandbox, so the arguments travel as a property.
    public static void main(String[] args) {
        // Newline is the separator, so an argument that itself holds a newline is read back in run
        // as two arguments.
        System.setProperty("start.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Any failure, including an exception thrown out of run, gives exit status 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        Intent message = new Intent(app, MyFirebaseMessagingService.class);
        boolean mainOpen = false;
        // Each argument needs an '=': without one indexOf gives -1 and substring(0, -1) throws.
        // Only the first '=' splits, so a=b=c gives key a and value b=c.
        for (String arg : System.getProperty("start.args").split("\n")) {
            String key = arg.substring(0, arg.indexOf('='));
            String value = arg.substring(arg.indexOf('=') + 1);
            if (key.equals("main")) {
                mainOpen = value.equals("open");
            } else if (key.startsWith("pref.") && (value.equals("true") || value.equals("false"))) {
                // substring(5) drops the "pref." prefix, so pref.lock=true stores the boolean
                // lock, while pref.badge=4 falls through to putString and stores the string "4".
                prefs.putBoolean(key.substring(5), Boolean.parseBoolean(value));
            } else if (key.startsWith("pref.")) {
                prefs.putString(key.substring(5), value);
            } else {
                message.putExtra(key, value);
            }
        }
        // commit writes synchronously, so the activities and the service created below already
        // read these values.
        prefs.commit();

        // The launcher starts IntroActivity, which opens MainActivity.
        Robolectric.buildActivity(IntroActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Robolectric only records IntroActivity's startActivity, so the recorded intent is taken
        // here and handed to buildActivity, which creates MainActivity with the forwarded extras.
        Intent mainIntent = printStarted(app);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        if (!mainOpen) {
            // Going through pause, stop and destroy runs onStop, which clears MainActivity.active
            // and unregisters the heads-up receiver, so the service finds no open screen.
            main.pause().stop().destroy();
        }

        // A message arrives: the host starts the messaging service with it.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1).get();
        // Polls every 100 ms for up to 300 rounds, about 30 seconds, until the service calls
        // stopSelf. If it never does, the loop just ends and the report shows what was posted by
        // then.
        for (int i = 0; i < 300 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        // Runs the main-looper work the service posted, such as delivery of the local heads-up
        // broadcast, before anything is read.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("notification id=" + posted.getId() + " channel=" + n.getChannelId()
                    + " title=" + n.extras.get(Notification.EXTRA_TITLE) + " text=" + n.extras.get(Notification.EXTRA_TEXT)
                    + " style=" + n.extras.get(Notification.EXTRA_TEMPLATE));
        }
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // -1 is printed when a broadcast carries no badge_count int.
            System.out.println("badge " + broadcast.getIntExtra("badge_count", -1) + " for " + broadcast.getStringExtra("badge_count_class_name"));
        }
        // Drains every start still queued, such as a Popup, printing each one. The body is empty
        // because printStarted does the work.
        while (printStarted(app) != null) {
        }
        // The bar becomes visible only through MainActivity's heads-up receiver, so this line can
        // appear only with main=open.
        if (mainOpen && main.get().findViewById(R.id.headsup_bar).getVisibility() == View.VISIBLE) {
            System.out.println("heads-up in MainActivity: " + ((TextView) main.get().findViewById(R.id.headsup_title)).getText()
                    + " / " + ((TextView) main.get().findViewById(R.id.headsup_content)).getText());
        }
    }

    static Intent printStarted(Application app) {
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            Bundle extras = started.getExtras();
            StringBuilder line = new StringBuilder("started " + started.getComponent().getShortClassName());
            // Keys are sorted so the output order is stable. A start without extras prints only
            // the short class name.
            for (String key : new TreeSet<>(extras == null ? new TreeSet<String>() : extras.keySet())) {
                line.append(' ').append(key).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
        return started;
    }
}
