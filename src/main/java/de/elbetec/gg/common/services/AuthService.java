/*
 * Talks to the authentication server. Each public request method sends a JSON request to a route
 * that performSyncJSONRequest prefixes with the localized auth server URL. Logout and account
 * deletion are composed pipelines. The last stored user is read from UserService and validated
 * into a status parcel. The server call is made only if that parcel is not an error, the status in
 * the reply is checked, and a DebounceOperator callback then clears UserService. Login replies are
 * parsed separately through checkLogin, which saves the returned user. Static helpers reach the
 * service through the Registry, not through this.
 */
package de.elbetec.gg.common.services;

import android.util.Log;

import de.elbetec.gg.model.User;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.networking.NetworkingService;
import de.elbetec.libs.common.networking.SimpleDataResponse;
import de.elbetec.libs.utils.DateHelper;

import observables.ClickObservable;
import observables.StreamSource;

import java.util.Date;
import java.util.Map;

import functions.ClickEvents;

import operators.DebounceOperator;
import operators.EmptyResult;

public class AuthService extends NetworkingCommon {

    private static final String TAG = "nw: auth:";

    /**
     * Raw DELETE of the account. sendDeleteRequest calls it once validation has passed, and
     * handleDeleteResponse checks the reply status.
     */
    public ClickObservable<RxParcel> delete(RxParcel data) {
        Log.d(TAG, "delete account from authentication server");
        return performJSONRequestWithErrorsHandling("DELETE", "api/v1/users", data);
    }

    /**
     * Runs the logout pipeline for the last stored user. A validation error skips the network call
     * and is emitted as the result parcel.
     */
    public ClickObservable logout() {
        ClickObservable source = Registry.getInstance().resolve(UserService.class)
                .getLastUser()
                .flatMap(AuthService::validateUserForLogout)
                .flatMap(AuthService::logoutIfNoError);
        // the stored user is cleared for every parcel passing through
        return new DebounceOperator(source, parcel -> clearUserOnLogout((RxParcel) parcel), ClickEvents.NO_OP);
    }

    /**
     * Runs the deletion pipeline for the last stored user. A validation error skips the network
     * call and is emitted as the result parcel.
     */
    public ClickObservable delete() {
        ClickObservable source = Registry.getInstance().resolve(UserService.class)
                .getLastUser()
                .flatMap(AuthService::validateUserForDelete)
                .flatMap(AuthService::deleteAccountIfNoError);
        // the stored user is cleared for every parcel passing through
        return new DebounceOperator(source, parcel -> clearUserOnDelete((RxParcel) parcel), ClickEvents.NO_OP);
    }

    /**
     * Raw sign-out request. sendLogoutRequest calls it through the Registry and checks the reply
     * with handleLogoutResponse.
     */
    public ClickObservable<RxParcel> logout(RxParcel data) {
        return performJSONRequestWithErrorsHandling("DELETE", "api/v1/users/sign_out", data);
    }

    private static void clearUserOnLogout(RxParcel parcel) {
        clearUserAfterLogout(parcel);
    }

    private static void clearUserOnDelete(RxParcel parcel) {
        clearUserAfterDelete(parcel);
    }

    /**
     * Posts the credentials only. The reply is not parsed here, and the user is saved only when
     * the resulting parcel is passed through checkLogin.
     */
    public ClickObservable<RxParcel> login(RxParcel data) {
        return performJSONRequestRX("POST", "api/v1/users/sign_in", data);
    }

