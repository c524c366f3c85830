/*
 * Loads one 16-bit PCM clip into memory and plays it through a static-mode AudioTrack, one
 * instance per playerId. start, startLoad or startAfterRecording sets a source flag and starts the
 * thread. run() then turns a WAV file, a database row or recorded bytes into samples, trims them,
 * and calls initAudioTracks to build and fill the track and notify the TrackRecorder listener.
 * startPlayback pauses, rewinds and replays that buffer from its start. setCutPoints applies
 * database loop markers and filter settings, saveTrack, refreshSavedData and saveSingleFile write
 * state back, and selfDestruct or releaseAsync tear the player down.
 */
package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.BassBoost;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.pritavo.indigo.indigodrummachine.ActivityMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ScheduledFuture;

/**
 * The object is itself the loading thread, so it can be started only once. A second start,
 * startLoad or startAfterRecording on the same instance throws IllegalThreadStateException. It
 * also serves as the ResultCallback for the single-file export started in saveSingleFile.
 */
public class TrackPlayer extends Thread implements ResultCallback{

    private final String LOG_TAG = "RRRPlayer";

    /**
     * Key for this player's volume slot in ActivityStatus and for its row in LoopDatabase.
     */
    public int playerId;
    /**
     * Shared singleton that holds per-player volumes and the running count of AudioTracks created.
     * selfDestruct sets it to null.
     */
    private ActivityStatus activityState;
    private final ActivityPreferences prefs;

    /**
     * Built in MODE_STATIC by initAudioTracks, so the whole clip is written once and then replayed
     * by rewinding. It is null until a load path finishes or playNow builds it.
     */
    private AudioTrack audioTrack;

    public byte[] rawBytes = null;        //-- Raw byte audio data (loaded from file or after recording)
    public short[] sourceSamples = null;  //-- Original samples
    /**
     * soundData is either the same array as sourceSamples or a new filtered copy made by
     * setCutPoints. Whatever it holds is what gets written to the track and saved.
     */
    private short[] soundData;            //-- Processed samples array passed to the AudioTrack

    // Loop points (frames)
    private int areaMarkerRight;
    /**
     * Area markers are in frames. setCutPoints accepts them only when left >= 0, right > left + 50
     * and right <= audioSizeFrames.
     */
    private int areaMarkerLeft;
    /**
     * The loop markers default to 0. loadTempTrack calls setCutPoints only when they differ from
     * the area markers.
     */
    private int loopMarkerLeft = 0;
    private int loopMarkerRight = 0;

    // Long Values
    public long durationMs;               //-- Duration without front cut
    public long lengthMs;                 //-- Track length (milliseconds)
    public long lengthMicros;             //-- Track length in microseconds
    public long lastPositionMicros;       //-- returned by loadTempTrack()

    // Integer Values
    private int audioSizeFrames;          //-- Audio length in frames
    /**
     * A sample count. Each loader skips this many leading samples from sourceSamples and then
     * resets it to 0, so initAudioTracks writes from index 0 on those paths.
     */
    private int frontCutFrames;           //-- Frames cut from audio start

    private float gainScale = 1.0F;

    private final int fadeStepMs = 30;

    /**
     * Both indices are reset to 0 by setCutPoints after each reprocessing.
     */
    private int cutIndexA, cutIndexB;
    private int playStartOffset;
    private String beatPathAndName;
    private String delayCase;

    /**
     * True only while playNow runs, and set back to false before it returns.
     */
    private boolean playing;
    /**
     * Exactly one flag is set by the start method used. run() branches on it, and initAudioTracks
     * passes all three to the listener.
     */
    private boolean loadFromFile, loadFromDb, loadAfterRecording;
    private boolean selfDestructing = false; // Flag: skips writing audio data once release has started

    /**
     * The starting values below come from the settings singleton. readWavHeader or loadTempTrack
     * replace the format fields with the clip's own values.
     */
    private RecordingOptions settings = RecordingOptions.getInstance();
    private int bitDepthCode = settings.getAudioFormat();     //-- Android AudioFormat.ENCODING_*
    private int channelMask = settings.getBufferCount();     //-- Android AudioFormat.CHANNEL_OUT_*
    private int sampleSizeBytes = 2;                          //-- Bytes per sample (16-bit)
    private int channelCount = 0;                             //-- Audio channels: 1=mono, 2=stereo
    private int sampleRateHz = settings.getSampleRate();
    /**
     * The rate the AudioTrack is built with. After a file load it is the header's sample rate,
     * after a DB load the stored rate, and after a recording the settings rate.
     */
    public int playbackRate = sampleRateHz;                   //-- Playback rate (Hz)
    /**
     * Snapshot of playbackRate, taken again after each file or DB load.
     */
    private int initialRate = playbackRate;

    private int trackMode = 0;                                // 1=record | 0=loadmode
    /**
     * Receives the init-complete and error callbacks. Until setPlaybackListener is called it is
     * null.
     */
    private TrackRecorder listener = null;

    // WAV header reading
    private int bytePosition = 44;
    private short wavFormat;
    private short bitDepth = 16;
    /**
     * The size field that follows the "data" tag.
     */
    private int audioSizeBytes;        //-- Audio data size in bytes (from WAV header)

    /**
     * 18000 Hz is the no-filter setting. setCutPoints applies the low pass only when lowPassCutoff
     * differs from it.
     */
    private final int lowPassReference = 18000; // default low pass value, no filtering needed
    private int lowPassCutoff = 18000;
    /**
     * 0 means no high-pass filter.
     */
    private int highPassCutoff = 0;
    /**
     * 1.0 means no gain change. The database stores it as an integer percent.
     */
    private float gainValue = 1.0F;
    private double lengthMicroseconds = 0.0;

    // Milliseconds
    private final long waitShortMs = 100;
    private final long waitLongMs = 15;
    private final int toleranceBigMs = 50;

    // minimum loop length, compared against lengthMs in isLoopLongEnough()
    private final int minLoopMicros = 166;
    /**
     * The DB may store 0 here, and loadTempTrack replaces that with 1.
     */
    private int bounceFactor = 1;

    private short reservedShort = 0;
    /**
     * Per-player volume. It is applied to the track in initAudioTracks only when it is not exactly
     * 1.
     */
    private float setVolumeOfTrack;
    /**
     * Opened only inside readWavFile to parse the header, and closed there. The audio bytes
     * themselves come from a separate RandomAccessFile read.
     */
    private FileInputStream wavStream;
    private ScheduledFuture<?> scheduledTask;

