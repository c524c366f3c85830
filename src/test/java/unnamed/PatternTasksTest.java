/*
 * Builds pads whose sound, channel count and unit volume are set directly, then runs
 * MakePatternTask or MergePatternsTask by calling doInBackground on the test thread and reads the
 * private result field back. The tests pin how hit times become sample offsets in a rendered
 * pattern, with wrapping and clamping, and how a recorded pattern is fitted to the old one's
 * length.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pritavo.indigo.indigodrummachine.ActivityMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** Rendering a recorded pattern from the pads and merging it into the pattern that plays. */
@RunWith(RobolectricTestRunner.class)
public class PatternTasksTest {

    @Before
    public void setUp() {
        ActivityMain.appContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aRenderedPatternPlacesEachHitWrapsPastTheEndAndClamps() throws Exception {
        TrackPlayer[] tracks = new TrackPlayer[12];
        tracks[0] = pad(0, 1, filled(10, 1000));
        tracks[1] = pad(1, 1, filled(60, 30000));
        tracks[2] = pad(2, 1, filled(10, 30000));
        tracks[3] = pad(3, 1, filled(10, 555));
        HashMap<Number, ArrayList<Number>> noteTimes = new HashMap<>();
        for (int i = 0; i < 12; i++) {
            noteTimes.put(i, new ArrayList<Number>());
        }
        // Pad 0 hits at the start time 5000, so its ten samples land at 0–9; pads 1 and 2 hit 1 ms
        // later, which the expected array places at sample 44 of the 88.
        noteTimes.get(0).add(5000L);
        noteTimes.get(1).add(5001L);
        noteTimes.get(2).add(5001L);

        MakePatternTask task = new MakePatternTask(null, tracks, noteTimes, 5000, 5002, 2, 1);
        task.doInBackground();

        short[] pattern = (short[]) get(task, "pattern");
        assertEquals(88, pattern.length);
        short[] expected = new short[88];
        // Pad 1's 60 samples from 44 run past 88 and wrap: 44 fit before the end and 16 land at
        // 0–15, so 0–9 hold 1000 + 30000 and 10–15 hold 30000.
        Arrays.fill(expected, 0, 10, (short) 31000);
        Arrays.fill(expected, 10, 16, (short) 30000);
        // Pads 1 and 2 overlap at 44–53: 30000 + 30000 clamps to 32767 instead of wrapping to a
        // negative short.
        Arrays.fill(expected, 44, 54, (short) 32767);
        Arrays.fill(expected, 54, 88, (short) 30000);
        assertArrayEquals(expected, pattern);
    }

    @Test
    public void aStereoPadMakesTheRenderedPatternStereo() throws Exception {
        TrackPlayer[] tracks = new TrackPlayer[12];
        tracks[0] = pad(0, 2, new short[]{1, 2});
        tracks[1] = pad(1, 1, new short[]{3});
        HashMap<Number, ArrayList<Number>> noteTimes = new HashMap<>();
        for (int i = 0; i < 12; i++) {
            noteTimes.put(i, new ArrayList<Number>());
        }
        noteTimes.get(0).add(0L);
        noteTimes.get(1).add(1L);

        MakePatternTask task = new MakePatternTask(null, tracks, noteTimes, 0, 2, 2, 1);
        task.doInBackground();

        short[] pattern = (short[]) get(task, "pattern");
        assertEquals(2, get(task, "channels"));
        // One stereo pad makes the whole pattern stereo, so 88 frames become 176 interleaved
        // shorts, and the mono hit at frame 44 fills both channels at 88 and 89.
        assertEquals(176, pattern.length);
        assertEquals(1, pattern[0]);
        assertEquals(2, pattern[1]);
        assertEquals(3, pattern[88]);
        assertEquals(3, pattern[89]);
    }

    @Test
    public void mergingFitsTheNewPatternToTheOldOneInAllThreeLengthCases() throws Exception {
        // Old samples are scaled from 1000 to 900 and recorded ones added on top; in all three
        // cases the first two results hold only the scaled old pattern.
        short[] same = merge(filled(6, 1000), filled(6, 10), 1000, 1000);
        assertArrayEquals(new short[]{900, 900, 910, 910, 910, 910}, same);

        // Old is 2000 ms and new 1000 ms, so only four recorded samples are kept and tiled twice
        // over the eight old ones.
        short[] oldLonger = merge(filled(8, 1000), new short[]{1, 2, 3, 4, 5, 6, 7, 8}, 2000, 1000);
        assertArrayEquals(new short[]{900, 900, 903, 904, 901, 902, 903, 904}, oldLonger);

        // New is twice as long, so the old pattern is tiled to 100, 200, 100, 200 before scaling
        // to 90, 180.
        short[] newLonger = merge(new short[]{100, 200}, new short[]{1, 2, 3, 4}, 1000, 2000);
        assertArrayEquals(new short[]{90, 180, 93, 184}, newLonger);
    }

    private static short[] merge(short[] old, short[] recorded, long oldMillis, long newMillis) throws Exception {
        MergePatternsTask task = new MergePatternsTask(null, old, recorded, oldMillis, 1, 1, newMillis, 0);
        task.doInBackground();
        return (short[]) get(task, "oldPattern");
    }

    private static TrackPlayer pad(int index, int channels, short[] sound) throws Exception {
        ActivityStatus.getInstance().setVolume(index, 1f);
        // Sound and channel count are replaced by reflection, so each pad plays exactly the
        // samples the test gives.
        TrackPlayer pad = new TrackPlayer(index);
        set(pad, "soundData", sound);
        set(pad, "channelCount", channels);
        return pad;
    }

    private static short[] filled(int length, int value) {
        short[] samples = new short[length];
        Arrays.fill(samples, (short) value);
        return samples;
    }

    private static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
