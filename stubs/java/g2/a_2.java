// Stands in for RxJava 3's CompositeDisposable (obfuscated g2.a_2): hands on to RxJava's; k (disposed) and h (the held set) mirror it for readers
package g2;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class a_2 implements b_2, c {
    private final CompositeDisposable rx = new CompositeDisposable();
    public volatile boolean k;
    public p2.f_2 h = new p2.f_2();

    @Override
    public synchronized boolean add(b_2 d) {
        boolean added = rx.add(d);
        if (added) {
            h.add(d);
        }
        return added;
    }

    @Override
    public synchronized boolean remove(b_2 d) {
        if (h != null) {
            h.remove(d);
        }
        return rx.remove(d);
    }

    @Override
    public synchronized boolean delete(b_2 d) {
        if (h != null) {
            h.remove(d);
        }
        return rx.delete(d);
    }

    /** clear: disposes the held ones and stays usable */
    public synchronized void a() {
        if (!k) {
            h = new p2.f_2();
        }
        rx.clear();
    }

    @Override
    public synchronized void dispose() {
        k = true;
        h = null;
        rx.dispose();
    }

    @Override
    public boolean isDisposed() {
        return rx.isDisposed();
    }
}