    /**
     * Pause taken before each load and before building the track: 25 ms, or 50 ms below KitKat.
     */
    private long sleepMs = 25;
    /**
     * The no-argument Handler binds to the Looper of the thread running the constructor, so that
     * thread needs a Looper. selfDestruct clears its queued callbacks.
     */
    private Handler handler;
    private BassBoost bassBoost, bassBoostSecondary;

    // ====================== Konstruktor ======================

    public TrackPlayer( int playerId) {

        // Reads the stored volume before any load. A start(String) call then overwrites the shared
        // value with 0.8.
        this.playerId = playerId;
        this.activityState = ActivityStatus.getInstance();                 // for counting sessions
        this.prefs = ActivityPreferences.getInstance();
        setVolumeOfTrack = this.activityState.getVolume(this.playerId);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            sleepMs = sleepMs * 2;  // for older devices  * 2
        }
        handler = new Handler();
    }

    // end Konstruktor

    // start: load from file, startLoad: load from database, startAfterRecording: after recording
    public void start(String name) {
        // Prepares a load from the WAV file at name. super.start() runs run() on the new thread,
        // which takes the runLoadedBeat path.
        Log.i(LOG_TAG, " start() name: " + name);
        this.beatPathAndName = name;
        loadFromFile = true;
        loadFromDb = false;
        loadAfterRecording = false;
        trackMode = 0; // PlayBackInstanz
        // Fixes this player's shared volume at 0.8 for file loads. Because that differs from 1,
        // initAudioTracks applies it to the new track.
        activityState.setVolume(playerId,0.8f);
        super.start();
    }

    public void startLoad() {
        // No path is set here. loadTempTrack takes beatPathAndName and all other fields from the
        // DB row for playerId.
        Log.i(LOG_TAG, " startLoadTrack() beatPathAndName " + beatPathAndName );
        loadFromFile = false;
        loadFromDb = true;
        loadAfterRecording = false;
        trackMode = 0; // PlayBackInstanz
        super.start();
    }

    /**
     * Byte counts from the recorder are converted to 16-bit sample counts by dividing by 2. For
     * example, cutFirst_Bytes 882 becomes frontCutFrames 441. The other parameters are not read.
     */
    public void startAfterRecording(long baseYMicroSecPos, ByteArrayOutputStream baos, int audio_size_des_array1_absolut_Bytes, int cutFirst_Bytes, boolean b) {
        loadFromFile = false;
        loadFromDb = false;
        loadAfterRecording = true;
        trackMode = 1;
        // Copies the recorded bytes out of the stream before the thread starts. runAfterRecording
        // converts them later on the player thread.
        rawBytes = baos.toByteArray();
        frontCutFrames = cutFirst_Bytes / sampleSizeBytes;
        audioSizeFrames = audio_size_des_array1_absolut_Bytes / sampleSizeBytes;
        super.start();
    }

    @Override
    public void run() {    // is called by super.start()
        // Raises the priority of this loading thread. AudioTrack playback itself runs in the
        // platform's own threads.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        Log.i(LOG_TAG," " + playerId + " run() ***************************************************************");
        // The flags were set by the start method used, so exactly one branch runs. With none set,
        // run() only logs.
        if (loadFromFile) {
            Log.i(LOG_TAG, " run() init from File " );
            runLoadedBeat();
        } else if (loadFromDb) {
            Log.i(LOG_TAG, " run() init from DB");
            loadTempTrack();
        } else if (loadAfterRecording) {
            Log.i(LOG_TAG, " run() init after voice recording" );
            runAfterRecording();
        }
        Log.i(LOG_TAG, " init End beatPathAndName " + beatPathAndName);
    }

    // ====================== Init   ======================

    private void runAfterRecording() {
        // Converts the recorded bytes to mono samples, applies the front cut and the length, sets
        // the markers and duration, and then builds the track. The recording is always treated as
        // mono at the settings sample rate.
        Log.i(LOG_TAG," " + playerId + " runAfterRec() name: " + beatPathAndName);
        waitSomeTime(sleepMs);

        // Names the clip for saving as "$temp-<playerId>.wav" in the sounds directory, for example
        // "$temp-3.wav" for player 3. No file is written here.
        beatPathAndName = ActivityMain.soundsDirectoryPath + "$temp-" + playerId +".wav" ;

        channelMask = AudioFormat.CHANNEL_OUT_MONO; // recordings are mono
        channelCount = 1;

        // Reads pairs of bytes as little-endian 16-bit samples. 10 bytes give 5 samples, and an
        // odd trailing byte is dropped.
        sourceSamples = new short[rawBytes.length / sampleSizeBytes];
        ByteBuffer.wrap(rawBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sourceSamples);
        // Releases the byte copy once the samples exist.
        rawBytes = null;

        // Rounds the frame count down to a multiple of sampleSizeBytes (2): 4411 becomes 4410.
        while (audioSizeFrames % sampleSizeBytes != 0) {
            audioSizeFrames--;
        }

        SampleProcessor processor = SampleProcessor.getInstance();

        // Drops the leading samples and zeroes the counter, so the cut is not applied again and
        // the later write starts at offset 0.
        if (frontCutFrames != 0){
            sourceSamples = processor.skipSamples(sourceSamples, frontCutFrames);
            frontCutFrames = 0;
        }

        // Keeps the first audioSizeFrames frames at one channel, discarding any samples past the
        // recorded length.
        sourceSamples = processor.truncateToSegment(sourceSamples, 0, audioSizeFrames, channelCount);

        // The loop end spans the whole trimmed clip.
        loopMarkerRight = audioSizeFrames;
        lengthMicros = settings.bytesToMicros(audioSizeFrames, (double) playbackRate);
        lengthMs = settings.microsToMillis(lengthMicros);
        soundData = sourceSamples;

        activityState.setRecordingStopped(false);

        initAudioTracks();

    } // end runAfterRecording

    //============================================

    private void runLoadedBeat() {
        // Reads the file, turns the header offset and data size into sample counts, trims, and
        // builds the track. If readWavFile fails, no track is built and notifyOfInitSampleComplete
        // is never sent.
        Log.i(LOG_TAG, " " + playerId + " runLoadedBeat() "+ beatPathAndName);
        boolean success = false;
        waitSomeTime(sleepMs);

        try {
            success = readWavFile();

        } catch (IOException e) {
            e.printStackTrace();
            // setPlaybackListener must be called before any start method, because this path and
            // initAudioTracks call the listener without a null check. Header errors are handled
            // and reported inside readWavFile, so this catch only gets errors from reading the
            // file into memory.
            listener.notifyTrackChanged( playerId);
        }
        Log.i(LOG_TAG, "  runLoadedBeatXXX beatPathAndName " + beatPathAndName);
        if(success) {
            // sourceSamples still holds the header bytes as samples, so the byte offset of the
            // audio is halved. A 44-byte header becomes 22 samples to skip.
            frontCutFrames = bytePosition/ sampleSizeBytes;
            // For example, 176400 data bytes in stereo are 176400 / (2 * 2) = 44100 frames.
            audioSizeFrames = audioSizeBytes/(sampleSizeBytes*channelCount);
            Log.i(LOG_TAG, " " + playerId + " runLoadedBeat() audioSize_B:  " + audioSizeBytes);
            Log.i(LOG_TAG, " " + playerId + " runLoadedBeat() audioSizeCalc_F_1:  " + audioSizeFrames);

            SampleProcessor processor = SampleProcessor.getInstance();
            if (frontCutFrames != 0){
                sourceSamples = processor.skipSamples(sourceSamples, frontCutFrames);
                frontCutFrames = 0;
            }

            // truncateToSegment receives the frame count together with channelCount.
            sourceSamples = processor.truncateToSegment(sourceSamples, 0, audioSizeFrames, channelCount); // trimmt Array
            soundData = sourceSamples;

            lengthMicros = settings.bytesToMicros(audioSizeFrames, (double) playbackRate);
            lengthMs = settings.microsToMillis(lengthMicros);

            durationMs = lengthMs;

            // Both right markers cover the full clip, and the left markers keep their earlier
            // value (0 on a new instance).
            loopMarkerRight = areaMarkerRight = audioSizeFrames;
            initialRate = playbackRate;

            initAudioTracks();
        }


    }

    // Reads the whole file into rawBytes, parses the WAV header and converts the data to samples
    public boolean  readWavFile() throws IOException {
        // Reads the entire file into rawBytes, including the header. It then parses the header
        // from a second stream and converts all bytes to samples only if the header passed. It
        // returns true exactly when readWavHeader completed without IOException.
        boolean success = false;
        File file = new File(beatPathAndName);
        RandomAccessFile ras = new RandomAccessFile(file, "r");

        // The file length is cast to int, so the whole file must fit in one byte array.
        int fileLen = (int)ras.length();
        rawBytes = new byte[fileLen];
        try {
            ras.readFully(rawBytes, 0, rawBytes.length);
        } finally {
            try {
                ras.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try{
            // Header problems thrown as IOException, such as an unsupported bit depth or
            // inconsistent fields, are caught here. The listener is told, and the method returns
            // false.
            wavStream = new FileInputStream(beatPathAndName);
            readWavHeader();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            listener.notifyTrackChanged( playerId);
        } finally{
            // The stream is closed on both outcomes. The header fields stay in the instance
            // fields.
            if (wavStream != null){
                try {
                    wavStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if(success){
            // The whole file, header included, becomes samples. runLoadedBeat later drops
            // bytePosition / 2 leading samples to remove the header.
            sourceSamples = new short[rawBytes.length / sampleSizeBytes];
            ByteBuffer.wrap(rawBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sourceSamples);
        }
        // Freed whether or not parsing succeeded.
        rawBytes = null;

        return success;
    }

    /**
     * Reads the tags and format fields in file order and checks them, then scans for the "data"
     * tag and reads the data size. The return value is the number of bytes consumed, which is the
     * byte offset of the first audio byte (44 for a canonical file). Any non-16-bit file, or an
     * inconsistent byteRate or blockAlign, raises IOException.
     */
    public int readWavHeader() throws IOException {
        expectChunk("RIFF");

        // Counting restarts after the 4-byte RIFF tag, so those four bytes are counted here.
        bytePosition = 4;
        // Read so the stream advances past it. Its value is not checked.
        int size = readIntLE(); // chunk size

        expectChunk("WAVE");
        expectChunk("fmt ");

        int fmtChunkSize = readIntLE();

        wavFormat = readShortLE();
        // Sets the channel mask only for 1 or 2 channels. Any other count leaves channelMask at
        // its previous value.
        channelCount = readShortLE();
        if (channelCount == 2)channelMask = AudioFormat.CHANNEL_OUT_STEREO;
        else if (channelCount == 1) channelMask = AudioFormat.CHANNEL_OUT_MONO;

        // The file's own sample rate replaces the settings rate, so the track plays at the rate
        // the file was recorded at.
        playbackRate = readIntLE();
        int byteRate = readIntLE();
        short blockAlign = readShortLE();

        bitDepth = readShortLE();
        if (bitDepth != 16) {
            throw new IOException("BIT_DEPTH is not supported ! ");
        }
        bitDepthCode = AudioFormat.ENCODING_PCM_16BIT;

        // For stereo 16-bit audio at 44100 Hz, byteRate must be 2 * 44100 * 16 / 8 = 176400 and
        // blockAlign must be 2 * 16 / 8 = 4.
        if (byteRate != channelCount * playbackRate * bitDepth / 8) {
            throw new IOException("fmt.ByteRate field inconsistent");
        }
        if (blockAlign != channelCount * bitDepth / 8) {
            throw new IOException("fmt.BlockAlign field inconsistent");
        }

        // The data chunk is found by scanning byte by byte rather than by chunk sizes. Any extra
        // fmt bytes or other chunks before "data" are stepped over. Not finding the tag is only
        // logged, so the header still counts as read.
        boolean error = false;
        try{
            error = !seekChunk("data");
            if(error)Log.e(LOG_TAG, " " + playerId + " readId(in, data)-------------- FAILED TO FIND DATA-TAG IN WAVE FILE !!!!!");
        }catch(Exception e){
            e.printStackTrace();
            Log.e(LOG_TAG, " " + playerId + " readId(in, data) failed with Exception !");
        }

        // Bytes of audio in the data chunk. runLoadedBeat divides it by 2 * channelCount to get
        // frames.
        audioSizeBytes = readIntLE();


        return bytePosition;
    }

    /**
     * Reads until the given 4-character chunk ID, EOF or 10000 attempts
     */
    private void expectChunk(String chunkId) throws IOException {
        // Scans forward one byte at a time for the 4-character tag. On a partial match, scanning
        // resumes after the byte that failed. The loop stops on a full match, on end of stream
        // (read returns -1), or after 10000 iterations. No result is returned, so a missing tag
        // shows up only in the fields read afterwards.
        int i = 0;
        while (i < 10000) { // assure termination due to EOF or wrong id
            i++;
            int read = wavStream.read();
            // Every read is counted, including skipped bytes and -1 reads at end of stream.
            // Finding "RIFF" after two stray bytes adds 6.
            bytePosition++;

            if (chunkId.charAt(0) == read) {
                /* check following chars */
                read = wavStream.read();
                bytePosition++;
                if (chunkId.charAt(1) != read) {
                    continue;
                }

                read = wavStream.read();
                bytePosition++;
                if (chunkId.charAt(2) != read) {
                    continue;
                }

                read = wavStream.read();
                bytePosition++;
                if (chunkId.charAt(3) != read) {
                    continue;
                }
            } else if (read != -1) {
                continue;
            }
            break;
        }
    }
    //============================================
    // Reads until the given chunk ID; returns false on EOF
    private boolean seekChunk(String chunkId) throws IOException {
        // Same matching as expectChunk but without an iteration limit. It returns true after a
        // full match. It returns false when end of stream is read where the first tag character is
        // expected; end of stream inside a partial match leads to that case on the next read.
        boolean result = true;
        while (true) {
            int read = wavStream.read();
            bytePosition++;

            if (chunkId.charAt(0) == read) {
                /* check following chars */
                read = wavStream.read();
                bytePosition++;
                if (chunkId.charAt(1) != read) {
                    continue;
                }

                read = wavStream.read();
                bytePosition++;
                if (chunkId.charAt(2) != read) {
                    continue;
                }

                read = wavStream.read();
                bytePosition++;
                if (chunkId.charAt(3) != read) {
                    continue;
                }
            } else {
                if (read != -1) {
                    continue;
                }
                result = false;
            }
            return result;
        }
    }
    //============================================
    /** liest ein Integer in Little Endian - Bitfolge ein*/

    private int readIntLE() throws IOException {
        // Assembles four bytes, lowest first, in Java's left-to-right evaluation order. The bytes
        // 44 AC 00 00 give 0xAC44 = 44100. At end of stream each read returns -1, and the OR then
        // yields -1.
        bytePosition += 4;
        return wavStream.read() | (wavStream.read() << 8) | (wavStream.read() << 16)
                        | (wavStream.read() << 24);
    }
    //============================================
    // liest ein Short (2Byte) in Little Endian - Bitfolge ein
    private short readShortLE() throws IOException {
        // Two bytes, lowest first, cast to short: 01 00 gives 1 and 02 00 gives 2.
        bytePosition += 2;
        return (short) (wavStream.read() | (wavStream.read() << 8));
    }

    //============================================

    // fills audiotrack, called by load and runafterrecording
    private void initAudioTracks() {
        // Builds the static AudioTrack, writes soundData into it, applies the stored volume and
        // notifies the listener. Building and writing sit in separate try blocks, so a failure in
        // one is logged and the rest still runs. The listener is notified even when soundData is
        // null and nothing was built.
        Log.i(LOG_TAG, " " + playerId + " initAudioTracks() is called ");

        try{

            if(soundData != null){

                waitSomeTime(sleepMs);

                Log.i(LOG_TAG, " " + playerId + " initAudioTracks() (soundDataArray_S2.length +1000) * SAMPLESIZEINBYTES * stereo  --> " + (soundData.length +1000) * sampleSizeBytes * channelCount);
                Log.i(LOG_TAG, " " + playerId + " initAudioTracks() CHANNEL_CODE " + channelMask);
                //############################################ counting audiotrack objects ####################
                Log.i(LOG_TAG, " " + playerId + " initAudioTracks() amountOfAudioTracks allready existing: " + activityState.getPatternSpeed());
                // Logs (count + 14) / 14: counts 0 to 13 give 1, and 14 gives 2.
                Log.i(LOG_TAG, " " + playerId + " initAudioTracks()  AudioManagerSession " + ((activityState.getPatternSpeed() + 14) / 14));
                // API 23 and later use the Builder with game usage and music content. Older
                // versions use the stream-type constructor, which adds room for 1000 extra
                // samples.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    Log.i(LOG_TAG, " " + playerId + " initAudioTracks() NEW initialisation typ - Android 23");
                    // The track is built at playbackRate, the rate read from a file or the
                    // settings rate for a recording. Buffer bytes are
                    // samples * 2 * channelCount, so 44100 mono samples need 88200 bytes. In
                    // MODE_STATIC the whole clip has to fit, since it is written once before play.
                    audioTrack = new AudioTrack.Builder()
                            .setAudioAttributes(
                                    new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_GAME)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                            .build())
                            .setAudioFormat(
                                    new AudioFormat.Builder()
                                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                            .setSampleRate(playbackRate)
                                            .setChannelMask(channelMask)
                                            .build())
                            .setBufferSizeInBytes(soundData.length * sampleSizeBytes * channelCount)
                            .setTransferMode(AudioTrack.MODE_STATIC)
                            .setSessionId(0)
                            .build();
                }else {
                    // bitDepthCode is the header's 16-bit code after a file load, otherwise the
                    // value from settings. For 44100 mono samples the buffer is (44100 + 1000) * 2
                    // * 1 = 90200 bytes.
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, playbackRate, channelMask, bitDepthCode, (soundData.length + 1000 ) * sampleSizeBytes * channelCount, AudioTrack.MODE_STATIC);
                }
                // count the created AudioTracks
                activityState.setPatternSpeed(activityState.getPatternSpeed() + 1);


                Log.i(LOG_TAG, " " + playerId + " initAudioTracks() init OK! sessionId --> " + audioTrack.getAudioSessionId());

            }

        }catch(Exception e){
            // After a construction failure audioTrack keeps its old value. If that is null, the
            // write below throws NullPointerException and the second catch logs it.
            Log.e(LOG_TAG, " " + playerId + " initAudioTracks() new AudioTrack()");
            Log.e(LOG_TAG, " " + playerId + " initAudioTracks() new AudioTrack() AmountOfAudioTracks " + activityState.getPatternSpeed());
            Log.e(LOG_TAG, " " + playerId + " initAudioTracks() new AudioTrack() AudioManagerSession " + ((activityState.getPatternSpeed() + 14) / 14));
        }

        try{
            //---------------- WRITE -----------------------------
            if(soundData != null){
                Log.i(LOG_TAG, " " + playerId + " initAudioTracks() try write to AudioTrack " + (soundData.length+1000) * sampleSizeBytes * channelCount);
                // Once releaseAsync has set the flag, the write is skipped so data is not pushed
                // into a track being released.
                if(!selfDestructing) {
                    // The offset and size count shorts, not bytes. The call returns the number of
                    // shorts written or a negative error code, and anything other than the full
                    // length is logged.
                    int audioTracksSuccess = audioTrack.write(soundData, frontCutFrames, soundData.length);
                    boolean isValueEqualSuccess = (audioTracksSuccess == soundData.length);

                    int successValue = audioTracksSuccess;
                    if (!isValueEqualSuccess) {
                        Log.e(LOG_TAG, " " + playerId + " initAudioTracks() write NO SUCCESS " + successValue);
                        Log.e(LOG_TAG, " " + playerId + " initAudioTracks() soundDataArray_S2 " + soundData.length);
                        Log.e(LOG_TAG, " " + playerId + " initAudioTracks() stereo " + channelCount);
                    }
                }
            }

        }catch(Exception e){
            Log.e(LOG_TAG, " " + playerId + " initAudioTracks() write failed!");
            logFailure("write new AudioTrack");
        }

        // The volume is re-read from the shared state: 0.8 after start(String), or the DB value
        // set by loadTempTrack. setTrackVolume ignores a null track.
        setVolumeOfTrack = activityState.getVolume(playerId);
        if(setVolumeOfTrack !=1) setTrackVolume(audioTrack, setVolumeOfTrack);

        // The three flags tell the listener which load path completed.
        listener.notifyOfInitSampleComplete(playerId, loadFromFile, loadFromDb, loadAfterRecording);

    } // end initAudioTracks

    //============================================



    public void pausePlayback(int param) {
        // The argument is only logged.
        Log.i(LOG_TAG, " " + playerId + " pausePlayback() is called "+ param);
        pausePlaybackInternal();
    }

    /**
     * Pauses the track only if it exists and is initialized. All three SDK branches call pause(),
     * and below KitKat a further 50 ms wait follows. A pause exception is logged rather than
     * thrown, and the method always returns true.
     */
    private boolean pausePlaybackInternal(){
        Log.i(LOG_TAG, " " + playerId + " pausePlaybackIntern() is called... BUILD= "+Build.VERSION.SDK_INT);
        if (audioTrack != null) {
            Log.i(LOG_TAG, " " + playerId + " pausePlaybackIntern() 1 ");
            if(audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // alte geräte -- sdk19 = kitkat
                    try {
                        audioTrack.pause();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, " " + playerId + " ERROR pausePlayback() audioTrack.pause() failed");
                    }
                    waitSomeTime(50);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        audioTrack.pause();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, " " + playerId + " ERROR pausePlayback() audioTrack.pause() failed");
                    }
                } else {
                    try {
                        audioTrack.pause();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, " " + playerId + " ERROR pausePlayback() audioTrack.pause() failed");
                    }
                }
            }
        }
        Log.i(LOG_TAG, " " + playerId + " pausePlaybackIntern() finished ! BUILD= " +Build.VERSION.SDK_INT);
        return true;

    } // end pausePlaybackInternal



    /**
     * Clears the start offset and plays the clip from its beginning.
     */
    public void startPlayback() {
        Log.i(LOG_TAG, " " + playerId + " startPlayback() is called  ");
        playStartOffset = 0;
        playNow(false);
    }


    /**
     * Starts actual Playback
     * @param restart  not used
     */
    private void playNow( boolean restart) {

        // Builds the track first if it is missing or not initialized. It then pauses and hands
        // over to startPreliminaryLoop to rewind and play, and returns once play() has been
        // issued.
        Log.i(LOG_TAG, " " + playerId + " playNow() is called **************************************************************** ");
        long methodStartTime = SystemClock.uptimeMillis();
        playing = true;

        // The track is built here on the caller's thread, which includes the sleepMs pause and a
        // second notifyOfInitSampleComplete to the listener.
        if(audioTrack == null){
            Log.e(LOG_TAG, " " + playerId + " playNow() Hoppla .. AudioTrack1 " + playerId + " is == null ");
            initAudioTracks();

        }else if(audioTrack.getState() != AudioTrack.STATE_INITIALIZED){
            Log.e(LOG_TAG, " " + playerId + " playNow() Hoppla .. AudioTrack1 " + playerId + " is == not initialized! ");
            initAudioTracks();

        }
        if (audioTrack == null) { // still not built: nothing to play
            playing = false;
            return;
        }

        // Pauses unless the track is already paused, so startPreliminaryLoop can rewind it.
        if (audioTrack != null &&  audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PAUSED) {pausePlaybackInternal();
        } else {
            // The track is already paused, so it can be rewound without pausing again.
            Log.e(LOG_TAG, " " + playerId + " playNow() AudioTrack1 " + playerId + " is == not not playing! ");
        }

        startPreliminaryLoop();

        playing = false;
        // A call taking more than 80 ms is logged as an error.
        long methondEndtime = SystemClock.uptimeMillis() - methodStartTime;
        if (methondEndtime > 80 )Log.e(LOG_TAG, " " + playerId + " playNow() AudioTrack " + playerId + " needs too much time!! ");
        Log.i(LOG_TAG, " " + playerId + " playNow() finished ************************************************************ delay " + methondEndtime);

    } // end playNow


    //============================================
    private void startPreliminaryLoop() {
        // reloadStaticData rewinds the static buffer to its start, and the track must be stopped
        // or paused for that. The pause in playNow provides this.
        Log.i(LOG_TAG, " " + playerId + " startPreliminaryLoop() is called ");
        // for static buffer mode only
        audioTrack.reloadStaticData();
        // Below KitKat the head position is also set to 0 explicitly, and a rejected value is
        // logged with the full state dump.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Log.i(LOG_TAG, " " + playerId + " startPreliminaryLoop() BUILD <19 -- audioTrack1.setPlaybackHeadPosition(0) ");
            if(audioTrack.setPlaybackHeadPosition(0) == AudioTrack.ERROR_BAD_VALUE) logFailure("audioTrack1.setPlaybackHeadPosition");
        }

        // No setLoopPoints call is made here, so the static clip plays once from its start.
        audioTrack.play();

        Log.i(LOG_TAG, " " + playerId + " startPreliminaryLoop() is finished ");
    } // end startPreliminaryLoop



    /**
     * Sets cut points on track and applies the filters
     */

    private boolean setCutPoints() {
        // Validates the area markers, copies (areaMarkerRight - areaMarkerLeft) * channelCount
        // samples from the start of sourceSamples, and runs the filter chain on the copy. Each
        // stage's output feeds the next. It returns true only when the markers pass and the clip
        // is long enough.
        boolean success = false;
        // Rejects a negative left marker, a span of 50 frames or less (left 0 with right 40
        // fails), or a right marker beyond the clip.
        if((areaMarkerLeft < 0 ||  areaMarkerRight <= areaMarkerLeft+50 || areaMarkerRight > audioSizeFrames) ){
            Log.e(LOG_TAG, " " + playerId + " STOP -- Values are wrong  ");
            Log.e(LOG_TAG, " " + playerId + " STOP -- areaMarkerLeft " + areaMarkerLeft);
            Log.e(LOG_TAG, " " + playerId + " STOP -- areaMarkerRight " + areaMarkerRight);
            Log.e(LOG_TAG, " " + playerId + " STOP -- audioSizeCalc_F_1 " + audioSizeFrames);

            abortCutting(false);

        } else {
            Log.i(LOG_TAG, " " + playerId + " setCutPointsIntern() ");
            // The check is made against lengthMs, the length of the whole loaded clip.
            if(isLoopLongEnough(lengthMs)){
                SampleProcessor processor = SampleProcessor.getInstance(); // Singleton

                Log.i(LOG_TAG, " setAbsCutPointsIntern() new Array with loopPoints ");
                short[] soundDataArray_S1 = sourceSamples;

                // The length counts every channel: stereo markers 1000 and 45100 give 44100 * 2 =
                // 88200 shorts.
                soundData = new short[(areaMarkerRight - areaMarkerLeft) * channelCount]; // new length considering mono/stereo

                System.arraycopy(soundDataArray_S1, 0, soundData, 0, soundData.length);


                Log.i(LOG_TAG, " setAbsCutPointsIntern() soundDataArray_S2 " + soundData.length);

                // The order is fixed: high pass, low pass, gain, then smoothing, which always
                // runs.
                if (highPassCutoff != 0) {
                    Log.i(LOG_TAG, " setAbsCutPointsIntern() setHighPass " + highPassCutoff);
                    soundData = processor.applyHighPass(soundData, highPassCutoff);
                }

                // the 18k default means no low pass filtering
                if (lowPassCutoff != lowPassReference) {
                    Log.i(LOG_TAG, " setAbsCutPointsIntern() setLowPass " + lowPassCutoff);
                    soundData = processor.applyLowPass(soundData, (double) lowPassCutoff);
                }

                if (gainValue != 1) {
                    Log.i(LOG_TAG, " setAbsCutPointsIntern() setGain " + gainValue);
                    soundData = processor.applyGain(soundData, soundData, gainValue);
                }


                Log.i(LOG_TAG, " setAbsCutPointsIntern() applySmooth ");
                soundData = processor.applySmooth(soundData, soundData);

                cutIndexA = 0;
                cutIndexB = 0;

                Log.i(LOG_TAG, " setAbsCutPointsIntern() finished ");
                success = true;
            }
        }
        return success;
    } // end setCutPoints


    /**
     * Check the length of the track
     * @param micro length in milliseconds
     */
    private boolean isLoopLongEnough(long micro) {
        // Returns false when the given value is below 166. With lengthMs passed in, a 100 ms clip
        // fails and a 200 ms clip passes.
        boolean isWavFile = true;
        // the loop must not be shorter than minLoopMicros
        if (micro  < minLoopMicros){
            Log.i(LOG_TAG, " " + playerId + " checkMicroSecChange() STOP STOP STOP-- Loop is too short ");
            isWavFile = false;
        }
        return isWavFile;
    } // end checkMicroSecChange






    /**
     * Self Destruct
     */

    public void selfDestruct(boolean setNull) {

        // Tears the player down in this order: it removes queued handler messages, stops and
        // releases the track, releases both BassBoost effects, drops the sample, state and
        // listener references, and interrupts this thread. After this, isReleased() returns true.
        Log.i(LOG_TAG, " " + playerId + " selfDestruct(boolean) ");

        //###################################################
        Log.i(LOG_TAG, " " + playerId + " selfDestruct(boolean) handler remove all ");
        try {
            // A null token removes every pending callback and message for this handler.
            handler.removeCallbacksAndMessages(null);
        }catch(Exception ex) {
            Log.e(LOG_TAG, " " + playerId + " ERROR ex.shutdownNow() failed");
        }
        handler = null;

        //###################################################

        Log.i(LOG_TAG, " " + playerId + " selfDestruct(boolean) audioTracks release ");

        try {
            if(audioTrack != null){
                // Only an initialized track is stopped and released. Any other track is simply
                // dropped below.
                if(audioTrack.getState() == AudioTrack.STATE_INITIALIZED){
                    audioTrack.stop();
                    audioTrack.release();
                }
            }
        } catch (Exception e){
            Log.e(LOG_TAG, " " + playerId + "  selfDestruct(boolean) ERROR AudioTrack was not released");
        }
        audioTrack = null;

        if(bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
        if(bassBoostSecondary != null) {
            bassBoostSecondary.release();
            bassBoostSecondary = null;
        }

        Log.i(LOG_TAG, " " + playerId + " selfDestruct(boolean) variables set null ");
        try{
            sourceSamples = null;
            soundData = null;

            // After this the player cannot load or save again, since settings, activityState and
            // listener are used without null checks.
            settings = null;
            activityState = null;
            listener = null;
            wavStream = null;
            scheduledTask = null;
            handler = null;
            delayCase = null;
            beatPathAndName = null;
            audioTrack = null;

        }catch(Exception ex) {
            Log.e(LOG_TAG, " " + playerId + " selfDestruct(boolean) future.cancel(false) failed");
        }

        Log.i(LOG_TAG, " " + playerId + " selfDestruct(boolean) this.interrupt() ");
        try{
            // Interrupts this player thread; a sleep in waitSomeTime then ends early and is
            // logged.
            this.interrupt();
        }catch(Exception ex) {
            Log.e(LOG_TAG, " " + playerId + " selfDestruct(boolean) ERROR this.interrupt() failed");
            return;
        }
        finally{
            Log.i(LOG_TAG, " selfDestruct(boolean) this.interrupt() OK!");
        }
    } // end selfDestruct(boolean)

    /**
     * Number of audio channels (1 = mono, 2 = stereo)
     */

    public int getChannelCount(){
        return channelCount;
    }


    // ====================== Loadtrack ======================

    /**
     * Loads the track of this player from the DB
     */


    public long loadTempTrack() {
        // Restores this player from its LoopDatabase row: samples, markers, rate, channels, volume
        // and filter settings. It then applies the front cut, reprocesses through setCutPoints if
        // the markers differ, and builds the track. It returns lastPositionMicros when the row
        // holds audio, otherwise -1.
        Log.i(LOG_TAG, " " + playerId + " loadTempTrack()");
        long result = -1;

        // Cleared first, so a failed DB load leaves no old samples behind.
        sourceSamples = null;
        soundData = null;


        Log.i(LOG_TAG, " " + playerId + " loadTempTrack() load TEMP-Project ");
        LoopDatabase db = LoopDatabase.getInstance();
        boolean response = db.loadLoop(playerId);
        if(response){
            // An audio size of 0 or -1 marks a row without audio. Then no fields are copied and no
            // track is built.
            if(db.getAudioSize() !=0 && db.getAudioSize() !=-1) {
                beatPathAndName = db.getFileName();
                Log.i(LOG_TAG, " " + playerId + " loadTempTrack() load TEMP-Project: beatPathAndName " + beatPathAndName);
                sourceSamples = db.getSamples();
                audioSizeFrames = db.getAudioSizeCalc();
                areaMarkerLeft = db.getLoopPoint11();
                areaMarkerRight = db.getLoopPoint12();
                loopMarkerLeft = db.getLoopPoint21();
                loopMarkerRight = db.getLoopPoint22();
                playbackRate = db.getPlayRate();
                frontCutFrames = db.getCutFirstShorts();
                lengthMicros = db.getMicrosec() ;
                lengthMs = settings.microsToMillis(lengthMicros);
                // Duration excludes the front cut: audioSizeFrames minus frontCutFrames, at the
                // stored rate.
                durationMs = settings.bytesToMillis((long) (audioSizeFrames - frontCutFrames), playbackRate);


                if(areaMarkerRight == 0) { }
                channelCount = db.getChannels();
                if (channelCount == 2)channelMask = AudioFormat.CHANNEL_OUT_STEREO;
                else if (channelCount == 1) channelMask = AudioFormat.CHANNEL_OUT_MONO;

                setVolumeOfTrack = db.getVolume(); // float value
                Log.i(LOG_TAG, " " + playerId + " loadTempTrack() setVolumeOfTrack " + setVolumeOfTrack );
                bounceFactor = db.getBounceFactor();
                if(bounceFactor == 0) bounceFactor =1;
                Log.i(LOG_TAG, "RRRPlayer " + playerId + " loadTempTrack() bounceFaktor " + bounceFactor );
                // Stored as a percent, so 150 becomes 1.5. A stored 0 leaves the current gain, 1.0
                // on a new instance.
                if( db.getEffect1() !=0) gainValue = (float) db.getEffect1() / 100; // stored as percent
                // A stored 0 keeps the 18000 Hz no-filter setting.
                if(db.getEffect2() !=0) lowPassCutoff = db.getEffect2(); // int
                highPassCutoff = db.getEffect3();// int
                trackMode = db.getIsRecorded(); // 1=recorded | 0= loaded from File to project


                // Pushes the DB volume into the shared state, where initAudioTracks reads it back.
                activityState.setVolume( playerId, setVolumeOfTrack);
                initialRate = playbackRate;

            }

            SampleProcessor processor = SampleProcessor.getInstance(); // Singleton
            if (frontCutFrames != 0){
                Log.i(LOG_TAG, " loadTempTrack() cutTheFrontBuffer_S_1 " + frontCutFrames);
                sourceSamples = processor.skipSamples(sourceSamples, frontCutFrames);
                frontCutFrames = 0;
            }
            soundData = sourceSamples;

            // only reprocess when the loop points differ from the area
            if((loopMarkerRight != areaMarkerRight  || areaMarkerLeft != loopMarkerLeft)){
                setCutPoints();
            }

            if(db.getAudioSize() !=0 && db.getAudioSize() !=-1) {

                Log.i(LOG_TAG, " " + playerId + " loadTempTrack() load TEMP-Project ----> playbackRate: " + playbackRate);
                Log.i(LOG_TAG, " " + playerId + " loadTempTrack() load TEMP-Project ----> microseconds: " + lengthMicros);

                initAudioTracks();

                // Returned only when the row held audio and the track was built.
                result = lastPositionMicros;
            }
        } else  Log.e(LOG_TAG, " " + playerId + " ERROR loadTempTrack() trying to load from DB failed");


        return result;
    } // end loadTrack()




    /**
     * Saves audiodata to Project Database
     * @return true if saved
     */


    public boolean saveTrack(boolean userSave) {
        // Writes the full player state to the DB, including the current soundData. Gain is stored
        // as an int percent: 1.5 becomes 150. It returns false without writing when the DB
        // instance or the path is null.
        Log.i(LOG_TAG, " " + playerId + " saveTrack() USERSAVE: " + userSave);
        boolean success = false;
        LoopDatabase db = LoopDatabase.getInstance();
        if(db == null) Log.e(LOG_TAG, " " + playerId + " saveTrack() TEMP FILE SAVE! db == null ");
        else if(beatPathAndName == null) {
            Log.e(LOG_TAG, " " + playerId + " saveTrack() beatPathAndName == null ");
        }else{
            success = db.addLoop( beatPathAndName , soundData, playerId , audioSizeFrames, frontCutFrames,  areaMarkerLeft, areaMarkerRight, loopMarkerLeft, loopMarkerRight, playbackRate, lengthMicros, channelCount, bounceFactor, setVolumeOfTrack , (int)( gainValue * 100), lowPassCutoff, highPassCutoff, trackMode);
        }

        return success;
    } // end saveTrack


    // updates the saved values of this track in the DB
    public boolean refreshSavedData() {

        // Updates the stored markers, rate, volume and filter settings without rewriting samples.
        // It requires sourceSamples to be loaded and returns false otherwise.
        Log.i(LOG_TAG, "RRRPlayer " + playerId + " refreshSavedData()  ");
        boolean success = false  ;
        if(sourceSamples != null ){
            LoopDatabase db = LoopDatabase.getInstance();
            if(db == null) Log.e(LOG_TAG, "RRRPlayer " + playerId + " refreshSavedData() db == null ");
            else success = db.updateLoop(beatPathAndName, playerId, areaMarkerLeft, areaMarkerRight, loopMarkerLeft, loopMarkerRight, playbackRate, lengthMicros, channelCount, bounceFactor, setVolumeOfTrack , (int)(gainValue * 100), lowPassCutoff, highPassCutoff, trackMode);
        }else Log.i(LOG_TAG, "RRRPlayer " + playerId + " refreshSavedData() Track == null");

        return success;
    } // end saveSpeedData


    // saves this loop as a single file
    public void saveSingleFile(Context context, int exportQuality) {
        // Hands the current soundData, loop markers, rates, volume and channel count to
        // SaveAndShareBeatHandler and starts it. The result arrives later through onResult on this
        // object.
        Log.i(LOG_TAG, " saveSingleFile()");

        SaveAndShareBeatHandler job = new SaveAndShareBeatHandler(context, soundData, lengthMs, 0, loopMarkerLeft, loopMarkerRight, playbackRate, sampleRateHz, 0L, new int[1], 0, 0, 0, setVolumeOfTrack, channelCount, exportQuality, ActivityMain.soundsDirectoryPath, false);
        // set this to callback methoud
        job.setCallback(this);
        job.start();
        Log.i(LOG_TAG, " saveSingleLoop() is running...........");
    }

    //============================================
    // ====================== init methods   ======================

    // setVolume() needs API 21, older versions use setStereoVolume()
    private void setTrackVolume(AudioTrack audioTrack, float vol) {
        if (audioTrack != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioTrack.setVolume(vol);
        } else if(audioTrack != null) {
            audioTrack.setStereoVolume(vol, vol);
        }
    }

    //============================================
    private void waitSomeTime(long ms) {
        // Sleeps whichever thread calls it: the player thread while loading, or the caller's
        // thread when playNow builds the track. An interrupt ends the sleep early and is only
        // logged.
        Log.i(LOG_TAG, " " + playerId +" waitSomeTime() time: "+ ms );
        try {
            Thread.currentThread().sleep(ms);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, " " +  playerId + "  ------------------------------------->sleep(SLEEPTIMELong) failed with Exception !");
        }
    }

    //============================================
    private void abortCutting(boolean lengthCheck){
    }

    /**
     * inject the listener
     */
    public void setPlaybackListener(TrackRecorder listener) {
        this.listener = listener;

    }


    public void logFailure(String nameOfAudioTrack) {

        // Dumps the format, marker, length and rate fields to the error log. It is called when a
        // write to the track or a head-position reset fails.
        Log.e(LOG_TAG, " " + playerId +" somethingIsWrong---------------------->Error while: " + nameOfAudioTrack);

        Log.e(LOG_TAG, " " + playerId +" somethingIsWrong---------------------->CHANNEL_CODE (-): " + channelMask);
        Log.e(LOG_TAG, " " + playerId +" somethingIsWrong---------------------->BIT_DEPTH_CODE (-): " + bitDepthCode);
        if(sourceSamples!=null)Log.e(LOG_TAG, " " + playerId +" somethingIsWrong---------------------->soundDataArray_S1: " + sourceSamples.length);
        Log.e(LOG_TAG, " " + playerId +" somethingIsWrong---------------------->areaMarkerLeft (Frames): " + areaMarkerLeft);
        Log.e(LOG_TAG, " " + playerId +" somethingIsWrong---------------------->areaMarkerRight (Frames): " + areaMarkerRight);
        Log.e(LOG_TAG, " " + playerId +" somethingIsWrong---------------------->loopMarkerLeft (Frames): " + loopMarkerLeft);
        Log.e(LOG_TAG, " " + playerId +" somethingIsWrong---------------------->loopMarkerRight (Frames): " + loopMarkerRight);
        Log.e(LOG_TAG, " " + playerId +" somethingIsWrong---------------------->Milliseconds (mS): " + lengthMs);
        Log.e(LOG_TAG, " " + playerId +" somethingIsWrong---------------------->playbackRate (samples/Sec): " + playbackRate);
        Log.e(LOG_TAG, " " + playerId +" somethingIsWrong---------------------->SAMPLERATE (samples/Sec): " + sampleRateHz);
        Log.e(LOG_TAG, " " + playerId +" somethingIsWrong---------------------->MILLITOLERANZBIG (mS): " + toleranceBigMs);
        Log.e(LOG_TAG, " " + playerId +" somethingIsWrong---------------------->SAMPLESSIZE (Bytes): " + sampleSizeBytes);
        Log.e(LOG_TAG, " " + playerId +" somethingIsWrong---------------------->stereo (1or2): " + channelCount);
        Log.e(LOG_TAG, " " + playerId +" somethingIsWrong---------------------->delayCase: " + delayCase);
        Log.e(LOG_TAG, " " + playerId +" somethingIsWrong---------------------->Player: " + playerId);

    }

    public short[] getSoundData() {
        // Returns the field itself, which is the same array that was written to the track.
        return soundData;
    }

    public void releaseAsync(){
        // Sets the flag at once, then clears sample buffers and releases the track on a new
        // thread, so this method returns before the release completes. soundData and the
        // audioTrack reference are kept.
        Log.i(LOG_TAG, " selfDestruct()");
        // Set before the worker starts, so initAudioTracks skips its write from now on.
        selfDestructing = true; // stops further writes to the AudioTrack

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                Log.i(LOG_TAG, " selfDestruct().Thread clear soundDataArrays");
                //Buffer
                sourceSamples = null;
                rawBytes = null;

                // Unlike selfDestruct, the track is released without stop() first, and only if it
                // is initialized.
                if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    Log.i(LOG_TAG, " selfDestruct().Thread try release audioTrack1 ...");
                    audioTrack.release();
                }

                // Asks the VM for a collection after the large arrays are dropped.
                System.gc();
            }
        };
        new Thread(runnable).start();

    }

    /**
     * @return 1 = recorded, 0 = loaded
     */

    public int getTrackMode() {
        //bit 1=record | 0=loadmode
        return trackMode;
    }


    /**
     * Check if released
     * returns true if is released
     * @return
     */
    public boolean isReleased() {
        // selfDestruct sets both fields to null; releaseAsync sets neither, so this stays false
        // after it.
        return audioTrack == null || getSoundData() == null;
    }

    public String getBeatPathAndName() {
        return beatPathAndName;
    }

    @Override
    public void onResult(boolean isSaved, String absolutePathUri) {
        // Callback from the export started in saveSingleFile. On success, the player adopts the
        // saved file's path and writes it to the DB through refreshSavedData. On failure nothing
        // changes.
        Log.i(LOG_TAG, " " + playerId + " notifyOfFileSaved() savedPathAndName " + absolutePathUri);
        if (isSaved) { // update labelName

            beatPathAndName = absolutePathUri;
            refreshSavedData();
        }

    }

} // end class TrackPlayer
