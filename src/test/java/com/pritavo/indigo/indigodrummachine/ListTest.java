/*
 * Drives the sample list and the beat list of the running activity. Each test writes WAV files
 * into the sounds or beats folder, opens a list, clicks or long-presses its rows, and checks
 * files, views and what ShadowStaticAudioTrack recorded as played. options long-presses the first
 * row and clicks one entry of the dialog that opens, and shareFirstRowAs builds on it to fill in
 * the rename dialog and inspect the intent that is sent. ramp gives samples that all differ, so
 * indexOfMiddle can show whether playback started at the first sample.
 */
package com.pritavo.indigo.indigodrummachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

/** The sample list and the beat list. */
public class ListTest extends AppTest {

    @Test
    public void aLoadedSoundPlaysOnThePadAndOkOrTheLeftTitleClosesTheMenu() throws Exception {
        start(true);
        // Values run 0 to 8819 and all differ, so the middle sample 4410 matches at only one
        // position.
        short[] newest = ramp(8820);
        // The last writeWav argument decides row order: in every test here the file written with
        // the larger value is expected as the first row.
        writeWav(new File(sounds, "newest.wav"), newest, 22050, 2);

        // The list is opened for pad 5, and that is the pad that OK loads the sound onto below.
        RecyclerView list = openSampleList(5);
        // The pad table is hidden while the list covers it.
        assertEquals(View.INVISIBLE, view(R.id.table).getVisibility());
        View row = list.getChildAt(0);
        assertEquals("newest", title(row));
        // Clicking a row previews it, and a middle index of 8820 / 2 = 4410 shows the preview
        // began at sample 0 with nothing cut or shifted.
        assertEquals(newest.length / 2, indexOfMiddle(hear(() -> click(row)), newest));
        // The preview plays at the file's own rate of 22050 rather than a fixed output rate.
        assertEquals(22050, lastTrack().getSampleRate());

        // OK loads the row's sound onto the pad the list was opened for, closes the list and shows
        // the table again.
        click(row.findViewById(R.id.okLoad));
        assertEquals(View.VISIBLE, view(R.id.table).getVisibility());
        assertFalse(view(R.id.titleright_3).isActivated());
        assertTrue(holds(touchAndHear(pad(5)), newest));

        // The left title closes the menu that titleright_3 activated.
        click(view(R.id.titleright_3));
        assertTrue(view(R.id.titleright_3).isActivated());
        click(view(R.id.titleleft));
        assertFalse(view(R.id.titleright_3).isActivated());
    }

