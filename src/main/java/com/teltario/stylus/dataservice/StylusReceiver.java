/*
 * Reads the pack_present extra of an incoming broadcast: false starts the stylus upload service,
 * and true cancels any pending retry alarm. A missing extra counts as false, so it starts the
 * service.
 */
package com.teltario.stylus.dataservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StylusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean isPackPresent = intent.getBooleanExtra("pack_present", false);

        Log.e("StylusReceiver", "onReceive, intent action: " + intent.getAction());

        if(!isPackPresent) {
            // Start the service.
            StylusDataService.startActionSendStylusData(context);
        } else {
            StylusDataService.cancelAlarmTask(context);
        }
    }
}
