/*
 * Records two wall-clock timestamps in volatile static fields, so any thread can read when the UI
 * last resumed and when the provisioning state last changed.
 */
package com.elvalio.itelmobiledialer.util;

/**
 * When a screen last resumed and when the provisioning state last changed (wall clock ms, 0 for
 * never).
 */
public final class AppLifecycle {
    public static volatile long lastResumed;
    public static volatile long lastStateChange;

    private AppLifecycle() {
    }

    public static void notifyResumed() {
        lastResumed = System.currentTimeMillis();
    }

    // called when a provisioning loop ends
    public static void refreshState() {
        lastStateChange = System.currentTimeMillis();
    }
}
