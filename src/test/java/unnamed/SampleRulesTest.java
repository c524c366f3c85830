/*
 * Tests that pin the sample arithmetic of the LoopLengthCalculator, SampleProcessor and
 * RecordingOptions singletons on small arrays whose every expected value can be traced by hand.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritavo.indigo.indigodrummachine.ActivityMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the sample arithmetic that the pads and patterns rest on. */
@RunWith(RobolectricTestRunner.class)
public class SampleRulesTest {

    private SampleProcessor processor;

    @Before
    public void setUp() {
        ActivityMain.appContext = RuntimeEnvironment.getApplication();
        processor = SampleProcessor.getInstance();
    }

    @Test
    public void aTakeIsFittedToThePowerOfTwoStepOnItsSideOfTheThreshold() {
        LoopLengthCalculator calculator = LoopLengthCalculator.getInstance();
        // A take is fitted to the loop length times a power of two on its side of a threshold
        // between steps: 1700 rises to 2000, 1300 drops to 1000, 800 rises to 1000, 600 drops to
        // 500.
        assertEquals(2000, calculator.calculateLoopLength(1000, 1700));
        assertEquals(1000, calculator.calculateLoopLength(1000, 1300));
        assertEquals(1000, calculator.calculateLoopLength(1000, 800));
        assertEquals(500, calculator.calculateLoopLength(1000, 600));

        // checkExtraRound is true exactly where the take was rounded up, as for 1700 and 800.
        assertTrue(calculator.checkExtraRound(1000, 1700));
        assertFalse(calculator.checkExtraRound(1000, 1300));
        assertTrue(calculator.checkExtraRound(1000, 800));
        assertFalse(calculator.checkExtraRound(1000, 600));
    }

    @Test
    public void rotateTileAndTruncateMoveSamplesByTimeAndLength() {
        short[] samples = {1, 2, 3, 4};
        // The shift is the offset's share of the loop: 250 of 1000 ms moves four samples right by
        // one, and 1750 wraps to 750, a shift of three.
        assertArrayEquals(new short[]{4, 1, 2, 3}, processor.rotateByTiming(samples, 250, 1000, 1));
        assertArrayEquals(new short[]{2, 3, 4, 1}, processor.rotateByTiming(samples, 1750, 1000, 1));
        assertArrayEquals(samples, processor.rotateByTiming(samples, 0, 1000, 1));

        // Only whole copies are written: two copies fill eight slots and the ninth keeps its 9.
        assertArrayEquals(new short[]{1, 2, 3, 4, 1, 2, 3, 4, 9}, processor.tileInto(samples, new short[]{9, 9, 9, 9, 9, 9, 9, 9, 9}));

        // The expected results all start at the first sample, take the length given by the second
        // argument, and give the whole array when that length passes its end.
        assertArrayEquals(new short[]{1, 2}, processor.truncateToSegment(samples, 1, 2, 2));
        assertArrayEquals(new short[]{1, 2, 3}, processor.truncateToSegment(samples, 0, 3, 2));
        assertArrayEquals(samples, processor.truncateToSegment(samples, 0, 5, 2));
    }

    @Test
    public void mixingAndGainClampToTheShortRange() {
        short[] mixed = processor.mixIntoArray(null, new short[]{30000, 30000, 30000, -30000},
                new short[]{30000, 30000, 30000, -30000, 5}, 5, 1.0f, false);
        // Sums past the short range clamp to 32767 and -32768 instead of wrapping, and the first
        // two results keep the third array's values.
        assertArrayEquals(new short[]{30000, 30000, 32767, -32768, 30005}, mixed);

        short[] gained = processor.applyGain(new short[3], new short[]{20000, -20000, 100}, 2f);
        assertArrayEquals(new short[]{32767, -32768, 200}, gained);
        assertArrayEquals(new short[]{20000}, processor.applyGain(new short[1], new short[]{20000}, 1f));
    }

    @Test
    public void aSecondOfSixteenBitMonoIsTwoBytesASample() {
        // 44100 samples at two bytes each, one channel.
        assertEquals(88200, RecordingOptions.getInstance().millisToBytes(1000, 44100, 1));
    }

    @Test
    public void stereoRepeatsEachSampleForBothChannels() {
        assertArrayEquals(new short[]{5, 5, 7, 7}, processor.toStereo(new short[]{5, 7}));
    }
}
