/*
 * Keeps the signed-in user's profile, tokens, partners, children and child relations. It persists
 * them as a JSON file in the app's files directory and holds the current value in lastKnownUser
 * and in a lazily created subject. Server work comes in two forms: chained steps built on the f2
 * types, which pass an RxParcel through backend calls and read its "code" and "json" metadata, and
 * synchronous counterparts that call the backend directly and return plain values. A 401 answer
 * whose user error is "user_not_registered_for_this_app" triggers registration on the app server,
 * while a 200 answer is parsed into a fresh User that takes its tokens from the previous one.
 * Other flows upload the key pair with the private key encrypted under a password-derived key,
 * store push and child-invitation tokens, refresh the access token and wipe all local state.
 */
package de.elbetec.gg.common.services;

import app.version.TaskAdapter;

import requests.ActionRequest;

import O0.E_2;

import functions.ControllerCallback;
import functions.IndexedFunction;
import functions.IndexedPredicate;
import functions.IndexedStep;
import app.rx.functions.RequestDispatcher;
import functions.ServiceCallback;
import functions.UserRegisterFunction;

import alerts.LogUtils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.internal.measurement.N_2;

import de.elbetec.gg.MyApplication;
import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.db.DaoSession;
import de.elbetec.gg.model.Child;
import de.elbetec.gg.model.Partner;
import de.elbetec.gg.model.User;
import de.elbetec.gg.model.UserToChild;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.json.JSONBuilder;
import de.elbetec.libs.encryption.PasswordStorageService;
import de.elbetec.libs.encryption.SymmetricEncryption;
import de.elbetec.libs.encryption.asymmetric.instance.AbstractAsymmetricEncryption;
import de.elbetec.libs.encryption.asymmetric.instance.WebCompatibleAsymmetricEncryption;
import de.elbetec.libs.utils.ByteHelper;
import de.elbetec.libs.utils.DateHelper;
import de.elbetec.libs.utils.ListHelper;

import g2.a_2;

import java.io.File;
import java.lang.ref.Reference;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import m2.c;

import n2.H_2;
import n2.m_2;
import n2.n_2;

import t2.e_2;

import u2.b_2;

public class UserService {
    /**
     * Bare file name; getPathToFile resolves it inside the application's files directory, and
     * save, load and clear all go through that path.
     */
    private static final String filename = "user.json";
    /**
     * Created at most once by getSubject from the stored file. The field is volatile so the
     * double-checked lock there sees a fully built instance from any thread.
     */
    public volatile b_2 subject;
    /**
     * Set by getSubject from load(), by save when stopSubscribers is true, and reset to an empty
     * User by clear. userRegisterOn401Step and parseUserJSON read it as the source of the current
     * tokens, so it is null until one of those setters has run.
     */
    public User lastKnownUser;

    public f2.b_2 exportEncryprionKeys(RxParcel parcel) {
        // A null password is passed on through the ActionRequest; exportEncryptionKeysStep shows
        // the fallback for a null password, which is the stored user password.
        return exportEncryprionKeys(parcel, null);
    }

    public void save(User lastKnownUser) {
        // Uses stopSubscribers = true, so besides writing the file it replaces lastKnownUser and
        // hands the user to the subject.
        save(lastKnownUser,true);
    }

    public f2.b_2 exportEncryprionKeys(RxParcel parcel, String password) {
        return f2.b_2.g(parcel).c(new ActionRequest(5, password)).c(new IndexedFunction(16));
    }

