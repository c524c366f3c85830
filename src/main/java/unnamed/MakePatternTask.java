/*
 * Builds one looping sample buffer from the pads' sounds and the hit times recorded for each pad.
 * A first pass over the pads fixes the channel count, and the buffer is sized from it. A second
 * pass mixes every hit into that buffer with wraparound and clipping. The result goes to the
 * listener on the main thread.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Renders a recorded pattern on a worker thread: every pad hit adds that pad's sound, at its
 * volume, into a buffer of the recording's length, and the sum is handed to the listener.
 */
public class MakePatternTask extends AsyncTask<Void, Void, Boolean> {

    private final String logTag = "MakePatternTask";
    private final TrackPlayer[] tracks;
    private final HashMap<Number, ArrayList<Number>> noteTimes;
    private final long startTime;
    private final long recordingLength;
    /**
     * Starts as the playing pattern's count and is raised to 2 in doInBackground() if any hit pad
     * is stereo.
     */
    private int channels;
    /**
     * Null until doInBackground() runs; interleaved left and right samples when channels is 2.
     */
    private short[] pattern;
    public TrackRecorder listener = null;

    /**
     * stereo is the channel count of the pattern that plays (1 if none does); the result is
     * stereo when that is 2 or when a pad that was hit is stereo.
     */
    public MakePatternTask(Context context, TrackPlayer[] tracks, HashMap<Number, ArrayList<Number>> noteTimes,
                           long startTime, long stopTime, long recordingLength, int stereo) {
        this.tracks = tracks;
        this.noteTimes = noteTimes;
        this.startTime = startTime;
        this.recordingLength = recordingLength;
        this.channels = stereo;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        RecordingOptions options = RecordingOptions.getInstance();
        ActivityStatus status = ActivityStatus.getInstance();
        SampleProcessor processor = SampleProcessor.getInstance();

        // Must finish before the buffer is allocated, because the buffer length and every hit
        // position scale with channels.
        for (int i = 0; i < tracks.length; i++) {
            if (isHit(i) && tracks[i].getChannelCount() == 2) {
                channels = 2;
            }
        }
        pattern = new short[options.millisToSamples(recordingLength, options.getSampleRate()) * channels];
        Log.i(logTag, logTag + " doInBackground() channels " + channels + " shorts " + pattern.length);

        for (int i = 0; i < tracks.length; i++) {
            // The empty-buffer check keeps the modulo below from dividing by zero.
            if (!isHit(i) || pattern.length == 0) {
                continue;
            }
            short[] sound = tracks[i].getSoundData();
            // Mono sounds are widened so that their frames line up with the interleaved stereo
            // buffer.
            if (channels == 2 && tracks[i].getChannelCount() != 2) {
                sound = processor.toStereo(sound);
            }
            float volume = status.getVolume(i);
            for (Number time : noteTimes.get(i)) {
                // the pattern loops, so a sound that runs past its end goes on at its start
                int position = options.millisToSamples(time.longValue() - startTime, options.getSampleRate()) * channels;
                for (int j = 0; j < sound.length; j++) {
                    int index = (position + j) % pattern.length;
                    int mixed = pattern[index] + (int) (sound[j] * volume);
                    // Clipping keeps overlapping hits from wrapping around; for example, 30000
                    // plus 10000 gives 40000, which is stored as 32767.
                    pattern[index] = (short) Math.max(-32768, Math.min(32767, mixed));
                }
            }
        }
        return true;
    }

    // a pad that has sound data and was hit during the recording
    private boolean isHit(int index) {
        // A missing track, a track without sound data and a pad with no hits are all skipped.
        return tracks[index] != null && tracks[index].getSoundData() != null && !noteTimes.get(index).isEmpty();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread, and the listener must be set before the task finishes.
        listener.notifyOfCreatePatternComplete(pattern, channels, recordingLength);
    }

    public void setListener(TrackRecorder listener) {
        this.listener = listener;
    }
}
