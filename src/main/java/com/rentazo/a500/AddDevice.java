/*
 * Screen for entering a device's name, phone number and password. Pressing OK creates a new device
 * in mshDevice, makes it the active one, stores the three typed fields under it and closes the
 * screen.
 */
package com.rentazo.a500;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AddDevice extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        Button btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String strName = ((TextView) findViewById(R.id.edtName)).getText().toString();
                String strPhoneNumber = ((TextView) findViewById(R.id.edittxtNumber)).getText().toString();
                String strPassword = ((TextView) findViewById(R.id.edittxtPassword)).getText().toString();
                // AddDevice must run before the puts, because it switches the active device and
                // putValue keys each value by the active device's number. Swapping the order would
                // write these fields over the previous device.
                mshDevice.AddDevice();
                mshDevice.putValue("name", strName);
                mshDevice.putValue("PhoneNumber", strPhoneNumber);
                mshDevice.putValue("Password", strPassword);
                finish();
            }
        });
    }
}
