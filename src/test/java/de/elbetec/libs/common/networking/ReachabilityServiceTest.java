/*
 * Drives ReachabilityService through Robolectric's shadow of ConnectivityManager. The test sets
 * the active network info, then fires the registered network callbacks by hand: first for one
 * network appearing, then for it being lost. It checks the whole sequence of statuses collected in
 * a list and the service's lastKnownStatus afterwards.
 */
package de.elbetec.libs.common.networking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import de.elbetec.libs.common.networking.ReachabilityService.ReachabilityStatus;
import de.elbetec.libs.common.networking.ReachabilityService.Status;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ReachabilityServiceTest {

    @Test
    public void subscribersHearEachChangeOfConnectivity() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The active network info is cleared before the service is built, and the first collected
        // status is asserted to be NOT_CONNECTED.
        connectivity.setActiveNetworkInfo(null);
        ReachabilityService service = new ReachabilityService(context);
        List<Object> statuses = new ArrayList<>();
        // statuses::add appends every emitted value to the list, so the assertion below compares
        // the whole sequence in order.
        service.getObservable().l(new m2.c<>(statuses::add, k2.b_2.e, k2.b_2.c));

        Network network = ShadowNetwork.newInstance(1);
        // The info is set before the callbacks run, and the expected WIFI entry follows the
        // onAvailable calls.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // getNetworkCallbacks returns the callbacks registered with the shadow, so the service
        // hears this only through a callback it registered itself.
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        connectivity.setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onLost(network);
        }

        // the subscriber first gets the last known status, then one per change
        assertEquals(List.of(new ReachabilityStatus(Status.NOT_CONNECTED), new ReachabilityStatus(Status.WIFI),
                new ReachabilityStatus(Status.NOT_CONNECTED)), statuses);
        assertEquals(new ReachabilityStatus(Status.NOT_CONNECTED), service.lastKnownStatus);
    }
}
