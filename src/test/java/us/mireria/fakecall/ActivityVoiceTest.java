/*
 * Tests of choosing a voice (ActivityVoice) and of recording one (DialogRecordVoice). Recordings
 * are empty files under the external Recordings folder, registered with Robolectric's media player
 * shadow so the screens can play them. The chosen recording ends up in the "voice" preference: a
 * file URI when picked from the list, a plain path when saved from the recorder. The recorder
 * numbers its takes from "lastvoice". BusyMicrophone replaces MediaRecorder.start so a test can
 * see how the recorder copes when recording cannot start.
 */
package us.mireria.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.mireria.fakecall.Screens.follow;
import static us.mireria.fakecall.Screens.next;
import static us.mireria.fakecall.Screens.open;
import static us.mireria.fakecall.Screens.prefs;

import android.Manifest;
import android.app.Activity;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ActivityVoiceTest {

    /** A recording the phone can play, as the media player of a device would. */
    private static File recording(String path) throws Exception {
        // mkdirs on the parent allows nested folders such as calls/, which the list must also
        // search.
        File file = new File(Environment.getExternalStorageDirectory(), "Recordings/" + path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Declares a 1000 ms duration and no preparation delay for this path, so the shadow player
        // can prepare and play the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file;
    }

    /** A microphone that another app holds: recording fails to start, as on a phone. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            // This exception is what the recorder sees on each attempt to start recording.
            throw new IllegalStateException("start failed");
        }
    }

    /**
     * Selects the row first, because Select stays disabled until a row is picked, then presses
     * Select.
     */
    private static void pick(Activity voice, int row) {
        shadowOf((ListView) voice.findViewById(R.id.mobile_list)).performItemClick(row);
        voice.findViewById(R.id.select).performClick();
    }

    @Test
    public void recordingsInAllSubfoldersListBeforeWithoutVoiceAndSelectStoresOne() throws Exception {
        File a = recording("a.3gp");
        File b = recording("calls/b.3gp");
        // notes.txt is not listed: only the two .3gp files appear, from the folder and its
        // subfolder, with "Without voice" as the last row.
        recording("notes.txt");
        Activity voice = Robolectric.setupActivity(ActivityVoice.class);
        ListView list = voice.findViewById(R.id.mobile_list);
        assertEquals(3, list.getCount());
        // The order of the two recordings follows the file listing, so they are compared as a set.
        assertEquals(Set.of("a.3gp", "b.3gp"), Set.of(list.getItemAtPosition(0), list.getItemAtPosition(1)));
        assertEquals("Without voice", list.getItemAtPosition(2));
        assertFalse(voice.findViewById(R.id.select).isEnabled());

        // Maps row 0 back to its file, whichever order the listing produced.
        File first = list.getItemAtPosition(0).equals("a.3gp") ? a : b;
        pick(voice, 0);
        assertEquals(Uri.fromFile(first).toString(), prefs().getString("voice", null));
        assertTrue(voice.isFinishing());

        // The last row, "Without voice", stores an empty string and shows the "No voice" toast.
        pick(Robolectric.setupActivity(ActivityVoice.class), 2);
        assertEquals("", prefs().getString("voice", null));
        assertEquals("No voice", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newRecordingAsksForTheMicrophoneThenOpensTheRecorder() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "Recordings").mkdirs();
        Activity voice = Robolectric.setupActivity(ActivityVoice.class);
        voice.findViewById(R.id.newrec).performClick();
        // The click asks for permissions, RECORD_AUDIO first. They are granted in the shadow app
        // before the result is delivered, so the activity's own permission checks pass; each 0 in
        // the results array is PERMISSION_GRANTED.
        String[] asked = shadowOf(voice).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        voice.onRequestPermissionsResult(3, asked, new int[]{0, 0, 0});
        assertEquals(DialogRecordVoice.class.getName(), next(voice).getComponent().getClassName());
    }

    @Test
    public void withoutRecordingsTheRecorderOpensAndSaveStoresTheNextNumberedTake() throws Exception {
        // Starting from 4, the next take is recording4.3gp, and saving it raises the count to 5.
        prefs().edit().putInt("lastvoice", 4).commit();
        Activity voice = Robolectric.setupActivity(ActivityVoice.class);
        // With no Recordings folder, the voice screen finishes at once and starts the recorder,
        // which open then builds.
        assertTrue(voice.isFinishing());
        Activity recorder = open(next(voice));
        View record = recorder.findViewById(R.id.button1), play = recorder.findViewById(R.id.button2);
        assertEquals(View.INVISIBLE, play.getVisibility());
        // The first click starts recording and the second stops it; only after that does the play
        // button appear.
        record.performClick();
        record.performClick();
        assertEquals(View.VISIBLE, play.getVisibility());
        // Registers the file the recorder wrote so it can be played; while it plays, the record
        // button is disabled.
        File take = recording("recording4.3gp");
        play.performClick();
        assertFalse(record.isEnabled());

        // Save (button3) goes back to ActivityVoice and stores the take's file path, not a URI.
        assertTrue(follow(recorder, R.id.button3) instanceof ActivityVoice);
        assertEquals(take.getPath(), prefs().getString("voice", null));
        assertEquals(5, prefs().getInt("lastvoice", 0));
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aRecordingThatCannotStartLeavesNothingToSave() {
        Activity recorder = Robolectric.setupActivity(DialogRecordVoice.class);
        View record = recorder.findViewById(R.id.button1);
        // Both clicks go through the failing start, so nothing is recorded and the save button
        // (button3) stays invisible.
        record.performClick();
        record.performClick();
        assertEquals(View.INVISIBLE, recorder.findViewById(R.id.button3).getVisibility());
    }
}
