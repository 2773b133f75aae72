/*
 * Runs the example inside Robolectric: it builds and starts ExampleActivity, then alternates
 * idling the main looper with 20 ms sleeps so posted callbacks run, until the activity reports
 * done or 60 seconds pass.
 */
package com.qq.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric as the host: starts ExampleActivity on the example's manifest and runs its main
 * looper until the example has shown every ad type (start the backend replacement first).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void runExample() throws InterruptedException {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        long end = System.currentTimeMillis() + 60_000;
        while (!activity.isDone() && System.currentTimeMillis() < end) {
            // Robolectric's main looper does not run posted tasks on its own; idle runs whatever
            // the SDK and runOnUiThread have posted so far.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs any task posted by the final step before the assertion is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the example did not get through every ad type", activity.isDone());
        System.out.println("example done");
    }
}
