package ru.dortatro.atolWebServer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import java.io.IOException;
import java.net.Socket;

import ru.atol.drivers10.service.FptrServiceStandIn;
import ru.dortatro.MyApp;

/** The host's part: MyApp whose bind of the driver's service reaches the stand-in in stubs/. */
public class StandInDriverApp extends MyApp {

    @Override
    public void onCreate() {
        Intent intent = new Intent("ru.atol.drivers10.service.SERVICE").setPackage("ru.atol.drivers10.service");
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("ru.atol.drivers10.service", FptrServiceStandIn.class.getName()),
                new FptrServiceStandIn());
        super.onCreate();
    }

    /** Waits until MyService's web server takes connections, so that a stop can't come before its start. */
    static void awaitServer() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 16732)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("web server did not start");
    }
}
