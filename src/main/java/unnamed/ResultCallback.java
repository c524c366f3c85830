/*
 * Callback that reports whether a file was written and gives its path.
 */
package unnamed;

/**
 * Told by SaveAndShareBeatHandler whether a file was written, and where.
 */
public interface ResultCallback {

    void onResult(boolean succeeded, String filePath);
}
