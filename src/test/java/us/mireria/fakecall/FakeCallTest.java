/*
 * End-to-end tests of the two call-editor screens, the alarm service and the ringing screen.
 * Contacts serves the contact queries under ContactsContract.AUTHORITY, and pick feeds a picker's
 * result back to the screen that asked for it. Editor tests read shared preferences and the "Call
 * n" files. Scheduling tests read the next alarm and the intent it wraps. Ringing tests build
 * ActivityFinalCall with a "call" extra, touch it, and check its texts, vibration, call-log
 * inserts and follow-up intents as the main looper's clock advances.
 */
package us.mireria.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.mireria.fakecall.Screens.follow;
import static us.mireria.fakecall.Screens.idle;
import static us.mireria.fakecall.Screens.next;
import static us.mireria.fakecall.Screens.nextAlarm;
import static us.mireria.fakecall.Screens.prefs;
import static us.mireria.fakecall.Screens.touch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class FakeCallTest {

    /** The phone's contacts: one contact, 7, named Alice with one number. */
    public static class Contacts extends ContentProvider {
        /**
         * Answers two kinds of query. A path starting with /data/phones is a number lookup,
         * returning "555 0101" only when the first selection argument is contact id 7 and an empty
         * cursor otherwise; any other URI returns the single contact row (id 7, has a number,
         * Alice).
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPath().startsWith("/data/phones")) {
                MatrixCursor phones = new MatrixCursor(new String[]{Phone.NUMBER});
                if (args != null && "7".equals(args[0])) phones.addRow(new Object[]{"555 0101"});
                return phones;
            }
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME});
            contacts.addRow(new Object[]{"7", "1", "Alice"});
            return contacts;
        }

        /**
         * The remaining provider operations do nothing; onCreate returning true marks the provider
         * as loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Clicks the button, takes the startActivityForResult request it made, and delivers RESULT_OK
     * with the given URI as data, as a picker app would. Returns the request so callers can check
     * what was asked for.
     */
    private static Intent pick(Activity screen, int button, Uri result) {
        screen.findViewById(button).performClick();
        IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(result));
        return request.intent;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void callerIsSetUpFromContactsPhotoAndPrivateNumber() throws Exception {
        // The provider is registered and permissions granted before the screen opens, so no
        // permission request comes between the picks.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.RECORD_AUDIO);
        Activity custom = follow(Robolectric.setupActivity(ActivityFirst.class), R.id.newcall);

        // Picking contact 7 fills the name and number from the provider's two queries.
        Intent contacts = pick(custom, R.id.imageView1, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));
        assertEquals(ContactsContract.Contacts.CONTENT_URI, contacts.getData());
        assertEquals("Alice", text(custom, R.id.editText1));
        assertEquals("555 0101", text(custom, R.id.editText2));
        // A real file in the source tree, so the screen can load it as the caller's photo.
        Uri photo = Uri.fromFile(new File("src/main/res/drawable/photo.png").getAbsoluteFile());
        assertEquals("image/*", pick(custom, R.id.imageView2, photo).getType());

        // imageView4 stores name, number and photo in preferences and opens the second editor.
        assertTrue(follow(custom, R.id.imageView4) instanceof ActivityCustomizingCall2);
        assertEquals("Alice", prefs().getString("name", null));
        assertEquals("555 0101", prefs().getString("number", null));
        assertEquals(photo.toString(), prefs().getString("photo", null));
        ((CheckBox) custom.findViewById(R.id.checkBox2)).setChecked(true);
        // With checkBox2 ticked, saving again stores an empty photo.
        custom.findViewById(R.id.imageView4).performClick();
        assertEquals("", prefs().getString("photo", null));

        ((CheckBox) custom.findViewById(R.id.checkBox1)).setChecked(true);
        // Ticking checkBox1 sets the name to "Private number", clears the number and disables the
        // name, the number and the contact picker.
        EditText name = custom.findViewById(R.id.editText1);
        assertEquals("Private number", name.getText().toString());
        assertEquals("", text(custom, R.id.editText2));
        assertFalse(name.isEnabled() || custom.findViewById(R.id.editText2).isEnabled()
                || custom.findViewById(R.id.imageView1).isEnabled());

        // imageView3 opens the voice chooser.
        assertTrue(follow(custom, R.id.imageView3) instanceof ActivityVoice);
    }

    @Test
    public void ratePromptShowsFromTheSecondOpeningUntilRatedOrDismissedForGood() {
        // The first opening shows no dialog, and the second shows the rate prompt. The shadow's
        // list of shown dialogs grows over the whole test, so the later counts are totals.
        Robolectric.setupActivity(ActivityCustomizingCall.class);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        Activity second = Robolectric.setupActivity(ActivityCustomizingCall.class);
        Dialog rate = ShadowDialog.getLatestDialog();
        // A touch at x = 5 on the rating image opens the app's store page and sets "rated".
        touch(rate.findViewById(R.id.imageView1), 5);
        assertEquals("market://details?id=us.mireria.fakecall", next(second).getDataString());
        assertTrue(prefs().getBoolean("rated", false));
        // Once rated, another opening shows nothing new, so the total stays at 1.
        Robolectric.setupActivity(ActivityCustomizingCall.class);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Clearing "rated" brings the prompt back. Ticking dontshow and closing sets
        // "nevershowrate", after which the next opening adds nothing, leaving 2.
        prefs().edit().putBoolean("rated", false).commit();
        Robolectric.setupActivity(ActivityCustomizingCall.class);
        rate = ShadowDialog.getLatestDialog();
        ((CheckBox) rate.findViewById(R.id.dontshow)).setChecked(true);
        rate.findViewById(R.id.close).performClick();
        assertTrue(prefs().getBoolean("nevershowrate", false));
        Robolectric.setupActivity(ActivityCustomizingCall.class);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void saveRunsTheCallNowOrSetsAnExactAlarmAfterTheDelayOrAtTheChosenTime() {
        // With the defaults, saving (imageView1) writes "Call 1" and starts the call immediately
        // with number 1.
        Activity screen = Robolectric.setupActivity(ActivityCustomizingCall2.class);
        screen.findViewById(R.id.imageView1).performClick();
        Intent now = next(screen);
        assertEquals(ActivityFinalCall.class.getName(), now.getComponent().getClassName());
        assertEquals(1, now.getIntExtra("call", 0));
        assertTrue(new File(screen.getFilesDir(), "Call 1").exists());

        Spinner time = screen.findViewById(R.id.spinner1);
        // Spinner position 2 gives a 30-second delay; idle runs the selection listener, which is
        // delivered through the main looper.
        time.setSelection(2);
        idle();
        screen.findViewById(R.id.imageView1).performClick();
        ScheduledAlarm alarm = nextAlarm();
        // About 30000 ms after now; the 2000 ms tolerance covers the time since the click.
        assertEquals(System.currentTimeMillis() + 30000, alarm.getTriggerAtMs(), 2000);
        // The alarm targets RunFinalService, and the call number has moved on to 2 because each
        // save takes the next number.
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RunFinalService.class.getName(), service.getComponent().getClassName());
        assertEquals(2, service.getIntExtra("call", 0));

        // Position 6 opens the date picker dialog.
        time.setSelection(6);
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker date = picker.findViewById(R.id.date);
        Calendar day = Calendar.getInstance();
        // Yesterday's date: OK shows "Past time" and keeps the earlier choice, so "time" still
        // holds the 30-second delay.
        day.add(Calendar.DAY_OF_MONTH, -1);
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.ok).performClick();
        assertEquals("Past time", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(30, prefs().getLong("time", 0));

        // Yesterday plus two days is tomorrow. The 86400000 ms (one day) tolerance covers the time
        // of day that ends up in the stored value.
        day.add(Calendar.DAY_OF_MONTH, 2);
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.ok).performClick();
        assertFalse(picker.isShowing());
        long at = prefs().getLong("time", 0);
        assertEquals(day.getTimeInMillis(), at, 86400000);
        screen.findViewById(R.id.imageView1).performClick();
        alarm = nextAlarm();
        // A dated alarm fires exactly at the stored time, here for call number 3.
        assertEquals(at, alarm.getTriggerAtMs());
        assertEquals(3, shadowOf(alarm.operation).getSavedIntent().getIntExtra("call", 0));
    }

    @Test
    public void alarmServiceWakesTheScreenAndOpensThatCall() {
        // Starts the service as the alarm would, for call 3. It starts ActivityFinalCall, holds a
        // wake lock and stops itself; the lock is released once 11 seconds of main-looper time
        // pass.
        RunFinalService service = Robolectric.buildService(RunFinalService.class,
                new Intent().putExtra("call", 3)).create().startCommand(0, 1).get();
        Intent call = next(service);
        assertEquals(ActivityFinalCall.class.getName(), call.getComponent().getClassName());
        assertEquals(3, call.getIntExtra("call", 0));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Writes the call's file when one is given. With null, no file exists and the screen takes
     * name and number from preferences. Returns the controller so the lifecycle can be driven
     * later.
     */
    private static ActivityController<ActivityFinalCall> ringing(int callNo, DataForCall call) throws Exception {
        if (call != null) Screens.saveCall(callNo, call);
        return Robolectric.buildActivity(ActivityFinalCall.class, new Intent().putExtra("call", callNo)).setup();
    }

    private static ActivityFinalCall ring(int callNo, DataForCall call) throws Exception {
        return ringing(callNo, call).get();
    }

    /** The picture the caller's image shows, once the animation thread has had time to post. */
    private static int callerPicture(Activity call) throws InterruptedException {
        // A real sleep lets the animation thread post its next frame; idle then runs that post.
        Thread.sleep(1000);
        idle();
        return shadowOf(((ImageView) call.findViewById(R.id.caller)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Every insert made through the app's content resolver, used here to read call-log writes.
     */
    private static List<InsertStatement> callLog() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
    }

    @Test
    public void answeredCallCountsPlaysOutAndGoesIntoTheCallLogAsIncoming() throws Exception {
        // The caller's name and number are shown, and the phone vibrates while ringing.
        ActivityFinalCall call = ring(4, new DataForCall("Bob", "600 100 200", "", "", true, true, true, 0));
        assertEquals("Bob", text(call, R.id.surname));
        assertEquals("600 100 200", text(call, R.id.phone));
        assertTrue(shadowOf((Vibrator) call.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // A touch at x = 1, the left edge, answers the call. The timer text comes from another
        // thread, so the loop polls up to 100 times at 20 ms until it shows "00:00".
        touch(call.findViewById(R.id.down), 1);
        for (int i = 0; i < 100 && !text(call, R.id.currentstate).equals("00:00"); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("00:00", text(call, R.id.currentstate));
        // A second left touch ends the call. After a third touch, exactly one call-log insert
        // exists: incoming, with the caller's number.
        touch(call.findViewById(R.id.down), 1);
        assertEquals("Call ended", text(call, R.id.currentstate));
        touch(call.findViewById(R.id.down), 1);
        assertEquals(1, callLog().size());
        assertEquals(CallLog.Calls.CONTENT_URI, callLog().get(0).getUri());
        ContentValues entry = callLog().get(0).getContentValues();
        assertEquals(CallLog.Calls.INCOMING_TYPE, (int) entry.getAsInteger(CallLog.Calls.TYPE));
        assertEquals("600 100 200", entry.getAsString(CallLog.Calls.NUMBER));

        // After 2 seconds of looper time the screen sends the phone home and finishes. After 4
        // seconds more it starts ActivityFirst, and no further intent follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(next(call).hasCategory(Intent.CATEGORY_HOME));
        assertTrue(call.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(ActivityFirst.class.getName(), next(call).getComponent().getClassName());
        assertNull(next(call));
    }

    @Test
    public void defaultCallerAnimatesUntilTheRingingScreenIsLeft() throws Exception {
        ActivityController<ActivityFinalCall> ringing = ringing(6, new DataForCall("Dan", "900", "", "", false, false, false, 0));
        // With no photo, the caller image animates through frames other than typical_caller; once
        // the screen is destroyed, it rests on typical_caller.
        assertTrue(callerPicture(ringing.get()) != R.drawable.typical_caller);
        ringing.pause().stop().destroy();
        assertEquals(R.drawable.typical_caller, callerPicture(ringing.get()));
    }

    @Test
    public void rightHalfEndsTheCallLoggedAsMissedOnlyWithSaveLogOn() throws Exception {
        // Call 9 has no file, so name and number come from the preferences. A touch at width - 1,
        // the right edge, ends the call unanswered, and with "log" false nothing is logged.
        prefs().edit().putString("name", "Carol").putString("number", "700").putBoolean("log", false).commit();
        ActivityFinalCall fromPrefs = ring(9, null);
        assertEquals("Carol", text(fromPrefs, R.id.surname));
        assertEquals("700", text(fromPrefs, R.id.phone));
        int width = fromPrefs.getResources().getDisplayMetrics().widthPixels;
        touch(fromPrefs.findViewById(R.id.down), width - 1);
        assertEquals("Call ended", text(fromPrefs, R.id.currentstate));
        assertTrue(callLog().isEmpty());

        // Call 5 has logging on in its own data, so the same right-edge touch writes one
        // MISSED_TYPE entry.
        ActivityFinalCall logged = ring(5, new DataForCall("", "800", "", "", false, false, true, 0));
        touch(logged.findViewById(R.id.down), width - 1);
        assertEquals(1, callLog().size());
        assertEquals(CallLog.Calls.MISSED_TYPE, (int) callLog().get(0).getContentValues().getAsInteger(CallLog.Calls.TYPE));
    }
}
