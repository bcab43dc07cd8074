/*
 * Shows a dialog-style activity for popup-mode push messages. The messaging service starts it with
 * title, content, profile and image URLs, address, keypass and the notification id as extras.
 * onCreate fills the views, shortens long text and loads the images with Picasso. OK cancels the
 * matching notification and opens IntroActivity the way a notification tap would; close, or a
 * touch on the wrapper, only finishes; and the settings link turns popup mode off and confirms
 * with an alert.
 */
package kr.garlavo.winner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class Popup extends Activity{

    FrameLayout web_wrapper;
    ImageView pro, img;

    Context context;
    String content;
    String title;
    String profile;
    String address;
    String keypass;
    String src;
    int dummyuniqueInt;



    Intent intent_back;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup);

        context = this;

        // Every text field defaults to "none" and keeps that value when the intent carries no
        // title extra; the checks below treat "none" as absent.
        title = "none";
        profile = "none";
        content = "none";
        address = "none";
        keypass = "none";
        src = "none";

        intent_back = getIntent();
        if (intent_back.hasExtra("title")) {

            // Same id as the posted notification, or 0 if missing, so OK can cancel the right one.
            dummyuniqueInt = intent_back.getIntExtra("dummyuniqueInt", 0);
            title = intent_back.getStringExtra("title");
            content = intent_back.getStringExtra("content");
            profile = intent_back.getStringExtra("profile");
            address = intent_back.getStringExtra("address");
            keypass = intent_back.getStringExtra("keypass");
            src = intent_back.getStringExtra("src");

        }



        TextView titleView=(TextView)findViewById(R.id.popup_title);
        LinearLayout changesettings=(LinearLayout)findViewById(R.id.popup_change_setting);
        TextView contentView=(TextView)findViewById(R.id.popup_message);
        Button OK=(Button)findViewById(R.id.popup_positive_button);
        LinearLayout close=(LinearLayout)findViewById(R.id.popup_close_button);
        TextView closeIcon = (TextView) findViewById(R.id.id_x2);
        TextView bellSlashIcon=(TextView)findViewById(R.id.id_x3);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/xeicon.ttf");
        closeIcon.setTypeface(font);
        bellSlashIcon.setTypeface(font);
        closeIcon.setText(R.string.xi_close);
        bellSlashIcon.setText(R.string.xi_bell_slash);

        pro = (ImageView) findViewById(R.id.image_profile);
        img = (ImageView) findViewById(R.id.popup_img);
        web_wrapper = (FrameLayout) findViewById(R.id.web_wrapper);
        // A touch anywhere on the wrapper closes the popup and consumes the event.
        web_wrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return true;
            }
        });
        // Text over 100 characters is cut to 100 plus "...". With an image, a result over 50
        // characters is cut again to 40 plus "...", so a 120-character text with an image becomes
        // 103 characters and then 43.
        if(content.length()>100){
            content=content.substring(0, 100)+"...";
        }



        if(src.equals("none")){
            img.setVisibility(View.GONE);

        }else {
            Picasso.with(context).load(src).into(img);
            if(content.length()>50){
                content=content.substring(0, 40)+"...";
            }
        }

        // Picasso loads the sender picture asynchronously, and "none" leaves the layout's default
        // image.
        if (!profile.equals("none")) {
            Picasso.with(context).load(profile).into(pro);
        }

        titleView.setText(title);
        contentView.setText(content);



        changesettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns off popup_noti, the setting the messaging service checks before starting
                // this activity, so later messages no longer open this popup.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("popup_noti", false).apply();
                showAlertMessage(getString(R.string.notice),getString(R.string.to_popup),getString(R.string.ok),"finish", "none","none","finish");
            }
        });

        OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes this message's notification, then opens IntroActivity with the same
                // extras a tap on the notification would carry.
                notificationManager.cancel(dummyuniqueInt);
                Intent intent=new Intent(Popup.this, IntroActivity.class);
                intent.putExtra("sort", "push");
                intent.putExtra("address", address);
                intent.putExtra("keypass", keypass);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }



    /**
     * Builds an alert whose buttons all finish the activity. "none" leaves out the negative button
     * or the cancel handler, and nothing set to "finish" also closes the activity when the dialog
     * is cancelled, for example with back. Nothing is shown if the activity is already finishing,
     * because the dialog could not be displayed then.
     */
    public void showAlertMessage(String title, String message, String ok, String okmove, String cancel, String cancelmove, String nothing) {
        if (!isFinishing()) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(title)
                    .setMessage(message);


            alert.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });


            if (!cancel.equals("none")) {
                alert.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
            }

            if (!nothing.equals("none")) {
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        if (nothing.equals("finish")) {
                            finish();
                        }
                    }
                });
            }

            alert.show();
        }

    }



}
