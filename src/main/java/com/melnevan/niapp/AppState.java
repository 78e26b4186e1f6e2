/*
 * Holds a single process-wide AppState, created when Holder is first used; NIApplication writes
 * the device id into it at start.
 */
package com.melnevan.niapp;

public class AppState {
    public String deviceId;

    public static class Holder {
        private static final AppState instance = new AppState();

        public static AppState getInstance() {
            return instance;
        }
    }
}
