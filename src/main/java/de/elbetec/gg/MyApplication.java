/*
 * Boots the app process: onCreate loads the light theme and twelve German language packs, installs
 * the Registry service factory, logs network and holiday data, clears the photo cache once and
 * copies log messages into the log file. It also starts a polling pipeline that, for a registered
 * user with a reachable network, turns timed ticks into BackendService account-update requests.
 * Ticks are refused while the app is backgrounded or a request is pending. The schedulerRuns flag
 * and appState are the state shared by that pipeline, the lifecycle handlers and
 * SchedulerCallback, and a failed request rebuilds the whole pipeline.
 */
package de.elbetec.gg;

import O0.D;
import O0.E_2;

import a0.r_2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.z_2;

import com.google.android.gms.internal.measurement.N_2;

import de.elbetec.gg.common.RootController;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.GGServiceFactory;
import de.elbetec.gg.common.services.HolidayService;
import de.elbetec.gg.common.services.LogService;
import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.model.User;
import de.elbetec.gg.utils.GGConstants;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.common.networking.ReachabilityService;
import de.elbetec.libs.common.translations.Translations;
import de.elbetec.libs.layout.Theme;
import de.elbetec.libs.utils.DateHelper;

import f2.c;

import g2.b_2;

import h3.d_2;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import n2.G_2;
import n2.J_2;
import n2.k_2;
import n2.m_2;
import n2.n_2;

import t2.e_2;

public class MyApplication extends Application implements LifecycleObserver {

    private static final String TAG = "app:";

