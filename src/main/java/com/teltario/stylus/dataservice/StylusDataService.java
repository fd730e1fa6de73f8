/*
 * Runs the upload on the IntentService worker thread when the send action arrives, and schedules a
 * retry when it fails. onHandleIntent goes ahead only when the attached flag is 1 and the active
 * flag is 0. A failed send sets a one-shot alarm 30 minutes later that delivers the same intent
 * back to this service. cancelAlarmTask builds the same PendingIntent identity to remove that
 * alarm.
 */
package com.teltario.stylus.dataservice;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

public class StylusDataService extends IntentService {

    /**
     * IntentService already handles intents one at a time on one worker thread, so this lock only
     * matters if the send is reached from another thread.
     */
    private final Object mLock = new Object();

    public StylusDataService() {
        super("StylusDataService");
    }

    @SuppressLint("NewApi")
    public static void startActionSendStylusData(Context context) {
        Intent intent = new Intent(context, StylusDataService.class);
        intent.setAction("com.teltario.intent.action.SEND_Stylus_DATA");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.teltario.intent.action.SEND_Stylus_DATA".equals(action))
                try {
                    // An IOException while reading the active flag skips the upload without
                    // scheduling a retry.
                    if (isStylusOn() && requireActivated()) {
                        synchronized (mLock) {
                            handleActionSendStylusData();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    private void handleActionSendStylusData() {

        Log.e("StylusDataService","<<< Handle send Stylus data >>>");

        StylusDataSender stylusDataSender = new StylusDataSender(this);
        boolean result = stylusDataSender.sendStylusDataToServer();

        Log.e("StylusDataService", "Send data to server result: " + result);

        if(!result) {
            Log.e("StylusDataService", "Set Alarm for next upload");
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this, StylusDataService.class);
            intent.setAction("com.teltario.intent.action.SEND_Stylus_DATA");
            // Request code 0 and FLAG_CANCEL_CURRENT make each failure replace the earlier
            // PendingIntent, so at most one retry is ever pending. ELAPSED_REALTIME does not wake
            // the device, so the alarm fires at the first wake after it is due.
            PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // Retry in 30 minutes
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 30 * 60 * 1000L,
                    alarmIntent);
        }
    }

    public static void cancelAlarmTask(Context context){
        Log.e("StylusDataService","Cancel StylusDataService Alarm Task");
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, StylusDataService.class);
        intent.setAction("com.teltario.intent.action.SEND_Stylus_DATA");
        // The component, action and request code must match those used when scheduling, or the
        // alarm is not matched and stays set.
        PendingIntent alarmIntent = PendingIntent.getService(context, 0,  intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmMgr.cancel(alarmIntent);
    }

    private boolean isStylusOn(){
        return StylusDataSender.isStylusOn();
    }

    private boolean requireActivated() throws IOException {
        return StylusDataSender.isNotActivated();
    }
}