    /**
     * Turns a login reply into either a form error or a saved user, and error parcels pass through
     * unchanged. An errors object yields EmptyResult.EMPTY instead of the parcel. A single errors
     * value marks the parcel as ERROR with that text: errors "wrong password" gives message "wrong
     * password". Otherwise a user object is copied into a new User and saved through UserService.
     */
    private static ClickObservable<RxParcel> processLoginResponse(RxParcel data) {

        if (data.type != RxParcel.Type.ERROR) {

            JSON json = data.gettMeta("json");

            JSON errorsJSON = json.getChild("errors");

            if (errorsJSON.type == JSON.Type.OBJECT) {
                Log.d(TAG, "errors as dictionary: " + errorsJSON.toString());
                return EmptyResult.EMPTY;
            }

            if (errorsJSON.type == JSON.Type.VALUE) {
                String errorMessage = errorsJSON.stringValue();
                Log.d(TAG, "form error, show popup with text: " + errorMessage);
                data.type = RxParcel.Type.ERROR;
                data.message = errorMessage;
            } else {
                JSON userJSON = json.getChild("user");
                if (userJSON.type == JSON.Type.OBJECT) {

                    User user = new User();
                    // Names and email fall back to the literal "empty" when missing, while the
                    // tokens have no fallback.
                    user.first_name = userJSON.getChild("firstName").stringValue("empty");
                    user.last_name = userJSON.getChild("lastName").stringValue("empty");
                    user.email = userJSON.getChild("email").stringValue("empty");
                    user.accessToken = userJSON.getChild("accessToken").stringValue();
                    user.refreshToken = userJSON.getChild("refreshToken").stringValue();

                    String expiryAt = userJSON.getChild("tokenInfo").getChild("exp").stringValue();
                    // If the expiry string cannot be parsed, the expiry date falls back to the
                    // current time. With no exp value, the expiry date is left unset.
                    if (expiryAt != null) {
                        user.accessTokenExpiryDate = DateHelper.parse(expiryAt, GGConstants.jsonFormat);
                        if (user.accessTokenExpiryDate == null) {
                            user.accessTokenExpiryDate = new Date();
                        }
                        Log.d(TAG, "parsed date: " + DateHelper.format(user.accessTokenExpiryDate, "yyyyMMddHHmmss"));
                    }

                    Registry.getInstance().resolve(UserService.class).save(user);
                }
            }
        }
        return ClickObservable.just(data);
    }

    /**
     * Wraps the given parcel in a stream and runs it through processLoginResponse, which may save
     * the user.
     */
    public ClickObservable checkLogin(RxParcel data) {
        return ClickObservable
                .just(data)
                .flatMap(AuthService::handleLoginResponse);
    }

    /**
     * Builds the full URL by appending the route to the localized auth_server_url string, so
     * api/v1/users becomes that base followed by api/v1/users. The request is sent synchronously
     * through NetworkingService.
     */
    @Override
    public SimpleDataResponse performSyncJSONRequest(String method, String route, Map<String, String> headers, Object data) {
        return Registry.getInstance().resolve(NetworkingService.class).doSyncronousRequest(method, CommonUtils.i18n("auth_server_url") + route, headers, data, null);
    }

    //RefreshToken
    public ClickObservable<RxParcel> refreshToken(RxParcel data) {
        // Uses the same method and sign_in route as login.
        return performJSONRequestRX("POST", "api/v1/users/sign_in", data);
    }

    public ClickObservable<RxParcel> register(RxParcel data) {
        return performJSONRequestRX("POST", "api/v1/users", data);
    }

    public ClickObservable requestPasswordResetCode(RxParcel data) {
        return performJSONRequestWithErrorsHandling("POST", "api/v1/users/password", data);
    }

    public ClickObservable resetPassword(RxParcel data) {
        return performJSONRequestWithErrorsHandling("PUT", "api/v1/users/password", data);
    }

    public ClickObservable robots(RxParcel data) {
        return performJSONRequestRX("GET", "robots.txt", data);
    }

    public ClickObservable storeDeviceToken(RxParcel data) {
        return performJSONRequestWithErrorsHandling("POST", "api/v1/devices", data);
    }

    public f2.b_2 update(RxParcel data) {
        Log.d(TAG, "do user action: " + data.meta);
        return performJSONRequestWithErrorsHandling("PUT", "api/v1/users", data);
    }

    private static StreamSource<RxParcel> validateUserForDelete(User user) {
        return validateDeleteUser(user);
    }

    private static StreamSource<RxParcel> deleteAccountIfNoError(RxParcel data) {
        return sendDeleteRequest(data);
    }

    private static StreamSource<RxParcel> validateUserForLogout(User user) {
        return validateLogoutUser(user);
    }

    private static StreamSource<RxParcel> logoutIfNoError(RxParcel data) {
        return sendLogoutRequest(data);
    }

