/*
 * Runs the boot sequence once with no assertions, so what it shows is only what the app logs and
 * does.
 */
package com.teltario.stylus.dataservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric plays the Android host. It boots the app, delivers BOOT_COMPLETED to the
 * manifest's receiver and runs the service intent that the receiver started, printing the app's log.
 * Run it as the README says (surefire's default includes skip it).
 */
@RunWith(RobolectricTestRunner.class)
public class BootRun {

    @Test
    public void boot() {
        // Sends Robolectric's log to standard output, which is where the app's log appears.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast waits on the main looper; idling it runs the receiver before the started
        // service is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        // Calling onHandleIntent directly runs the service's work on the test thread, so it has
        // finished when boot() returns.
        Robolectric.buildService(StylusDataService.class, started).create().get().onHandleIntent(started);
    }
}
