/*
 * Tracks whether the device is offline, on a metered network or on an unmetered one, and publishes
 * each result through a UserSubject. On API level 28 and up it registers a default network
 * callback. On older versions, or when that registration throws SecurityException, it falls back
 * to a connectivity broadcast receiver. Each trigger calls checkScheduler and then
 * checkNetworkingStatus, as does a repeating timer. checkNetworkingStatus stores the result in
 * lastKnownStatus and emits it. checkScheduler recreates the timer whenever it is missing or
 * disposed, so any network event restarts polling.
 */
package de.elbetec.libs.common.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import de.elbetec.libs.common.CommonUtils;

import disposables.ClickHandler;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import functions.ClickEvents;
import operators.DebounceOperator;
import operators.TimedObservable;

import reactive.ClickObservable;
import subjects.UserSubject;

public class ReachabilityService {

	private static final String TAG = "nw: reachability:";

	/**
	 * Reads NOT_CONNECTED until the first check finishes, which happens at the end of the
	 * constructor.
	 */
	public ReachabilityStatus lastKnownStatus = new ReachabilityStatus(Status.NOT_CONNECTED);

	private final UserSubject internalSubject;
	private ClickHandler disposable;
	private ConnectivityManager connectivityManager;

	public ReachabilityService(Context context) {
		Log.d(TAG, "init service");

		connectivityManager = getConnectivityManager(context);
		internalSubject = new UserSubject(new ReachabilityStatus(Status.NOT_CONNECTED));
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && (connectivityManager != null)) {
			try {
				connectivityManager.registerDefaultNetworkCallback(new NWCallback());
			} catch (SecurityException e) {
				useIntentFilter(context);
			}

		} else {
			useIntentFilter(context);
		}
		// The timer starts before the first check, so the subject gets a real status at once and
		// again after each tick.
		checkScheduler();
		checkNetworkingStatus();
	}

	private void checkNetworkingStatus() {
		// If the constructor's context gave no manager, this tries the application object that
		// CommonUtils gets through reflection. With neither, the check ends without emitting, and
		// lastKnownStatus keeps its old value.
		if (connectivityManager == null) {
			try {
				connectivityManager = getConnectivityManager(CommonUtils.getApplicationUsingReflection());
				if (connectivityManager == null) {
					throw new RuntimeException("cannot get connectivity manager");
				}
			} catch (Exception e) {
				Log.d(TAG, "cannot obtain connectivity manager");
				return;
			}


		}
		Log.d(TAG, "in reachability: " + Thread.currentThread());
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		// A metered active network reports CONNECTED. Any unmetered one reports WIFI, whatever its
		// transport. No active network reports NOT_CONNECTED. Every check emits, even when the
		// status has not changed.
		if ((ni != null && ni.isConnectedOrConnecting())) {
			if (connectivityManager.isActiveNetworkMetered()) {
				Log.d(TAG, "connected");
				lastKnownStatus = new ReachabilityStatus(Status.CONNECTED);
				internalSubject.emit(lastKnownStatus);
			} else {
				Log.d(TAG, "wifi");
				lastKnownStatus = new ReachabilityStatus(Status.WIFI);
				internalSubject.emit(lastKnownStatus);
			}
		} else {
			Log.d(TAG, "disconnected");
			lastKnownStatus = new ReachabilityStatus(Status.NOT_CONNECTED);
			internalSubject.emit(lastKnownStatus);
		}
	}

	private void checkScheduler() {
		// Double-checked under the instance lock, so callbacks on different threads create at most
		// one timer between them.
		if ((disposable == null) || disposable.isDisposed()) {
			synchronized (this) {
				if ((disposable == null) || disposable.isDisposed()) {
					Log.d(TAG, "(re)creating scheduler");
					// re-check the network state every 30 seconds, starting after 3 seconds
					TimedObservable interval = ClickObservable.interval(3L, 30L, TimeUnit.SECONDS);
					DebounceOperator operator = new DebounceOperator<>(interval, this::handleSchedulerTick, ClickEvents.SKIP);
					disposable = operator.subscribe();
				}
			}
		}
	}

	private ConnectivityManager getConnectivityManager(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * The tick value is ignored, and each tick just runs a new check.
	 */
	public void handleSchedulerTick(Long tick) {
		checkNetworkingStatus();
	}

	private void useIntentFilter(Context ctx) {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		ctx.registerReceiver(new NWReceiver(), filter);
	}

	/**
	 * Exposes the internal subject, which was seeded with NOT_CONNECTED at construction.
	 */
	public f2.b_2 getObservable() {
		return internalSubject;
	}

	public enum Status {NOT_CONNECTED, CONNECTED, WIFI}

	public static class ReachabilityStatus {
		private final Status status;

		public ReachabilityStatus(Status status) {
			this.status = status;
		}

		/**
		 * Two statuses are equal when their enum values match, so subscribers can compare new and
		 * old results by value.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			ReachabilityStatus that = (ReachabilityStatus) o;
			return status == that.status;
		}

		@Override
		public int hashCode() {
			return Objects.hash(status);
		}

		public Boolean isReachable() {
			return status != Status.NOT_CONNECTED;
		}

		public boolean isWiFiReachable() {
			return status == Status.WIFI;
		}

		@Override
		public String toString() {
			return status.toString();
		}
	}

	public class NWReceiver extends BroadcastReceiver {
		private NWReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Restarts the timer if it was disposed, then checks at once.
			checkScheduler();
			checkNetworkingStatus();
		}
	}

	public class NWCallback extends ConnectivityManager.NetworkCallback {
		private NWCallback() {
		}

		@Override
		public void onAvailable(Network network) {
			Log.d(TAG, "onAvailable");
			checkScheduler();
			checkNetworkingStatus();
		}

		@Override
		public void onLost(Network network) {
			Log.d(TAG, "onLost");
			checkScheduler();
			checkNetworkingStatus();
		}
	}
}
