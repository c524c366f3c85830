/*
 * Supplies one set of capture settings (44100 Hz, mono, 16-bit PCM, microphone, buffer count 4)
 * and conversions between time, bytes and samples. getInstance lazily creates a shared object. Its
 * constructor reads the application context from ActivityMain and records the audio manager's
 * mode, ringer mode and speakerphone state at that moment. The minimum buffer size is asked of
 * AudioRecord once and then cached.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.pritavo.indigo.indigodrummachine.ActivityMain;

public class RecordingOptions {
    private final int sampleRate = 44100;
    private final int encoding = AudioFormat.ENCODING_PCM_16BIT;
    private final int audioMode;
    private final int ringerMode;
    private final boolean speakerphoneOn;
    private final Context context;

    private final AudioManager audioManager;

    int minBufferSize;


    private static RecordingOptions instance;

    /**
     * The four getter calls discard their results, except that getMinBufferSize fills its cache.
     * ActivityMain.appContext must already be set, or getSystemService throws
     * NullPointerException.
     */
    public RecordingOptions(){

        getChannelConfig();
        getBufferCount();
        getMinBufferSize();
        getSampleRate();

        this.context=ActivityMain.appContext;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        Log.e( "RecordingOptions","RecordingOptions: sampleRate "+  AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC));

        audioMode = audioManager.getMode();
        ringerMode = audioManager.getRingerMode();
        speakerphoneOn = audioManager.isSpeakerphoneOn();

    }


    public static synchronized RecordingOptions getInstance() {

        if (instance == null) {
            instance = new RecordingOptions();
        }
        return instance;
    }

    @SuppressLint("NewApi")
    public int getMinBufferSize(){


            // Zero means not yet queried. AudioRecord.getMinBufferSize returns a negative error
            // code for an unsupported configuration, and such a value would be cached and returned
            // as is.
            if (minBufferSize == 0) {
           minBufferSize = AudioRecord.getMinBufferSize(getSampleRate(),
                                                                        getChannelConfig(),
                                                                        getAudioFormat());
            }

        return minBufferSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelConfig() {
        return AudioFormat.CHANNEL_IN_MONO;
    }

    public int getBufferCount() {
        return 4;
    }

    public int getAudioFormat() {
        return encoding;
    }

    public int getAudioSource() {
        return MediaRecorder.AudioSource.MIC;
    }

    public int microsToBytes(long micros, int sampleRate, int channelCount){

        // Uses two bytes per 16-bit sample times the channel count: 500000 µs at 44100 Hz mono
        // gives 0.5 × 44100 × 2 = 44100 bytes.
        return (int) Math.round((double) micros/1000000 * sampleRate * 2* channelCount);

    }

    public long microsToMillis(long micros) {
        return Math.round((double)micros/1000);
    }

    public long bytesToMillis(long bytes, int sampleRate){
        // Divides by sampleRate alone, with no bytes-per-sample or channel factor, so 88200 bytes
        // at 44100 gives 2000.
        return  Math.round(bytes*1000.0/(sampleRate));
    }

    public long bytesToMicros(int bytes, double sampleRate){
        return Math.round(bytes*1000000.0/(sampleRate));
    }


    public int millisToBytes(long millis, int sampleRate, int channelCount){

        return(int)Math.round((double) millis/1000 * sampleRate * 2 * channelCount);
    }

    public int millisToSamples(long millis, int sampleRate){
        // Independent of channel count: 250 ms at 44100 gives 11025 samples.
        return (int)Math.round((double)millis/1000 * sampleRate);
    }

} //class ends
