package de.elbetec.gg.utils.rx;

import f2.b_2;

import java.util.Date;
import java.util.LinkedHashMap;

import u2.d_2;

/**
 * DistinctSeconds removes events that happen only in a given time window and suppresses them in case a event was
 * already recognised in our timings
 */
public class DistinctSeconds<T> {

    private final int seconds;
    private final LinkedHashMap<T, Date> cache;
    private final d_2 subject = new d_2();

    public DistinctSeconds(int seconds) {
        cache = new LinkedHashMap<>();
        this.seconds = seconds;
    }

    public b_2 getObservable() {
        return subject;
    }

    /**
     * Forwards an object only if it was never seen or was last forwarded at least the given
     * seconds ago. With seconds 5, repeats at 0s, 3s and 6s emit at 0s and 6s.
     */
    public void onNext(T object) {
        Date date = cache.get(object);
        if (date != null) {
            Date now = new Date();
            // Multiplication is in int, so seconds above about 2.1 million overflow.
            if (now.getTime() - date.getTime() < seconds * 1000) {
                return;
            }
            // The timestamp is refreshed only on emission, so suppressed repeats do not extend the
            // window.
            cache.put(object, now);
            subject.k(object);
        } else {
            cache.put(object, new Date());
            subject.k(object);
        }
    }
}
