/*
 * Screen showing the stored signal strength as one of six bar images with its update time, and
 * letting the user request a fresh reading by SMS. init draws the stored values once and then
 * starts a timer that redraws them every 10 s, so a value stored under Signal while the screen is
 * open appears without user action. onDestroy stops that timer and drops pending redraws. Send and
 * CheckTime follow the same confirm-then-send flow and the same SMSdate spacing as
 * SettingsActivity, sharing the stored stamp with it.
 */
package com.rentazo.a500;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class SignalActivity extends ActionBarActivity {
    /**
     * Set by Send and read later by the confirm handler; being static, a newer Send call
     * overwrites them before an older dialog is confirmed.
     */
    static String phoneNumber;
    static String password;
    static String smsMessage;
    Timer timer;
    TimerTask timerTask;
    final Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signal);
        init();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops new posts, and removing all callbacks with a null token then
        // drops any redraw already queued, so Set does not run after the views are gone.
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global, menu);
        return true;
    }

    /**
     * Home closes this screen; ids not listed here go to the superclass so its handling and return
     * value are kept.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_Exit:
                System.exit(1);
                finish();
                break;
            case R.id.menu_add_device:
                Intent intentAdd = new Intent(this, AddDevice.class);
                startActivity(intentAdd);
                break;
            case R.id.menu_home:
                finish();
                break;
            case R.id.menu_setting:
                Intent intentSettings = new Intent(this, MenuActivity.class);
                startActivity(intentSettings);
                break;
           default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Set must run before the timer starts so the image appears at once rather than after the
     * first 10 s delay.
     */
    void init()
    {
        Set();
        TimerStart();
    }

    /**
     * The waiting text is set right after the dialog is shown, before the user confirms, and stays
     * even if they decline or CheckTime refuses; the next timer redraw, within 10 s, replaces it
     * with the stored date. With device password 0000 the SMS is *AN0000.
     */
    public void onbtnSignalUpdateClick(View view) {
        Send("*ANpass");
        ((TextView) findViewById(R.id.txtDate)).setText("لطفا منتظر بمانید...");
    }

    /**
     * Thresholds are checked top down with strict greater-than, so 19 shows s5, exactly 18 shows
     * s4, 11 shows s2, and 5 or less, including 0, shows s0.
     */
    void Set() {
        float signal = mshDevice.getValue("Signal", 0f);
        String date = mshDevice.getValue("SignalDate", "");
        ImageView img = findViewById(R.id.imgSignal);
        if (signal > 18) {
            img.setImageResource(R.drawable.s5);
        }else if (signal > 15) {
            img.setImageResource(R.drawable.s4);
        }else if (signal > 13) {
            img.setImageResource(R.drawable.s3);
        } else if (signal > 10) {
            img.setImageResource(R.drawable.s2);
        } else if (signal > 5) {
            img.setImageResource(R.drawable.s1);
        } else {
            img.setImageResource(R.drawable.s0);
        }
        ((TextView) findViewById(R.id.txtDate)).setText("آخرین بروز رسانی : "+ date);
    }

    public void Send(String msg) {
        Send(msg, "آیا پیامک ارسال شود؟");
    }
    /**
     * Number and password are read when the dialog opens; CheckTime runs only on confirm, and a
     * send exception becomes a toast after SMSdate has already been advanced.
     */
    public void Send(String msg, String message) {
        phoneNumber = mshDevice.getActiveDeviceNumber();
        password = mshDevice.getActiveDevicePassword();
        // The "pass" placeholder in the command is replaced by the device password
        smsMessage = msg.replaceFirst("pass", password);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("تاییدیه");
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("بله", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                try {
                    if (CheckTime()) {
                        SmsManager smsManager = SmsManager.getDefault();
                        smsManager.sendTextMessage(phoneNumber, null, smsMessage, null, null);
                        Toast.makeText(getApplicationContext(), "پیام ارسال شد", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "پیامک قابل ارسال نیست",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        alertDialog.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }
    // Enforces a minimum interval between outgoing SMS messages
    boolean CheckTime() {
        // Same rule and same SMSdate key as SettingsActivity, so a message sent from either screen
        // blocks both for about 24 s: the stamp one second ahead must pass the stored one, which
        // is set to now plus 25 s after each pass.
        java.sql.Date dateNow = new java.sql.Date(System.currentTimeMillis() + 1000);
        long old = mshDevice.getValue("SMSdate", System.currentTimeMillis());
        java.sql.Date dateOld = new java.sql.Date(old);
        boolean result = dateNow.after(dateOld);
        if (result) {
            mshDevice.putValue("SMSdate", (System.currentTimeMillis() + 25000));
            mshDevice.putValue("ChargeSMSdate", (System.currentTimeMillis() + 50000));
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("خطا");
            alertDialog.setMessage("فاصله زمانی بین دو پیام باید حداقل 25 ثانیه باشد");
            alertDialog.setPositiveButton("بله", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
        }
        return result;
    }
    /**
     * TimerTask runs on a background thread, so Set is posted through the Handler created with the
     * activity. Views may only be touched on the UI thread. The first refresh comes 10 s after
     * start, then every 10 s, picking up any "Signal" value stored in the meantime, until the
     * activity is destroyed.
     */
    private void TimerStart() {
        try {
            timer = new Timer();
            timerTask = new TimerTask() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            Set();
                        }
                    });
                }
            };
            timer.schedule(timerTask, /*delay*/ 10000, /*interval*/10000);
        } catch (Exception ex) {
            // A failure here only shows its message; the screen stays open but is not redrawn on
            // its own after the first Set.
            Toast.makeText(getApplicationContext(), ex.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

}