    /**
     * Collects the observers subscribed in onCreate for the first network status, the photo-cache
     * clear and the log file.
     */
    public final g2.a_2 disposables = new g2.a_2();
    /**
     * Newest scheduler observer; startScheduler replaces it on each restart and onTerminate
     * disposes it.
     */
    private b_2 schedulerDisposable;
    /**
     * True from the moment requestAccountUpdates builds a request until its result or error clears
     * it; while true, canRunScheduler refuses ticks so a new tick does not start a second request.
     */
    private boolean schedulerRuns = false;
    /**
     * Points at the RootController most recently created or resumed; the weak reference does not
     * keep that activity alive.
     */
    public WeakReference<RootController> currentController;
    /**
     * Starts as BACKGROUND, so canRunScheduler refuses every tick until onAppForegrounded runs.
     */
    public GGConstants.AppState appState = GGConstants.AppState.BACKGROUND;

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        // After ON_STOP, canRunScheduler refuses ticks until ON_START sets FOREGROUND again.
        this.appState = GGConstants.AppState.BACKGROUND;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
      this.appState = GGConstants.AppState.FOREGROUND;
    }

    /**
     * Static forwarders let SchedulerCallback, a separate class, reach the private scheduler
     * handlers below.
     */
    public static c runAccountUpdates(MyApplication application, Long tick) {
        return application.requestAccountUpdates(tick);
    }

    public static void markSchedulerIdle(MyApplication application, String result) {
        application.onSchedulerResult(result);
    }

    public static void onSchedulerError(MyApplication application, Throwable error) {
        application.onSchedulerFailure(error);
    }

    public static boolean shouldRunScheduler(MyApplication application, Long tick) {
        return application.canRunScheduler(tick);
    }

    // request account updates periodically while the user is registered, the network is reachable
    // and the app is in the foreground
    private f2.b_2 getSchedulerObservable() {
        // Each user value is handed to ticksForUser, which yields no timed ticks until the user is
        // registered and the network is reachable.
        f2.b_2 userTicks = Registry.getInstance().resolve(UserService.class).getSubject()
                .i(e_2.b)
                .p(user -> ticksForUser((User) user));
        E_2 emptyConsumer = k2.b_2.d;
        // Every tick is logged here, before the next step, so ticks that are later refused still
        // show up in the log.
        m_2 loggedTicks = new m_2(userTicks, tick -> logTick((Long) tick), emptyConsumer);
        // p_2 receives kind 3, whose d() answers canRunScheduler: false while backgrounded or
        // while schedulerRuns is set.
        n2.p_2 allowedTicks = new n2.p_2(loggedTicks, new SchedulerCallback(this, 3), 0);
        TimeUnit unit = TimeUnit.SECONDS;
        o2.e_2 scheduler = e_2.a;
        Objects.requireNonNull(unit, "unit is null");
        Objects.requireNonNull(scheduler, "scheduler is null");
        // Kind 0 supplies apply(), so each tick reaching this step calls requestAccountUpdates,
        // which sets schedulerRuns and builds the request.
        f2.b_2 results = new J_2(allowedTicks, unit, scheduler).d(new SchedulerCallback(this, 0), 1, f2.a_2.a);
        // Kind 1 sits in the same slot as logTick above and clears schedulerRuns on each request
        // result, which lets the next tick through.
        m_2 resetOnResult = new m_2(results, new SchedulerCallback(this, 1), emptyConsumer);
        // Kind 2 sits in the third slot; its b() takes the default branch, casting to Throwable
        // and clearing schedulerRuns, so the flag is not left set when startScheduler
        // resubscribes.
        return new m_2(resetOnResult, emptyConsumer, new SchedulerCallback(this, 2));
    }

    private void onSchedulerResult(String result) {
        schedulerRuns = false;
    }

    private void onSchedulerFailure(Throwable error) {
        schedulerRuns = false;
    }

    /**
     * A reachable status yields f2.b_2.f(5, 15, SECONDS), logged as schedule; an unreachable one
     * yields n_2.h, logged as wait.
     */
    private static c ticksForConnection(ReachabilityService.ReachabilityStatus status) {
        if (status.isReachable()) {
            Log.d(TAG, "nw: got internet, " + status.toString() + " schedule");
            return f2.b_2.f(5L, 15L, TimeUnit.SECONDS);
        }
        Log.d(TAG, "nw: no internet connection, wait");
        return n_2.h;
    }

    /**
     * Only a registered user leads on to the reachability stream, whose statuses each go through
     * ticksForConnection; otherwise n_2.h is returned and a wait is logged.
     */
    private static c ticksForUser(User user) {
        if (user.isRegistered()) {
            f2.b_2 observable = ((ReachabilityService) N_2.e(TAG, "nw: got registered user, check connection",
                    ReachabilityService.class)).getObservable();
            return new k_2(observable).p(status -> ticksForConnection((ReachabilityService.ReachabilityStatus) status));
        }
        Log.d(TAG, "nw: no registered user, wait");
        return n_2.h;
    }

    private static void logTick(Long tick) {
        Log.d(TAG, "tick: " + tick);
    }

    /**
     * The tick value is not consulted; only appState and schedulerRuns decide.
     */
    private boolean canRunScheduler(Long tick) {
        return appState != GGConstants.AppState.BACKGROUND && !schedulerRuns;
    }

    /**
     * Joins result and tick with two colons, so result "ok" at tick 3 becomes "ok::3", and logs
     * the current minute and second.
     */
    private static String describeResult(Long tick, String result) {
        Log.d(TAG, "be: sch: after request time: " + DateHelper.format(new Date(), "mm:ss"));
        return result + "::" + tick;
    }

    /**
     * The flag is set as soon as the request is built, before any result arrives; each result is
     * mapped through describeResult together with this tick.
     */
    private c requestAccountUpdates(Long tick) {
        schedulerRuns = true;
        f2.b_2 accountUpdates = Registry.getInstance().resolve(BackendService.class).getAccountUpdates();
        return new k_2(accountUpdates, result -> describeResult(tick, (String) result), 1);
    }

    // A failed request ends the stream, so the scheduler is subscribed again with the flag reset.
    private void startScheduler() {
        // Each call builds a fresh pipeline from getSchedulerObservable, so a restart does not
        // reuse the failed one.
        f2.b_2 schedulerObservable = getSchedulerObservable();
        m2.c schedulerObserver = new m2.c(result -> logSchedulerResult((String) result), error -> {
            Log.d(TAG, "be: sch: request failed: " + error);
            // Recursing here replaces schedulerDisposable with the new observer; the failed one is
            // not kept.
            startScheduler();
        }, k2.b_2.c);
        schedulerObservable.l(schedulerObserver);
        schedulerDisposable = schedulerObserver;
    }

    private static void logFirstNetworkStatus(ReachabilityService.ReachabilityStatus status) {
        Log.d(TAG, "first network status: reachable=" + status.isReachable());
    }

    private static void logSchedulerResult(String result) {
        Log.d(TAG, "res: " + result);
    }

    /**
     * The signal value is ignored; storing false makes later launches skip the clear.
     */
    private static void clearPhotoCache(String signal) {
        Filesystem.deleteCacheFile("photos/");
        Filesystem.getSharedPreferences().edit().putBoolean("need_clear_photos", false).apply();
    }

    private static void appendToLogFile(RxParcel parcel) {
        Registry.getInstance().resolve(LogService.class).appendToLogFile(parcel.message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "app onCreate");

        // Loads theme_light.css under the name light, which the next line then selects.
        Theme.getInstance().loadStylesheet("light", "theme_light.css");
        Theme.getInstance().useStylesheet("light");
        // Each pack is read from translations/<name>.xml before the current language is set to de.
        for (String filename : new String[] {
                "settings",
                "settings_slide_de",
                "icons",
                "login_de",
                "titles_de",
                "general_de",
                "menupanel_de",
                "chats_de",
                "family_de",
                "calendar_de",
                "events_de",
                "first_steps_de"
        }) {
            Translations.getInstance().loadLangpack("de", "translations/" + filename + ".xml", this.getApplicationContext());
        }
        Translations.getInstance().currentLanguage = "de";

        // initialise with disk writes temporarily allowed
        String[] entries = r_2.k;
        // The disk-write relaxation is entered only when r_2.i() is false; the policy returned by
        // allowThreadDiskWrites is restored in finally, even if a call inside throws.
        if (!r_2.i()) {
            StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
            try {
                // r_2.m is assigned inside the condition before a0 is evaluated, and the resulting
                // flags are 72 or 0.
                int flags = D0.a_2.a0(this, r_2.m = r_2.f(this)) ? 72 : 0;
                r_2.g();
                r_2.h(this, flags, entries);
                b0.a_2.i(new D(10));
            } finally {
                StrictMode.setThreadPolicy(policy);
            }
        }
        // Set before the first Registry.resolve call in this method and before startScheduler,
        // which also resolves services.
        Registry.getInstance().serviceFactory = new GGServiceFactory();

        // log the first network status
        f2.b_2 reachability = Registry.getInstance().resolve(ReachabilityService.class).getObservable();
        E_2 errorHandler = k2.b_2.e;
        D emptyAction = k2.b_2.c;
        m2.c firstStatusObserver = new m2.c(
                status -> logFirstNetworkStatus((ReachabilityService.ReachabilityStatus) status), errorHandler, emptyAction);
        Objects.requireNonNull(firstStatusObserver, "observer is null");
        try {
            // A failure other than a NullPointerException is passed to d_2.p and d_2.m and then
            // rethrown wrapped in a NullPointerException whose cause is the original.
            reachability.l(new G_2(firstStatusObserver, 1L));
        } catch (NullPointerException e) {
            throw e;
        } catch (Throwable e) {
            d_2.p(e);
            d_2.m(e);
            NullPointerException wrapped = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
            wrapped.initCause(e);
            throw wrapped;
        }
        disposables.add(firstStatusObserver);

        // run backend scheduler
        startScheduler();

        z_2.r.o.a(this);

        // observe all activities via activity-lifecycle-callbacks
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Both created and resumed update the reference, so returning to an earlier
                // controller makes it current again; other activities leave it unchanged.
                if (activity instanceof RootController) {
                    Log.d(TAG, "created new controller: " + activity.getClass().getName());
                    currentController = new WeakReference<>((RootController)activity);
                }
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
                if (activity instanceof RootController) {
                    Log.d(TAG, "created new controller: " + activity.getClass().getName());
                    currentController = new WeakReference<>((RootController)activity);
                }
            }

            public void onActivityPaused(Activity activity) {

            }

            public void onActivityStopped(Activity activity) {

            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            public void onActivityDestroyed(Activity activity) {

            }


        });

        // load holiday-list
        Log.d(TAG, "number of holidays: " + Registry.getInstance().resolve(HolidayService.class).getHolidays().size());

        // clear the photo cache once
        if (Filesystem.getSharedPreferences().getBoolean("need_clear_photos", true)) {
            // The preference defaults to true, so a first launch with no stored key clears
            // photos/, and clearPhotoCache then stores false.
            f2.b_2 clearSignal = f2.b_2.g("clear").i(e_2.b);
            m2.c clearObserver = new m2.c(signal -> clearPhotoCache((String) signal), errorHandler, emptyAction);
            clearSignal.l(clearObserver);
            disposables.add(clearObserver);
        }

        // store log messages in the log file
        f2.b_2 logMessages = Registry.getInstance().resolve(LogService.class).subject.o(e_2.b);
        m2.c logObserver = new m2.c(parcel -> appendToLogFile((RxParcel) parcel), errorHandler, emptyAction);
        logMessages.l(logObserver);
        disposables.add(logObserver);
    }

    @Override
    public void onTerminate() {
        // After a failure restart this is the observer startScheduler stored last.
        if (this.schedulerDisposable != null && !this.schedulerDisposable.isDisposed()) {
            this.schedulerDisposable.dispose();
        }
        super.onTerminate();
    }
}
