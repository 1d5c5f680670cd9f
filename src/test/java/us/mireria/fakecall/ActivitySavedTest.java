/*
 * Tests of the saved-calls list, ActivitySaved, which reads calls stored as serialized DataForCall
 * files named "Call n" for numbers up to the one kept under the "last" preference. Each test
 * writes those files with Screens.saveCall and opens the list. It then clicks a row to get its
 * details dialog and presses the dialog's positive button to replay the call. The result is
 * checked as an alarm with its call number, or as an activity started at once.
 */
package us.mireria.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.mireria.fakecall.Screens.follow;
import static us.mireria.fakecall.Screens.idle;
import static us.mireria.fakecall.Screens.next;
import static us.mireria.fakecall.Screens.nextAlarm;
import static us.mireria.fakecall.Screens.prefs;
import static us.mireria.fakecall.Screens.saveCall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivitySavedTest {

    /**
     * Clicks a row and returns the dialog that click showed; this relies on the click showing an
     * AlertDialog right away.
     */
    private static AlertDialog details(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Presses "call again" in the row's details dialog, runs the main looper so the click's posted
     * work completes, then returns the next alarm. For a call that starts at once no alarm is set
     * and the result is null.
     */
    private static ScheduledAlarm callAgain(ListView list, int position) {
        details(list, position).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return nextAlarm();
    }

    /**
     * Reads the "call" extra, the saved call's number, from the intent wrapped in the alarm's
     * PendingIntent; 0 when it is absent.
     */
    private static int callNo(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getIntExtra("call", 0);
    }

    @Test
    public void savedCallsListNewestFirstAndCallAgainRunsNowAfterTheDelayOrAtTheDate() throws Exception {
        // One hour ahead, so the dated call is still in the future when it is replayed.
        long at = System.currentTimeMillis() + 3600000;
        saveCall(1, new DataForCall("Ann", "111", "", "", true, true, false, 0));
        saveCall(2, new DataForCall(" ", "222", "", "", true, true, false, 30));
        // "Call 3" holds a single byte, not a serialized object, so the list skips it and shows
        // three rows for numbers 1 to 4.
        try (FileOutputStream unreadable = RuntimeEnvironment.getApplication().openFileOutput("Call 3", 0)) {
            unreadable.write(1);
        }
        saveCall(4, new DataForCall("Dan", "444", "", "", true, true, true, at));
        prefs().edit().putInt("last", 4).commit();
        Activity saved = follow(Robolectric.setupActivity(ActivityFirst.class), R.id.last);

        ListView list = saved.findViewById(R.id.mobile_list);
        // Rows run newest first, from "last" (4) down to 1, and the blank name " " is shown as
        // "Private number".
        String[] rows = {"Dan 444", "Private number 222", "Ann 111"};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i], ((TextView) row.findViewById(R.id.name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.number)).getText());
        }

        ScheduledAlarm date = callAgain(list, 0);
        assertEquals(at, date.getTriggerAtMs());
        assertEquals(4, callNo(date));
        ScheduledAlarm delay = callAgain(list, 1);
        // Call 2 has a 30-second delay, so the alarm lands about 30000 ms after now; the 2000 ms
        // tolerance covers the time spent since the click.
        assertEquals(System.currentTimeMillis() + 30000, delay.getTriggerAtMs(), 2000);
        assertEquals(2, callNo(delay));
        // Call 1 has neither a delay nor a date, so it starts ActivityFinalCall immediately with
        // call number 1 instead of setting an alarm.
        callAgain(list, 2);
        Intent now = next(saved);
        assertEquals(ActivityFinalCall.class.getName(), now.getComponent().getClassName());
        assertEquals(1, now.getIntExtra("call", 0));
    }

    @Test
    public void pastDateShowsOnlyDetailsAndNoSavedCallsLeadsToANewCall() throws Exception {
        // With no "last" value the list shows "No saved calls". Its positive button finishes this
        // screen and opens the new-call editor, once the looper runs the click.
        Activity empty = Robolectric.setupActivity(ActivitySaved.class);
        AlertDialog none = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("No saved calls", shadowOf(none).getTitle());
        none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ActivityCustomizingCall.class.getName(), next(empty).getComponent().getClassName());
        assertTrue(empty.isFinishing());

        // A date one minute in the past: the details dialog still opens, titled "DETAILS", but its
        // call-again button is gone.
        saveCall(1, new DataForCall("Eve", "555", "", "", true, true, true, System.currentTimeMillis() - 60000));
        prefs().edit().putInt("last", 1).commit();
        AlertDialog past = details((ListView) Robolectric.setupActivity(ActivitySaved.class).findViewById(R.id.mobile_list), 0);
        assertEquals("DETAILS", shadowOf(past).getTitle());
        assertEquals(View.GONE, past.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }
}
