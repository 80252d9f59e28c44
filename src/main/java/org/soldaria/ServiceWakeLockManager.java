/*
 * One static partial wake lock is created on the first aquireLock and shared by every caller. Both
 * methods are synchronized on the class, so creation happens once.
 */
package org.soldaria;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake from the moment a receiver starts a service until the service is done. The
 * lock is process wide and reference counted, so each aquireLock needs one releaseLock.
 */
public class ServiceWakeLockManager {

	private static PowerManager.WakeLock sWakeLock;

	/**
	 * The lock is made from the application context, since acquire and release are called with
	 * different contexts.
	 */
	public static synchronized void aquireLock(Context context) {
		if (sWakeLock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(
					Context.POWER_SERVICE);
			sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "soldaria:service");
			// With reference counting, two aquireLock calls keep the CPU awake until the second
			// releaseLock.
			sWakeLock.setReferenceCounted(true);
		}
		sWakeLock.acquire();
	}

	/**
	 * Does nothing when the lock is not held.
	 */
	public static synchronized void releaseLock(Context context) {
		// The isHeld check means a release with no acquire outstanding, including one before any
		// acquire, is ignored.
		if (sWakeLock != null && sWakeLock.isHeld()) {
			sWakeLock.release();
		}
	}
}
