/*
 * Snaps the length of newly recorded audio to the first recording's length times a power of two.
 * calculateLoopLength finds the power-of-two band that holds the size ratio and uses a threshold
 * inside that band to decide. It either extends the new size up to the larger step or cuts it down
 * to the smaller one. checkExtraRound applies the same thresholds and only reports whether the
 * larger step would be chosen. Both methods run on one lazily created shared instance and keep
 * their working values in its fields, so each call overwrites the previous call's values.
 */
package unnamed;

import android.util.Log;

public class LoopLengthCalculator {


    private static LoopLengthCalculator instance;
    /**
     * Holds the outcome of the latest checkExtraRound call.
     */
    private boolean needsExtraRound = false;
    private int remainderSamples;
    private double ratio;
    private double power;
    private double quotient;
    private double remainder;
    private int exponent;
    private double scaledSize;



        RecordingOptions settings = RecordingOptions.getInstance();

        private LoopLengthCalculator() {

        }

        /**
         * Synchronized so that concurrent first calls create only one instance; because the
         * constructor is private, this is the only way to obtain one.
         */
        public static synchronized LoopLengthCalculator getInstance() {

            if (instance == null) {
                instance = new LoopLengthCalculator();
            }

            return instance;
        }

    // Fits the new audio size to a power-of-two multiple or fraction of the first audio size.
    public int calculateLoopLength(int firstAudioSize, int audioSizeNeu) {

        Log.i("CalculateLoopLength", " calculateLoopLength():audioSizeNeu: " + audioSizeNeu + " firstAudioSize: " + firstAudioSize);

        // A zero first size skips all snapping and returns audioSizeNeu unchanged, as does a ratio
        // of exactly 1.
        if  (firstAudioSize != 0) {

        ratio = (double) audioSizeNeu / (double) firstAudioSize;

        if (ratio > 1) {

                    // Walks exponent upward until 2^exponent exceeds the ratio, so the ratio lies
                    // between 2^(exponent-1) and 2^exponent. An int ratio stays below 2^31, so the
                    // loop exits long before its cap.
                    for (exponent = 1; exponent < 1000; exponent++) {

                    Log.i("CalculateLoopLength", "x: " + exponent);

                    power = Math.pow(2, exponent);

                    Log.i("CalculateLoopLength", "xx: " + power);

                    if (ratio < power) {

                    // The threshold 2^(exponent - 0.41421356) is about 1.5 times 2^(exponent-1).
                    // With firstAudioSize 1000 and audioSizeNeu 1700, the ratio 1.7 exceeds about
                    // 1.50 for exponent 1, so the size grows by 300 to 2000. With 1300 the ratio
                    // is 1.3, below the threshold, and the size is cut to 1000.
                    if (ratio > Math.pow(2, (exponent - 0.41421356))) {
                        // close to the next power of two: extend up to it

                        quotient = ratio;

                        Log.i("RRRhandler", "Sample = lang ; klebe Case");

                        // The gap to firstAudioSize*power is computed in double, truncated to int
                        // and then added, so the result equals that product when it is a whole
                        // number in int range.
                        remainder = ((firstAudioSize * power) - audioSizeNeu);

                        remainderSamples = (int) remainder;

                        audioSizeNeu = audioSizeNeu + remainderSamples;

                        break;

                      } else {

                            // otherwise cut down to the lower power of two
                            quotient = Math.pow(2, (exponent - 1));

                            Log.i("Calculate", "QuotientNeu " + quotient);

                              scaledSize = (quotient * firstAudioSize);

                            // The cast truncates, but here the quotient is a whole power of two,
                            // so the product with an int size is already exact.
                            audioSizeNeu = (int) (scaledSize);

                     break;
                        }
                    }
                }
            }
        // new audio shorter than the first one
        if (ratio < 1) {

            // For shrinking ratios the band runs from 1/2^exponent2 to 1/2^(exponent2-1), and the
            // threshold sits at about 1.33 times the lower bound. With firstAudioSize 1000, a
            // ratio of 0.8 passes 0.667 for exponent2 1 and snaps to 1000. A ratio of 0.6 does not
            // pass and is cut to 500. A ratio of 0.3 falls in the second band, misses 0.333 and
            // becomes 250.
            for (int exponent2 = 1; exponent2 < 1000; exponent2++) {

                power = Math.pow(2, exponent2);

                if (ratio > (1 / power)) {

                    if (ratio > (1 / (Math.pow(2, (exponent2 - 0.41421356))))) {

                        Log.i("RRRhandler", "Sample = kurz ; Klebe-Case ");

                        quotient = (1 / (Math.pow(2, (exponent2 - 1))));

                        remainder = firstAudioSize - (Math.pow(2, exponent2 - 1) * audioSizeNeu);


                        scaledSize = (firstAudioSize * quotient);

                        // Scaling by a power-of-two fraction can leave a fraction, which the cast
                        // drops; for example, 1001 at a quarter gives 250.25, stored as 250.
                        audioSizeNeu = (int) scaledSize;

                     break;

                    } else {

                         Log.i("RRRhandler", "Sample = kurz ; Schneide-Case ");


                            quotient = (1 / (Math.pow(2, exponent2)));

                            scaledSize = (firstAudioSize * quotient);

                            audioSizeNeu = (int) (scaledSize);


                           break;
                         }
                   }
                }
            }
        }

        Log.i("Calculate", "calculateLoopLength(): Loop erstellt mit quotient: " + quotient + " audioSize(neu): " + audioSizeNeu);

        return audioSizeNeu;

    }

    // Tells whether the new audio size lies close enough to the next power-of-two step to be extended.
    public boolean checkExtraRound(int firstAudioSize, int audioSizeNeu) {


           // Same thresholds as calculateLoopLength: true exactly where that method rounds up to
           // the larger step.
           ratio = (double) audioSizeNeu / (double) firstAudioSize;


           // With a ratio of exactly 1, or none at all, neither branch sets the flag: no round-up.
           needsExtraRound = false;
           if (ratio > 1) {


            // This local exponent shadows the field of the same name, so the field keeps the value
            // from the last calculateLoopLength call.
            for (int exponent = 1; exponent < 1000; exponent++) {

                power = Math.pow(2, exponent);

                if (ratio < power) {

                    if (ratio > Math.pow(2, (exponent - 0.41421356))) {

                         needsExtraRound = true;
                         break;

                    } else {

                         needsExtraRound = false;
                         break;
                    }
                }
             }
        }


        if (ratio < 1) {

            for (int exponent2 = 1; exponent2 < 1000; exponent2++) {

                power = Math.pow(2, exponent2);

                if (ratio > (1 / power)) {

                    // With a ratio of 0.8 against 0.667 the flag is true, matching the snap to the
                    // full first size in calculateLoopLength; a ratio of 0.6 gives false.
                    if (ratio > (1 / (Math.pow(2, (exponent2 - 0.41421356))))) {

                        needsExtraRound = true;
                        break;

                    } else {

                        needsExtraRound = false;
                        break;
                    }
                }
            }
        }

        Log.i("Calculate", "calculateTempLoopLength(): oneMoreRound:" + needsExtraRound);


        return needsExtraRound;

    }
}
