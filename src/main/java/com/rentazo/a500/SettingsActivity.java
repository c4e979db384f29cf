/*
 * Screen for editing the stored name, phone number and password, and for sending control SMS
 * commands. init fills three fields from mshDevice and saves them back on OK; the other button
 * handlers change passwords, reset or delete the device, each behind a confirmation dialog. Send
 * builds the SMS text and keeps it in static fields that the dialog's confirm handler reads later.
 * CheckTime, used by that handler and by the software reset, spaces actions apart through the
 * stored "SMSdate" timestamp.
 */
package com.rentazo.a500;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends ActionBarActivity {
    /**
     * Written by Send and read by the confirm handler only when the user taps it; being static, a
     * later Send call replaces them before an older dialog is confirmed.
     */
    static String phoneNumber;
    static String password;
    static String smsMessage;

    static String command = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        init();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global, menu);
        return true;
    }

    /**
     * Home just closes this screen, the settings item opens MenuActivity, and unknown ids go to
     * the superclass so its default handling and return value are kept.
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
     * The fields are filled from values read under the keys name, PhoneNumber and Password. OK
     * reads the three fields back, stores them under the same keys, shows a toast and closes, so
     * nothing is saved if the screen is left any other way.
     */
    void init()
    {
        String phoneNumber=mshDevice.getValue("PhoneNumber","");
        String password=mshDevice.getValue("Password", "");
        ((EditText)findViewById(R.id.edtName)).setText(mshDevice.getValue("name",""));
        EditText txtNumber=findViewById(R.id.edittxtNumber);
        txtNumber.setText(phoneNumber);
        EditText txtPassword=findViewById(R.id.edittxtPassword);
        txtPassword.setText(password);
        Button btnOK=findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String strName =((TextView)findViewById(R.id.edtName)).getText().toString();
                String strPhoneNumber =((TextView)findViewById(R.id.edittxtNumber)).getText().toString();
                String strPassword =((TextView)findViewById(R.id.edittxtPassword)).getText().toString();
                mshDevice.putValue("name",strName);
                mshDevice.putValue("PhoneNumber", strPhoneNumber);
                mshDevice.putValue("Password", strPassword);
                Toast.makeText(getApplicationContext(), "تنظیمات اعمال شد.", Toast.LENGTH_LONG).show();
                finish();
            }
        });

    }

    /**
     * Send replaces only the first "pass", and in "*PSpass" followed by the input that is always
     * the one at index 3, so the new password is appended unchanged: with device password 0000 and
     * input 1234 the SMS reads *PS00001234.
     */
    public void onbtnChangeClick(View view) {
        command="PS";
        String input=((EditText)findViewById(R.id.txtNewPass)).getText().toString();
        Send("*PSpass"+input);
    }

    /**
     * Stored locally under LoginPass with no SMS and no confirmation; an empty field stores an
     * empty string.
     */
    public void onbtnLoginChangeClick(View view) {
        String input=((EditText)findViewById(R.id.txtNewLoginPass)).getText().toString();
        mshDevice.putValue("LoginPass",input);
        finish();
    }

    /**
     * Confirming here calls Send, which opens its own dialog, so the user confirms twice before
     * *RS plus the device password goes out.
     */
    public void onbtnResetClick(View view) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("تاییدیه");
        alertDialog.setMessage("سیستم ریست می شود آیا مطمئن هستید؟");
        alertDialog.setPositiveButton("بله", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                command = "RS";
                Send("*RSpass");
            }
        });
        alertDialog.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();

    }

    /**
     * The software reset sends no SMS yet still goes through CheckTime, so it is refused within
     * the spacing window after a message and, when allowed, pushes SMSdate forward and blocks the
     * next SMS for about 24 s.
     */
    public void onbtnResetSoftClick(View view) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("تاییدیه");
        alertDialog.setMessage("نرم افزار ریست می شود آیا مطمئن هستید؟");
        alertDialog.setPositiveButton("بله", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (CheckTime()) {
                    mshDevice.Reset();
                    finish();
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

    /**
     * Removes the active device through mshDevice and closes, with no timing check and no SMS.
     */
    public void onbtnDeletetClick(View view) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("تاییدیه");
        alertDialog.setMessage("دستگاه حذف می شود آیا مطمئن هستید؟");
        alertDialog.setPositiveButton("بله", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                mshDevice.DeleteActiveDevice();
                finish();
            }
        });

        alertDialog.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();

    }

    /**
     * Default confirmation prompt used by both command buttons in this class.
     */
    public void Send(String msg) {
        Send(msg, "آیا پیامک ارسال شود؟");
    }
    /**
     * The device number and password are fetched when Send is called, but the SMS leaves only when
     * the user confirms, and CheckTime runs at that moment, not here.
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
                // Any exception from the send, such as SmsManager rejecting an empty number or a
                // missing SMS permission, becomes a toast; CheckTime has already moved SMSdate
                // forward by then, so a failed send still starts the wait.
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
        // A stamp one second ahead of now is compared with the stored SMSdate, read with now as
        // the second argument. After a pass SMSdate becomes now plus 25 s: sent at t=0, a check at
        // t=23 s compares 24 s with 25 s and fails, one at t=24.5 s compares 25.5 s and passes, so
        // the real gap is just over 24 s.
        java.sql.Date dateNow = new java.sql.Date(System.currentTimeMillis() + 1000);
        long old = mshDevice.getValue("SMSdate", System.currentTimeMillis());
        java.sql.Date dateOld = new java.sql.Date(old);
        boolean result = dateNow.after(dateOld);
        if (result) {
            // Both stamps are written under keys that SignalActivity also uses, so the spacing
            // carries across both screens; ChargeSMSdate is set 50 s ahead.
            mshDevice.putValue("SMSdate", (System.currentTimeMillis() + 25000));
            mshDevice.putValue("ChargeSMSdate", (System.currentTimeMillis() + 50000));
        } else {
            // On failure the user only gets a message dialog whose button does nothing, and the
            // caller skips its action because false is returned.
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
}
