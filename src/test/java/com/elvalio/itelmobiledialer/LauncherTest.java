/*
 * Checks that taking the launcher activity through its full Robolectric setup starts the dialer
 * service. It reads the first service-start intent recorded on the shadowed application and
 * compares that intent's component class name.
 */
package com.elvalio.itelmobiledialer;

import android.content.Intent;

import com.elvalio.itelmobiledialer.maxcaall.LauncherActivity;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LauncherTest extends DialerTestBase {
    @Test
    public void launcherStartsDialerService() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DialerService.class.getName(), started.getComponent().getClassName());
    }
}
