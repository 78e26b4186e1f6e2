/*
 * Binds one repository and one TrackingData at construction. Each execute call subscribes the
 * given subscriber to a fresh upload whose work runs on RxJava's io scheduler, so the calling
 * thread never blocks on the HTTP request.
 */
package com.melnevan.domain.interactor;

import com.melnevan.domain.DataRepository;
import com.melnevan.domain.model.TrackingData;

import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * The use case that uploads one demonstration, off the caller's thread.
 */
public class UploadTrackingData {
    private final DataRepository repository;
    private final TrackingData trackingData;

    public UploadTrackingData(DataRepository repository, TrackingData trackingData) {
        this.repository = repository;
        this.trackingData = trackingData;
    }

    public Subscription execute(Subscriber<String> subscriber) {
        // subscribeOn moves the deferred HTTP call onto the io pool; with no observeOn, the
        // subscriber's callbacks also run on that io thread.
        return repository.uploadTrackingData(trackingData).subscribeOn(Schedulers.io()).subscribe(subscriber);
    }
}
