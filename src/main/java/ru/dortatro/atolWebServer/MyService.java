/*
 * Keeps an embedded web server running inside a foreground service. onCreate builds a notification
 * and calls startForeground before any start command is handled. Each onStartCommand sends a local
 * log broadcast and launches a new AsyncRequest, whose background work calls
 * TinyWebServer.startServer on all interfaces at port 16732. onDestroy calls stopServer and
 * broadcasts the stack trace of any exception it throws. Log text goes out through
 * LocalBroadcastManager under ACTION_LOGS_MESSAGE, with the text in the LOGS_MESSAGE extra.
 */
package ru.dortatro.atolWebServer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import ru.dortatro.atolWebServer.androidhttpweb.TinyWebServer;

public class MyService extends Service {

    public static final String LOGS_MESSAGE = "Default log";//для логов
    /**
     * The action is the class name with a suffix appended, giving
     * "ru.dortatro.atolWebServer.MyServiceLogsBroadcast"; receivers must register for that exact
     * string.
     */
    public static final String ACTION_LOGS_MESSAGE = MyService.class.getName() + "LogsBroadcast";

    public MyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity through this PendingIntent, which uses
        // request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_MUTABLE);
        Notification notification = null;
        // Notification channels exist only from API 26 (O), so the channel is created there; older
        // versions get an empty channel id, which they do not use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            String channelName = "Channel human readable title";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_action_name))
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Открыть приложение")
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this, "")
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_action_name))
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Открыть приложение")
                    .setContentIntent(pendingIntent)
                    .build();
        }
        // Notification ID cannot be 0.
        startForeground(9000, notification);
    }

    /**
     * Empty strings are dropped, so no broadcast is sent for them.
     */
    private void sendBroadcastMessage(String logString) {
        // Send a local broadcast with the log line
        if (!logString.isEmpty()){
            Intent intent = new Intent(ACTION_LOGS_MESSAGE);
            intent.putExtra(LOGS_MESSAGE, logString);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Moves the server start off the main thread; the string parameters are not read.
     */
    class AsyncRequest extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strurl){
            //запуск веб-сервера
            TinyWebServer.startServer("0.0.0.0",16732,"");
            return "KU";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sendBroadcastMessage("Примерсофт веб-сервер Атол - к запуску");
        // A new task is created on every call, because an AsyncTask instance can be executed only
        // once.
        new AsyncRequest().execute();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sendBroadcastMessage("Примерсофт веб-сервер Атол - к остановке");
        // A failure while stopping is caught here and reported as a log broadcast, so onDestroy
        // itself does not throw.
        try {
            TinyWebServer.stopServer();
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            sendBroadcastMessage(errors.toString());
        }

    }
}
