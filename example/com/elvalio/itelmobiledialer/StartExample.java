/*
 * Drives the app's start under Robolectric: the operator stub starts, the launcher is set up, the
 * service it asked for is built by hand, and then the main looper is drained for about ten
 * seconds.
 */
package com.elvalio.itelmobiledialer;

import android.content.Intent;
import android.os.Looper;

import com.elvalio.itelmobiledialer.maxcaall.LauncherActivity;
import com.elvalio.itelmobiledialer.service.DialerService;

import operator.OperatorStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, with Robolectric as the host: the operator stub runs, Android's part is played here
 * (the launcher is created, the service it starts is created), and the app's log is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        OperatorStub.start();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        System.out.println("Launcher created");
        // Robolectric only records startService calls, so the launcher's intent is taken from the
        // shadow application and used to create the service.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(DialerService.class, service).create().startCommand(0, 1);
        // 100 rounds of idle plus a 100 ms sleep give background threads time to work, while the
        // tasks they post to the main thread still run.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
