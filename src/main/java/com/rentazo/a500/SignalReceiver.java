/*
 * Checks every message in an incoming SMS broadcast. When a message comes from the active device
 * and holds an answer, the number after "AN" is saved as that device's Signal, together with the
 * time it was received.
 */
package com.rentazo.a500;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.format.DateFormat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stores the active device's answer to "*AN" ("AN 17") as its Signal, for the Signal screen. */
public class SignalReceiver extends BroadcastReceiver {
    /**
     * find() is used, so the answer may sit anywhere in the body; only digits count, so "AN 17"
     * yields 17 and "AN -3" matches nothing.
     */
    static final Pattern ANSWER = Pattern.compile("AN\\s*(\\d+)");

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Matcher matcher = ANSWER.matcher(sms.getMessageBody());
            // The loose number comparison lets the tests' sender "+989121111111" match the stored
            // "09121111111".
            if (PhoneNumberUtils.compare(sms.getOriginatingAddress(), mshDevice.getActiveDeviceNumber())
                    && matcher.find()) {
                mshDevice.putValue("Signal", Float.parseFloat(matcher.group(1)));
                mshDevice.putValue("SignalDate", DateFormat.format("yyyy/MM/dd HH:mm", System.currentTimeMillis()).toString());
            }
        }
    }
}
