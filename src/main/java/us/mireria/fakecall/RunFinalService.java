package us.mireria.fakecall;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Runs once per start and is never bound. It wakes the screen, lifts the keyguard, opens
 * ActivityFinalCall and stops itself.
 */
public class RunFinalService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        //wake up device
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on, rather than only keeping an already lit
        // screen on. The lock lapses after 10 s; by then the call screen keeps the screen on.
        PowerManager.WakeLock wakeLock = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Agsr" );
        wakeLock.acquire(10000);

        //Disable keyguard
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock keyguardLock = km.newKeyguardLock("gse");
        keyguardLock.disableKeyguard();

        //Launch activity
        Intent callIntent = new Intent(getBaseContext(), ActivityFinalCall.class);

        Bundle extras = intent.getExtras();
        if(extras != null)
            callIntent.putExtra("call", extras.getInt("call"));

        // Starting an activity from a service requires a new task.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getBaseContext().startActivity(callIntent);
        stopSelf();
        // Not restarted after being killed; the launch happens once per start request.
        return START_NOT_STICKY;
    }
}
