/*
 * Checks FileNameUtils against a temporary folder: checkFileName returns -1 for an empty name, -2
 * when a dot-prefixed lock file exists and 0 for any other name, even one already in use, and
 * findFreeName returns the first prefix plus number that is not in use.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/** The names that the save and share dialogs give, take and refuse. */
public class FileNameUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anEmptyNameIsFreeALockedNameIsBlockedAndAnyOtherIsTaken() throws Exception {
        String path = folder.getRoot().getPath();
        assertTrue(new File(path, "Pattern1.wav").createNewFile());
        assertTrue(new File(path, ".Pattern1.wav").createNewFile());
        assertTrue(new File(path, "Pattern2.wav").createNewFile());

        assertEquals(-1, FileNameUtils.checkFileName("", path));
        // Pattern1 is refused because .Pattern1.wav exists.
        assertEquals(-2, FileNameUtils.checkFileName("Pattern1", path));
        // Pattern2 is accepted even though Pattern2.wav exists, so an existing name is overwritten
        // rather than refused.
        assertEquals(0, FileNameUtils.checkFileName("Pattern2", path));
        // Pattern1 and Pattern2 are in use, so the first free number is 3.
        assertEquals("Pattern3.wav", FileNameUtils.findFreeName("Pattern", path));
        assertEquals("Sample1.wav", FileNameUtils.findFreeName("Sample", path));
    }
}
