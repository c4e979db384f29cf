/*
 * Robolectric tests that drive the app through its screens the way a user does. They click buttons
 * by visible label, type into fields by id, confirm the latest alert dialog and follow each
 * started intent into the next activity. Devices are added through the AddDevice screen, so the
 * device added last is the active one. Results are checked in mshDevice's stored values, in the
 * last SMS held by Robolectric's SmsManager shadow, and in toasts and dialogs. Incoming SMS are
 * simulated by broadcasting a hand-built PDU.
 */
package com.rentazo.a500;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Every navigation helper starts from this menu; JUnit builds a fresh instance, and so a fresh
     * menu, for each test.
     */
    final MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

    @Before
    public void noMessageYet() {
        // With the record cleared, an assertNull on the last sent message means the test itself
        // sent nothing.
        sms().clearLastSentTextMessageParams();
    }

    /**
     * Clicks every view whose text equals the label exactly, which filters out the looser matches
     * findViewsWithText also returns. Idling the main looper then runs posted work such as showing
     * a dialog. Every matching view must be a TextView, or the cast fails.
     */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) {
                view.performClick();
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The dialog shown most recently in the test; confirm presses its positive button, so a screen
     * that asks twice needs two confirm calls, as in the device reset test.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Takes the next intent the activity started, checks its target class and builds that activity
     * from the same intent so any extras arrive. If nothing was started, the intent is null and
     * the test fails with a NullPointerException.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    SignalActivity signal() {
        click(menu, "سیگنال");
        return next(menu, SignalActivity.class);
    }

    SettingsActivity settings() {
        click(menu, "تنظیمات");
        return next(menu, SettingsActivity.class);
    }

    void one() {
        addDevice("one", "09121111111", "1111");
    }

    /**
     * Opens AddDevice from the signal screen's options menu, fills all three fields and presses
     * OK. The isFinishing check proves OK closed the screen.
     */
    void addDevice(String name, String number, String password) {
        SignalActivity signal = signal();
        shadowOf(signal).clickMenuItem(R.id.menu_add_device);
        AddDevice add = next(signal, AddDevice.class);
        type(add, R.id.edtName, name);
        type(add, R.id.edittxtNumber, number);
        type(add, R.id.edittxtPassword, password);
        click(add, "تایید");
        assertTrue(add.isFinishing());
    }

    static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    static void assertSent(String number, String text) {
        assertEquals(number, sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(text, sms().getLastSentTextMessageParams().getText());
    }

    /**
     * Resource id the signal image's drawable was created from, so tests can compare it with
     * R.drawable ids.
     */
    static int image(SignalActivity signal) {
        return shadowOf(((ImageView) signal.findViewById(R.id.imgSignal)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startOpensSignalAndSettings() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MenuActivity.class.getName(), launcher.getComponent().getClassName());
        signal();
        settings();
    }

    /**
     * On both screens the options menu must open the menu screen, open the add screen, finish on
     * home, and end the process with status 1 on exit.
     */
    @Test
    public void optionsMenuOnBothScreens() {
        for (Class<? extends Activity> type : new Class[] {SignalActivity.class, SettingsActivity.class}) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            shadowOf(screen).clickMenuItem(R.id.menu_setting);
            next(screen, MenuActivity.class);
            shadowOf(screen).clickMenuItem(R.id.menu_add_device);
            next(screen, AddDevice.class);
            shadowOf(screen).clickMenuItem(R.id.menu_home);
            assertTrue(screen.isFinishing());
            assertEquals("exit 1", exit(screen));
        }
    }

    // Exit ends the whole process: a security manager turns that into an exception here
    static String exit(Activity screen) {
        // checkPermission is overridden empty so every other permission check passes; only
        // checkExit throws, carrying the exit status in the message.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(screen).clickMenuItem(R.id.menu_Exit);
            // Reached only when the exit item did not end the process, so the caller's assertion
            // fails showing this text.
            return "still running";
        } catch (SecurityException exit) {
            return exit.getMessage();
        } finally {
            // Removing the manager in finally keeps later tests free of it even when another
            // exception escapes.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void addedDeviceBecomesActiveAndTakesTheReset() {
        one();
        addDevice("two", "09122222222", "2222");
        SettingsActivity settings = settings();
        assertEquals("09122222222", text(settings, R.id.edittxtNumber));
        assertEquals("2222", text(settings, R.id.edittxtPassword));
        click(settings, "ریست دستگاه");
        confirm();
        confirm();
        assertSent("09122222222", "*RS2222");
    }

    @Test
    public void settingsSaveTheActiveDevice() {
        one();
        SettingsActivity settings = settings();
        type(settings, R.id.edtName, "home");
        type(settings, R.id.edittxtNumber, "09123333333");
        click(settings, "تایید");
        assertEquals("تنظیمات اعمال شد.", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        assertEquals("home", mshDevice.getValue("name", ""));
        assertEquals("09123333333", mshDevice.getActiveDeviceNumber());
        assertEquals("1111", mshDevice.getActiveDevicePassword());
    }

    @Test
    public void signalImageFollowsThresholds() {
        SignalActivity signal = signal();
        int[] images = {R.drawable.s0, R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5};
        // Each pair is a stored Signal and the index into images it must produce, taken on both
        // sides of each threshold: 19 gives s5, 18 and 16 give s4, 15 and 14 give s3, 13 and 11
        // give s2, 10 and 6 give s1, and 5 gives s0.
        int[][] levels = {{19, 5}, {18, 4}, {16, 4}, {15, 3}, {14, 3}, {13, 2}, {11, 2}, {10, 1}, {6, 1}, {5, 0}};
        for (int[] level : levels) {
            mshDevice.putValue("Signal", (float) level[0]);
            // Set() applies the stored Signal at once instead of waiting for the screen's refresh.
            signal.Set();
            assertEquals("signal " + level[0], images[level[1]], image(signal));
        }
        // Leaving the screen stops its refresh timer
        SignalActivity left = Robolectric.buildActivity(SignalActivity.class).setup().destroy().get();
        // Timer.schedule throws IllegalStateException once the timer has been cancelled, which
        // shows that destroying the activity cancelled it.
        assertThrows(IllegalStateException.class, () -> left.timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 60000));
    }

    @Test
    public void askForSignal() {
        one();
        SignalActivity signal = signal();
        click(signal, "بروز رسانی");
        assertEquals("لطفا منتظر بمانید...", text(signal, R.id.txtDate));
        confirm();
        assertSent("09121111111", "*AN1111");
        assertEquals("پیام ارسال شد", ShadowToast.getTextOfLatestToast());
    }

    // A GSM deliver PDU from an international number with an even count of digits, UCS-2 text
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The digit count excludes the leading '+', so from must start with one, and it must have
        // an even number of digits, or charAt(i + 1) runs past the end.
        out.write(new byte[] {0, 4, (byte) (from.length() - 1), (byte) 0x91}, 0, 4);
        for (int i = 1; i < from.length(); i += 2) {
            // Each pair of digits is stored swapped in one byte: for "+98912…" the first byte is
            // "89" parsed as hex, 0x89.
            out.write(Integer.parseInt("" + from.charAt(i + 1) + from.charAt(i), 16));
        }
        // The length byte counts bytes of UTF-16BE text, two per character, so "AN 17" gives 10;
        // the body must stay short enough for one byte.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(new byte[] {0, 8, 0x62, 0x21, 0x21, 0x21, 0x21, 0x21, 0, (byte) text.length}, 0, 10);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    /**
     * Sends the PDU as the SMS-received broadcast in 3gpp format, the form getMessagesFromIntent
     * reads, then idles the looper so receivers for it run before the test continues.
     */
    static void receive(String from, String body) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu(from, body)}).putExtra("format", "3gpp"));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void signalAnswerOfTheActiveDeviceIsShown() {
        one();
        SignalActivity signal = signal();
        receive("+989129999999", "AN 17");
        receive("+989121111111", "OK 17");
        signal.Set();
        assertEquals(R.drawable.s0, image(signal));
        assertEquals("آخرین بروز رسانی : ", text(signal, R.id.txtDate));
        receive("+989121111111", "AN 17");
        signal.Set();
        assertEquals(R.drawable.s4, image(signal));
        assertTrue(text(signal, R.id.txtDate).matches("آخرین بروز رسانی : \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
    }

    @Test
    public void changeDevicePassword() {
        one();
        SettingsActivity settings = settings();
        type(settings, R.id.txtNewPass, "4321");
        click(settings, "تغییر رمز دستگاه");
        confirm();
        assertSent("09121111111", "*PS11114321");
    }

    @Test
    public void changeLoginPassword() {
        SettingsActivity settings = settings();
        type(settings, R.id.txtNewLoginPass, "5555");
        click(settings, "تغییر رمز ورود");
        assertEquals("5555", mshDevice.getValue("LoginPass", ""));
        assertTrue(settings.isFinishing());
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void softwareResetClearsEverything() {
        one();
        SettingsActivity settings = settings();
        click(settings, "ریست نرم افزار");
        confirm();
        assertTrue(settings.isFinishing());
        // Software reset empties the whole preference store, device numbering included.
        assertTrue(mshDevice.preferences.getAll().isEmpty());
    }

    @Test
    public void deleteMakesThePreviousDeviceActive() {
        one();
        addDevice("two", "09122222222", "2222");
        SettingsActivity settings = settings();
        click(settings, "حذف دستگاه");
        confirm();
        assertTrue(settings.isFinishing());
        assertEquals("09121111111", mshDevice.getActiveDeviceNumber());
        addDevice("three", "09123333333", "3333");
        click(settings, "حذف دستگاه");
        confirm();
        assertEquals("one", mshDevice.getValue("name", ""));
    }

    @Test
    public void secondSendWithin25SecondsIsRefused() {
        one();
        SignalActivity signal = signal();
        click(signal, "بروز رسانی");
        confirm();
        long wait = mshDevice.getValue("SMSdate", 0L);
        sms().clearLastSentTextMessageParams();
        click(signal, "بروز رسانی");
        confirm();
        assertNull(sms().getLastSentTextMessageParams());
        assertEquals("خطا", shadowOf(dialog()).getTitle());
        assertEquals(wait, mshDevice.getValue("SMSdate", 0L));
        SettingsActivity settings = settings();
        click(settings, "ریست نرم افزار");
        confirm();
        assertEquals("فاصله زمانی بین دو پیام باید حداقل 25 ثانیه باشد", shadowOf(dialog()).getMessage());
        assertFalse(settings.isFinishing());
        assertEquals("09121111111", mshDevice.getActiveDeviceNumber());
    }

    @Test
    public void messageWithoutNumberIsRefused() {
        click(signal(), "بروز رسانی");
        confirm();
        assertNull(sms().getLastSentTextMessageParams());
        assertEquals("پیامک قابل ارسال نیست", ShadowToast.getTextOfLatestToast());
    }
}
