// Stand-in for lifecycle-process's ProcessLifecycleOwner (an AAR) under its obfuscated name: r is the
// process's owner, o its lifecycle, whose a(observer) = addObserver. The lifecycle is started while at
// least one activity is: ON_START goes out when the first activity starts, ON_STOP when the last one
// stops. Observers' @OnLifecycleEvent methods are called through lifecycle-common's Lifecycling.
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import de.elbetec.libs.common.CommonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class z_2 implements LifecycleOwner {

    public static final z_2 r = new z_2();

    public final ProcessLifecycle o = new ProcessLifecycle();

    @Override
    public Lifecycle getLifecycle() {
        return o;
    }

    public class ProcessLifecycle extends Lifecycle implements Application.ActivityLifecycleCallbacks {

        private final Map<LifecycleObserver, LifecycleEventObserver> observers = new LinkedHashMap<>();
        private State state = State.CREATED;
        private int startedActivities;
        private Application application;

        public void a(LifecycleObserver observer) {
            addObserver(observer);
        }

        @Override
        public void addObserver(LifecycleObserver observer) {
            // the observer is the application when the application registers itself
            Application current = observer instanceof Application
                    ? (Application) observer : CommonUtils.getApplicationUsingReflection();
            if (current != application) {
                // a new application is a new process: its lifecycle starts afresh
                application = current;
                application.registerActivityLifecycleCallbacks(this);
                observers.clear();
                startedActivities = 0;
                state = State.CREATED;
            }
            LifecycleEventObserver eventObserver = Lifecycling.lifecycleEventObserver(observer);
            observers.put(observer, eventObserver);
            // Only ON_START is replayed; the real lifecycle sends ON_CREATE first.
            if (state == State.STARTED) {
                eventObserver.onStateChanged(z_2.this, Event.ON_START);
            }
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }

        private void dispatch(Event event) {
            state = event.getTargetState();
            for (LifecycleEventObserver observer : observers.values().toArray(new LifecycleEventObserver[0])) {
                observer.onStateChanged(z_2.this, event);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (startedActivities++ == 0) {
                dispatch(Event.ON_START);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--startedActivities == 0) {
                // Sent at once; the real owner delays ON_STOP briefly, and also sends ON_RESUME
                // and ON_PAUSE, which never go out here.
                dispatch(Event.ON_STOP);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
