/*
 * Shows the app's log and starts or stops MyService from two buttons. Log lines arrive as local
 * broadcasts from both MyApp and MyService. The receiver is registered in onCreate and removed in
 * onDestroy, so it only writes into the view while the screen exists.
 */
package ru.dortatro.atolWebServer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.dortatro.MyApp;

public class MainActivity extends Activity {

    private TextView logView;

    /**
     * Appends the message extra of either action as one line; a missing extra shows up as the text
     * null.
     */
    private final BroadcastReceiver logsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logView.append(intent.getStringExtra(MyApp.LOGS_MESSAGE) + "\n");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        logView = findViewById(R.id.logView);
        logView.setMovementMethod(new ScrollingMovementMethod());

        IntentFilter filter = new IntentFilter(MyApp.ACTION_LOGS_MESSAGE);
        filter.addAction(MyService.ACTION_LOGS_MESSAGE);
        LocalBroadcastManager.getInstance(this).registerReceiver(logsReceiver, filter);

        // Starting it as a foreground service obliges MyService to post its notification soon
        // after it starts.
        findViewById(R.id.startButton).setOnClickListener(v ->
                ContextCompat.startForegroundService(this, new Intent(this, MyService.class)));
        findViewById(R.id.stopButton).setOnClickListener(v ->
                stopService(new Intent(this, MyService.class)));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logsReceiver);
        super.onDestroy();
    }
}
