/*
 * Tests a pad's sound: a pad seeded through LoopDatabase before start plays its samples, an empty
 * pad opens the recorder overlay, a recording made onto a pad survives a restart, and saving
 * writes a pad's sound into the sounds folder. The tests drive the activity with touches and
 * clicks, then wait on files, toasts and background threads with waitUntil and waitForSaved.
 * saveAs enters save mode and names the sound for one pad.
 */
package com.pritavo.indigo.indigodrummachine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import unnamed.LoopDatabase;
import unnamed.VoiceRecorder;

/** A pad's sound, recording onto a pad, saving a pad's sound. */
public class PadTest extends AppTest {

    @Test
    public void aFilledPadPlaysItsSoundAndAnEmptyPadOpensTheRecorder() throws Exception {
        // Marks the app as already run with a stored versionCode, so this start loads pads from
        // the database rather than taking the first-run path.
        app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("firstrun", false).putInt("versionCode", 22).commit();
        sounds.mkdirs();
        short[] kept = toneSamples(8820);
        // Seeds slot 3 with kept before the activity starts, so pad 3 gets its sound from the
        // database row.
        LoopDatabase.getInstance().addLoop(null, kept, 3, kept.length, 0, 0, kept.length, 0, kept.length,
                44100, 200000, 1, 1, 1f, 100, 18000, 0, 1);
        start(true);

        assertTrue(holds(touchAndHear(pad(3)), kept));

        // Touching a pad with no sound opens the recording overlay and activates the record title.
        touch(pad(4));
        assertEquals(View.VISIBLE, view(R.id.recordVoiceOverlay).getVisibility());
        assertTrue(view(R.id.titleright_2).isActivated());

        // The recorder runs on its own thread, so destroying the activity must end it, and
        // waitUntil polls until it has.
        VoiceRecorder recorder = voiceRecorder();
        controller.pause().stop().destroy();
        waitUntil("the recorder ends", () -> !recorder.isAlive());
    }

    @Test
    public void aSampleRecordedOntoAPadPlaysFromThatPadAlsoAfterARestart() throws Exception {
        // frames wait for the looper's clock, since the pad wobbles and the overlay turns without end
        ShadowChoreographer.setPaused(true);
        start(true);
        // The record title enters record mode, so the next pad touch records onto that pad.
        click(view(R.id.titleright_2));
        touch(pad(2));
        View overlay = view(R.id.recordVoiceOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Starts recording, lets 300 ms of real time and 1000 ms of looper time pass so samples
        // arrive, then stops.
        touch(view(R.id.recordReadyLayout_text));
        sleep(300);
        idle(1000);
        touch(view(R.id.recordVoiceLayout_text));
        // The recording is kept under a name made from the pad index, here 2.
        File kept = new File(sounds, "$temp-2.wav");
        waitForSaved(kept);
        waitUntil("the overlay closes", () -> overlay.getVisibility() == View.GONE);
        assertTrue(isTone(touchAndHear(pad(2))));

        // After a restart the pad still plays the tone, so the recording was stored and reloaded.
        restart();
        assertTrue(isTone(touchAndHear(pad(2))));
    }

    @Test
    public void savingAPadWritesItsSoundToSoundsUnderTheNextFreeNameAndRefusesALockedName() throws Exception {
        start(true);
        File saved = new File(sounds, "Sample1.wav");

        // An empty name makes the save pick the next free name, Sample1, while the folder has none
        // yet.
        saveAs(0, "");
        waitForSaved(saved);
        // Pad 0 holds bass_1 after a first start, as StartTest.FIRST_SOUNDS lists.
        short[] sound = wavSamples(new File(sounds, "bass_1.wav"));
        assertTrue(holds(wavSamples(saved), sound));

        RecyclerView list = openSampleList(2);
        assertTrue(holds(hear(() -> click(list.getChildAt(0).findViewById(R.id.okLoad))), sound));

        // A dot-prefixed file locks the name Sample1 for later saves.
        assertTrue(new File(sounds, ".Sample1.wav").createNewFile());
        saveAs(1, "Sample1");
        waitUntil("the refusal", () -> "Sorry! Name is blocked!".equals(ShadowToast.getTextOfLatestToast()));
        // The refused save left the earlier Sample1.wav unchanged.
        assertTrue(holds(wavSamples(saved), sound));
    }

    /**
     * titleright_1 enters save mode, and touching pad then opens the name dialog for that pad.
     */
    private void saveAs(int pad, String name) {
        click(view(R.id.titleright_1));
        touch(pad(pad));
        AlertDialog dialog = (AlertDialog) dialogWith(R.id.editText);
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
