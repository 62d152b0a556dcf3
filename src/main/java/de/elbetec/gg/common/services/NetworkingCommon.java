/*
 * Sends JSON HTTP requests whose inputs and results travel in an RxParcel: the "request" meta is
 * the body, "access_token" becomes a Bearer header, and the reply is written back as "code",
 * "json" and message, with ERROR type on failure. Subclasses supply the transport through the
 * abstract four-argument performSyncJSONRequest. The reachability path reports "no_internet" in
 * the same parcel shape instead of sending. The errors-handling path first copies the last user's
 * tokens onto the parcel, then retries once with a refreshed token when the backend answers 401
 * with an access_token error.
 */
package de.elbetec.gg.common.services;

import android.util.Log;

import de.elbetec.gg.model.User;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.networking.ReachabilityService;
import de.elbetec.libs.common.networking.SimpleDataResponse;

import f2.b_2;
import f2.c;

import java.util.HashMap;
import java.util.Map;

import n2.H_2;
import t2.e_2;

public abstract class NetworkingCommon {

    /**
     * Fills and returns the given parcel itself, or a new one with an empty message when null is
     * passed, so callers keep any meta they set before the call.
     */
    public RxParcel performSyncJSONRequest(String httpMethod, String url, RxParcel parcel) {
        if(parcel == null) {
            parcel = new RxParcel("");
        }
        Object data = parcel.gettMeta("request");
        // GET requests are sent without a request body
        if(data != null && httpMethod.equals("GET")) {
            data = null;
        }
        String accessToken = parcel.gettMeta("access_token");
        HashMap<String, String> headers = new HashMap<>();
        if(accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        // The response's error decides the branch below. For example, a failed connection gives
        // type ERROR, code 0 and the exception's message, while a 404 keeps the parcel's type and
        // stores code 404.
        SimpleDataResponse response = performSyncJSONRequest(httpMethod, url, headers, data);
        Throwable error = response.error;
        if(error != null) {
            parcel.message = error.getMessage();
            parcel.type = RxParcel.Type.ERROR;
            parcel.setMeta("code", 0);
        } else {
            parcel.setMeta("code", response.statusCode);
            parcel.message = response.message;
        }
        // "json" is set on both branches, so the 401 check can rely on it being present.
        parcel.setMeta("json", JSON.parse(response.toString()));
        return parcel;
    }

    /**
     * Each reachability status from the registered ReachabilityService is handed, with the same
     * parcel, to performIfReachable, which chooses between sending and a no_internet result.
     */
    public b_2 performJSONRequestRX(String httpMethod, String url, RxParcel parcel) {
        ReachabilityService reachabilityService = Registry.getInstance().resolve(ReachabilityService.class);
        return new H_2(reachabilityService.getObservable()).i(e_2.b).c(status -> performIfReachable(httpMethod, url, parcel, (ReachabilityService.ReachabilityStatus) status));
    }

    public abstract SimpleDataResponse performSyncJSONRequest(String httpMethod, String url, Map<String, String> headers, Object data);

    /**
     * Tokens of UserService's last user are attached first, so both the Bearer header and the
     * refresh_token needed for the 401 retry are in place.
     */
    public b_2 performJSONRequestWithErrorsHandling(String httpMethod, String url, RxParcel parcel) {
        return b_2.g(parcel).r(Registry.getInstance().resolve(UserService.class).getLastUser(), (p, user) -> attachUserTokens((RxParcel) p, (User) user)).c(p -> performWithErrorsHandling(httpMethod, url, (RxParcel) p));
    }

    public RxParcel performSyncJSONRequestWithErrorsHandling(String httpMethod, String url, RxParcel parcel) {

        RxParcel result = performSyncJSONRequest(httpMethod, url, parcel);
        // The cast relies on "code" always being set by the call above. There is at most one
        // retry: if the second call fails too, its result is returned as is.
        if((Integer)result.gettMeta("code") == 401) {
            Log.d("nw:", "unauthorized by backend request?");
            JSON json = result.gettMeta("json");
            String accessTokenError = json.getChild("errors").getChild("access_token").stringValue();
            if(accessTokenError != null) {
                // invalid token, get a new token
                Log.d("nw:", "got access token error: " + accessTokenError);
                // Read from parcel, which is the same object as result whenever a non-null parcel
                // was passed in.
                String refreshToken = parcel.gettMeta("refresh_token");

                if(refreshToken != null) {
                    UserService userService = Registry.getInstance().resolve(UserService.class);
                    String newAccessToken = userService.refreshTokenSync(refreshToken);
                    Log.d("nw:", "got new access token in newworkingCommon: " + (newAccessToken != null));
                    if(newAccessToken != null) {
                        Log.d("nw:", "second try");
                        parcel.setMeta("access_token", newAccessToken);
                        // The retry reuses the parcel, so the new token replaces the old
                        // Authorization header and the second response overwrites code, json and
                        // message.
                        result = performSyncJSONRequest(httpMethod, url, parcel);
                    } else {
                        Log.e("nw:", "got null access token after refresh. use relogin with password?");
                    }
                } else {

                    Log.e("nw:", "cannot get refresh token, this is unrecoverable error");
                }
            }
        }


        return result;
    }

    public static RxParcel attachUserTokens(RxParcel parcel, User user) {
        parcel.setMeta("access_token", user.accessToken);
        parcel.setMeta("refresh_token", user.refreshToken);
        return parcel;
    }

    public c performIfReachable(String httpMethod, String url, RxParcel parcel, ReachabilityService.ReachabilityStatus status) {

        if(status.isReachable()) {
            Log.d("nw:", "starting request. " + Thread.currentThread());
            return b_2.g(performSyncJSONRequest(httpMethod, url, parcel));
        } else {
            // Same meta shape as a failed request (code 0, an empty JSON), so callers can tell
            // offline apart only by the "no_internet" message.
            parcel.message = "no_internet";
            parcel.type = RxParcel.Type.ERROR;
            parcel.setMeta("code", 0);
            parcel.setMeta("json", new JSON());
            return b_2.g(parcel);
        }

    }

    public c performWithErrorsHandling(String httpMethod, String url, RxParcel parcel) {
        return b_2.g(performSyncJSONRequestWithErrorsHandling(httpMethod, url, parcel));
    }
}
