/*
 * Runs its setup on every creation and then hands off. It seeds the badge preference only when
 * that key is absent, registers the high-importance channel on API 26 and above, and forwards
 * every incoming extra to MainActivity before finishing itself.
 */
package kr.garlavo.winner;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * The launcher activity, and the target of a notification tap and of Popup's OK (extras sort,
 * address, keypass). It prepares what the messaging service needs, then opens MainActivity with
 * the extras it was given.
 */
public class IntroActivity extends Activity {

    // The channel that the server names in a message's "channel" field.
    static final String CHANNEL_ID = "push";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service counts the local badge up from this number.
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        // contains keeps an existing count: a stored "4" survives a relaunch, as AppTest checks.
        if (!SP.contains("badge")) {
            SP.edit().putString("badge", "0").apply();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second one, so doing this
            // on every launch is harmless.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(getIntent());
        // CLEAR_TOP reuses a MainActivity already in the task by removing the activities above it,
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // finish takes the intro off the back stack, so Back from MainActivity does not return to
        // it.
        finish();
    }
}
