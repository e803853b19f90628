/*
 * Receives whatever broadcast is routed to it and only writes a fixed log entry; the intent's
 * action and extras are never read.
 */
package com.evvatec.MojPlus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvatec.MojPlus.helper.Common;

public class ActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Common.log("ActionReceiver");
    }
}
