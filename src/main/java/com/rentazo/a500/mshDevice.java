package com.rentazo.a500;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * The app's storage. Each device's values are kept under its own number ("2.PhoneNumber"), and
 * getValue/putValue read and write those of the active device, from any screen.
 */
public class mshDevice extends Application {
    static SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("mshDevice", MODE_PRIVATE);
    }

    static String key(String name) {
        // Example: with device 2 active, "PhoneNumber" becomes "2.PhoneNumber". ActiveDevice 0
        // means no device has been added yet.
        return preferences.getInt("ActiveDevice", 0) + "." + name;
    }

    static String getValue(String name, String value) {
        return preferences.getString(key(name), value);
    }

    static float getValue(String name, float value) {
        return preferences.getFloat(key(name), value);
    }

    static long getValue(String name, long value) {
        return preferences.getLong(key(name), value);
    }

    static void putValue(String name, String value) {
        // commit writes before returning, so a getValue right after sees the new value.
        preferences.edit().putString(key(name), value).commit();
    }

    static void putValue(String name, long value) {
        preferences.edit().putLong(key(name), value).commit();
    }

    static void putValue(String name, float value) {
        preferences.edit().putFloat(key(name), value).commit();
    }

    static String getActiveDeviceNumber() {
        return getValue("PhoneNumber", "");
    }

    static String getActiveDevicePassword() {
        return getValue("Password", "");
    }

    // A new device, numbered after every device added so far, becomes the active one
    static void AddDevice() {
        // LastDevice only grows, even across deletes, so a number is not reused until Reset clears
        // it.
        int device = preferences.getInt("LastDevice", 0) + 1;
        preferences.edit().putInt("LastDevice", device).putInt("ActiveDevice", device).commit();
    }

    // The device added before the active one, if any is left, becomes active
    static void DeleteActiveDevice() {
        int device = preferences.getInt("ActiveDevice", 0);
        SharedPreferences.Editor editor = preferences.edit();
        // Removals go through the editor, not the map being iterated. The trailing "." keeps
        // device 1 from also matching keys of device 11.
        for (String name : preferences.getAll().keySet()) {
            if (name.startsWith(device + ".")) {
                editor.remove(name);
            }
        }
        // A device exists only while its "name" key does. Example: deleting 3 when 2 is gone lands
        // on 1. Deleting 0 reaches -1, which max turns into 0.
        do {
            device--;
        } while (device > 0 && !preferences.contains(device + ".name"));
        editor.putInt("ActiveDevice", Math.max(device, 0)).commit();
    }

    static void Reset() {
        preferences.edit().clear().commit();
    }
}
