/*
 * Holds at most one static wake lock, shared across calls. acquireCpuWakeLock creates and acquires
 * it only when none is held. releaseCpuLock releases it and clears the field, so the next acquire
 * makes a new one. isScreenlocknow reports the keyguard state so a caller can decide whether
 * waking is needed.
 */
package kr.garlavo.winner;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen on for a push message that arrives while the device is locked.
 */
public class PushWakeLock {

    private static PowerManager.WakeLock sCpuWakeLock;

    public static boolean isScreenlocknow(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardLocked();
    }

    // ON_AFTER_RELEASE keeps the screen on for a while after the lock is released.
    public static void acquireCpuWakeLock(Context context) {
        // A second acquire before a release is ignored, so calls need not be counted or balanced.
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "winner:push");
        sCpuWakeLock.acquire();
    }

    public static void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            // Clearing the field lets the next message acquire a fresh lock.
            sCpuWakeLock = null;
        }
    }
}
