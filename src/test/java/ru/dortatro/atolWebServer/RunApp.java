/*
 * Runs the app for run.seconds seconds, 120 by default. It starts MyService through the screen's
 * button, echoes the log to standard output every 200 ms, then stops the service and prints the
 * last lines.
 */
package ru.dortatro.atolWebServer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** Starts the app on its host: mvn -B -ntp test -Dtest=RunApp -Drun.seconds=120 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInDriverApp.class)
public class RunApp {

    /**
     * How many characters of the log have already been printed.
     */
    private int shown;

    @Test
    public void run() throws Exception {
        long end = System.currentTimeMillis() + Long.getLong("run.seconds", 120) * 1000;
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        TextView log = screen.get().findViewById(R.id.logView);
        ShadowApplication app = shadowOf(screen.get().getApplication());
        app.clearStartedServices(); // Robolectric records the driver's bind among them
        screen.get().findViewById(R.id.startButton).performClick();
        Intent started = app.getNextStartedService();
        // Robolectric records the start without running it, so the service is created and started
        // by hand.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        while (System.currentTimeMillis() < end) {
            print(log);
            Thread.sleep(200);
        }
        screen.get().findViewById(R.id.stopButton).performClick();
        service.destroy();
        print(log);
    }

    /**
     * Idles the main looper to deliver queued log broadcasts, then prints only the new tail. With
     * 40 characters shown and 55 now, it prints characters 40 to 54. This relies on the log only
     * growing by appends.
     */
    private void print(TextView log) {
        shadowOf(Looper.getMainLooper()).idle();
        String text = log.getText().toString();
        System.out.print(text.substring(shown));
        System.out.flush();
        shown = text.length();
    }
}
