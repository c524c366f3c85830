/*
 * Marks a file as locked by creating an empty hidden companion file in the same folder. Unlocking
 * deletes that companion, and the state is checked by its presence alone.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * A file is locked while a hidden file of the same name, "." + name, stands beside it.
 */
public class FileLocker {

    public static boolean isLocked(File file) {
        return lockFile(file).exists();
    }

    public static void setLocked(File file, boolean locked) {
        File lock = lockFile(file);
        if (!locked) {
            // Deleting a lock that does not exist just returns false, which is ignored, so
            // unlocking twice is harmless.
            lock.delete();
            return;
        }
        try {
            // This returns false without error when the lock already exists, so locking twice
            // keeps one lock file.
            lock.createNewFile();
        } catch (IOException e) {
            Log.e("FileLocker", "FileLocker setLocked() failed for " + file);
        }
    }

    private static File lockFile(File file) {
        return new File(file.getParentFile(), "." + file.getName());
    }
}
