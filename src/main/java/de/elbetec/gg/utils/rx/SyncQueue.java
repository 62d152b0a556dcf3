/*
 * Keeps pending ids in insertion order without duplicates and feeds them one at a time into the
 * stream built in the constructor; schedule appends at the back and dequeue takes from the front.
 */
package de.elbetec.gg.utils.rx;

import android.util.Log;

import f2.a_2;
import f2.b_2;
import f2.c;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import n2.n_2;

import t2.e_2;

/**
 * Deduplicating queue that emits at most one scheduled id per tick
 */
public class SyncQueue {

    public b_2 observable;


    private final List<String> queue;


    public SyncQueue() {
        this.queue = new ArrayList<>();


        observable = b_2.f(1L, 3L, TimeUnit.SECONDS)
                .o(e_2.b)
                .i(e_2.b)
                .d(this::dequeue, 1, a_2.a);

    }


    /**
     * An id that is still waiting is ignored, but once it has been dequeued it can be scheduled
     * again.
     */
    public void schedule(String id) {
        if (queue.contains(id)) {
            return;
        }
        queue.add(id);
    }

    /**
     * Passed as a method reference to the stream built in the constructor; the Long argument is
     * unused, and an empty queue yields n_2.h instead of an id.
     */
    private c dequeue(Long n) {

        if (queue.size() > 0) {
            String head = queue.get(0);

            Log.d("qu: be:", "dequeueing " + head + " thread: " + Thread.currentThread());
            queue.remove(0);
            return b_2.g(head);
        }
        return n_2.h;
    }
}
