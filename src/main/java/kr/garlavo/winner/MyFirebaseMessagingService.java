/*
 * Receives push data messages, filters them against the user's keyword and nickname settings, and
 * turns the messages that pass into a system notification, an in-app heads-up broadcast or a popup
 * activity, while keeping the launcher badge count up to date. onMessageReceived decides whether a
 * message is shown. DownImage then reads display preferences into instance fields and downloads
 * the sender and big pictures. sendNotification reads those fields, so it must only run after
 * DownImage. The "etc" payload is one string cut on the separator "ab&#ba" into positional fields:
 * 0 profile flag, 1 profile picture URL, 2 style, 3 big picture URL, 4 ticker, 5 summary, 6 sender
 * nickname, 7 popup mode.
 */
package kr.garlavo.winner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * localBadge holds the app-kept badge count that DownImage reads from preferences; bmIcon is
     * the small-icon drawable DownImage picks from the message type.
     */
    int localBadge, bmIcon;
    /**
     * Only its first six characters are used, parsed as an int into one fixed notification id that
     * every message shares when duplicate notifications are turned off.
     */
    String Key = "20441389978574617509942740956632";


    /**
     * Set in DownImage from preferences and read later by sendNotification; lock together with
     * lock_use hides the message text.
     */
    boolean lock, sound, vibration, lock_use;
    /**
     * Ring is the ringtone URI string, played only on the pre-8.0 path. keypass_f and channel_Id
     * come from the current message, and the channel is used for the notification on Android 8.0
     * and later.
     */
    String Ring, keypass_f, channel_Id;
    /**
     * Copies of the current message's fields made by DownImage; sendNotification overwrites
     * push_style.
     */
    String push_style, type_f, address_f, content_f, etc_f, title_f;

    /**
     * The big picture starts as the launcher icon and is replaced by the downloaded image for
     * big_picture messages; the small picture becomes the scaled sender photo when a profile is
     * present.
     */
    private Bitmap bmBigPicture = null;
    private Bitmap bmSmallPicture = null;
    boolean is_english = false;
    /**
     * Whether etc field 0 says a sender picture is attached; sendNotification uses it to decide
     * whether to pass the picture URL to the popup and the heads-up broadcast.
     */
    boolean profile = false;

    /**
     * Badge number sent by the server, used directly for RefreshBadge messages and when
     * ncenterlite is Y.
     */
    int badge = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String content = remoteMessage.getData().get("content");
        String title = remoteMessage.getData().get("title");
        String address = remoteMessage.getData().get("address");
        String etc = remoteMessage.getData().get("etc");
        String type = remoteMessage.getData().get("type");
        String badge_f = remoteMessage.getData().get("badge");


        keypass_f = remoteMessage.getData().get("keypass");
        // The server badge count is parsed for every message, not only RefreshBadge ones.
        badge = Integer.parseInt(badge_f);


        channel_Id = remoteMessage.getData().get("channel");
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        boolean main_keyword, nick_keyword;
        String keyword_noti = "";
        String nick_noti = "";

        // RefreshBadge messages only update the launcher badge and never show anything, whatever
        // the notification settings are.
        if (type.equals("RefreshBadge")) {
            setBadge(this,badge);

        }else {

            // With the master all_noti setting off, which is the default, no message other than
            // RefreshBadge produces any output.
            if (SP.getBoolean("all_noti", false)) {

                main_keyword = SP.getBoolean("choose_board_keyword", false);
                keyword_noti = SP.getString("notification_board_keyword_setting", "").trim();
                nick_keyword = SP.getBoolean("choose_board_nick", false);
                nick_noti = SP.getString("notification_board_nick_setting", "").trim();
                boolean show = true;
                // Keyword filtering applies only to new posts of these three types; every other
                // type starts out visible.
                if (type.equals("Document") || type.equals("Product") || type.equals("Market")) {
                    if (main_keyword) {
                        if (!TextUtils.isEmpty(keyword_noti)) {
                            // A comma in the setting means a list. The whole setting was trimmed,
                            // but each piece keeps its own spaces, so "sale, free" tests for "
                            // free" with a leading space.
                            if (keyword_noti.matches(".*,.*")) {
                                String[] keywords = keyword_noti.split(",");
                                // With a list, the message is hidden unless its content or title
                                // contains at least one keyword; for example, keywords "sale,free"
                                // and the title "free delivery" give show true. Matching is
                                // case-sensitive.
                                show = false;
                                for (int i = 0; i < keywords.length; i++) {
                                    // Keywords are quoted into the regular expression, so
                                    // characters such as '.' or '(' match as literal text.
                                    if (content.matches(".*" + Pattern.quote(keywords[i]) + ".*")) {
                                        show = true;
                                    }
                                    if (title.matches(".*" + Pattern.quote(keywords[i]) + ".*")) {
                                        show = true;
                                    }
                                }


                            } else {
                                // shown when either the content or the title contains the keyword
                                if (content.matches(".*" + Pattern.quote(keyword_noti) + ".*")) {
                                    show = true;
                                } else {
                                    show = false;
                                }
                                if (title.matches(".*" + Pattern.quote(keyword_noti) + ".*")) {
                                    show = true;
                                }
                            }
                        }
                    }

                }


                // Nickname filtering runs for every type and after the keyword check, so a listed
                // sender hides the message even when a keyword matched.
                if (nick_keyword) {
                    if (!TextUtils.isEmpty(nick_noti)) {
                        // Field 6 of etc is the sender's nickname, and it must equal a listed name
                        // exactly.
                        String nickdefine = etc.split("ab&#ba")[6];
                        if (nick_noti.matches(".*,.*")) {
                            String[] nicknames = nick_noti.split(",");
                            for (int i = 0; i < nicknames.length; i++) {
                                if (nickdefine.equals(nicknames[i])) {
                                    show = false;
                                }

                            }
                        } else {
                            if (nickdefine.equals(nick_noti)) {
                                show = false;
                            }
                        }


                    }
                }


                // Delete messages are never shown, whatever the filters decided.
                if (type.equals("Delete")) {
                    show = false;

                }

                if (show) {
                    // DownImage fetches the images over the network and then hands on to
                    // sendNotification.
                    DownImage(title, content, address, etc, type);
                }


            }


        }
    }


    /**
     * Broadcasts the count through the BADGE_COUNT_UPDATE intent that some launchers listen for.
     * It does nothing when no launcher activity of this package is found, because the intent needs
     * that activity's class name.
     */
    public static void setBadge(Context context, int count) {
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    /**
     * Queries the activities that answer MAIN with the LAUNCHER category and returns the class
     * name of the first one whose package matches this app's, compared ignoring case; returns null
     * when there is none.
     */
    public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * Copies the message into fields, loads the display preferences and pictures, and ends by
     * calling sendNotification, which reads what this method stored.
     */
    private void DownImage(String title, String content, String address, String etc, String type) {

        title_f = title;
        content_f = content;
        address_f = address;
        etc_f = etc;
        type_f = type;


        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        // Both flags start false, so a sound_vib_setting outside 1 to 4, including the empty
        // default, gives neither sound nor vibration. Setting 1 means both, 2 sound only, 3
        // vibration only and 4 neither.
        sound = false;
        vibration = false;
        lock = SP.getBoolean("lock", false);
        lock_use = SP.getBoolean("lock_use", false);
        is_english = getResources().getBoolean(R.bool.isen);
        String ncenter = SP.getString("small_icon", "");
        Ring = SP.getString("notifications_ringtone", "");
        // Current app-kept badge count, stored as a string; sendNotification adds one to it.
        localBadge = Integer.parseInt(SP.getString("badge", ""));
        String sv = SP.getString("sound_vib_setting", "");
        if (sv.equals("1")) {
            sound = true;
            vibration = true;
        }
        if (sv.equals("2")) {
            sound = true;
            vibration = false;
        }
        if (sv.equals("3")) {
            sound = false;
            vibration = true;
        }
        if (sv.equals("4")) {
            sound = false;
            vibration = false;
        }


        // Per-type icons are used only on API 20 and later and only when the small_icon setting is
        // Y; every other case uses the generic status icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {


            if (ncenter.equals("Y")) {

                // Document, Product and Market share the new-post icon, the notice-like types
                // share the notice icon, and unknown types fall back to the generic icon.
                switch (type_f) {
                    case "Vote":
                        bmIcon = R.drawable.recommand;
                        break;
                    case "Comment":
                        bmIcon = R.drawable.comment;
                        break;
                    case "Document":
                        bmIcon = R.drawable.newpost;
                        break;
                    case "Document-notice":
                        bmIcon = R.drawable.notice;
                        break;
                    case "Message":
                        bmIcon = R.drawable.message;
                        break;
                    case "Push":
                        bmIcon = R.drawable.notice;
                        break;
                    case "PushMember":
                        bmIcon = R.drawable.notice;
                        break;
                    case "Product":
                        bmIcon = R.drawable.newpost;
                        break;
                    case "Market":
                        bmIcon = R.drawable.newpost;
                        break;
                    default:
                        bmIcon = R.drawable.ic_stat_name;
                        break;
                }


            } else {

                bmIcon = R.drawable.ic_stat_name;

            }
        } else {
            bmIcon = R.drawable.ic_stat_name;

        }


        // Both pictures default to the launcher icon, so the notification still has artwork when
        // no download is made.
        bmBigPicture = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        bmSmallPicture = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        String[] etc_ = etc_f.split("ab&#ba");
        profile = Boolean.parseBoolean(etc_[0]);
        // Field 1 holds the sender picture URL; if the download fails, the launcher icon stays.
        if (profile) {
            Bitmap userpic = getBitmapfromUrl(etc_[1]);
            if (userpic != null) {
                // Scales the longer side to 64 dp while keeping the aspect ratio. At density 2.0,
                // a 300 by 200 image gives a scale of 128/300 and a 128 by 85 bitmap.
                float newx = 64 * getResources().getDisplayMetrics().density;
                float scale;
                if (userpic.getWidth() > userpic.getHeight()) {
                    scale = (newx / userpic.getWidth());
                } else {
                    scale = (newx / userpic.getHeight());
                }
                bmSmallPicture = Bitmap.createScaledBitmap(userpic, (int) (userpic.getWidth() * scale), (int) (userpic.getHeight() * scale), false);
            }
        }


        // Field 2 is the style, and only big_picture messages download the field 3 image.
        if (etc_[2].equals("big_picture")) {
            bmBigPicture = getBitmapfromUrl(etc_[3]);
        }

        sendNotification(title_f, content_f, address_f, etc_f);


    }


    /**
     * Downloads and decodes an image synchronously on the calling thread. Any exception, such as a
     * malformed URL or a failed connection, is printed and gives null, and data that cannot be
     * decoded also gives null.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        }
    }


    /**
     * Posts the notification, or also hands the message to a popup or an in-app heads-up, using
     * the fields DownImage set; the etc fields are split again here.
     */
    private void sendNotification(String title, String content, String address, String etc) {
        String Title;
        String Content;
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);

        String[] etc_ = etc.split("ab&#ba");
        push_style = etc_[2];
        String ticker = etc_[4];
        String summary = etc_[5];
        String popup = etc_[7];
        boolean hasSummary = false;
        // A summary of "none" means the message has no summary, so the big-text style is built
        // without summary text.
        if (!summary.equals("none")) {
            hasSummary = true;
        }


        Intent intent = new Intent(this, IntroActivity.class);
        // With the app lock set and in use, the real title, text, ticker, sender picture, style and
        // popup are all replaced. Nothing from the message shows outside the app.
        if (lock && lock_use) {
            Title = getString(R.string.app_name);
            Content = getString(R.string.gcm_newmsg2);
            bmSmallPicture = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            push_style = "normal";
            popup = "false";
            ticker = Content;


        } else {
            Title = title;
            Content = content;
        }

        boolean compatmode, headsup, wakescreen;
        compatmode = SP.getBoolean("popup_noti", false);
        headsup = SP.getBoolean("headsup_noti", false);
        wakescreen = SP.getBoolean("wakelock_noti", false);
        String ncenter = SP.getString("ncenterlite", "");
        boolean headup = false;


        // With ncenterlite Y the server count is shown as it is. Otherwise the stored count goes
        // up by one for each shown message: a stored "4" shows 5 and stores "5".
        if (ncenter.equals("Y")) {
            setBadge(this, badge);
        } else {
            int count = localBadge + 1;
            setBadge(this, count);
            SP.edit().putString("badge", Integer.toString(count)).apply();

        }


        boolean duplicate;
        // push_duplication defaults to true, so each notification gets its own random id and they
        // stack. When it is false, every notification reuses the one fixed id from Key, so a new
        // notification replaces the previous one.
        duplicate = SP.getBoolean("push_duplication", true);
        int dummyuniqueInt = Integer.parseInt(Key.substring(0, 6));
        intent.putExtra("sort", "push");
        intent.putExtra("address", address);
        intent.putExtra("keypass", keypass_f);
        // A tap opens IntroActivity with the post address and keypass; CLEAR_TOP drops the
        // activities above an existing instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        SP.edit().putBoolean("active_notification", true).apply();


        // Random id from 0 to 543253. It is also the PendingIntent request code below, which keeps
        // each notification's tap intent apart from the others.
        int uniqueInt = new Random().nextInt(543254);
        if (duplicate == false) {
            intent.putExtra("dummyuniqueInt", dummyuniqueInt);
        } else {
            intent.putExtra("dummyuniqueInt", uniqueInt);
        }


        // Popup mode needs both the message's popup field and the popup_noti setting. The Popup
        // activity gets the same id the notification uses, so its OK button can cancel it. The
        // notification itself is still posted further down.
        if (popup.equals("popup")&&compatmode) {
            Intent popup_compat = new Intent(this, Popup.class);
            // Starting an activity from a service context needs NEW_TASK. When neither
            // MainActivity.active nor BoardSetting.active is set, CLEAR_TASK also clears the
            // existing task first.
            if (!MainActivity.active && !BoardSetting.active) {
                popup_compat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                popup_compat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            } else {
                popup_compat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            }
            if (profile) {
                popup_compat.putExtra("profile", etc_[1]);

            } else {
                popup_compat.putExtra("profile", "none");
            }
            // Under the lock push_style was forced to normal, so no image URL is passed.
            if (push_style.equals("big_picture")) {
                popup_compat.putExtra("src", etc_[3]);
            } else {
                popup_compat.putExtra("src", "none");
            }
            popup_compat.putExtra("title", Title);
            popup_compat.putExtra("content", Content);
            popup_compat.putExtra("keypass", keypass_f);
            popup_compat.putExtra("address", address);
            if (duplicate == false) {
                popup_compat.putExtra("dummyuniqueInt", dummyuniqueInt);
            } else {
                popup_compat.putExtra("dummyuniqueInt", uniqueInt);
            }
            startActivity(popup_compat);
            headup = false;


        } else {

            // Heads-up mode needs the message's popup field and the headsup_noti setting. While
            // MainActivity.active is set, the message goes out as a local "headsup" broadcast for
            // the app to show itself. Otherwise, on Lollipop and later, headup raises the
            // priority, but only in the pre-8.0 builder.
            if(popup.equals("headsup") && headsup) {
                if (MainActivity.active) {
                    Intent headsupnoti = new Intent("headsup");
                    if (profile) {
                        headsupnoti.putExtra("profile", etc_[1]);

                    } else {
                        headsupnoti.putExtra("profile", "none");
                    }
                    headsupnoti.putExtra("title", Title);
                    headsupnoti.putExtra("content", Content);
                    headsupnoti.putExtra("keypass", keypass_f);
                    headsupnoti.putExtra("address", address);
                    if (duplicate == false) {
                        headsupnoti.putExtra("dummyuniqueInt", dummyuniqueInt);
                    } else {
                        headsupnoti.putExtra("dummyuniqueInt", uniqueInt);
                    }
                    LocalBroadcastManager.getInstance(this).sendBroadcast(headsupnoti);
                    headup = false;
                }else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        headup = true;
                    } else {
                        headup = false;
                    }
                }
            }else{
                headup=false;
            }

        }


            boolean wake = false;
            // Before Android 8.0, when the screen is locked and wakelock_noti is on, a CPU wake
            // lock is taken and then released again straight away.
            if (PushWakeLock.isScreenlocknow(this) && wakescreen) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    PushWakeLock.acquireCpuWakeLock(this);
                    wake = true;
                }
            }
            if (wake) {
                PushWakeLock.releaseCpuLock();
            }

            PendingIntent pendingIntent;
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code
            // before creating this one, so the extras always come from this message.
            pendingIntent = PendingIntent.getActivity(this, uniqueInt, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // On Android 8.0 and later the message's channel decides sound, vibration and
            // importance, so this path plays no sound by hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder builder26 = new Notification.Builder(this, channel_Id);

                // push_style comes from etc field 2 unless the lock forced it to normal. Each case
                // sets the same basic fields plus its own style.
                switch (push_style) {
                    case "big_picture":
                        builder26.setContentTitle(Title)
                                .setContentText(Content)
                                .setSmallIcon(bmIcon)
                                .setLargeIcon(bmSmallPicture)
                                .setTicker(ticker)
                                .setContentIntent(pendingIntent)
                                .setStyle(new Notification.BigPictureStyle()
                                        .bigPicture(bmBigPicture)
                                        .setBigContentTitle(Title)
                                        .setSummaryText(Content))
                                .setAutoCancel(true);

                        break;

                    case "big_text":
                        builder26.setContentTitle(Title)
                                .setContentText(Content)
                                .setSmallIcon(bmIcon)
                                .setLargeIcon(bmSmallPicture)
                                .setTicker(ticker)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);

                        if(hasSummary){
                            builder26.setStyle(new Notification.BigTextStyle()
                                    .bigText(Content)
                                    .setSummaryText(summary)
                                    .setBigContentTitle(Title));
                        }else{
                            builder26.setStyle(new Notification.BigTextStyle()
                                    .bigText(Content)
                                    .setBigContentTitle(Title));
                        }


                        break;
                    case "normal":
                        builder26.setSmallIcon(bmIcon)
                                .setLargeIcon(bmSmallPicture)
                                .setContentTitle(Title)
                                .setContentText(Content)
                                .setTicker(ticker)

                                .setAutoCancel(true)
                                .setContentIntent(pendingIntent);


                        break;


                }
                // The id decides replacement: the fixed id overwrites the last notification, while
                // a random id adds a new one.
                if (duplicate == false) {
                    // 중복 안함
                    mNotificationManager.notify(dummyuniqueInt, builder26.build());
                } else {

                    mNotificationManager.notify(uniqueInt, builder26.build());
                }


            }else {


                // Before Android 8.0 the compat builder is used, with a green light blinking 700
                // ms on and 700 ms off.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                // Expanded styles need API 16, so older versions get the plain notification built
                // below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    switch (push_style) {
                        case "big_picture":
                            builder.setContentTitle(Title)
                                    .setContentText(Content)
                                    .setSmallIcon(bmIcon)
                                    .setLargeIcon(bmSmallPicture)
                                    .setTicker(ticker)
                                    .setLights(Color.GREEN, 700, 700)
                                    .setContentIntent(pendingIntent)
                                    .setAutoCancel(true)
                                    .setStyle(new NotificationCompat.BigPictureStyle()
                                            .bigPicture(bmBigPicture)
                                            .setBigContentTitle(Title)
                                            .setSummaryText(Content));


                            // headup is true only for a heads-up message on Lollipop or later
                            // while MainActivity.active is not set. Max priority plus a vibration
                            // pattern is what pre-8.0 systems need for a heads-up display, and the
                            // pattern is empty, so nothing buzzes.
                            if (headup) {
                                builder.setWhen(System.currentTimeMillis())
                                        .setPriority(Notification.PRIORITY_MAX)
                                        .setVibrate(new long[0]);
                            }

                            break;

                        case "big_text":
                            builder.setContentTitle(Title)
                                    .setContentText(Content)
                                    .setSmallIcon(bmIcon)
                                    .setLargeIcon(bmSmallPicture)
                                    .setTicker(ticker)
                                    .setLights(Color.GREEN, 700, 700)
                                    .setContentIntent(pendingIntent)
                                    .setAutoCancel(true);

                            if(hasSummary){
                                builder.setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(Content)
                                        .setSummaryText(summary)
                                        .setBigContentTitle(Title));
                            }else{
                                builder.setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(Content)
                                        .setBigContentTitle(Title));
                            }



                            if (headup) {
                                builder.setWhen(System.currentTimeMillis())
                                        .setPriority(Notification.PRIORITY_MAX)
                                        .setVibrate(new long[0]);
                            }

                            break;
                        case "normal":
                            builder.setSmallIcon(bmIcon)
                                    .setLargeIcon(bmSmallPicture)
                                    .setContentTitle(Title)
                                    .setContentText(Content)
                                    .setTicker(ticker)
                                    .setLights(Color.GREEN, 700, 700)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent);


                            if (headup) {
                                builder.setWhen(System.currentTimeMillis())
                                        .setPriority(Notification.PRIORITY_MAX)
                                        .setVibrate(new long[0]);
                            }
                            break;

                    }

                    if (duplicate == false) {
                        // 중복 안함
                        mNotificationManager.notify(dummyuniqueInt, builder.build());
                    } else {

                        mNotificationManager.notify(uniqueInt, builder.build());
                    }


                } else {

                    builder.setSmallIcon(bmIcon)
                            .setLargeIcon(bmSmallPicture)
                            .setContentTitle(Title)
                            .setContentText(Content)
                            .setTicker(ticker)
                            .setLights(Color.GREEN, 700, 700)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent);


                    if (duplicate == false) {
                        // 중복 안함
                        mNotificationManager.notify(dummyuniqueInt, builder.build());
                    } else {

                        mNotificationManager.notify(uniqueInt, builder.build());
                    }

                }


                // On this pre-8.0 path sound and vibration are played by hand according to the
                // ringer mode: silent plays nothing, vibrate mode only vibrates, and normal mode
                // may do both.
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                switch (am.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        // A single 500 ms vibration, only if sound_vib_setting allows vibration.
                        if (vibration) {
                            Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
                            vibrator.vibrate(500);
                        }

                        break;
                    case AudioManager.RINGER_MODE_NORMAL:

                        // Plays the ringtone chosen in notifications_ringtone; an empty setting
                        // plays nothing.
                        if (sound && !Ring.isEmpty()) {
                            Uri pushsound = Uri.parse(Ring);
                            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), pushsound);
                            r.play();
                        }
                        if (vibration) {
                            Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
                            vibrator.vibrate(500);
                        }
                        break;
                }
            }


        }


}
