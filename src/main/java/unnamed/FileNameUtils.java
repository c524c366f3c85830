/*
 * Adds, strips and checks the ".wav" ending of file names. It also finds the first numbered free
 * name in a folder and rejects empty names and names of locked files.
 */
package unnamed;

import java.io.File;

/**
 * Names of the WAV files in Beats/ and Sounds/.
 */
public class FileNameUtils {

    private static final String ENDING = ".wav";

    public static String cutFileEnding(String name) {
        // For example, "Beat.wav" becomes "Beat" and "Beat" stays "Beat". Only the exact lowercase
        // ending is cut.
        return name.endsWith(ENDING) ? name.substring(0, name.length() - ENDING.length()) : name;
    }

    public static String addFileEnding(String name) {
        return name + ENDING;
    }

    /**
     * The first kind + N + ".wav", N from 1, that the folder does not hold, e.g. "Pattern1.wav".
     */
    public static String findFreeName(String kind, String folder) {
        int number = 1;
        // For example, with Pattern1.wav and Pattern2.wav present and Pattern3.wav absent, this
        // stops at 3.
        while (new File(folder, addFileEnding(kind + number)).exists()) {
            number++;
        }
        return addFileEnding(kind + number);
    }

    /**
     * -1 for an empty name, -2 for the name of a locked file in the folder, 0 otherwise.
     */
    public static int checkFileName(String name, String folder) {
        if (name == null || name.isEmpty()) {
            return -1;
        }
        // The ending is stripped and added again, so "Beat" and "Beat.wav" check the same file.
        if (FileLocker.isLocked(new File(folder, addFileEnding(cutFileEnding(name))))) {
            return -2;
        }
        return 0;
    }
}
