/*
 * Loads the address extra into its WebView on creation. While started, it listens for local
 * "headsup" broadcasts and fills the bar with each broadcast's profile image, title and content.
 * The receiver keeps the address and notification id, so a later tap on the bar can cancel that
 * notification and load its address. onStart and onStop pair the receiver registration with the
 * static active flag, so a heads-up that arrives while the screen is stopped is not received here.
 * The options menu has a single item, and any selection opens BoardSetting.
 */
package kr.garlavo.winner;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/**
 * Shows the address of a message in a WebView. While it is on screen, the messaging service sends
 * heads-ups here as a local "headsup" broadcast, and they show in a bar above the page.
 */
public class MainActivity extends Activity {

    // True while this screen is on screen.
    static boolean active = false;

    WebView web;
    LinearLayout headsup_bar;
    /**
     * The receiver fills these from the latest broadcast and the bar's click listener reads them.
     * Each new heads-up overwrites the previous one; without a dummyuniqueInt extra the id is 0.
     */
    String headsup_address;
    int headsup_id;

    BroadcastReceiver headsupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            headsup_address = intent.getStringExtra("address");
            headsup_id = intent.getIntExtra("dummyuniqueInt", 0);
            ImageView pro = (ImageView) findViewById(R.id.headsup_profile);
            String profile = intent.getStringExtra("profile");
            // The broadcast must carry a profile extra. The value none hides the image view; any
            // other value is loaded by Picasso as a URL.
            if (profile.equals("none")) {
                pro.setVisibility(View.GONE);
            } else {
                pro.setVisibility(View.VISIBLE);
                Picasso.with(context).load(profile).into(pro);
            }
            ((TextView) findViewById(R.id.headsup_title)).setText(intent.getStringExtra("title"));
            ((TextView) findViewById(R.id.headsup_content)).setText(intent.getStringExtra("content"));
            // The bar stays visible until it is tapped. A newer heads-up only replaces its
            // contents.
            headsup_bar.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        web = (WebView) findViewById(R.id.web);
        String address = getIntent().getStringExtra("address");
        if (address != null) {
            // Without an address extra the page stays blank, as after a plain launch.
            web.loadUrl(address);
        }

        // A tap on the heads-up opens its message, as Popup's OK does.
        headsup_bar = (LinearLayout) findViewById(R.id.headsup_bar);
        headsup_bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels the system notification that came with the heads-up, so a tap on the bar
                // leaves none behind, as the service test checks.
                notificationManager.cancel(headsup_id);
                web.loadUrl(headsup_address);
                headsup_bar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
        // The receiver is a field, so onStop unregisters the same instance that onStart
        // registered.
        LocalBroadcastManager.getInstance(this).registerReceiver(headsupReceiver, new IntentFilter("headsup"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(headsupReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu holds one item, so any selection opens settings.
        startActivity(new Intent(this, BoardSetting.class));
        return true;
    }
}
