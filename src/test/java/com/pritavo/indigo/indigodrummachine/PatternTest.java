/*
 * Tests pattern recording and the play/stop button. recordPattern and keepPattern from AppTest
 * record hits on the pads and keep or discard the result. The tests then check the kept WAV in the
 * beats folder, the samples heard, and the hover state of the play/stop button. scaled reproduces
 * the 0.8 volume that a newly loaded pad plays at, so pad sounds can be found inside the recorded
 * mix.
 */
package com.pritavo.indigo.indigodrummachine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

/** Recording a pattern, play and stop. */
public class PatternTest extends AppTest {

    @Test
    public void aRecordedPatternLoopsTheHitPadsAndIsKeptAsPatternNOrDiscarded() throws Exception {
        start(true);

        short[] pattern = recordPattern();
        // The pattern is 44100 samples long, so dividing a match index by 22050 tells which half
        // it falls in.
        assertEquals(44100, pattern.length);
        // bass_1 starts in the first half and bass_2 in the second half, at the pad volume of 0.8.
        assertEquals(0, indexOfMiddle(pattern, scaled(wavSamples(new File(sounds, "bass_1.wav")))) / 22050);
        assertEquals(1, indexOfMiddle(pattern, scaled(wavSamples(new File(sounds, "bass_2.wav")))) / 22050);
        // Samples 9000 to 21999 must be silent, between the two hits.
        for (int i = 9000; i < 22000; i++) {
            assertEquals(0, pattern[i]);
        }
        File first = keepPattern("Pattern1.wav");
        assertArrayEquals(pattern, wavSamples(first));
        // Keeping the pattern also starts it playing.
        assertTrue(view(R.id.patternStopPlay).isHovered());

        recordPattern();
        // Deleting discards the recording, so Pattern2.wav is never written and the name stays
        // free for the next kept pattern.
        click(dialogWith(R.id.delete).findViewById(R.id.delete));
        idle(500);
        assertFalse(new File(beats, "Pattern2.wav").exists());

        recordPattern();
        File merged = keepPattern("Pattern2.wav");
        // The next kept pattern has the same file size as the first but different samples.
        assertEquals(first.length(), merged.length());
        assertFalse(Arrays.equals(wavSamples(first), wavSamples(merged)));
    }

    @Test
    public void playStopStopsThePatternThatPlaysAndPlayResumesTheLastOne() throws Exception {
        start(true);
        View play = view(R.id.patternStopPlay);
        // With nothing played yet, play does nothing and the button stays unhovered.
        touch(play);
        assertFalse(play.isHovered());

        short[] beat = toneSamples(44100);
        writeWav(new File(beats, "beat.wav"), beat, 3);
        click(view(R.id.openPatternList));
        RecyclerView list = beatList();
        assertTrue(holds(hear(() -> click(list.getChildAt(0))), beat));
        click(view(R.id.openPatternList));

        // The first touch stops the beat started from the list, and the second plays that same
        // beat again.
        touch(play);
        assertFalse(play.isHovered());
        assertTrue(holds(hear(() -> touch(play)), beat));
        assertTrue(play.isHovered());
    }

    @Test
    public void aKeptPatternPlaysBackFromTheBeatList() throws Exception {
        start(true);
        short[] pattern = recordPattern();
        keepPattern("Pattern1.wav");
        click(view(R.id.openPatternList));
        RecyclerView list = beatList();
        // The row title is the file name without .wav.
        assertEquals("Pattern1", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // the kept pattern plays as the first row: a tap stops it, the next loads it from its file
        click(list.getChildAt(0));
        assertTrue(holds(hear(() -> click(list.getChildAt(0))), pattern));
    }

    /** The samples at the volume that a newly loaded pad plays them with. */
    private static short[] scaled(short[] samples) {
        short[] scaled = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            // Multiplies by 0.8 and truncates toward zero, so 1001 becomes 800 and -1001 becomes
            // -800.
            scaled[i] = (short) (int) (samples[i] * 0.8f);
        }
        return scaled;
    }
}
