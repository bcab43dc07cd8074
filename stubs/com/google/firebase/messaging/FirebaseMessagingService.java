/*
 * Stand-in for firebase-messaging's FirebaseMessagingService: that library is served, but its
 * dependency firebase-installations is not, so it cannot load here. Like the library, it hands
 * each start intent's message to onMessageReceived on one worker thread, one message after the
 * other, and stops itself after the last.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FirebaseMessagingService extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Any start intent's extras become a message here, unlike the library, which acts
                // only on its receive actions.
                onMessageReceived(new RemoteMessage(intent.getExtras()));
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
