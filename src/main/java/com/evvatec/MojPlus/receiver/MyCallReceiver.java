/*
 * Logs incoming phone calls from telephony state broadcasts. RINGING records the number, OFFHOOK
 * marks the call as answered, and IDLE saves a PhoneCall through DBHandler as received or missed,
 * sends a notice broadcast and resets. State lives in static fields because each broadcast can
 * reach a new receiver instance, so it lasts only as long as the process.
 */
package com.evvatec.MojPlus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.model.PhoneCall;

public class MyCallReceiver extends BroadcastReceiver {

    /**
     * Set only on RINGING, so outgoing calls (OFFHOOK then IDLE) are never saved.
     */
    private static boolean isRinging = false;
    private static String incomingNumber;
    private static boolean isCallReceived = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // incoming calls:
        // RINGING -> OFFHOOK -> IDLE
        // missed or rejected incoming calls:
        // RINGING -> IDLE
        // outgoing call:
        // OFFHOOK -> IDLE

        if(state == null) {
            return;
        }

        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            isRinging = true;
            // The number extra may be absent, giving null; the IDLE check then skips saving.
            incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        }

        if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            isCallReceived = true;
        }

        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            Common.toast(context, "idle");
            Common.toast(context, "isRinging:" + isRinging + " isCallReceived:" + isCallReceived + " number:" + incomingNumber);
            // RINGING, OFFHOOK, IDLE saves type 3; RINGING, IDLE saves type 2; OFFHOOK, IDLE saves
            // nothing.
            if (isRinging && incomingNumber != null && !incomingNumber.isEmpty()) {
                PhoneCall phoneCall = new PhoneCall();
                phoneCall.setNumber(incomingNumber);
                phoneCall.setTimestamp(System.currentTimeMillis());
                // 3 = received, 2 = missed
                if (isCallReceived) {
                    phoneCall.setCallType(3);
                } else {
                    phoneCall.setCallType(2);
                }
                DBHandler dbHandler = DBHandler.getInstance(context);
                dbHandler.addPhoneCall(phoneCall);
                Common.toast(context, "Saving number:" + phoneCall.getNumber());

                Intent i = new Intent();
                i.setAction("callRecived");
                context.sendBroadcast(i);
            }
            // Reset on every IDLE, saved or not; incomingNumber is kept but is overwritten by the
            // next RINGING before it is used again.
            isRinging = false;
            isCallReceived = false;
        }
    }
}