    /**
     * Writes the whole user as one JSON object, using the key names that load reads back.
     * partners, children, relations and stateSymbols are iterated or joined without null checks,
     * so all four must be non-null. The file is always overwritten, and the in-memory copy is
     * updated only when stopSubscribers is true.
     */
    public void save(User lastKnownUser, boolean stopSubscribers) {
        Map<String, Object> mp = new HashMap<String, Object>();
        mp.put("first_name", lastKnownUser.first_name);
        mp.put("last_name", lastKnownUser.last_name);
        mp.put("email", lastKnownUser.email);
        mp.put("deleted_at", lastKnownUser.deletedAt);
        // id and uuid are written only when present; load then falls back to -1 for a missing id
        // and null for a missing uuid.
        if (lastKnownUser.id != null) mp.put("id", lastKnownUser.id);
        if (lastKnownUser.uuid != null) mp.put("uuid", lastKnownUser.uuid);
        // Written in yyyyMMddHHmmss, the same pattern load uses to parse it, so the two must
        // change together.
        mp.put("token_expiry", DateHelper.format(lastKnownUser.accessTokenExpiryDate, "yyyyMMddHHmmss"));
        if (lastKnownUser.publicKey != null) mp.put("public_key", lastKnownUser.publicKey);
        if (lastKnownUser.metadata != null) mp.put("metadata", lastKnownUser.metadata);
        // Symbols are joined with "_" and load splits on "_", e.g. ["a", "b"] is stored as "a_b"
        // and read back as ["a", "b"].
        mp.put("state_symbols", String.join("_", lastKnownUser.stateSymbols));
        List<Map<String, Object>> partners = new ArrayList<Map<String, Object>>();
        for (Partner partner : lastKnownUser.partners) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("id", partner.id);
            m.put("first_name", partner.first_name);
            m.put("last_name", partner.last_name);
            m.put("email", partner.email);
            m.put("public_key", partner.publicKey);
            m.put("deleted_at", partner.deletedAt);
            partners.add(m);
        }
        mp.put("partners", partners);
        List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
        for (Child c : lastKnownUser.children) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("id", c.id);
            m.put("name", c.name);
            m.put("deleted", c.deleted);
            children.add(m);
        }
        mp.put("children", children);
        List<Map<String, Object>> relations = new ArrayList<Map<String, Object>>();
        for (UserToChild u : lastKnownUser.relations) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("u", u.userId);
            m.put("c", u.childId);
            // The encrypted key is optional per relation; when it is left out, load reads the
            // relation's key as null.
            if (u.key != null) m.put("key", u.key);
            m.put("deleted", u.deleted);
            m.put("settings", u.settings);
            relations.add(m);
        }
        mp.put("relations", relations);

        if (lastKnownUser.accessToken != null) mp.put("access_token", lastKnownUser.accessToken);
        if (lastKnownUser.refreshToken != null)
            mp.put("refresh_token", lastKnownUser.refreshToken);
        JSON out = new JSON(mp);
        // The file is written before anything else, so even the stopSubscribers = false path used
        // by refreshTokenStep leaves the new tokens on disk.
        Filesystem.writeFileContent(this.getPathToFile(), out.toString());
        // With false, disk and memory differ: lastKnownUser and the subject keep the earlier user
        // object until something else saves with true.
        if (stopSubscribers) {
            this.lastKnownUser = lastKnownUser;
            this.getSubject().k(lastKnownUser);
        }
    }

    /**
     * Holds the subscription the constructor creates.
     */
    private a_2 disposables = new a_2();

    /**
     * Resolves AppService from the Registry, so AppService must be registered before this service
     * is constructed. The AppService subject is chained with ServiceCallback(this, 3), subscribed
     * with the built c, and that c is kept in disposables.
     */
    public UserService() {
        f2.b_2 observable = Registry.getInstance().resolve(AppService.class).subject.c(new ServiceCallback(this, 3));
        IndexedFunction indexedFunction = new IndexedFunction(25);
        E_2 completeAction = k2.b_2.e;
        c x = new c(indexedFunction, completeAction, k2.b_2.c);
        observable.l(x);
        disposables.add(x);
    }

    /**
     * Wraps the parcel and hands the JSON, this service and the save flag to UserRegisterFunction.
     */
    private f2.b_2 doUserRegisterOn401(JSON json, RxParcel parcel, boolean saveLocally) {
        return f2.b_2.g(parcel).c(new UserRegisterFunction(this, json, saveLocally));

    }

    /**
     * Acts only when errors.user equals "user_not_registered_for_this_app"; any other 401 body
     * returns null. It registers with empty metadata and public_key and the user's current tokens.
     * It succeeds only when the call is not ERROR, status is "success" and both user.uuid and
     * user.id are present. On success it writes uuid and id onto the passed user object itself and
     * returns that same object.
     */
    private User doUserRegisterOn401Sync(JSON json, User user, boolean saveLocally) {
        String userError = json.q("errors").q("user").stringValue();
        if (userError != null && userError.equals("user_not_registered_for_this_app")) {
            Log.d("nw: user:", "user is not registered on the app server, perform registration");
            RxParcel rp = new RxParcel("");
            rp.setMeta("request", JSONBuilder.object().v("metadata", "").v("public_key", "").build());
            rp.setMeta("access_token", user.accessToken);
            rp.setMeta("refresh_token", user.refreshToken);
            rp = Registry.getInstance().resolve(BackendService.class).registerSync(rp);
            if (rp.type != RxParcel.Type.ERROR) {
                JSON js = rp.gettMeta("json");
                String registerStatus = js.q("status").stringValue();
                if (registerStatus != null && registerStatus.equals("success")) {
                    String uuid = js.q("user").q("uuid").stringValue();
                    Long id = js.q("user").q("id").longValue();
                    if (uuid != null && id != null) {
                        user.uuid = uuid;
                        user.id = id;
                        if (saveLocally) {
                            // Saves through the Registry-resolved UserService instance rather than
                            // this, with subscribers updated.
                            Registry.getInstance().resolve(UserService.class).save(user);
                        }
                        return user;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Returns null when the application or its files directory cannot be reached; the stack trace
     * is printed and the Filesystem calls then receive a null path.
     */
    private String getPathToFile() {
        try {
            Application application = CommonUtils.getApplicationUsingReflection();
            Context ctx = application.getApplicationContext();
            File dir = ctx.getFilesDir();
            File file = new File(dir, filename);
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static RxParcel attachUserForRegistration(RxParcel parcel, User user) {
        parcel.setMeta("user", user);
        return parcel;
    }

    /**
     * The parcel argument is not used; the result comes entirely from
     * EncryptionService.checkEncryption.
     */
    public static f2.c checkEncryptionStep(RxParcel rp) {
        return Registry.getInstance().resolve(EncryptionService.class).checkEncryption();
    }

    /**
     * For a non-error response the "code" metadata is unboxed to int, so it must be set. Code 401
     * runs registration with local saving, 200 parses and saves the user, and any other code or an
     * ERROR parcel is passed on unchanged.
     */
    public f2.c handleRegistrationCheckResponse(RxParcel resp) {
        if (resp.type != RxParcel.Type.ERROR) {
            int code = (int) resp.gettMeta("code");
            Log.d("user:", "got user response code: " + code);
            JSON json = resp.gettMeta("json");
            if (code == 401) {
                return doUserRegisterOn401(json, resp,true)
                        .b(5, TimeUnit.SECONDS)
                        .c(new IndexedFunction(21));
            } else if (code == 200) {
                Log.d("user:", "parse answer and save");
                return parseUserJSON(json, resp, true);
            }
        }
        return f2.b_2.g(resp);
    }

    public static void ignoreRegistrationCheck(RxParcel rp) {
    }

    /**
     * The parcel must carry a "user" entry, as set by attachUserForRegistration; a missing one
     * fails on isLoggedIn. A logged-in user triggers the backend user request, whose result goes
     * to ServiceCallback(this, 4). Otherwise the parcel passes through untouched.
     */
    public f2.c doRegistrationCheckStep(RxParcel rp) {
        User u = rp.gettMeta("user");
        if (u.isLoggedIn()) {
            return new m_2(((BackendService) N_2.e("user: check:", "user is logged in, is user registered on the app server?", BackendService.class))
                    .user(rp)
                    .c(new ServiceCallback(this, 4)), new IndexedFunction(26), k2.b_2.d);
        } else {
            Log.d("check:", "user returned as is: is logged? " + u.isLoggedIn());
            return f2.b_2.g(rp);
        }
    }

    /**
     * Registers against lastKnownUser, not the user in the parcel. The parcel becomes SUCCESS with
     * the registered user only when registration worked; otherwise its type and metadata stay as
     * they were.
     */
    public f2.c userRegisterOn401Step(JSON jsonResp, boolean saveLocally, RxParcel parcel) {
        User user = doUserRegisterOn401Sync(jsonResp, lastKnownUser,saveLocally);
        if (user != null) {
            parcel.type = RxParcel.Type.SUCCESS;
            parcel.setMeta("user", user);
        }
        return f2.b_2.g(parcel);
    }

    /**
     * Needs both "user_public" and "user_private" in the parcel; if either is missing, or no
     * password is found, or encryption fails, the parcel is returned unchanged and no request is
     * made. The explicit password wins over the one in PasswordStorageService.
     */
    public static f2.c exportEncryptionKeysStep(String password, RxParcel parcel) {
        PublicKey pub = parcel.gettMeta("user_public");
        PrivateKey priv = parcel.gettMeta("user_private");
        if (pub != null && priv != null) {
            AbstractAsymmetricEncryption aes = new WebCompatibleAsymmetricEncryption();
            byte[] pub_bytes = aes.exportKeyBytes(pub);
            byte[] priv_bytes = aes.exportKeyBytes(priv);
            String pass = password != null ? password : (String) Registry.getInstance().resolve(PasswordStorageService.class).getDataAsString(GGConstants.KeyTypes.userPassword.key);
            if (pass == null) {
                Log.e("enc:", "cannot get user password, cannot export keys");
                return f2.b_2.g(parcel);
            }
            // A fresh salt is drawn on every export and stored alongside the ciphertext, so the
            // same password gives a different derived key each time.
            byte[] salt = SymmetricEncryption.generateRandomBytes(32);
            // Any code that decrypts the uploaded metadata must re-derive the key with the same
            // salt and the same 32 and 100000 arguments; exportEncryprionKeysSync uses identical
            // values.
            byte[] derivedKey = SymmetricEncryption.pbkdf2SHA256(pass, salt, 32, 100000);

            SymmetricEncryption.EncryptResult res = SymmetricEncryption.encrypt(priv_bytes, derivedKey);
            if (res != null) {
                // The decoded metadata is laid out as the 32 salt bytes followed by the encryption
                // compound, so a reader splits off the first 32 bytes to get the salt.
                byte[] meta = ByteHelper.concatenate(salt, res.getCompound());
                JSON jsonReq = JSONBuilder
                        .object()
                        .v("metadata", SymmetricEncryption.byte2base64(meta))
                        .v("public_key", SymmetricEncryption.byte2base64(pub_bytes))
                        .build();
                // The payload is nested under "user", giving {"user": {"metadata": ...,
                // "public_key": ...}}.
                jsonReq = JSONBuilder
                        .object()
                        .v("user", jsonReq)
                        .build();
                parcel.setMeta("request", jsonReq);
                return Registry.getInstance().resolve(BackendService.class).updateUser(parcel);
            } else {
                Log.e("enc:", "cannot encrypt private key! this is an error");
            }
        } else {
            Log.d("enc:", "nothing to export! this is an error");
        }
        return f2.b_2.g(parcel);
    }

    /**
     * An ERROR parcel is passed on as is. Only a JSON status of "success" marks the parcel SUCCESS
     * and records user_keys_exported; any other status leaves both the parcel type and the
     * preference untouched.
     */
    public static f2.c markKeysExported(RxParcel parcel) {
        if (parcel.type == RxParcel.Type.ERROR) {
            Log.d("enc:", "update unsuccessfull: " + parcel.message + ", shedule new update");
            return f2.b_2.g(parcel);
        }
        JSON jsonResp = parcel.gettMeta("json");
        if (jsonResp != null) {
            String status = jsonResp.q("status").stringValue();
            if (status != null && status.equals("success")) {
                parcel.type = RxParcel.Type.SUCCESS;
                // All passed, set encryption preferences
                SharedPreferences.Editor preferencesEditor = Filesystem.getSharedPreferences().edit();

                preferencesEditor.putBoolean("user_keys_exported", true).apply();

            }
        }
        return f2.b_2.g(parcel);
    }

    public static RxParcel attachUserForLoad(RxParcel parcel, User input) {
        parcel.setMeta("user", input);
        return parcel;
    }

    /**
     * The two parcels play different roles: a 200 response is parsed into the input parcel, while
     * a 401 marks the response parcel with in_registration and registers without saving locally.
     * Errors and other codes pass the response on.
     */
    public f2.c handleLoadFromServerResponse(RxParcel input, RxParcel resp) {
        if (resp.type != RxParcel.Type.ERROR) {
            int code = (int) resp.gettMeta("code");
            JSON jsonResponse = resp.gettMeta("json");
            if (code == 401) {
                resp.setMeta("in_registration", true);
                return doUserRegisterOn401(jsonResponse, resp,false);
            } else if (code == 200) {
                return parseUserJSON(jsonResponse, input, false);
            }
        }
        return f2.b_2.g(resp);
    }

    /**
     * Same logged-in gate as doRegistrationCheckStep. The backend result is handed to
     * TaskAdapter(this, 5, input) together with the original input parcel.
     */
    public f2.c loadFromServerStep(RxParcel input) {
        User u = input.gettMeta("user");
        if (u.isLoggedIn()) {
            return ((BackendService) N_2.e("check:", "user is logged in, is user registered on the app server?", BackendService.class))
                    .user(input)
                    .c(new TaskAdapter(this, 5, input));
        } else {
            return f2.b_2.g(input);
        }
    }

    /**
     * Downstream always receives a User: the parcel's user on SUCCESS, otherwise a new empty User,
     * e.g. for an ERROR parcel or a SUCCESS parcel without a user.
     */
    public static f2.c userOrEmpty(RxParcel rp) {
        if (rp.type == RxParcel.Type.SUCCESS) {
            User user = rp.gettMeta("user");
            if (user != null)
                return f2.b_2.g(user);
        }
        return f2.b_2.g(new User());
    }

    /**
     * rp.message must be non-null. Only "push_token" and "child_token" are routed; any other
     * message yields n_2.h.
     */
    public f2.c dispatchTokenEvent(RxParcel rp) {
        if (rp.message.equals("push_token")) return processPushToken(rp);
        else if (rp.message.equals("child_token")) return processChildToken(rp);
        return n_2.h;
    }

    public static void logProcessed(String msg) {
        Log.d("user:", "processed in user service: " + msg);
    }

    public static boolean isPartnerWithId(Long id, Partner input) {
        // input.id must be non-null; a null id argument makes the test false.
        return input.id.equals(id);
    }

    /**
     * For a user who is not logged in, the token is parked in the "child_token" preference and the
     * parcel is set to ERROR. processChildTokenLink answers an ERROR parcel with the
     * got_invitation_code_no_user message instead of the confirm popup.
     */
    public static RxParcel attachUserAndSaveChildToken(RxParcel rp, User user) {
        rp.setMeta("user", user);
        if (!user.isLoggedIn()) {
            Log.d("link:", "link: user is not registered, save link locally and wait until login/register");
            String token = rp.gettMeta("token");
            Filesystem.getSharedPreferences().edit().putString("child_token", token).apply(); // store token as pending
            rp.type = RxParcel.Type.ERROR;
        }
        return rp;
    }

    public static void sendToAppService(RxParcel rp) {
        Registry.getInstance().resolve(AppService.class).send(rp);
    }

    public static boolean isOkClick(PopUp.ClickType clicked) {
        return clicked == PopUp.ClickType.ok;
    }

    /**
     * Only the parcel and token reach the backend; the clicked value is not read here.
     */
    public static f2.c acceptInvitationStep(RxParcel rp, String token, PopUp.ClickType clicked) {
        return Registry.getInstance().resolve(BackendService.class).acceptInvitationToken(rp, token);
    }

    public static void showInvitationSuccess(RootController controller, RxParcel rp) {
        LogUtils.showMessage("invitation_code_success", CommonUtils.i18n("token"), controller.navigator);
    }

    /**
     * Failures are checked in a fixed order: transport error, then a top-level "error" string,
     * then an "errors" object, and each of them shows an alert and ends with n_2.h. Only a clean
     * body with status "success" starts a new registration check on the Registry-resolved
     * UserService.
     */
    public static f2.c processChildTokenResponse(RootController controller, RxParcel rp) {
        if (rp.type == RxParcel.Type.ERROR) {
            controller.navigator.showPopUp(PopUp.alert(CommonUtils.i18n("error"), rp.message));
            return n_2.h;
        }
        JSON json = rp.gettMeta("json");
        String error = json.q("error").stringValue();
        if (error != null) {
            controller.navigator.showPopUp(PopUp.alert(CommonUtils.i18n("error"), error));
            return n_2.h;
        } else {
            JSON errors = json.q("errors");
            if (errors.type == JSON.Type.OBJECT) {
                // One line per error key, e.g. {"token": "invalid"} becomes "token " +
                // i18n("invalid") + "\n". Entries whose value is not a string are skipped.
                String errmsg = "";
                for (String key : errors.keys()) {
                    String msg = errors.q(key).stringValue();
                    if (msg != null)
                        errmsg += key + " " + CommonUtils.i18n(msg) + "\n";
                }
                controller.navigator.showPopUp(PopUp.alert(CommonUtils.i18n("error"), errmsg));
                return n_2.h;
            } else {
                Log.d("link:", "seems like okay?");
                // The "" default keeps a missing status from being null, so equals cannot throw
                // and the case falls to the unrecoverable error message.
                String status = json.q("status").stringValue("");
                if (status.equals("success")) {
                    return new m_2(Registry.getInstance().resolve(UserService.class).doRegistrationCheck(rp).i(e2.c.a()), new ControllerCallback(controller), k2.b_2.d);
                } else {
                    LogUtils.showMessage("unrecoverable_server_error", CommonUtils.i18n("error"), controller.navigator);
                    return n_2.h;
                }
            }
        }
    }

    /**
     * The current controller is read through MyApplication's currentController reference. Any
     * exception while doing so is swallowed and leaves the controller null.
     */
    public static f2.c processChildTokenLink(RxParcel rp) {
        String token = rp.gettMeta("token");
        Log.d("link:", "link: token " + token + " in process");
        RootController currentController = null;
        try {
            Application application = CommonUtils.getApplicationUsingReflection();
            Context context = application.getApplicationContext();
            Reference ref = ((MyApplication) context).currentController;
            if (ref != null) currentController = (RootController) ref.get();
        } catch (Exception e) {
        }
        // Without a controller no popup can be shown, so a new chain is built around a fresh
        // "child_token" parcel carrying the same token and started with j. This call itself
        // returns n_2.h.
        if (currentController == null) {
            Log.d("link:", "link: no controller, reschedule event");
            new m_2(f2.b_2.g(new RxParcel("child_token").setMeta("token", token))
                    .b(5, TimeUnit.SECONDS), new IndexedFunction(22), k2.b_2.d)
                    .j();
        } else {
            Log.d("link:", "got controller");
            if (rp.type != RxParcel.Type.ERROR) {
                // The token appears in the confirm text and the confirm button is relabelled to
                // the translated "accept". The returned chain starts from the popup's subject, so
                // the backend call depends on the user's answer in that popup.
                final PopUp popUp = PopUp.confirm(CommonUtils.i18n("token"), CommonUtils.i18n("got_invitation_code", new String[]{token}));
                popUp.confirmLabel = CommonUtils.i18n("accept");
                currentController.navigator.showPopUp(popUp);
                return new H_2(new n2.p_2(popUp.subject.i(e_2.b), new IndexedFunction(23), 0))
                        .c(new TaskAdapter(6, rp, token))
                        .i(e2.c.a())
                        .c(new ControllerCallback(currentController));
            } else {
                LogUtils.showMessage("got_invitation_code_no_user", CommonUtils.i18n("token"), currentController.navigator);
            }
        }
        return n_2.h;

    }

    public static String childTokenProcessedMessage(RxParcel rp) {
        return "child_token_processed";
    }

    /**
     * Only a logged-in user sends anything; otherwise n_2.h is returned and no request is built.
     * The body is {"device": {"application_id": 1, "android": true, "device_token": token}}.
     */
    public static f2.c storePushTokenIfLoggedIn(RxParcel rp, User user) {
        if (user.isLoggedIn()) {
            rp.setMeta("user", user);
            String newToken = rp.gettMeta("token");
            JSON device = JSONBuilder.object()
                    .v("application_id", 1)
                    .v("android", true)
                    .v("device_token", newToken)
                    .build();
            JSON request = JSONBuilder.object()
                    .v("device", device)
                    .build();
            rp.setMeta("request", request);
            return Registry.getInstance().resolve(AuthService.class).storeDeviceToken(rp);
        } else {
            return n_2.h;
        }
    }

    /**
     * push_token_sent is set only for a JSON status of "success"; a missing body or any other
     * status leaves the flag as it was.
     */
    public static void markPushTokenSent(RxParcel rp) {
        JSON json = rp.gettMeta("json");
        if (json != null) {
            if (json.q("status").stringValue("").equals("success")) {
                Filesystem.getSharedPreferences().edit().putBoolean("push_token_sent", true).apply();
            }
        }
    }

    public static String pushProcessedMessage(RxParcel rp) {
        return "push: processed";
    }

    /**
     * Builds {"user": {"auth_by": "token", "token": refreshToken}} and keeps the user under "acc"
     * so that refreshTokenStep can update the same object.
     */
    public static RxParcel buildRefreshRequest(User u) {
        JSON m = JSONBuilder.object()
                .v("auth_by", "token")
                .v("token", u.refreshToken)
                .build();
        m = JSONBuilder.object()
                .v("user", m)
                .build();
        return new RxParcel("").setMeta("request", m).setMeta("acc", u);
    }

    public static f2.c refreshAccessToken(RxParcel rp) {
        return Registry.getInstance().resolve(AuthService.class).refreshToken(rp);
    }

    /**
     * Needs accessToken, tokenInfo.exp and refreshToken all present. It then updates the "acc"
     * user in place and saves it with stopSubscribers = false, so only the file changes. On any
     * failure it returns "", unlike refreshTokenSync, which returns null.
     */
    public String refreshTokenStep(RxParcel rp) {
        if (rp.type != RxParcel.Type.ERROR) {
            // If response was successful, save new tokens
            JSON json = rp.gettMeta("json");
            String token = json.q("user").q("accessToken").stringValue();
            String exp = json.q("user").q("tokenInfo").q("exp").stringValue();
            String refresh = json.q("user").q("refreshToken").stringValue();
            if (token != null && exp != null && refresh != null) {
                User old_user = rp.gettMeta("acc");
                old_user.accessToken = token;
                old_user.refreshToken = refresh;
                old_user.accessTokenExpiryDate = DateHelper.parse(exp, GGConstants.jsonFormat);
                // An expiry string that does not parse falls back to the current time.
                if (old_user.accessTokenExpiryDate == null)
                    old_user.accessTokenExpiryDate = new Date();
                save(old_user, false);
                return token;
            }
        }
        return "";
    }


    
    /**
     * Parsing runs inside the function handed to n2.k_2 and uses lastKnownUser as the token
     * source. On success the parcel gains the user and becomes SUCCESS; the function always
     * returns the value it received unchanged.
     */
    private f2.b_2 parseUserJSON(JSON json, RxParcel parcel, boolean saveLocally) {
        return new n2.k_2(f2.b_2.g(parcel), response -> {
            User user = parseUserJSONSync(json, lastKnownUser);
            if (user != null) {
                if (saveLocally) {
                    Registry.getInstance().resolve(UserService.class).save(user);
                }
                parcel.setMeta("user", user);
                parcel.type = RxParcel.Type.SUCCESS;
            }
            return response;
        }, 1);
    }

    /**
     * Returns null unless status is "success" and "user" is a JSON object. The result is always a
     * new User, and fields missing from the response keep User's defaults, except deletedAt, which
     * becomes "".
     */
    private User parseUserJSONSync(JSON json, User old_user) {
        String status = json.q("status").stringValue();
        JSON userJSON = json.q("user");
        if (status != null && status.equals("success") && userJSON.type == JSON.Type.OBJECT) {
            User user = new User();
            String uuid = userJSON.q("uuid").stringValue();
            if (uuid != null) user.uuid = uuid;
            String first_name = userJSON.q("first_name").stringValue();
            if (first_name != null) user.first_name = first_name;
            String last_name = userJSON.q("last_name").stringValue();
            if (last_name != null) user.last_name = last_name;
            String email = userJSON.q("email").stringValue();
            if (email != null) user.email = email;
            Long id = userJSON.q("id").longValue();
            if (id != null) user.id = id;
            user.deletedAt = userJSON.q("deleted_at").stringValue("");

            JSON states = json.q("states");
            Log.d("us", "states from server: "+states.toString());
            // Only non-empty symbols are kept; if none remain, the new User keeps its default
            // stateSymbols instead of an empty list.
            if (states.type == JSON.Type.ARRAY) {
                List<String> symbols = new ArrayList<String>();
                for (JSON stateSymbol : states.array()) {
                    String symbol = stateSymbol.q("symbol").stringValue();
                    if (symbol != null && !symbol.isEmpty()) symbols.add(symbol);
                }
                if (!symbols.isEmpty()) {
                    user.stateSymbols = symbols;
                }
            }

            JSON partners = json.q("partners");
            if (partners.type == JSON.Type.ARRAY) {
                for (JSON p : partners.array()) {
                    Long p_id = p.q("id").longValue();
                    // Partners without an id are skipped entirely.
                    if (p_id == null) continue;
                    // The partner is first looked up in the new user's list, and a new one is
                    // created only if none is found; the string fields that follow are overwritten
                    // only when present.
                    Partner partner = ListHelper.find(user.partners, new IndexedPredicate(p_id, 1));
                    if (partner == null) {
                        partner = new Partner();
                        partner.id = p_id;
                    }
                    String p_first_name = p.q("first_name").stringValue();
                    if (p_first_name != null) partner.first_name = p_first_name;
                    String p_last_name = p.q("last_name").stringValue();
                    if (p_last_name != null) partner.last_name = p_last_name;
                    String p_email = p.q("email").stringValue();
                    if (p_email != null) partner.email = p_email;
                    String p_public_key = p.q("public_key").stringValue();
                    if (p_public_key != null) partner.publicKey = p_public_key;
                    partner.deletedAt = p.q("deleted_at").stringValue("");
                    user.partners.add(partner);
                    if (user.shouldWarnPartnerDeleted(partner)) {
                        // The deletion date is parsed as UTC and shown in the device's zone and
                        // locale. When it cannot be formatted, the shorter message uses the
                        // partner's first name instead of a date.
                        Date deletedDate = DateHelper.parse(partner.deletedAt, GGConstants.jsonFormat, DateHelper.timezone_UTC);
                        String formatted = DateHelper.format(deletedDate, "dd.MM.YYYY", Locale.getDefault(), TimeZone.getDefault());
                        String message = (formatted != null) ? CommonUtils.i18n("deleted_partner", new String[]{formatted}) : CommonUtils.i18n("deleted_partner_short", new String[]{partner.first_name});
                        // The warning travels to AppService as a "partner_deleted" parcel with the
                        // text under "warning".
                        Registry.getInstance().resolve(AppService.class).send(new RxParcel("partner_deleted").setMeta("warning", message));
                    }
                }
            }

            JSON children_info = json.q("children");
            if (children_info.type == JSON.Type.ARRAY) {
                for (JSON child_info : children_info.array()) {
                    Child c = new Child();
                    Long ch_id = child_info.q("id").longValue();
                    if (ch_id != null) c.id = ch_id;
                    String ch_name = child_info.q("name").stringValue();
                    if (ch_name != null) c.name = ch_name;
                    JSON users = child_info.q("children_users");
                    if (users.type == JSON.Type.ARRAY) {
                        for (JSON rel : users.array()) {
                            Long user_id = rel.q("user_id").longValue();
                            // Relations without a user_id are skipped; settings defaults to 7 when
                            // absent.
                            if (user_id == null) continue;
                            UserToChild u = new UserToChild();
                            u.childId = c.id;
                            u.userId = user_id;
                            u.deleted = rel.q("deleted").booleanValue(false);
                            u.settings = (int) rel.q("settings").longValue(7);
                            String deleted_at = rel.q("deleted_at").stringValue();
                            // A non-empty deleted_at overrides the deleted flag, marking both the
                            // relation and the whole child as deleted.
                            if (deleted_at != null && !deleted_at.equals("")) {
                                u.deleted = true;
                                Log.d("nw: user:", "child was deleted!");
                                c.deleted = true;
                            }
                            String key = rel.q("encrypted_key").stringValue();
                            if (key != null) u.key = key;
                            user.relations.add(u);
                        }
                    }
                    user.children.add(c);
                }
            }

            String pub_key = userJSON.q("public_key").stringValue();
            if (pub_key != null) user.publicKey = pub_key;

            String meta = userJSON.q("metadata").stringValue();
            if (meta != null) user.metadata = meta;

            // transfer IMPORTANT data from old user
            Log.d("user:", "user parsed, try to get tokens");
            // Tokens are taken only from old_user; with a null old_user the parsed user has no
            // access or refresh token.
            if (old_user != null) {
                Log.d("user:", "got old user, transfer tokens");
                user.accessToken = old_user.accessToken;
                user.refreshToken = old_user.refreshToken;
            }
            return user;
        }
        return null;
    }

    private f2.b_2 processChildToken(RxParcel parcel) {
        // Uses the Registry-resolved UserService for the last user, and the chain is built from
        // IndexedFunction(29) and the two IndexedStep instances.
        return new n2.k_2(f2.b_2.g(parcel)
                .i(e_2.b)
                .r(Registry.getInstance().resolve(UserService.class).getLastUser(), new IndexedFunction(29))
                .i(e2.c.a())
                .c(new IndexedStep(0)), new IndexedStep(1), 1);
    }

    private f2.b_2 processPushToken(RxParcel parcel) {
        // Starts from this service's own last user and passes the parcel into
        // RequestDispatcher(parcel, 4).
        return new n2.k_2(new m_2(getLastUser()
                .i(e_2.b)
                .c(new RequestDispatcher(parcel, 4)), new IndexedFunction(27), k2.b_2.d), new IndexedFunction(28), 1);
    }

    // the user with the child and the user's own relation to it added, saved and passed on to subscribers
    public User onChildUser(Child child, User user) {
        user.children.add(child);
        // The new relation copies the ids the user and child have at this moment; key, settings
        // and deleted keep the UserToChild defaults.
        UserToChild relation = new UserToChild();
        relation.userId = user.id;
        relation.childId = child.id;
        user.relations.add(relation);
        save(user);
        return user;
    }

    public void appendChild(Child c) {
        // The child is attached through TaskAdapter(this, 7, c) on the last user and started with
        // j; nothing is returned to the caller.
        new n2.k_2(getLastUser(), new TaskAdapter(this, 7, c), 1)
                .j();
    }

    /**
     * Removes the user file, the "attachments/" cache, all shared preferences, stored keys,
     * encryption and backend state, and four DAO tables, then resets the user. The subject field
     * is used directly, so getSubject must have run before, or the last line meets a null subject.
     */
    public void clear() {
        Filesystem.deleteFile(getPathToFile());
        Filesystem.deleteCacheFile("attachments/");
        if (Filesystem.getSharedPreferences() != null)
            Filesystem.getSharedPreferences().edit().clear().commit();
        Registry.getInstance().resolve(PasswordStorageService.class).removeAllKeys();
        Registry.getInstance().resolve(EncryptionService.class).clean();
        Registry.getInstance().resolve(BackendService.class).clean();
        DaoSession d_session = Registry.getInstance().resolve(DatabaseService.class).getDefSession();
        d_session.getSharedKeyDao().deleteAll();
        d_session.getEventDao().deleteAll();
        d_session.getEventToChildDao().deleteAll();
        d_session.getMessageDao().deleteAll();
        lastKnownUser = new User();
        subject.k(lastKnownUser);
    }

    /**
     * A null argument is replaced by a "check_user" parcel. The parcel is combined with the last
     * user through IndexedFunction(24) and then continued by ServiceCallback(this, 2).
     */
    public f2.b_2 doRegistrationCheck(RxParcel parcelToCheck) {
        if (parcelToCheck == null) {
            parcelToCheck = new RxParcel("check_user");
        }
        return f2.b_2.g(parcelToCheck)
                .r(getLastUser(), new IndexedFunction(24))
                .c(new ServiceCallback(this, 2));
    }

    /**
     * Blocking counterpart of exportEncryptionKeysStep with the same salt, derivation and payload
     * layout. It uses the given user's tokens and returns nothing, so callers learn the outcome
     * only from the user_keys_exported preference; every failure is only logged.
     */
    public void exportEncryprionKeysSync(PublicKey publicKey, PrivateKey privteKey, User user, String pass) {
        if (publicKey == null || privteKey == null) {
            Log.d("enc: sync:", "nothing to export! this is an error");
            return;
        }
        Log.d("enc: sync:", "exportEncryprionKeysSync START");
        AbstractAsymmetricEncryption aes = new WebCompatibleAsymmetricEncryption();
        byte[] pub_bytes = aes.exportKeyBytes(publicKey);
        byte[] priv_bytes = aes.exportKeyBytes(privteKey);
        String password = pass != null ? pass : (String) Registry.getInstance().resolve(PasswordStorageService.class).getDataAsString(GGConstants.KeyTypes.userPassword.key);
        if (password == null) {
            Log.e("enc: sync:", "cannot get user password, cannot export keys");
            return;
        }
        byte[] salt = SymmetricEncryption.generateRandomBytes(32);
        byte[] derivedKey = SymmetricEncryption.pbkdf2SHA256(password, salt, 32, 100000);

        SymmetricEncryption.EncryptResult res = SymmetricEncryption.encrypt(priv_bytes, derivedKey);
        if (res != null) {
            byte[] meta = ByteHelper.concatenate(salt, res.getCompound());
            JSON jsonReq = JSONBuilder
                    .object()
                    .v("metadata", SymmetricEncryption.byte2base64(meta))
                    .v("public_key", SymmetricEncryption.byte2base64(pub_bytes))
                    .build();
            jsonReq = JSONBuilder
                    .object()
                    .v("user", jsonReq)
                    .build();
            RxParcel parcel = new RxParcel("");
            parcel.setMeta("request", jsonReq);
            parcel.setMeta("access_token", user.accessToken);
            parcel.setMeta("refresh_token", user.refreshToken);
            // Sent synchronously on the calling thread; an ERROR result ends the method without
            // setting the preference.
            parcel = Registry.getInstance().resolve(BackendService.class).updateUserSync(parcel);
            if (parcel.type == RxParcel.Type.ERROR) {
                Log.d("enc: sync:", "update unsuccessfull: " + parcel.message + ", shedule new update");
                return;
            }

            JSON jsonResp = parcel.gettMeta("json");
            if (jsonResp != null) {
                String status = jsonResp.q("status").stringValue();
                if (status != null && status.equals("success")) {
                    SharedPreferences.Editor preferencesEditor = Filesystem.getSharedPreferences().edit();
                    preferencesEditor.putBoolean("user_keys_exported", true).apply();
                } else {
                    Log.e("enc: sync:", "wrong export keys status");
                }
            } else {
                Log.e("enc: sync:", "empty export keys responce");
            }
        } else {
            Log.e("enc: sync:", "cannot encrypt private key! this is an error");
        }
    }

    public f2.b_2 getLastUser() {
        // Builds a new H_2 over the subject on each call, creating the subject first if needed.
        return new H_2(this.getSubject());
    }

    public boolean isLoggedIn() {
        // Reads the field directly and does not call getSubject, so lastKnownUser must already be
        // set, or this throws.
        return lastKnownUser.isLoggedIn();
    }

    /**
     * Double-checked locking: load() runs at most once, and lastKnownUser is set before the
     * subject is published.
     */
    public b_2 getSubject() {
        if (this.subject == null) {
            synchronized (this) {
                if (this.subject == null) {
                    User defaultUser = this.load();
                    this.lastKnownUser = defaultUser;
                    // load() always returns a User, so this check never fails in practice.
                    Objects.requireNonNull(defaultUser, "defaultValue is null");
                    this.subject = new b_2(defaultUser);

                }
            }
        }
        return this.subject;
    }

    /**
     * Always returns a User, never null. A missing file or a body that parses to JSON NULL gives
     * an empty User, and fields missing from a present file fall back to "" for names, -1 for id
     * and null for uuid, keys and tokens.
     */
    public User load() {
        User u = new User();
        String savedSession = Filesystem.getFileContent(getPathToFile());
        if (savedSession != null) {
            Log.d("user:", "got user.json file");
            JSON sessionJSON = JSON.parse(savedSession);
            if (sessionJSON.type != JSON.Type.NULL) {
                u.first_name = sessionJSON.q("first_name").stringValue("");
                u.last_name = sessionJSON.q("last_name").stringValue("");
                u.email = sessionJSON.q("email").stringValue("");
                u.id = sessionJSON.q("id").longValue(-1);
                String exp = sessionJSON.q("token_expiry").stringValue();
                if (exp != null) {
                    // A present but unparsable expiry becomes the current time, while a missing
                    // one leaves the User default.
                    u.accessTokenExpiryDate = DateHelper.parse(exp,"yyyyMMddHHmmss");
                    if (u.accessTokenExpiryDate == null) u.accessTokenExpiryDate =new Date();
                }
                u.uuid = sessionJSON.q("uuid").stringValue();
                u.deletedAt = sessionJSON.q("deleted_at").stringValue("");
                u.publicKey = sessionJSON.q("public_key").stringValue();
                u.metadata = sessionJSON.q("metadata").stringValue();
                u.accessToken = sessionJSON.q("access_token").stringValue();
                u.refreshToken = sessionJSON.q("refresh_token").stringValue();
                String serializedSymbols = sessionJSON.q("state_symbols").stringValue();
                if (serializedSymbols != null) {
                    // Arrays.asList returns a fixed-size list, so code that later adds to
                    // stateSymbols must replace the list rather than add to this one.
                    u.stateSymbols = Arrays.asList(serializedSymbols.split("_"));
                }
                for (JSON p : sessionJSON.q("partners").array()) {
                    Partner part = new Partner();
                    part.id = p.q("id").longValue();
                    part.first_name = p.q("first_name").stringValue();
                    part.last_name = p.q("last_name").stringValue();
                    part.email = p.q("email").stringValue();
                    part.publicKey = p.q("public_key").stringValue();
                    part.deletedAt = p.q("deleted_at").stringValue("");
                    u.partners.add(part);
                }
                for (JSON p : sessionJSON.q("children").array()) {
                    Child child = new Child();
                    // Missing child fields fall back to "?" for the name, -1 for the id and false
                    // for deleted.
                    child.name = p.q("name").stringValue("?");
                    child.id = p.q("id").longValue(-1);
                    child.deleted = p.q("deleted").booleanValue(false);
                    u.children.add(child);
                    Log.d("user:", "loaded child: " + child.name + " " + child.id + " del? " + child.deleted);
                }
                for (JSON rel : sessionJSON.q("relations").array()) {
                    UserToChild relation = new UserToChild();
                    relation.userId = rel.q("u").longValue(-1);
                    relation.childId = rel.q("c").longValue(-1);
                    relation.settings = rel.q("settings").integerValue();
                    relation.key = rel.q("key").stringValue();
                    relation.deleted = rel.q("deleted").booleanValue(false);
                    Log.d("user:", "rel: " + relation.userId + " ch: " + relation.childId + " del? " + relation.deleted);
                    u.relations.add(relation);
                }
            }
            // Only whether each token exists is logged, not its value.
            Log.d("user:", "loaded tokens: " + "access: " + ((u.accessToken != null)) + " refresh: " + ((u.refreshToken != null)));
        } else {
            Log.d("user:", "no saved file");
        }
        Log.d("enc:", u.toString());
        return u;
    }

    /**
     * Same entry pattern as doRegistrationCheck, with a "check_user" default parcel, but continues
     * with ServiceCallback(this, 1) and IndexedFunction(20).
     */
    public f2.b_2 loadFromServer(RxParcel parcelToCheck) {
        if (parcelToCheck == null) {
            parcelToCheck = new RxParcel("check_user");
        }
        return f2.b_2.g(parcelToCheck)
                .r(getLastUser(), new IndexedFunction(19))
                .c(new ServiceCallback(this, 1))
                .c(new IndexedFunction(20));
    }

    /**
     * Returns null for a null or logged-out user, an ERROR result, a code other than 200 or 401,
     * or a failed parse or registration. The given user's tokens carry over to the parsed user,
     * and nothing is saved locally.
     */
    public User loadFromServerSync(User user) {
        if (user == null || !user.isLoggedIn()) return null;
        RxParcel rp = new RxParcel("");
        rp.setMeta("user", user);
        rp.setMeta("access_token", user.accessToken);
        rp.setMeta("refresh_token", user.refreshToken);
        RxParcel result = Registry.getInstance().resolve(BackendService.class).userSync(rp);
        User parsed = null;
        if (result.type != RxParcel.Type.ERROR) {
            int code = (int) result.gettMeta("code");
            JSON json = result.gettMeta("json");
            if (code == 401) {
                result.setMeta("in_registration", true);
                parsed = doUserRegisterOn401Sync(json, user,false);
            } else if (code == 200) {
                parsed = parseUserJSONSync(json, user);
            }
        }
        return parsed;
    }

    public f2.b_2 refreshToken() {
        // Nests two n2.k_2 steps over the last user, using IndexedFunction(17) and (18), then
        // finishes with ServiceCallback(this, 0).
        return new n2.k_2(new n2.k_2(getLastUser(), new IndexedFunction(17), 1)
                .c(new IndexedFunction(18)), new ServiceCallback(this, 0), 1);
    }

    /**
     * Posts {"user": {"auth_by": "token", "token": refresh}} to api/v1/users/sign_in. On success
     * it reloads the user from disk rather than from lastKnownUser, stores the new tokens and
     * saves with subscribers updated. It returns null when the request fails or either token is
     * missing.
     */
    public String refreshTokenSync(String refresh) {
        JSON m = JSONBuilder.object()
                .v("auth_by", "token")
                .v("token", refresh)
                .build();
        m = JSONBuilder.object()
                .v("user", m)
                .build();
        RxParcel rp = new RxParcel("");
        rp.setMeta("request", m);
        Log.d("nw:", "try to refresh access token");
        rp = Registry.getInstance().resolve(AuthService.class).performSyncJSONRequest("POST", "api/v1/users/sign_in", rp);
        if (rp.type != RxParcel.Type.ERROR) {
            // If response was successful, save new tokens
            JSON json = rp.gettMeta("json");
            String token = json.q("user").q("accessToken").stringValue();
            String exp = json.q("user").q("tokenInfo").q("exp").stringValue();
            String newRefresh = json.q("user").q("refreshToken").stringValue();
            // Unlike refreshTokenStep, a missing exp does not block saving; it is passed to
            // DateHelper.parse as is.
            if (token != null && newRefresh != null) {
                User old_user = load();
                old_user.accessToken = token;
                old_user.refreshToken = newRefresh;
                old_user.accessTokenExpiryDate = DateHelper.parse(exp, GGConstants.jsonFormat);
                save(old_user);
                return token;
            } else {
                Log.e("nw: ", "cannot get new access/refresh tokens, this is an unrecoverable error");
            }
            // Reached only when a token was missing, since the success branch returns before it.
            Log.d("nw:", "got new access token: " + (token != null) + " expires at: " + exp + " new refresh token: " + (newRefresh != null));
        }
        return null;
    }
}
