/*
 * Transforms arrays of 16-bit samples held as short[]: it cuts and rotates them by timing values,
 * tiles or mixes one array into another, and runs Butterworth low- and high-pass filters; it also
 * scales by gain, fades the edges and doubles each sample. Callers get the one instance from
 * getInstance, and the filters read the sample rate from the RecordingOptions instance captured at
 * construction. mixIntoArray and toStereo both use the fields overAllIndex and totalLength as loop
 * cursor and bound, so calls on the shared instance must not overlap. Several methods modify their
 * argument in place, so callers should keep the returned reference.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

public class SampleProcessor {

    private static final String TAG_OperationsOnArray = "OperationsOnArray";

    private static SampleProcessor instance = null;
    /**
     * Loop cursor and bound shared by mixIntoArray and toStereo; each of those methods resets both
     * before its loop, so the values only mean something during a call.
     */
    private int overAllIndex, totalLength, sampleRate;
    /**
     * Source of the sample rate used by applyLowPass and applyHighPass; the instance is taken once
     * here and asked for its rate on each filter call.
     */
    private RecordingOptions audioConfig;


    private ProgressDialog progressDialog;

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private SampleProcessor() {
        this.audioConfig = RecordingOptions.getInstance();
    }

    /**
     * Returns the singleton instance
     * @return the shared instance
     */
    public static synchronized SampleProcessor getInstance() {
        // getInstance is synchronized, so two threads making the first call still end up with a
        // single instance.
        if (instance == null) {
            instance = new SampleProcessor();
        }
        return instance;
    }

    /**
     * Divides in floating point, e.g. 1000 ms over 4 parts gives 250.0 rather than an integer
     * quotient; a count of 0 yields Infinity or NaN instead of throwing.
     */
    public double ratio(int timeStampMillis, int samplePartsCount){
        return (double) timeStampMillis / samplePartsCount;
    }

    public int computeSampleCount(int startTime, int endTime, int type, int positionInSamples, int sampleParts, int reducedSampleRate, double ratio){
        // Trace: start 100, end 300, sampleParts 2 and ratio 0.5 give 200 * 2 * 0.5 + 1 = 201;
        // with type 1 and positionInSamples 3 the span becomes 600 and the result 601.
        int beginTiming = endTime - startTime;

        if (type == 1){
            beginTiming = beginTiming * positionInSamples;
        }
        // beginTiming * sampleParts is computed in int, so a product past Integer.MAX_VALUE wraps
        // before the ratio is applied; the cast truncates toward zero before the +1.
        return (int)((beginTiming * sampleParts) * ratio) + 1;
    }

    public short[] skipSamples(short[] shortArrayS, int startTime){
        // Copies everything after the first startTime elements into a new array, e.g. length 10
        // with startTime 3 keeps indices 3..9. A startTime of 0 returns the same array, and a
        // startTime above the length throws NegativeArraySizeException.
        if (startTime != 0){
            short[] shortArrayCutted = new short[shortArrayS.length - startTime];
            System.arraycopy(shortArrayS, startTime, shortArrayCutted, 0, shortArrayCutted.length);
            shortArrayS = shortArrayCutted;
        }
        return shortArrayS;
    }

    public short[] skipScaledSamples(short[] shortArrayS, int startTime, int positionInSamples){
        if (startTime != 0){
                // The offset is scaled before cutting, e.g. startTime 2 with positionInSamples 100
                // drops the first 200 samples.
                startTime = startTime * positionInSamples;

            short[] shortArrayCutted = new short[shortArrayS.length - startTime];
            System.arraycopy(shortArrayS, startTime, shortArrayCutted, 0, shortArrayCutted.length);
            shortArrayS = shortArrayCutted;
        }
        return shortArrayS;
    }

    public short[] truncateToSegment(short[] shortArrayS, int startTime, int endTime, int positionInSamples){
        // This reduces to (endTime - startTime) * positionInSamples, e.g. 5 - 2 with 100 gives
        // 300; the prefix from index 0 is kept, since startTime sets only the span, not the
        // offset.
        int lengthToCopy = shortArrayS.length - (shortArrayS.length - ((endTime - startTime) * positionInSamples));
        // An oversized length is halved once, e.g. 800 against a 500-sample array becomes 400; if
        // it is still too long, the next check clamps it to the full array length, so 1200 ends as
        // 500. A negative span makes the allocation throw.
        if (lengthToCopy > shortArrayS.length) {
            Log.e(TAG_OperationsOnArray," ERROR cutL2() lengthToCopy > shortArrayS.length *****************");
            Log.e(TAG_OperationsOnArray," ERROR cutL2() lengthToCopy "+lengthToCopy);
            Log.e(TAG_OperationsOnArray," ERROR cutL2() shortArrayS.length "+shortArrayS.length);
            lengthToCopy = lengthToCopy / 2;


        }

        if (lengthToCopy > shortArrayS.length){
            Log.e(TAG_OperationsOnArray," ERROR cutL2() lengthToCopy > shortArrayS.length *****************");
            Log.e(TAG_OperationsOnArray," ERROR cutL2() lengthToCopy "+lengthToCopy);
            Log.e(TAG_OperationsOnArray," ERROR cutL2() shortArrayS.length "+shortArrayS.length);

            lengthToCopy = shortArrayS.length;
        }

        short[] shortArrayCutted = new short[lengthToCopy];
        System.arraycopy(shortArrayS, 0, shortArrayCutted, 0, shortArrayCutted.length);
        shortArrayS = shortArrayCutted;


        return shortArrayS;
    }

    /**
     * rotate
     * @param shortArrayS
     * @param newLongPosition
     * @param totalTiming
     * @param positionInSamples
     * @return
     */
    public short[] rotateByTiming(short[] shortArrayS, long newLongPosition, long totalTiming, int positionInSamples){
        if (newLongPosition != 0){
            // The cut is the same fraction of the array as newLongPosition is of totalTiming, e.g.
            // 250 of 1000 on 1000 samples gives 250.
            int cutPosition = (int)(((double) newLongPosition / totalTiming)*shortArrayS.length);
            // Positions past the end wrap by whole lengths, so 1250 of 1000 also gives 250; a
            // negative cut gets only one length added, so one below minus the length stays
            // negative and the copies throw.
            while (cutPosition >= shortArrayS.length) {
                cutPosition = cutPosition - shortArrayS.length;
                Log.e(TAG_OperationsOnArray,"OperationsOnArray reorderArrayRelativeToAbsoluteTiming() cutPosition set to "+cutPosition);
            }
            if (cutPosition < 0){
                Log.i(TAG_OperationsOnArray," reorderArrayRelativeToAbsoluteTiming() cutPosition < 0 ");
                cutPosition = cutPosition + shortArrayS.length;
                Log.i(TAG_OperationsOnArray," reorderArrayRelativeToAbsoluteTiming() cutPosition set to "+cutPosition);
            }
            int firstPartLength = shortArrayS.length - cutPosition;

            short[] shortArrayInorder = new short[shortArrayS.length];
            // The two copies rotate right by cutPosition: with cut 250, source 0..749 lands at
            // 250..999 and source 750..999 lands at 0..249. A zero newLongPosition returns the
            // input unchanged.
            System.arraycopy(shortArrayS, 0, shortArrayInorder, cutPosition, firstPartLength);
            System.arraycopy(shortArrayS, firstPartLength, shortArrayInorder, 0, cutPosition);

            shortArrayS = shortArrayInorder;
        }
        return shortArrayS;
    }

    /**
     * Insert a short array into another add repeat if needed, so shortArrayL starts from the beginning
     * @param shortArraySource
     * @param shortArrayBigger
     * @return
     */
    public short[] tileInto(short[] shortArraySource, short[] shortArrayBigger){
        int copyPart = 0;
        int part = 0;
        int position = 0;
        // This counts whole copies only, e.g. source 300 into 1000 gives copies at 0, 300 and 600.
        // Indices 900..999 keep their old values. A source longer than the target gives one copy of
        // what fits. An empty source throws ArithmeticException.
        part = shortArrayBigger.length / shortArraySource.length;
        if (part == 0){
            part = 1;
        }
        for (copyPart = 0; copyPart < part; copyPart++ ){
            position = copyPart * shortArraySource.length;
            Log.i(TAG_OperationsOnArray," copyArrayIntoFinalArray copy Part "+copyPart+ " offset "+position);
            // Since part is at most the target length over the source length, each copy ends at or
            // before the target's end. Math.min shortens the copy only when part was raised from
            // 0. The target is modified in place and returned.
            System.arraycopy(shortArraySource, 0, shortArrayBigger, position, Math.min(shortArraySource.length, shortArrayBigger.length));
        }
        return shortArrayBigger;
    }

    public short[] mixIntoArray(Context context, short[] shortArray1, short[] shortArray2, int volume, float ratioOfTwoRecordings, boolean createLoadingIcon){
        // Source and target cursors both start at 2, so target indices 0 and 1 are never touched
        // and target index k gets source index k modulo the source length.
        int i = 2;

        short[] shortArrayLonger = shortArray2;
        // volume is the exclusive end index of the mix, not a loudness; it must not exceed
        // shortArray2.length.
        totalLength = volume;
        int arrayLength = shortArray1.length;
        Log.i(TAG_OperationsOnArray," copyArrayIntoExistingArray() before start  ");

        int result = 0;
        overAllIndex = 2;
        while(overAllIndex < totalLength) {
            // Only one length is subtracted, so the source needs at least two elements; a shorter
            // source is indexed past its end on the first pass.
            if (i >= arrayLength) {
                i = i - arrayLength;
            }
            // The sum is clamped to the short range rather than wrapped, e.g. source 300 at ratio
            // 0.5 added to 32700 gives 32850, stored as 32767.
            result = (int) (shortArray1[i]*ratioOfTwoRecordings) + shortArrayLonger[overAllIndex];
            if (result > 32767) {
                shortArrayLonger[overAllIndex] = 32767;

            }else if (result < -32768){

                shortArrayLonger[overAllIndex] = -32768;
            } else {
                shortArrayLonger[overAllIndex] = (short) result;
            }
            // Every 10000 indices the loop sleeps for 1 ms, briefly pausing the mixing thread
            // during long mixes.
            if (overAllIndex % (10000) == 0){
                Log.i(TAG_OperationsOnArray," copyArrayIntoExistingArray() MergeAll SHOW overAllIndex "+overAllIndex);
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG_OperationsOnArray, "   ------------------------------------->Thread.sleep() failed with Exception !");
                }

            }
            overAllIndex++;
            i++;
        }

        if (createLoadingIcon) {
            // context must be an Activity, or the cast in dismissProgressDialog throws
            // ClassCastException.
            dismissProgressDialog(context);
        }

        return shortArrayLonger;
    }

    /**
     * Applies a lowpass filter to the incoming array of shorts, in place
     * @param shortArrayS
     * @param lowPassCutoff
     * @return
     */
    public short[] applyLowPass(short[] shortArrayS, double lowPassCutoff){
        Log.i(TAG_OperationsOnArray," applyLowPass() lowPass "+lowPassCutoff);
        // butter worth
        double s = 4.0 * 4;
        // s is 16, twice the order of the eighth-order filter formed by four cascaded second-order
        // sections; sin(pi * (2i + 1) / 16) gives each section's pole term.
        double[] N = new double[4];
        // midr is the bilinear-transform prewarp tan(pi * fc / fs), e.g. 1000 Hz at 44100 Hz gives
        // about 0.0714; the cutoff must stay below half the sample rate for this to stay positive
        // and finite.
        double midr = Math.tan(Math.PI * lowPassCutoff / audioConfig.getSampleRate());
        double midr2 = midr * midr;
        double[] midr3 = new double[4];
        double[] d1 = new double[4];
        double[] d2 = new double[4];
        double[] y = new double[4];
        double[] y1 = new double[4];
        double[] y2 = new double[4];

        // compute coefficients
        for (int i = 0; i < 4; ++i) {
            double L0 = 2.0 * i + 1.0;
            midr3[i] = Math.sin(Math.PI * L0 / s);
            d1[i] = 2.0 * midr3[i] * midr + midr2 + 1.0;
            N[i] = midr2 / d1[i];
            d2[i] = 2 * (1.0 - midr2) / d1[i];
            d1[i] = -(midr2 - 2.0 * midr3[i] * midr + 1.0) / d1[i];
            y[i] = 0;
            y1[i] = 0;
            y2[i] = 0;
        }

        // now filter
        for (int j = 0; j < shortArrayS.length; ++j) {
            for (int k = 0; k < 4; ++k) {
                // Each sample runs through the four sections in order, each section's output
                // becoming the next one's input; y1 and y2 keep each section's last two outputs
                // across samples, so the filter starts from silence.
                y[k] = d2[k] * y1[k] + d1[k] * y2[k] + shortArrayS[j];
                // The cast to short is not clamped: the double is truncated to int and the low 16
                // bits are kept, so an output above 32767 wraps to a negative value.
                shortArrayS[j] = (short) (N[k] * (y[k] + 2.0 * y1[k] + y2[k]));
                y2[k] = y1[k];
                y1[k] = y[k];
            }
        }

        return shortArrayS;
    }

    /**
     * Applies a highpass filter to the incoming array of shorts, in place
     * @param shortArrayS
     * @param highPass
     * @return
     */
    public short[] applyHighPass(short[] shortArrayS, double highPass){
        Log.i(TAG_OperationsOnArray," applyLowPass() highPass "+highPass);
        // butterworth
        double poles = 4.0 * 4;
        double[] filterCoefficients = new double[4];
        double midr = Math.tan(Math.PI * highPass / audioConfig.getSampleRate());
        double midr2 = midr * midr;
        double[] midr3 = new double[4];
        double[] d1 = new double[4];
        double[] d2 = new double[4];
        double[] y = new double[4];
        double[] y1 = new double[4];
        double[] y2 = new double[4];

        // compute coefficients
        for (int i = 0; i < 4; ++i) {
            double L0 = 2.0 * i + 1.0;
            midr3[i] = Math.sin(Math.PI * L0 / poles);
            d1[i] = 2.0 * midr3[i] * midr + midr2 + 1.0;
            // The poles match applyLowPass and only the numerator differs. The gain is 1 / d1 and
            // the pattern is y - 2*y1 + y2, in place of midr2 / d1 and y + 2*y1 + y2, which passes
            // frequencies above the cutoff.
            filterCoefficients[i] = 1.0 / d1[i];
            d2[i] = 2 * (1.0 - midr2) / d1[i];
            d1[i] = -(midr2 - 2.0 * midr3[i] * midr + 1.0) / d1[i];
            y[i] = 0;
            y1[i] = 0;
            y2[i] = 0;
        }

        // now filter
        for (int j = 0; j < shortArrayS.length; ++j) {
            for (int k = 0; k < 4; ++k) {
                y[k] = d2[k] * y1[k] + d1[k] * y2[k] + shortArrayS[j];
                // As in applyLowPass, the result is cast without clamping and the section state
                // persists across samples.
                shortArrayS[j] = (short) (filterCoefficients[k] * (y[k] - 2.0 * y1[k] + y2[k]));
                y2[k] = y1[k];
                y1[k] = y[k];
            }
        }
        return shortArrayS;
    }


    /**
     * Amplifies a short array by gain, the result will be in shortArrayNew
     * @param shortArrayNew
     * @param shortArrayS
     * @param gain
     * @return shortArrayNew
     */
    public short[] applyGain(short[] shortArrayNew, short[] shortArrayS, float gain){
        Log.i(TAG_OperationsOnArray," applyGain() gain "+gain);
        // A gain of exactly 1.0 copies shortArrayS unchanged. shortArrayNew must be at least as long
        // as shortArrayS.
        if (gain == 1.0){
            Log.i(TAG_OperationsOnArray," applyGain() gain == 1.0 ");
            System.arraycopy(shortArrayS, 0, shortArrayNew, 0, shortArrayS.length);
        }else{
            int amplified = 0;
            for(int i = 0; i < shortArrayS.length; i++) {
                // Each product is truncated toward zero and then clamped, e.g. 20000 at gain 2
                // gives 40000, stored as 32767, and -3 at gain 0.5 gives -1.
                amplified = (int) (shortArrayS[i] * gain);
                if (amplified > 32767) {
                    shortArrayNew[i] = 32767;
                } else if (amplified < -32768){
                    shortArrayNew[i] = -32768;
                } else {
                    shortArrayNew[i] = (short)amplified;
                }
            }
        }
        return shortArrayNew;
    }



    /**
     * Smoothes the start and end of shortArrayS in place and returns it
     * @param shortArrayNew
     * @param shortArrayS
     * @return
     */
    public short[] applySmooth(short[] shortArrayNew, short[] shortArrayS){
        double smooth = 0.6;
        Log.i(TAG_OperationsOnArray," applySmooth() smooth "+smooth);
        // The fades cover 100 samples at each end, so the array needs at least 100 elements; below
        // 200 the two fades overlap.
        int length = 100;
        if (smooth == 0.0){
            Log.i(TAG_OperationsOnArray," applySmooth() smooth == 0.0 for  ");
        } else {
            double q = smooth;
            int result = 0;
            for (int i = 0; i < length; i++) {
                // Fade-in envelope 1 - 1.4^-i: the first sample becomes 0, the second is scaled by
                // about 0.29, and by i = 10 the factor is about 0.97.
                double env_smooth = 1.0 / (-Math.pow((2 - q), i)) + 1;
                result = (int) (shortArrayS[i] * env_smooth);

                if (result > 32767) {
                    shortArrayS[i] = 32767;
                } else if (result < -32768){
                    shortArrayS[i] = -32768;
                } else {
                    shortArrayS[i] = (short) result;
                }
            }
            // do an exponential decay on the end of the sample
            int cstart = shortArrayS.length - length;
            for (int i = cstart; i < shortArrayS.length; i++) {
                // Fade-out envelope 1 - b^(length - i) with b = 0.6^0.3, about 0.858: the last
                // sample is scaled by about 0.14, and the factor rises toward 1 going back toward
                // cstart, so the end is damped but not zeroed.
                double env_smooth = -1 / (Math.pow(Math.pow(smooth, 0.3f), (i - shortArrayS.length))) + 1;
                double newv = 0;


                newv = shortArrayS[i] * env_smooth;
                int newvI = (int) (newv);
                if (newvI > 32767) {
                    shortArrayS[i] = 32767;
                } else if (newvI < -32768){
                    shortArrayS[i] = -32768;
                } else {
                    shortArrayS[i] = (short) newvI;
                }
            }
            // The result is shortArrayS, changed in place; the shortArrayNew reference passed in
            // is replaced.
            shortArrayNew = shortArrayS;
        }
        return shortArrayNew;
    }


    /**
     * Duplicates every sample of the array into a twice as long array
     * and returns it
     * @param shortArrayOriginal
     * @return
     */
    public short[] toStereo(short[] shortArrayOriginal){

        int multiplier = 2;
        Log.i(TAG_OperationsOnArray," makeStereo() "+shortArrayOriginal.length);
        // Reusing the shared cursor here overwrites any value left by mixIntoArray.
        overAllIndex = 0;
        totalLength = shortArrayOriginal.length * multiplier;

        int newPosition = 0;
        short[] shortArrayLonger = new short[totalLength];
        while(overAllIndex < totalLength) {
            // Output index k takes original[k / 2], e.g. [5, 7] gives 5, 5, 7, 7.
            shortArrayLonger[overAllIndex] = shortArrayOriginal[newPosition];
            overAllIndex++;
            newPosition = overAllIndex / multiplier;
        }
        Log.i(TAG_OperationsOnArray," makeStereo() return "+shortArrayLonger.length);
        return shortArrayLonger;
    }

    /**
     * Returns this object's own field, not the RecordingOptions rate the filters use.
     */
    public int getSampleRate() {
        return sampleRate;
    }





    /**
     * Dismisses the progress dialog on the UI thread
     */
    private void dismissProgressDialog(Context context){
        ((Activity)context).runOnUiThread(new Runnable() {
            // The dialog is touched only inside this Runnable on the UI thread, as Android
            // requires for views; the field is set to null afterwards, so a second call takes the
            // null branch.
            @Override
            public void run() {
                Log.i(TAG_OperationsOnArray," dismissProgressDialog() mProgressDialog  ");
                if(progressDialog != null) {
                    Log.i(TAG_OperationsOnArray," dismissProgressDialog() mProgressDialog != null ");
                    if (progressDialog.isShowing()){
                        Log.i(TAG_OperationsOnArray," dismissProgressDialog() mProgressDialog.isShowing() ");
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }else{
                    Log.i(TAG_OperationsOnArray," dismissProgressDialog() mProgressDialog == null ");
                }
            }
        });
    }
}
