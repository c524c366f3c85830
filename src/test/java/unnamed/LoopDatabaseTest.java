/*
 * Tests LoopDatabase outside the activity: writing a pad's row and WAV file, reading them back,
 * refusing files that are missing or cannot be written, an empty slot, and WAV header checks.
 * setUp points the static ActivityMain.appContext at the Robolectric application and makes the
 * sounds folder, because the database writes its temp WAVs there.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pritavo.indigo.indigodrummachine.ActivityMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** The project database that keeps the pads between starts. */
@RunWith(RobolectricTestRunner.class)
public class LoopDatabaseTest {

    @Before
    public void setUp() {
        // LoopDatabase resolves its paths through ActivityMain, so the context must be set before
        // getInstance is used.
        ActivityMain.appContext = RuntimeEnvironment.getApplication();
        new File(ActivityMain.soundsDirectoryPath).mkdirs();
    }

    @Test
    public void aLoopIsWrittenWithItsRowAndReadBack() {
        short[] samples = {100, -200, 300, -400, 500};
        assertTrue(LoopDatabase.getInstance().addLoop(null, samples, 7, 5, 0, 1, 4, 0, 5, 22050, 226757, 1, 2,
                0.75f, 150, 9000, 30, 1));

        LoopDatabase db = LoopDatabase.getInstance();
        assertTrue(db.loadLoop(7));
        // A null path names the file after the slot, here 7.
        assertEquals("$temp-7.wav", db.getFileName());
        // The audio size is in bytes: 5 samples of 2 bytes each give 10.
        assertEquals(10, db.getAudioSize());
        assertEquals(22050, db.getPlayRate());
        assertEquals(0.75f, db.getVolume(), 0);
        assertEquals(150, db.getEffect1());
        assertEquals(4, db.getLoopPoint12());
        // 22 shorts are the 44-byte WAV header, which getSamples returns in front of the audio, so
        // the samples follow from index 22.
        assertEquals(22, db.getCutFirstShorts());
        short[] read = db.getSamples();
        assertArrayEquals(samples, Arrays.copyOfRange(read, db.getCutFirstShorts(), read.length));
    }

    @Test
    public void aLoopWhoseFileCannotBeWrittenOrIsGoneIsNotLoaded() {
        LoopDatabase db = LoopDatabase.getInstance();
        short[] samples = {1, 2, 3};
        // The path lies in a folder that does not exist, so the write fails, nothing is stored and
        // slot 8 cannot load.
        assertFalse(db.addLoop(ActivityMain.soundsDirectoryPath + "missing/8.wav", samples, 8, 3, 0, 0, 3, 0, 3,
                44100, 68, 1, 1, 1f, 100, 18000, 0, 1));
        assertFalse(db.loadLoop(8));

        assertTrue(db.addLoop(null, samples, 9, 3, 0, 0, 3, 0, 3, 44100, 68, 1, 1, 1f, 100, 18000, 0, 1));
        // Once the file of a stored row is deleted, loading that slot fails.
        assertTrue(new File(ActivityMain.soundsDirectoryPath, "$temp-9.wav").delete());
        assertFalse(db.loadLoop(9));
    }

    @Test
    public void aSlotWithNoRowHasNoAudio() {
        LoopDatabase db = LoopDatabase.getInstance();
        // A slot with no row still loads, and it reports -1 as its audio size.
        assertTrue(db.loadLoop(3));
        assertEquals(-1, db.getAudioSize());
    }

    @Test
    public void aHeaderWithAnotherBitDepthOrAnInconsistentByteRateIsRefused() throws IOException {
        LoopDatabase db = LoopDatabase.getInstance();
        // A valid 16-bit mono header returns its length, 44, with byte rate 44100 × 1 × 2 = 88200.
        assertEquals(44, db.readWavHeader(header(1, 44100, 88200, 16)));
        assertThrows(IOException.class, () -> db.readWavHeader(header(1, 44100, 44100, 8)));
        // 44100 does not equal rate × channels × bits / 8 for 16-bit mono, so the header is
        // refused.
        assertThrows(IOException.class, () -> db.readWavHeader(header(1, 44100, 44100, 16)));
    }

    private static ByteArrayInputStream header(int channels, int rate, int byteRate, int bits) {
        // Builds a 44-byte little-endian PCM header: RIFF size 36 for an empty data chunk, fmt
        // size 16, format 1, block align channels × bits / 8, and data size 0.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate).putInt(byteRate).putShort((short) (channels * bits / 8))
                .putShort((short) bits).put("data".getBytes()).putInt(0);
        return new ByteArrayInputStream(header.array());
    }
}
