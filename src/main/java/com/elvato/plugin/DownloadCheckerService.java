/*
 * Runs a foreground service that keeps the CPU awake and polls a track download while it is in
 * progress. An intent whose action is "start" begins a timer under a partial wake lock, and any
 * other action stops it. Every 100 seconds the timer asks ElvaToPlugin.trackInDowload for its
 * progress, but only when Wi-Fi is connected or idle, and it shuts the service down once the
 * download reference is null or the battery is at 15% or below without charging. Start and stop
 * are reported to the Unity object "MainController".
 */
package com.elvato.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class DownloadCheckerService extends Service {
    /**
     * Guards startService so a second "start" intent cannot create a second timer and wake lock.
     * stopService resets it so a later "start" works again.
     */
    private boolean isServiceStarted = false;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Static, so it is shared across service instances; stopService and onDestroy both cancel it.
     */
    public static Timer progressTimer ;
    BatteryManager myBatteryManager;

    /**
     * Stays null when Unity has no current activity, and then the timer treats the battery as 100%
     * and isUSBCharging returns false.
     */
    public DownloadCheckerService() {
        myBatteryManager = UnityPlayer.currentActivity != null ? (BatteryManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.BATTERY_SERVICE): null;
    }

    /**
     * Maps the Wi-Fi supplicant state to a NetworkInfo.DetailedState. It reads the service through
     * Unity's current activity, so that activity must exist.
     */
    public static NetworkInfo.DetailedState getWifiState() {
        WifiManager wifiManager = (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
    }
    /**
     * Android requires a started foreground service to call startForeground soon after starting,
     * so the notification is posted here, before any start command arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("DL","The service has been created".toUpperCase());
        Notification notification = createNotification();
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("DL","on start command");
        if (intent != null) {
            String action = intent.getAction();
            if(action.equals("start"))
                startService();
            else
                stopService();
        }
        // by returning this we make sure the service is restarted if the system kills the service
        return START_STICKY;
    }

    /**
     * Undoes everything startService set up, in reverse: timer, wake lock, notifications,
     * foreground state, flag, then the service itself.
     */
    private void stopService() {
        if(progressTimer != null){
            progressTimer.cancel();
            progressTimer.purge();
        }
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, not only the one created by this
        // service.
        mNotificationManager.cancelAll();
        stopForeground(true);
        isServiceStarted = false;
        stopSelf();
    }

    private void startService() {
        if (isServiceStarted)
            return;
        Log.d("DL","Starting the foreground service task");
        UnityPlayer.UnitySendMessage("MainController","SetCenterText","service_started");
        isServiceStarted = true;

        // keep the CPU awake while checking downloads
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Acquired with no timeout, so it is held until stopService or onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadService::lock");
        wakeLock.acquire();

        // poll the download progress periodically; stop when battery is low or the download is gone
        progressTimer = new Timer();
        // The first run and each later one happen 100000 ms (100 s) apart. For example, at 15%
        // battery and not charging the check 15 > 15 fails, so the service stops. At 16% it keeps
        // polling.
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                int batteryLevel = 100;
                if(myBatteryManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    batteryLevel = myBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                }
                if(ElvaToPlugin.trackInDowload != null && (isUSBCharging() || batteryLevel > 15)){
                    NetworkInfo.DetailedState st = getWifiState();
                    // Any other Wi-Fi state skips this tick but leaves the timer running.
                    if(st == NetworkInfo.DetailedState.CONNECTED || st == NetworkInfo.DetailedState.IDLE)
                        ElvaToPlugin.trackInDowload.getDownloadingProgress();
                }
                else{
                    stopService();
                }
            }
        } , 100000, 100000);
    }

    /**
     * Returns BatteryManager.isCharging() without checking the power source. That method exists
     * only from API 23 (M), so older devices report false.
     */
    public boolean isUSBCharging() {
        if(myBatteryManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M  )
            return false;
        return myBatteryManager.isCharging();
    }

    /**
     * Covers the case where the system destroys the service without a stop intent, so the timer
     * and wake lock are released here as well.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        Log.d("DL","The service has been destroyed".toUpperCase());
        if (progressTimer != null)
            progressTimer.cancel();
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        UnityPlayer.UnitySendMessage("MainController","SetCenterText","service_finished");
    }

    private Notification createNotification() {
        String notificationChannelId = "fit immersion track download checker";
        // From API 26 (O), a notification must belong to a channel. Creating a channel that
        // already exists keeps that channel's current settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // depending on the Android API that we're dealing with we will have
            // to use a specific method to create the notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                    notificationChannelId,
                    "fit immersion track download checker",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Track download progress");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            notificationManager.createNotificationChannel(channel);
        }
        Intent resultIntent = new Intent(this, UnityPlayer.currentActivity.getClass());
        // API 31 and later reject a PendingIntent that has no mutability flag.
        int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, pendingFlags);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                new Notification.Builder(this, notificationChannelId) : new Notification.Builder(this);

        // The title and text are passed as the literal strings shown, not as looked-up resources.
        return builder
                .setContentTitle("track_download_notif_title")
                .setContentText("downloading_track")
                .setContentIntent(resultPendingIntent)
                .setTicker("Track download in progress")
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
    }

    /**
     * Returning null means clients cannot bind to this service; it can only be started and stopped
     * with intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
