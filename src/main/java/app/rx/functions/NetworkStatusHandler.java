/*
 * Holds the arguments for one of two deferred calls, chosen by which constructor runs. The first
 * stores timestamps, a packet number and a user, used to decrypt event metadata from a later
 * events parcel. The second stores a NetworkingCommon with a method and URL, used to run a request
 * once a reachability status arrives. apply() casts the generic first, second and third fields
 * back according to kind.
 */
package app.rx.functions;

import de.elbetec.gg.common.services.BackendService;
import de.elbetec.libs.common.Registry;
import de.elbetec.gg.common.services.NetworkingCommon;
import de.elbetec.gg.model.User;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.networking.ReachabilityService;

public final class NetworkStatusHandler implements i2.d_2 {
  // selects which call apply() performs; set by the constructor used
  public final int kind;
  public final Object first;
  public final Object second;
  public final Object third;
  public final RxParcel parcel;
  public NetworkStatusHandler(RxParcel result, Long updateTs, Long packetNo, User user) {
    this.kind = 0;
    parcel = result;
    first = updateTs;
    second = packetNo;
    third = user;
  }
  public NetworkStatusHandler(NetworkingCommon networkingCommon, String method, String url, RxParcel requestParcel) {
    this.kind = 1;
    this.first = networkingCommon;
    this.second = method;
    this.third = url;
    this.parcel = requestParcel;
  }
  @Override
  public final Object apply(Object arg) {
    switch (kind) {
      case 0: {
        RxParcel eventsParcel = (RxParcel) arg;
        Long ts = (Long) first;
        Long packetNo = (Long) second;
        // The parcel stored at construction comes first in the decrypt call, and the parcel
        // received by apply() comes last.
        return Registry.getInstance().resolve(BackendService.class).decryptEventMeta(parcel, ts, packetNo, (User) third, eventsParcel);
      }
      default: {
        ReachabilityService.ReachabilityStatus status = (ReachabilityService.ReachabilityStatus) arg;
        String method = (String) second;
        String url = (String) third;
        return ((NetworkingCommon) first).performIfReachable(method, url, parcel, status);
      }
    }
  }
}