    @Test
    public void aLongPressOnASoundLocksDeletesUnlockedOnlySharesAndDismisses() throws Exception {
        start(true);
        // first gets the larger ordering value, so it is row 0 and second is row 1.
        File first = writeWav(new File(sounds, "first.wav"), toneSamples(4410), 2);
        File second = writeWav(new File(sounds, "second.wav"), toneSamples(4410), 1);
        RecyclerView list = openSampleList(0);

        options(list, R.id.lock);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.lock).getVisibility());
        // A locked row survives delete, and its file stays on disk.
        options(list, R.id.delete);
        assertTrue(first.exists());
        // A second lock click unlocks, so the delete that follows removes both the file and the
        // row, and second moves up to row 0.
        options(list, R.id.lock);
        options(list, R.id.delete);
        assertFalse(first.exists());
        assertEquals("second", title(list.getChildAt(0)));

        shareFirstRowAs(list, "renamed", new File(sounds, "renamed.wav"));
        // Sharing renames the file in place, so the old name no longer exists.
        assertFalse(second.exists());

        // A click on the dialog's bg view dismisses the dialog without any other action.
        assertFalse(options(list, R.id.bg).isShowing());
    }

    @Test
    public void theBeatListShowsBeatsNewestFirstColouredByDateAndLoopsTheTappedOne() throws Exception {
        start(true);
        short[] newest = ramp(44100);
        // A bundled beat gives real audio for the second row.
        short[] older = wavSamples(new File(beats, "nyc_loop_84_bpm_eisenhauerbeats.wav"));
        writeWav(new File(beats, "newest.wav"), newest, 5);
        writeWav(new File(beats, "older.wav"), older, 1);

        click(view(R.id.openPatternList));
        assertEquals(View.VISIBLE, view(R.id.slidingLayer1).getVisibility());
        RecyclerView list = beatList();
        assertEquals("newest", title(list.getChildAt(0)));
        assertEquals("older", title(list.getChildAt(1)));
        // The circle colour depends on the file's ordering value: green for the newest, another
        // colour for the older one.
        assertEquals(ContextCompat.getColor(activity, R.color.s3_green_1), circleColour(list.getChildAt(0)));
        assertEquals(ContextCompat.getColor(activity, R.color.s4_a2), circleColour(list.getChildAt(1)));

        // Tapping a beat starts it from its first sample, as the middle index 44100 / 2 shows.
        assertEquals(newest.length / 2, indexOfMiddle(hear(() -> click(list.getChildAt(0))), newest));
        assertTrue(list.getChildAt(0).isSelected());
        // A second tap on the playing row deselects it and stops playback, so the play/stop button
        // loses its hover state.
        click(list.getChildAt(0));
        assertFalse(list.getChildAt(0).isSelected());
        assertFalse(view(R.id.patternStopPlay).isHovered());

        // Tapping another row switches playback to it, and only the tapped row stays selected.
        assertTrue(holds(hear(() -> click(list.getChildAt(1))), older));
        assertTrue(holds(hear(() -> click(list.getChildAt(0))), newest));
        assertTrue(list.getChildAt(0).isSelected());
        assertFalse(list.getChildAt(1).isSelected());

        // openPatternList toggles the sliding layer, so a second click hides it.
        click(view(R.id.openPatternList));
        assertEquals(View.GONE, view(R.id.slidingLayer1).getVisibility());

        // With the beats folder gone the list opens empty instead of failing.
        deleteTree(beats);
        click(view(R.id.openPatternList));
        assertEquals(0, beatList().getChildCount());
    }

    @Test
    public void aLongPressOnABeatLocksDeletesUnlockedOnlySharesAndDismisses() throws Exception {
        start(true);
        File first = writeWav(new File(beats, "first.wav"), toneSamples(4410), 2);
        File second = writeWav(new File(beats, "second.wav"), toneSamples(4410), 1);
        click(view(R.id.openPatternList));
        RecyclerView list = beatList();

        options(list, R.id.lock);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.lock).getVisibility());
        // Unlike the sample list, the beat options dialog stays open after a refused delete.
        Dialog stays = options(list, R.id.delete);
        assertTrue(first.exists());
        assertTrue(stays.isShowing());
        // FLAG_NOT_FOCUSABLE is clear, so the dialog can take input and its lock view can be
        // clicked.
        assertEquals(0, stays.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Unlocking goes through the dialog that is still showing rather than a new long-press.
        click(stays.findViewById(R.id.lock));
        options(list, R.id.delete);
        assertFalse(first.exists());
        assertEquals("second", title(list.getChildAt(0)));

        shareFirstRowAs(list, "renamed", new File(beats, "renamed.wav"));
        assertFalse(second.exists());

        assertFalse(options(list, R.id.bg).isShowing());
    }

    /** Long-presses the first row and clicks the view of the options dialog. */
    private Dialog options(RecyclerView list, int viewId) {
        // Always acts on row 0, so each call works on whatever row is currently first.
        list.getChildAt(0).performLongClick();
        // dialogWith finds the dialog that contains the given view, which tells apart the options
        // dialog and the rename dialog.
        Dialog options = dialogWith(viewId);
        // The dialog is returned so callers can check whether the click left it showing.
        click(options.findViewById(viewId));
        return options;
    }

    /**
     * Picks share in the options dialog, enters name in the rename dialog, confirms it, and checks
     * that the file now at renamed is offered through a chooser.
     */
    private void shareFirstRowAs(RecyclerView list, String name, File renamed) {
        options(list, R.id.share);
        // The rename dialog is identified by its heading view.
        AlertDialog rename = (AlertDialog) dialogWith(R.id.textView_Heading);
        ((EditText) rename.findViewById(R.id.editText)).setText(name);
        click(rename.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(renamed.exists());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + renamed), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Samples that all differ, so that a shift shows. */
    private static short[] ramp(int count) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            // The cast wraps values above 32767 to negative numbers, but they stay distinct as
            // long as count is at most 65536.
            samples[i] = (short) i;
        }
        return samples;
    }

    /**
     * Throws IndexOutOfBoundsException when no track has been played yet.
     */
    private static AudioTrack lastTrack() {
        return ShadowStaticAudioTrack.played.get(ShadowStaticAudioTrack.played.size() - 1).track;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private static int circleColour(View row) {
        // Reads the pixel at (10, 10) of the bitmap behind the circle, which requires the
        // background to be a RoundedBitmapDrawable.
        return ((RoundedBitmapDrawable) row.findViewById(R.id.circle).getBackground()).getBitmap().getPixel(10, 10);
    }
}
