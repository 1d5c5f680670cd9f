package us.mireria.fakecall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.ObjectOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Test helper: follows the intents the screens start, as Android would, and touches views. */
final class Screens {

    private Screens() {}

    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), 0);
    }

    /** The next activity the given one started, or the application (for services). */
    static Intent next(Context context) {
        return context instanceof Activity ? shadowOf((Activity) context).getNextStartedActivity()
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts, as Android would, the activity that this intent names. */
    static Activity open(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** Clicks a view of the screen, then opens the activity that the click started. */
    static Activity follow(Activity from, int id) throws ClassNotFoundException {
        from.findViewById(id).performClick();
        return open(next(from));
    }

    /** Stores a call as ActivityCustomizingCall2 does, under "Call n". */
    static void saveCall(int n, DataForCall call) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(RuntimeEnvironment.getApplication().openFileOutput("Call " + n, 0));
        out.writeObject(call);
        out.close();
    }

    static void touch(View view, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        idle();
    }

    /** Runs what the main thread has been handed (dialog buttons, posts from other threads). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next alarm the app set, as the phone's alarm service holds it. */
    static ScheduledAlarm nextAlarm() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }
}
