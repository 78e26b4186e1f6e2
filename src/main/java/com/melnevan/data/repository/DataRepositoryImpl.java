/*
 * Turns one TrackingData into a JSON body and POSTs it to a fixed tracking endpoint. The request
 * is wrapped in an Observable, so nothing is sent until something subscribes. The subscriber's
 * scheduler decides which thread runs the blocking HTTP call. The response body comes back as the
 * single emitted string, and a non-2xx status or an I/O failure arrives as an error instead.
 */
package com.melnevan.data.repository;

import com.google.gson.JsonObject;
import com.melnevan.domain.DataRepository;
import com.melnevan.domain.model.TrackingData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import rx.Observable;

/**
 * The backend over HTTP.
 */
public class DataRepositoryImpl implements DataRepository {
    static final String TRACKING_URL = "http://backend.example:32423/tracking";

    @Override
    public Observable<String> uploadTrackingData(final TrackingData trackingData) {
        // fromCallable defers the work, so the callable runs once per subscription and each
        // subscribe sends a new POST.
        return Observable.fromCallable(() -> post(TRACKING_URL, toJson(trackingData)));
    }

    static String toJson(TrackingData trackingData) {
        JsonObject json = new JsonObject();
        json.addProperty("command", trackingData.getCommand());
        json.addProperty("packageName", trackingData.getPackageName());
        json.addProperty("versionName", trackingData.getVersionName());
        json.addProperty("versionCode", trackingData.getVersionCode());
        // The detail bytes are decoded as UTF-8 and sent as a JSON string value, not as a nested
        // object, so the tracker's message arrives escaped inside the body; detail must be
        // non-null here.
        json.addProperty("detail", new String(trackingData.getDetail(), StandardCharsets.UTF_8));
        return json.toString();
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 200 and 204 give 2 and pass, while 302
            // gives 3 and 404 gives 4, and both throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the body into memory in 4096-byte chunks, so the whole answer is held at
                // once before it is decoded as UTF-8.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
                return answer.toString("UTF-8");
            }
        } finally {
            // Runs on success and on failure alike, after the try-with-resources blocks have
            // closed the streams.
            connection.disconnect();
        }
    }
}
