package de.elbetec.gg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.translations.Translations;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in every test through the app: the backend replacement runs (on backend.port, which the
 * server URLs follow), and when the test ends its app's subscriptions and the services the Registry
 * made for that app go, with the work still running on RxJava's threads, so the next test's
 * MyApplication starts as on a fresh install.
 */
public class AppRule extends ExternalResource {

    /** The activity the app started last, created as Android does. */
    public static <T extends Activity> T next(Class<T> type) {
        // Reading the next started intent consumes it. The class check comes before building, so a
        // wrong screen fails here and not somewhere inside setup().
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // This runs what the activity posted to the main looper during setup, so the caller gets
        // it after its first round of work.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Override
    protected void before() {
        BackendServer.startOnce();
        String url = "https://localhost:" + Integer.getInteger("backend.port", BackendServer.DEFAULT_PORT) + "/";
        Map<String, String> urls = new HashMap<>();
        // The auth server and the app server both point at the one backend replacement.
        urls.put("auth_server_url", url);
        urls.put("app_server_url", url);
        Translations.getInstance().loadLangpack("de", urls);
    }

    @Override
    protected void after() {
        // Only MyApplication carries the disposables; a test with another Application skips this
        // step.
        if (RuntimeEnvironment.getApplication() instanceof MyApplication) {
            ((MyApplication) RuntimeEnvironment.getApplication()).disposables.a();
        }
        // work the test left on RxJava's threads (a sync still running) ends before the next app
        // is made: it would ask the Registry for services of an app that is being created
        Schedulers.shutdown();
        // This waits at most 30 s for threads named "Rx…" that still have app frames (de.elbetec)
        // on their stack. After that it goes on regardless.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().entrySet().stream().anyMatch(thread ->
                thread.getKey().getName().startsWith("Rx") && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("de.elbetec")))) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The schedulers are started again because the next test's app needs them.
        Schedulers.start();
        try {
            // Emptying the Registry's items drops every service it made, so the next app resolves
            // new ones. If the field is missing, the test fails with IllegalStateException.
            Field items = Registry.class.getDeclaredField("items");
            items.setAccessible(true);
            ((Map<?, ?>) items.get(Registry.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
