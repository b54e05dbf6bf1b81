/*
 * Runs the foreground service that keeps playback going and shows the engine's notification.
 * Engine.play() starts it, each start command puts it in the foreground and forwards any
 * notification action to the engine, and it registers itself in Engine.service so updateSession
 * can call refresh.
 */
package ru.norberel.skazki;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that keeps playback alive and shows the Engine's
 * notification.
 */
public class PlayerService extends Service {

    static void start(Context ctx) {
        ctx.startForegroundService(new Intent(ctx, PlayerService.class));
    }

    private boolean foreground;

    @Override
    public void onCreate() {
        super.onCreate();
        Engine.get(this).service = this;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        Engine engine = Engine.get(this);
        engine.service = this;
        // startForeground must follow startForegroundService promptly.
        goForeground(engine.notification());
        if (i != null && i.getAction() != null) {
            engine.onServiceAction(i.getAction());
        }
        // If not playing, leaves the foreground at once and keeps a detached notification.
        if (!engine.isPlaying()) {
            refresh(false, engine.notification());
        }
        // Not restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    private void goForeground(Notification n) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(Engine.NOTIFICATION_ID, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(Engine.NOTIFICATION_ID, n);
        }
        foreground = true;
    }

    /**
     * Playing → stay foreground; paused → leave the foreground, keep the
     * notification (detached) and post the update.
     */
    void refresh(boolean playing, Notification n) {
        if (playing) {
            goForeground(n);
        } else {
            if (foreground) {
                // Detaching keeps the notification visible and dismissible while paused.
                stopForeground(STOP_FOREGROUND_DETACH);
                foreground = false;
            }
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(Engine.NOTIFICATION_ID, n);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the task away while paused ends the service; while playing it goes on.
        if (!Engine.get(this).isPlaying()) {
            stopSelf(); // swiped away from "recents" while paused
        }
        // playing: keep going
    }

    @Override
    public void onDestroy() {
        Engine.get(this).service = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }
}
