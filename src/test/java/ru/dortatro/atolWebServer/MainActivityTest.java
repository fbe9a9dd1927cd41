package ru.dortatro.atolWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import ru.atol.drivers10.service.FptrServiceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInDriverApp.class)
public class MainActivityTest {

    @Test
    public void screenShowsTheLogAndStartsAndStopsTheService() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowApplication app = shadowOf(activity.getApplication());
        app.clearStartedServices(); // Robolectric records the driver's bind among them

        activity.findViewById(R.id.startButton).performClick();
        Intent started = app.getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the service is built by hand from the recorded
        // intent and given start id 1.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        StandInDriverApp.awaitServer();

        activity.findViewById(R.id.stopButton).performClick();
        assertEquals(MyService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        // The stop is also only recorded, so the service is destroyed by hand.
        service.destroy();

        // Runs the queued main-looper work so that pending log broadcasts reach the view before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        String log = ((TextView) activity.findViewById(R.id.logView)).getText().toString();
        assertTrue(log, log.contains("AIDL-сервис подсоединен\nВерсия драйвера: " + FptrServiceStandIn.VERSION + "\n"));
        assertTrue(log, log.contains("веб-сервер Атол - к запуску\n"));
        assertTrue(log, log.contains("веб-сервер Атол - к остановке\n"));
    }

    @Test
    public void serviceIsInTheForegroundWithANotificationThatOpensTheScreen() {
        // Only create is run, so the notification must be posted there and not on a start command.
        MyService service = Robolectric.buildService(MyService.class).create().get();
        ShadowService shadow = shadowOf(service);
        assertEquals(9000, shadow.getLastForegroundNotificationId());
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals(service.getString(R.string.app_name), String.valueOf(notification.extras.get(Notification.EXTRA_TITLE)));
        assertEquals("Открыть приложение", String.valueOf(notification.extras.get(Notification.EXTRA_TEXT)));
        // The notification's pending intent must lead back to MainActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }
}
