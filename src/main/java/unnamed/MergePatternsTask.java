/*
 * Merges two sample patterns into one buffer on a background thread and hands the result to a
 * TrackRecorder. The constructor first brings both patterns to the same channel count.
 * doInBackground then picks one of three merge paths by comparing the two lengths in milliseconds.
 * Each path fits the new pattern to the old one's timing and mixes it in, leaving the merged
 * buffer in oldPattern. onPostExecute passes that buffer, its length in milliseconds and the
 * channel count to the listener set through setListener.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class MergePatternsTask  extends AsyncTask<Void, Void, Boolean> {

    private ActivityStatus activityStatus;
    private RecordingOptions recordingOptions;
    private Context context;
    private int bufferSize;
    private short[] newPattern = null;
    private short[] oldPattern = null;
    private long delayMillis;
    private long oldLengthMillis;
    private long newLengthMillis;
    private int sampleChannels;
    /**
     * Stays 1 unless the constructor sees a 2 among the channel flags; it is reported with the
     * merged buffer.
     */
    private int outputChannels = 1;
    public TrackRecorder listener = null;
    private final int stepCount = 12;
    /**
     * Gain given to applyGain for the old pattern only; the new pattern is mixed with 1.0f.
     */
    private float crossfadeRatio = 0.9f;
    private SampleProcessor patternUtils;
    private String logTag = "MergePatternsTask";

    /**
     * The channel flags are compared only with 1 and 2. If exactly one is 2, the other pattern
     * goes through toStereo; for example stereoO 1 and stereoN 2 converts oldPattern and sets
     * output to 2. Any other pair leaves both arrays as given.
     */
    public MergePatternsTask(Context context, short[] patternO, short[] patternN,
                             long lengthO_Millis, int stereoO, int stereoN,
                             long lengthN_Millis, long delay_Millis) {
        activityStatus = ActivityStatus.getInstance();
        recordingOptions = RecordingOptions.getInstance();
        // This value is used only as the last argument of rotateByTiming.
        sampleChannels = recordingOptions.getSampleRate();
        bufferSize = 20;
        this.patternUtils = SampleProcessor.getInstance();
        this.context = context;
        oldPattern = patternO;
        newPattern = patternN;
        Log.i(logTag, logTag+" MergePatternsTask() patternO "+oldPattern.length);
        Log.i(logTag, logTag+" MergePatternsTask() patternN "+newPattern.length);
        Log.i(logTag, logTag+" MergePatternsTask() lengthO_Millis "+lengthO_Millis);
        Log.i(logTag, logTag+" MergePatternsTask() lengthN_Millis "+lengthN_Millis);
        Log.i(logTag, logTag+" MergePatternsTask() stereoO "+stereoO);
        Log.i(logTag, logTag+" MergePatternsTask() stereoN "+stereoN);

        if (stereoO == 1 && stereoN == 2) {
            Log.i(logTag, logTag+" MergePatternsTask() patternO "+oldPattern.length);
            Log.i(logTag, logTag+" MergePatternsTask() patternO makeStereo ");
            oldPattern = patternUtils.toStereo(oldPattern);
            Log.i(logTag, logTag+" MergePatternsTask() patternO "+oldPattern.length);
            outputChannels = 2;
        }
        else if (stereoO == 2 && stereoN == 1) {
            Log.i(logTag, logTag+" MergePatternsTask() patternN "+newPattern.length);
            Log.i(logTag, logTag+" MergePatternsTask() patternN makeStereo ");
            newPattern = patternUtils.toStereo(newPattern);
            Log.i(logTag, logTag+" MergePatternsTask() patternN "+newPattern.length);
            outputChannels = 2;
        }
        else if (stereoO == 2 && stereoN == 2) {
            outputChannels = 2;
        }
        // doInBackground changes these three fields in place, so the values logged here are the
        // caller's inputs and not the final ones.
        oldLengthMillis = lengthO_Millis;
        newLengthMillis = lengthN_Millis;
        delayMillis = delay_Millis;
        Log.i(logTag, logTag+" MergePatternsTask() delay_MillisX "+delay_Millis);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i(logTag, logTag+" MergePatternsTask().onPreExecute()");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Log.v(logTag, " doInBackground()");

        SampleProcessor utils = SampleProcessor.getInstance();

        // no matter which case (lengthO/lengthN)
        // prepare earlier pattern
        oldPattern = utils.applyGain(oldPattern, oldPattern, crossfadeRatio);


        // The case is chosen by the lengths in milliseconds, not by the array sizes.
        if (oldLengthMillis == newLengthMillis) {
            Log.v(logTag, " doInBackground() lengthO_Millis == lengthN_Millis --> CASE 1 ");

            // consume only length of patternO
            if (newPattern.length > oldPattern.length) {
                // Keeps only the first oldPattern.length values so the new pattern is no longer
                // than the old one.
                short[] patternN_small = new short[oldPattern.length];
                System.arraycopy(newPattern, 0, patternN_small, 0, oldPattern.length);
                newPattern = patternN_small;
            }
            // rotate (or trim) patternN by the delay
            newPattern = utils.rotateByTiming(newPattern, delayMillis, oldLengthMillis, sampleChannels);

            // add
            Log.v(logTag, " doInBackground() CASE 1 - "
                    + "copyArrayIntoFinalArray(patternO) patternO.length "+oldPattern.length);
            // The mix length is oldPattern.length, so the result keeps the old pattern's size and
            // oldLengthMillis stays correct for it.
            oldPattern = utils.mixIntoArray(context, newPattern, oldPattern, oldPattern.length, 1.0f, false);
            Log.v(logTag, " doInBackground() CASE 1 - patternO "+oldPattern.length);
            Log.v(logTag, " doInBackground() CASE 1 - patternN "+newPattern.length);
        }
        else if (oldLengthMillis > newLengthMillis) {
            Log.v(logTag, " doInBackground() lengthO_Millis > lengthN_Millis --> CASE 2 "
                    + oldLengthMillis);
            Log.v(logTag, " doInBackground() CASE 2 "
                    + "lengthO_Millis "+oldLengthMillis);
            Log.v(logTag, " doInBackground() CASE 2 "
                    + "lengthN_Millis "+newLengthMillis);
            Log.v(logTag, " doInBackground() CASE 2 "
                    + "patternO.length "+oldPattern.length);
            Log.v(logTag, " doInBackground() CASE 2 "
                    + "patternN.length "+newPattern.length);
            Log.v(logTag, " doInBackground() CASE 2 "
                    + "delay_Millis "+delayMillis);

            // CASE: patternN is shorter, so it is repeated over the length of patternO
            // for example: N 1010, O 10101010
            int shortsPrelim_small = oldPattern.length;
            // Doubles the new length until another doubling would pass the old length. For old
            // 8000 and new 2000, newLengthMillis becomes 4000 and then 8000, and
            // shortsPrelim_small becomes a quarter of oldPattern.length.
            while(oldLengthMillis >= (newLengthMillis*2)) {
                newLengthMillis = (newLengthMillis * 2); // e.g. 2000 x2 = 4000
                // Integer division rounds down, so an old length of 10 gives 5 and then 2.
                shortsPrelim_small = shortsPrelim_small / 2; // 2^x (round down)
                Log.v(logTag, " doInBackground() CASE 2 - WHILE "
                        + "lengthN_Millis "+ newLengthMillis);
                Log.v(logTag, " doInBackground() CASE 2 - WHILE "
                        + "shortsPrelim_small "+ shortsPrelim_small);
            }
            // consume only same as shortsPrelim_small
            if (newPattern.length > shortsPrelim_small) {
                // Cuts the new pattern to the share of the old buffer that its original length
                // fills.
                short[] patternN_small = new short[shortsPrelim_small];
                System.arraycopy(newPattern, 0, patternN_small, 0, shortsPrelim_small);
                newPattern = patternN_small;
            }

            // repeat patternN over the length of patternO
            short[] patternN_long = new short[oldPattern.length];
            Log.v(logTag, " doInBackground() CASE 2 patternN copy Array in bigger Array");
            Log.v(logTag, " doInBackground() CASE 2 patternN "+newPattern.length);
            // The shortened new pattern fills a buffer the size of oldPattern, and the returned
            // array replaces that buffer.
            patternN_long = utils.tileInto(newPattern, patternN_long);
            Log.v(logTag, " doInBackground() CASE 2 patternN_long "+patternN_long.length);
            // rotate (or trim) longer pattern
            while (delayMillis > newLengthMillis){
                Log.v(logTag, " doInBackground() CASE 2 - "
                        + "delay_Millis > lengthN_Millis  --> make shorter "+delayMillis);
                // Brings the delay within one doubled length. With newLengthMillis 8000, a delay
                // of 9000 becomes 1000; a delay equal to 8000 stays as it is.
                delayMillis = (delayMillis - newLengthMillis);
            }
            Log.v(logTag, " doInBackground() CASE 2 delay_Millis "+delayMillis);
            // The timing passed here is the doubled newLengthMillis, which is the span of the
            // full-length buffer.
            patternN_long = utils.rotateByTiming(patternN_long, delayMillis, newLengthMillis, sampleChannels);

            // patternO is the outer structure, so patternO dominates
            oldPattern = utils.mixIntoArray(context, patternN_long, oldPattern, oldPattern.length, 1.0f, false);
        }
        else {
            Log.v(logTag, " doInBackground() lengthO_Millis < lengthN_Millis --> CASE 3");
            Log.v(logTag, " doInBackground() CASE 3 "
                    + "lengthO_Millis "+oldLengthMillis);
            Log.v(logTag, " doInBackground() CASE 3 "
                    + "lengthN_Millis "+newLengthMillis);
            Log.v(logTag, " doInBackground() CASE 3 "
                    + "patternO.length "+oldPattern.length);
            Log.v(logTag, " doInBackground() CASE 3 "
                    + "patternN.length "+newPattern.length);
            Log.v(logTag, " doInBackground() CASE 3 "
                    + "delay_Millis "+delayMillis);
            // Grows in step with oldLengthMillis, so it stays the sample count of the extended old
            // pattern.
            int shortsFinal = oldPattern.length;
            // Doubles the old length until it reaches the new one. For old 2000 and new 5000 it
            // goes to 4000 and then 8000, and shortsFinal becomes four times oldPattern.length.
            while (oldLengthMillis < newLengthMillis) {
                oldLengthMillis = (oldLengthMillis * 2); // 2^x
                shortsFinal = shortsFinal * 2; // 2^x
                Log.v(logTag, " doInBackground() CASE 3 - WHILE "
                        + "lengthO_Millis "+ oldLengthMillis);
                Log.v(logTag, " doInBackground() CASE 3 - WHILE "
                        + "shortsFinal "+ shortsFinal);
            }
            Log.v(logTag, " doInBackground() CASE 3 "
                    + "lengthO_Millis "+ oldLengthMillis);
            // consume only same as shortsFinal
            if (newPattern.length > shortsFinal) {
                // The new pattern cannot be longer than the extended buffer it is mixed into.
                short[] patternN_small = new short[shortsFinal];
                System.arraycopy(newPattern, 0, patternN_small, 0, shortsFinal);
                newPattern = patternN_small;
            }
            while (delayMillis > newLengthMillis){
                Log.v(logTag, " doInBackground() CASE 3 - "
                        + "delay_Millis > lengthN_Millis  --> make shorter "+delayMillis);
                // newLengthMillis is not changed in this case, so the delay is reduced against the
                // new pattern's own length.
                delayMillis = (delayMillis - newLengthMillis);
            }
            Log.v(logTag, " doInBackground() CASE 3 - "
                    + "delay_Millis "+delayMillis);
            // rotate (or trim) patternN
            Log.v(logTag, " doInBackground() CASE 3 reorderArrayRelativeToAbsoluteTiming(patternN)");
            // The rotation uses the new pattern's length in milliseconds, matching the array it
            // rotates.
            newPattern = utils.rotateByTiming(newPattern, delayMillis, newLengthMillis, sampleChannels);
            // repeat patternO over the extended length
            short[] patternO_long = new short[shortsFinal];
            Log.v(logTag, " doInBackground() CASE 3 patternO copy Array in bigger Array");
            Log.v(logTag, " doInBackground() CASE 3 patternO "+oldPattern.length);
            // The old pattern fills the extended buffer, whose size was set by the doubling loop.
            patternO_long = utils.tileInto(oldPattern, patternO_long);
            Log.v(logTag, " doInBackground() CASE 3 patternO_long "+patternO_long.length);
            Log.v(logTag, " doInBackground() CASE 3 copyArrayIntoExistingArray(patternN)");
            // The new pattern is mixed over the full extended buffer, which then becomes the
            // merged result held in oldPattern.
            patternO_long = utils.mixIntoArray(context, newPattern, patternO_long, patternO_long.length, 1.0f, false);
            oldPattern = patternO_long;
        }
        // Every path returns true, so onPostExecute never receives false from this method.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // AsyncTask runs this on the main thread after doInBackground, so the listener is called
        // there.
        notifyMergeDone(result);
    }

    protected void notifyMergeDone(Boolean result) {
        Log.i(logTag, logTag + " MakePattern.onPostExecute()");
        // The listener starts as null, so setListener must be called before the task finishes. The
        // length reported is oldLengthMillis, the length of the merged buffer, which case 3 has
        // doubled.
        listener.notifyMergeComplete(oldPattern, oldLengthMillis, outputChannels);
    }

    /**
     * Must run before the task ends, because notifyMergeDone calls the listener without a null
     * check.
     */
    public void setListener(TrackRecorder listener) {
        this.listener = listener;
    }
}
