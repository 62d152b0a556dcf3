/*
 * Checks the Disposables container: adding, removing and deleting members, disposing all of them
 * at once, what a member added after disposal gets, and how errors thrown by members' dispose are
 * rethrown. Members are m2.c instances subscribed to a u2.d_2 that record every value they
 * receive, so whether a member was disposed shows in which values passed to k reached it.
 */
package de.elbetec.libs.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.reactivex.rxjava3.exceptions.CompositeException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisposablesTest {

    /**
     * Builds an m2.c that appends each received value to seen, attaches it to subject through l
     * and returns it so the test can add it to a container.
     */
    private static m2.c<Integer> subscribe(u2.d_2<Integer> subject, List<Integer> seen) {
        m2.c<Integer> observer = new m2.c<>(seen::add, k2.b_2.e, k2.b_2.c);
        subject.l(observer);
        return observer;
    }

    @Test
    public void subscriptionsAreAddedRemovedAndDisposedTogether() {
        Disposables disposables = new Disposables();
        u2.d_2<Integer> subject = new u2.d_2<>();
        List<Integer> removedSeen = new ArrayList<>();
        List<Integer> deletedSeen = new ArrayList<>();
        List<Integer> keptSeen = new ArrayList<>();
        m2.c<Integer> removed = subscribe(subject, removedSeen);
        m2.c<Integer> deleted = subscribe(subject, deletedSeen);
        m2.c<Integer> kept = subscribe(subject, keptSeen);
        assertTrue(disposables.add(removed));
        assertTrue(disposables.add(deleted));
        assertTrue(disposables.add(kept));
        assertEquals(3, disposables.size());

        // remove disposes the subscription, delete only lets go of it
        assertTrue(disposables.remove(removed));
        // A second remove of the same member returns false, since the container no longer holds
        // it.
        assertFalse(disposables.remove(removed));
        assertTrue(disposables.delete(deleted));
        assertEquals(1, disposables.size());
        // This value reaches deleted and kept; removed gets nothing, because remove disposed it.
        subject.k(1);

        // Disposing the container disposes the one member left and empties it; deleted, already
        // taken out, still receives 2 afterwards.
        disposables.dispose();
        subject.k(2);
        assertEquals(List.of(), removedSeen);
        assertEquals(List.of(1, 2), deletedSeen);
        assertEquals(List.of(1), keptSeen);
        assertTrue(kept.isDisposed());
        assertEquals(0, disposables.size());

        // a subscription added after disposal is disposed at once
        m2.c<Integer> late = subscribe(subject, new ArrayList<>());
        // After disposal add refuses the member, returns false and disposes it at once.
        assertFalse(disposables.add(late));
        assertTrue(late.isDisposed());
    }

    private static g2.b_2 failing(RuntimeException error) {
        // Its dispose always throws the given error and isDisposed always returns false.
        return new g2.b_2() {
            @Override
            public void dispose() {
                throw error;
            }

            @Override
            public boolean isDisposed() {
                return false;
            }
        };
    }

    @Test
    public void failuresOnDisposeAreRethrownAloneOrTogether() {
        IllegalStateException first = new IllegalStateException("first");
        Disposables one = new Disposables();
        one.add(failing(first));
        try {
            one.dispose();
            fail();
        } catch (IllegalStateException e) {
            // A single failure is rethrown as the same instance, not wrapped.
            assertSame(first, e);
        }

        Disposables two = new Disposables();
        two.add(failing(first));
        two.add(failing(new IllegalArgumentException("second")));
        try {
            two.dispose();
            fail();
        } catch (CompositeException e) {
            // Two failures come back together in one CompositeException of size 2, which shows the
            // first throw did not stop the second member from being disposed.
            assertEquals(2, e.size());
        }
    }
}