    /**
     * Checks registration before login state, so a user who is neither gets only the
     * not-registered message. For a valid user the parcel's type is left unchanged.
     */
    private static StreamSource<RxParcel> validateLogoutUser(User user) {
        RxParcel outRxParcel = new RxParcel("logging out");

        if (!user.isRegistered()) {
            outRxParcel.type = RxParcel.Type.ERROR;
            outRxParcel.message = CommonUtils.i18n("user_is_not_registered");
        } else if (!user.isLoggedIn()) {
            outRxParcel.type = RxParcel.Type.ERROR;
            outRxParcel.message = CommonUtils.i18n("user_is_not_logged_in");
        }
        return ClickObservable.just(outRxParcel);
    }

    /**
     * Same two checks as validateLogoutUser, on a parcel created with "deleting".
     */
    private static StreamSource<RxParcel> validateDeleteUser(User user) {
        RxParcel outRxParcel = new RxParcel("deleting");

        if (!user.isRegistered()) {
            outRxParcel.type = RxParcel.Type.ERROR;
            outRxParcel.message = CommonUtils.i18n("user_is_not_registered");
        } else if (!user.isLoggedIn()) {
            outRxParcel.type = RxParcel.Type.ERROR;
            outRxParcel.message = CommonUtils.i18n("user_is_not_logged_in");
        }
        return ClickObservable.just(outRxParcel);
    }

    /**
     * Accepts the reply only when its status field is exactly "success". A missing status or any
     * other value, such as "failed", turns the parcel into an ERROR with the localized
     * wrong_logout_response text. Parcels that arrive as errors are passed on unchanged.
     */
    private static StreamSource<RxParcel> processLogoutResponse(RxParcel data) {

        if (data.type != RxParcel.Type.ERROR) {

            JSON json = data.gettMeta("json");

            JSON statusJSON = json.getChild("status");

            String status = statusJSON.stringValue();

            if (status != null && status.equals("success")) {
                Log.d("nw: user:" , "acc: logout successfull");
            } else {
                data.type = RxParcel.Type.ERROR;
                data.message = CommonUtils.i18n("wrong_logout_response");
            }
        }
        return ClickObservable.just(data);
    }

    private static StreamSource<RxParcel> handleLogoutResponse(RxParcel data) {
        return processLogoutResponse(data);
    }

    private static StreamSource<RxParcel> handleLoginResponse(RxParcel data) {
        return processLoginResponse(data);
    }

    /**
     * Short-circuits error parcels so that no request is sent. Otherwise it resolves AuthService
     * from the Registry, since this method is static, and checks the reply.
     */
    private static StreamSource<RxParcel> sendLogoutRequest(RxParcel data) {
        return data.type == RxParcel.Type.ERROR
                ? ClickObservable.just(data)
                : Registry.getInstance().resolve(AuthService.class).logout(data)
                        .flatMap(AuthService::handleLogoutResponse);
    }

    /**
     * The parcel is ignored, so the stored user is cleared whatever the parcel's type.
     */
    private static void clearUserAfterLogout(RxParcel data) {
        Registry.getInstance().resolve(UserService.class).clear();
    }

    /**
     * Same status check as processLogoutResponse, but failure sets the wrong_delete_response text,
     * and the incoming parcel is logged first.
     */
    private static StreamSource<RxParcel> processDeleteResponse(RxParcel data) {
        Log.d(TAG,"parcel:" + data);

        if (data.type != RxParcel.Type.ERROR) {

            JSON json = data.gettMeta("json");

            JSON statusJSON = json.getChild("status");

            String status = statusJSON.stringValue();

            if (status != null && status.equals("success")) {
                Log.d("nw: user:" , "acc: delete successfull");
            } else {
                data.type = RxParcel.Type.ERROR;
                data.message = CommonUtils.i18n("wrong_delete_response");
            }
        }
        return ClickObservable.just(data);
    }

    private static StreamSource<RxParcel> handleDeleteResponse(RxParcel data) {
        return processDeleteResponse(data);
    }

    /**
     * Mirrors sendLogoutRequest for account deletion.
     */
    private static StreamSource<RxParcel> sendDeleteRequest(RxParcel data) {
        return data.type == RxParcel.Type.ERROR
                ? ClickObservable.just(data)
                : Registry.getInstance().resolve(AuthService.class).delete(data)
                .flatMap(AuthService::handleDeleteResponse);
    }

    private static void clearUserAfterDelete(RxParcel data) {
        Registry.getInstance().resolve(UserService.class).clear();
    }
}
