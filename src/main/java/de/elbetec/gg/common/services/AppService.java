/*
 * Publishes app-wide parcels: send pushes each one into the public subject for its subscribers.
 */
package de.elbetec.gg.common.services;

import de.elbetec.libs.common.RxParcel;

import subjects.DateSubject;

public class AppService {

    private static final String TAG = "app:";
    public DateSubject subject = new DateSubject();

    public void send(RxParcel parcel) {
        subject.onNext(parcel);
    }
}
