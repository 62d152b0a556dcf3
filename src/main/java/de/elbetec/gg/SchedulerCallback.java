/*
 * Adapts MyApplication's scheduler hooks to three callback interfaces. apply starts an
 * account-update request, and d decides whether a tick may pass. b clears the busy flag, reading
 * obj as a String when kind is 1 and as a Throwable otherwise.
 */
package de.elbetec.gg;

import i2.c;
import i2.d_2;
import i2.e_2;

// callbacks of the account-update scheduler, selected by kind
public final class SchedulerCallback implements d_2, c, e_2 {

    public final int kind;
    public final MyApplication app;

    public SchedulerCallback(MyApplication myApplication, int i) {
        this.kind = i;
        this.app = myApplication;
    }

    @Override
    public Object apply(Object obj) {
        return MyApplication.runAccountUpdates(this.app, (Long) obj);
    }

    @Override
    public void b(Object obj) {
        // Only b reads kind; apply and d ignore it, so kind matters only for which branch runs
        // here.
        switch (this.kind) {
            case 1:
                MyApplication.markSchedulerIdle(this.app, (String) obj);
                return;
            default:
                MyApplication.onSchedulerError(this.app, (Throwable) obj);
                return;
        }
    }

    @Override
    public boolean d(Object obj) {
        return MyApplication.shouldRunScheduler(this.app, (Long) obj);
    }


}
