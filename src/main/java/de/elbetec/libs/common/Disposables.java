/*
 * Container of disposable resources guarded by its own monitor: add stores them until the
 * container is disposed, after which anything added is disposed at once. dispose detaches the set
 * and disposes each entry, collecting failures. The disposed flag is read without the lock as a
 * fast path and checked again inside synchronized blocks, and the resource set is created lazily
 * and dropped on dispose.
 */
package de.elbetec.libs.common;

import android.util.Log;

import g2.b_2;
import g2.c;

import h3.d_2;

import io.reactivex.rxjava3.exceptions.CompositeException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Holds RxJava disposables and disposes them together
 */

public class Disposables implements b_2, c {

    private static final String TAG = "Disposables";
    /**
     * Volatile so that the unsynchronized fast-path checks see a dispose made on another thread.
     */
    private volatile boolean disposed;
    /**
     * Null until the first add and again after dispose; it is only replaced while holding the
     * lock.
     */
    private HashSet<b_2> resources;


    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        HashSet<b_2> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;

            // The set is detached under the lock but disposed outside it, so the entries' dispose
            // calls run without holding this monitor.
            set = resources;

            resources = null;

        }
        dispose(set);

    }

    private void dispose(HashSet<b_2> set) {
        if (set == null) {
            return;
        }
        List<Throwable> errors = null;
        // Iterates a copy made by toArray, and a failing dispose does not stop the rest; one
        // failure is rethrown through p2.c.b, two or more are wrapped together in a
        // CompositeException.
        for (Object o : set.toArray()) {
            if (o instanceof b_2) {
                try {
                    ((b_2) o).dispose();
                } catch (Throwable ex) {
                    d_2.p(ex);
                    if (errors == null) {
                        errors = new ArrayList<>();
                    }
                    errors.add(ex);
                }
            }
        }
        if (errors != null) {
            if (errors.size() == 1) {
                throw p2.c.b(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }


    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public boolean add(b_2 d) {
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    HashSet<b_2> set = resources;
                    if (set == null) {
                        set = new HashSet<>();
                        resources = set;
                    }
                    set.add(d);
                    return true;
                }
            }
        }
        // Reached only when already disposed: the resource is disposed instead of stored and false
        // is returned.
        d.dispose();
        return false;
    }

    /**
     * Disposes d only when delete actually removed it from the set.
     */
    @Override
    public boolean remove(b_2 d) {
        if (delete(d)) {
            d.dispose();
            return true;
        }
        return false;
    }

    /**
     * Removes without disposing; returns false when disposed, when nothing was ever added, or when
     * d is not in the set.
     */
    @Override
    public boolean delete(b_2 d) {
        if (disposed) {
            return false;
        }

        synchronized (this) {
            if (disposed) {
                return false;
            }

            HashSet<b_2> set = resources;
            if (set == null || !set.remove(d)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Copies resources under the lock. Disposed entries are collected first and removed
     * afterwards, so the set is not modified while it is iterated.
     */
    public void removeDisposed() {
        HashSet<b_2> snapshot;
        synchronized (this) {
            if (resources == null) {
                return;
            }
            snapshot = new HashSet<>(resources);
        }
        HashSet<b_2> deleteElements = new HashSet<>();
        // Null entries are logged and kept; for example, if two of three resources report
        // isDisposed, both go through remove, which takes them out and calls dispose on them
        // again.
        for (b_2 d : snapshot) {
            if (d != null) {
                if (d.isDisposed()) {
                    deleteElements.add(d);
                }
            } else {
                Log.d(TAG, "resource is null");
            }
        }

        if (deleteElements.size() > 0) {
            Log.d(TAG, "deleting " + deleteElements.size() + " disposed resources");
        }
        for (b_2 del : deleteElements) {
            remove(del);
        }
    }

    public int size() {
        if (disposed) {
            return 0;
        }
        synchronized (this) {
            if (disposed) {
                return 0;
            }
            HashSet<b_2> set = resources;
            return set != null ? set.size() : 0;
        }

    }

}
