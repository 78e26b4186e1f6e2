package com.melnevan.domain;

import com.melnevan.domain.model.TrackingData;

import rx.Observable;

public interface DataRepository {
    /** Uploads a demonstration; emits the backend's answer. */
    Observable<String> uploadTrackingData(TrackingData trackingData);
}
