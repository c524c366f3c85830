/*
 * Loads a 16-bit PCM pattern from a sample array, a WAV file or a freshly recorded byte stream,
 * and plays it in phase with a loop clock that started at recordStopTime. Each start method
 * records its source, sets one source flag and calls Thread.start, so run() decodes the data on
 * this engine's own thread, builds two static AudioTracks holding the same samples, and calls
 * startPlayback. The primary track plays once from the head position estimated from elapsed
 * uptime. A Handler task fires when that track should reach loopMarkerRight: it starts the
 * secondary track, which loops between the markers, and pauses the primary track. A single-thread
 * scheduler notifies the listener once per loop period from the same start delay, so setListener
 * must come before any start method, and Thread.start allows one start per instance.
 */
package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Implements ResultCallback so that the SaveAndShareBeatHandler started by saveSingleLoop can
 * report back through onResult.
 */
public class PlaybackEngine  extends Thread implements ResultCallback {

    /**
     * Replaced by the prelim tag whenever a start method is called with prelimOnly, so log lines
     * of preliminary engines can be told apart.
     */
    private String logTag = "RRRPattern";
    /**
     * Handle of the periodic loopTask scheduled in startLoopExecutor; it stays null until playback
     * first starts, and cancelSequencerTask cancels it.
     */
    public  ScheduledFuture<?> loopFuture;
    public ScheduledExecutorService scheduler;
    /**
     * Set once a source was decoded and its tracks built, and again by warmUpAudiotrack; run()
     * auto-plays a file only when it is true, so a failed file read leaves the engine silent.
     */
    private boolean isWarm;
    private boolean playing;
    /**
     * Guards playIntern against running while playNow is still checking or rebuilding the tracks.
     */
    private boolean playBlocked;
    /**
     * Consulted only for file sources: run() starts a loaded file automatically when this is set.
     */
    private boolean playOnLoad;
    /**
     * The one-shot track: it plays without loop points from the estimated head position to cover
     * the rest of the current loop, and is paused once the looping track takes over.
     */
    public AudioTrack primaryAudioTrack;
    /**
     * The looping track: it gets loop points loopMarkerLeft..loopMarkerRight with an endless loop
     * count, and startTask starts it when the primary track should have reached its end.
     */
    private AudioTrack secondaryAudioTrack;

    /**
     * Set by clampHeadPosition; false when the estimated position leaves 30 microseconds or less
     * before loopMarkerRight, in which case playNow skips the primary track and only the delayed
     * looping track sounds.
     */
    private  boolean headPositionSafe;
    /**
     * Length of one loop in milliseconds; it drives the head position estimate and the start delay
     * clamp, and is recomputed from the markers in playIntern.
     */
    public  long  milliseconds;
    /**
     * Loop length in microseconds, the period handed to scheduleAtFixedRate; milliseconds is
     * derived from it, except in startFromArray, where it is derived from milliseconds.
     */
    public  long  periodMicros;
    private RecordingOptions timing;
    /**
     * Milliseconds until the primary track reaches loopMarkerRight; used both for the Handler
     * start task and, times 1000, for the first scheduler run.
     */
    private  long  schedulerStartDelay;

    private int bitDepthCode;
    private int channelCode;
    private int channelCount;

    /**
     * Rate the AudioTracks are built with, read from RecordingOptions; playRate may differ and is
     * applied later with setPlaybackRate.
     */
    private int sampleRate;
    /**
     * Rate used for setPlaybackRate and for every time and sample conversion; it starts equal to
     * sampleRate and is replaced by the WAV header rate for files.
     */
    public int playRate;
    /**
     * Loop markers are counted in frames (samples per channel), the unit that setLoopPoints and
     * setPlaybackHeadPosition take.
     */
    private int loopMarkerLeft;
    private int loopMarkerRight;

    private  float volume;

    /**
     * Running count of header bytes consumed by readWavHeader and its helpers; runLoadedBeat
     * divides it by SAMPLESIZEINBYTES to know how many leading shorts to drop.
     */
    private  int bytesRead;
    private  int apiLevel;
    private  int instanceNumber;
    /**
     * Estimated frame at which playNow starts the primary track.
     */
    private  int startHeadPosition;

    /**
     * Working buffer while decoding; it is moved into playbackDataArray and then set to null,
     * except in startFromArray, where both fields refer to the caller's array.
     */
    public  short[] soundData = null;
    public  short[] playbackDataArray = null;

    /**
     * Held only between startAfterVoiceRecording and runAfterRecording, which decodes it and drops
     * the reference.
     */
    private byte[] rawBytes;

    /**
     * Created in the constructor without a Looper argument, so startTask runs on the thread that
     * constructed the engine, and that thread needs a Looper.
     */
    private Handler handler;
    private ActivityStatus activityState;
    private final ActivityPreferences preferences;
    private Context context;


    // if we start off from an audioRecord (after recording from the microphone)
    private boolean afterRecording;
    /**
     * Each start method sets exactly one of fromFile, fromArray and afterRecording, and run()
     * dispatches on them in that order.
     */
    private boolean fromArray;
    private boolean fromFile;

    /**
     * frontCutBytes and trailingBytes hold the caller's byte counts divided by SAMPLESIZEINBYTES;
     * the first is the number of shorts skipped at the front, the second becomes the segment end
     * and the right loop marker.
     */
    private int frontCutBytes;
    private int trailingBytes;
    /**
     * Uptime in milliseconds at which the loop clock started; getHeadPosition measures elapsed
     * time from it to find where in the loop playback begins.
     */
    private long recordStopTime;

    // constants
    private final long DELAY_STANDARD_MILLIS = 100;    // wait a short time to "warm up" if needed
    private final long DELAY_INITIAL = 15;
    /**
     * Pause before building each track and between retries of loop points and head position; the
     * constructor doubles it below API 19.
     */
    private long sleepTimeStart = 25;
    private final int DANGER_ZONE_LIMIT = 30;
    private int SAMPLESIZEINBYTES = 2;         // 8 bit == 1  16bit == 2

    /**
     * Read by the tag and integer readers while readWavHeader runs, so it must be open before
     * readWavHeader is called; readWavFile opens and closes it.
     */
    FileInputStream wavStream = null;
    private String filePath;
    public TrackRecorder listener;

    /**
     * Runs on the scheduler thread once per period and reports prelimOnly and playing to the
     * listener, which it reads without a null check.
     */
    private final Runnable loopTask;   // create ONCE
    /**
     * Posted on the handler once per playNow; cancelSequencerTask removes it if it has not run
     * yet.
     */
    private final Runnable startTask;   // create ONCE
    /**
     * Passed to the listener on every loop tick, and at start it also switches logTag.
     */
    private boolean prelimOnly;

    /**
     * Reads the sample rate and format from the RecordingOptions singleton, so an engine keeps the
     * settings current at construction; nothing plays until a start method runs.
     */
    public PlaybackEngine(Context context){

        timing = RecordingOptions.getInstance();
        Log.i(logTag, logTag + " Constructor ***************************************************************");
        this.context = context;
        activityState = ActivityStatus.getInstance();
        preferences = ActivityPreferences.getInstance();
        sampleRate = timing.getSampleRate();
        bitDepthCode = timing.getAudioFormat();
        channelCode = -1;
        playRate = sampleRate;  // this is the "NORMAL" play speed
        volume = 1.0f;
        listener = null;
        loopMarkerLeft = 0;
        loopMarkerRight = 0;
        apiLevel =  Build.VERSION.SDK_INT;
        // Older platforms get twice the settle time: 25 ms becomes 50 ms.
        if (apiLevel < 19) {
            sleepTimeStart += sleepTimeStart;
        }


        startTask = new Runnable() {

            @Override
            public void run() {
                // this is launched once by the handler after the start delay
                playIntern();
            }
        };// end create startTask

        loopTask = new Runnable() {

            @Override
            public void run() {
                // this is launched from the scheduler once per loop period
                listener.notifyOfPatternPlayAgain(prelimOnly, playing);
            }
        };// end create loopTask

        // this service is running only on the tread that is created by the scheduler
        scheduler = Executors.newScheduledThreadPool(1);
        // this service is running on the tread that is created by "Any thread"
        handler = new Handler();


    }//end constructor

    // this is called if the sound is already there (recorded sequences)
    public void startFromArray(short[] data, long milliseconds, long passedTime, int channelCount, int instanceNumber,boolean prelimOnly){
        // Runs on the caller's thread and only records the source and timing; Thread.start at the
        // end hands the work to run() on this engine's thread.
        Log.i(logTag, logTag + " start() from array ***************************************************************");
        fromFile = false;
        fromArray = true;
        afterRecording = false;
        this.prelimOnly = prelimOnly;
        if (prelimOnly) this.logTag = "RRRPatternPrelim";
        this.instanceNumber = instanceNumber;
        soundData = data;
        // Both fields refer to the caller's array; no copy is made here.
        playbackDataArray = soundData;
        this.channelCount = channelCount;
        // Channel counts other than 1 or 2 leave channelCode as it was (-1 from the constructor),
        // and a count of 0 would make the division below throw.
        if (this.channelCount == 2) {
            channelCode = AudioFormat.CHANNEL_OUT_STEREO;
        }
        else if (this.channelCount == 1) {
            channelCode = AudioFormat.CHANNEL_OUT_MONO;
        }
        Log.i(logTag, logTag + " start() CHANNEL_CODE " + channelCode);
        Log.i(logTag, logTag + " start() array " + data.length);
        Log.i(logTag, logTag + " start() SAMPLERATE " + sampleRate);
        Log.i(logTag, logTag + " start() playRate " + playRate);
        loopMarkerLeft = 0 ;
        // The right marker is the frame count: 88200 interleaved stereo shorts give 44100 frames.
        loopMarkerRight = (playbackDataArray.length / channelCount) ;
        this.milliseconds = milliseconds;
        // Here the period comes straight from the caller's milliseconds, e.g. 2000 ms gives
        // 2,000,000 µs, instead of being derived from the sample count.
        periodMicros = (this.milliseconds * 1000);
        recordStopTime = passedTime;
        // A passedTime of 0 starts the loop clock now, so the head estimate lands near
        // loopMarkerLeft, offset by the time spent building the tracks.
        if (recordStopTime == 0) recordStopTime = SystemClock.uptimeMillis();
        Log.i(logTag, logTag + " start() recordStopTime " + recordStopTime);
        Log.i(logTag, logTag + " start() stereo " + channelCount);
        this.start();
    }//end start



    // *******************************   E N T E R    T H R E A D   ************************************** //

    //  called LAST in init sequence !
    @Override
    public void run() {

        // Runs on this engine's own thread, so the sleeps and track building below do not block
        // the caller of the start method.
        Log.i(logTag, logTag + " run() ***************************************************************");
        if (fromFile) {
            Log.i(logTag, logTag + " run() init from File ");
            runLoadedBeat();
            // A file starts playing only when playOnLoad was requested and runLoadedBeat got as
            // far as building the tracks; a failed read leaves isWarm false.
            if (playOnLoad && isWarm) startPlayback(recordStopTime);
        }
        else if (fromArray) {
            Log.i(logTag, logTag + " run() init from existing array");
            // The samples are already decoded here, so there is no decode step; initAudioTracks
            // still pauses before creating each track.
            initAudioTracks(false);
            // then the seq.
            startPlayback(recordStopTime);
        }
        else if (afterRecording) {
            Log.i(logTag, logTag + " run() init after voice recording");
            // Recordings are decoded and trimmed first, then played at once without checking
            // isWarm.
            runAfterRecording();
            // then start the play immediately
            startPlayback(recordStopTime);
        }

    }// end run






    //  ************************************   S T A R T   ************************************** //

    public void startFromFile(String filePath, long passedTime,boolean playOnLoad,int instanceNumber,boolean prelimOnly){
        // Unlike startFromArray, this keeps a passedTime of 0 as is, so the head estimate counts
        // from uptime zero and is then folded into the loop.
        Log.i(logTag, logTag + " start()from File ***************************************************************");
        fromFile = true;
        fromArray = false;
        afterRecording = false;
        this.prelimOnly = prelimOnly;
        if (prelimOnly) this.logTag = "RRRPatternPrelim";
        this.instanceNumber = instanceNumber;
        this.playOnLoad = playOnLoad;
        recordStopTime = passedTime;
        this.filePath = filePath;
        this.start();
    }//end start

    /**
     * Takes the recorded PCM bytes and the byte counts to trim, converts the trim counts to shorts
     * and starts the thread; the decoding happens later in runAfterRecording.
     */
    public void startAfterVoiceRecording(long passedTime, ByteArrayOutputStream recordedSound, int removeThisTrailing, int removeThisFront,boolean prelimOnly){

        Log.i(logTag, logTag + " startAfterVoiceRecording()  ***************************************************************");
        this.prelimOnly = prelimOnly;
        if (prelimOnly) this.logTag = "RRRPatternPrelim";
        // this calls itself run() that calls runAfterRecording
        fromFile = false;
        fromArray = false;
        afterRecording = true;
        recordStopTime = passedTime;
        // toByteArray copies the stream's contents, so the caller may reuse the stream after this
        // returns.
        rawBytes = recordedSound.toByteArray();
        // Example: a removeThisFront of 4411 gives 2205, and the loop steps it down to 2204,
        // keeping the front cut on an even count of shorts.
        frontCutBytes = removeThisFront / SAMPLESIZEINBYTES ;
        while (frontCutBytes % 2 != 0) frontCutBytes = frontCutBytes - 1;
        // Not aligned here; runAfterRecording rounds it down to a multiple of SAMPLESIZEINBYTES
        // before use, e.g. 88202 bytes give 44101, which becomes 44100.
        trailingBytes  = removeThisTrailing / SAMPLESIZEINBYTES ;
        Log.i(logTag, logTag + " startAfterVoiceRecording() CHANNEL_CODE " + channelCode);
        Log.i(logTag, logTag + " startAfterVoiceRecording() array " + rawBytes.length);
        Log.i(logTag, logTag + " startAfterVoiceRecording() SAMPLERATE " + sampleRate);
        Log.i(logTag, logTag + " startAfterVoiceRecording() playRate " + playRate);
        Log.i(logTag, logTag + " startAfterVoiceRecording() stereo " + channelCount);
        // will end in void run()
        this.start();
    }


    // *******************************   AUDIOCODE RECIEVED   ************************************** //
    private void runAfterRecording() {
        Log.i(logTag, " runAfterRec() is called ");
        sleepQuietly(DELAY_STANDARD_MILLIS);
        // important !!!!!
        channelCode = AudioFormat.CHANNEL_OUT_MONO;
        channelCount= 1;
        // Decodes pairs of bytes as little-endian 16-bit samples; an odd trailing byte is dropped
        // by the integer division.
        soundData = new short[rawBytes.length / SAMPLESIZEINBYTES];
        ByteBuffer.wrap(rawBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(soundData);
        rawBytes = null; // clear the original array

        // align the wanted length to whole samples
        while (trailingBytes % SAMPLESIZEINBYTES != 0) trailingBytes = trailingBytes -1;
        Log.i(logTag, " runAfterRec() audioSizeCalc_F_1 " + trailingBytes);
        SampleProcessor sampleProcessor = SampleProcessor.getInstance();

        // Only a nonzero front cut goes through skipSamples, and the counter is then reset to 0.
        if (frontCutBytes != 0) {
            Log.i(logTag, " runAfterRec() cutTheFrontBuffer_S_1 " + frontCutBytes);
            soundData = sampleProcessor.skipSamples(soundData,frontCutBytes);
            frontCutBytes =0;
        }

        Log.i(logTag, " runAfterRec() audioSizeCalc_F_1 " + trailingBytes);
        Log.i(logTag, " runAfterRec() soundDataArray_S1 " + soundData.length);
        // The segment end passed here is also used as the right loop marker and for the loop
        // length below, so all three agree on the same count.
        soundData = sampleProcessor.truncateToSegment(soundData,0,trailingBytes,channelCount);
        Log.i(logTag, " runAfterRec() soundDataArray_S1 " + soundData.length);

        loopMarkerRight = trailingBytes;
        Log.i(logTag, " runAfterRec() loopMarkerRight " + loopMarkerRight);

        // With mono audio the sample count equals the frame count, so trailingBytes is passed
        // straight in as the loop length in frames.
        periodMicros = timing.bytesToMicros(trailingBytes, (double) playRate);
        milliseconds = timing.microsToMillis(periodMicros);
        Log.i(logTag, logTag + " runAfterRec() milliseconds " + milliseconds);

        playbackDataArray = soundData;
        soundData = null;
        // mark that fact
        activityState.setRecordingStopped(false);
        // so "create" the needed AudioTracks
        initAudioTracks(false);
        // Marks that tracks exist and hold data; for recordings run() calls startPlayback right
        // after this without checking it.
        isWarm = true;
    }// end runAfterRecording




    // *******************************   AUDIOCODE RECIEVED   ************************************** //
    private void runLoadedBeat() {
        // Settle pause before reading the file.
        sleepQuietly(sleepTimeStart);
        try {
            readWavFile();
        } catch (IOException e) {
            e.printStackTrace();
            return; // nothing to play: the engine stays cold
        }
        // the header bytes read are cut from the front of the samples
        int bytes = bytesRead / SAMPLESIZEINBYTES;

        SampleProcessor sampleProcessor = SampleProcessor.getInstance();
        // For a canonical 44-byte header bytesRead is 44, so 22 shorts are skipped and the first
        // kept short is the first sample.
        if (bytes != 0) {
            soundData = sampleProcessor.skipSamples(soundData,bytes);
        } // Cut bytes
        playbackDataArray = soundData;
        // clear the original array
        soundData = null;

        Log.i(logTag, " runLoadedBeat() soundDataArray_S2 " + playbackDataArray.length);
        // Only logged: the tracks are still built at sampleRate, and warmUpAudiotrack later
        // applies the header's playRate with setPlaybackRate.
        if (playRate != timing.getSampleRate()) Log.e(logTag, " runLoadedBeat() playbackRate != SAMPLERATE " + playRate);

        Log.i(logTag, " runLoadedBeat() soundDataArray_S2 " + playbackDataArray.length);
        // Frames, not shorts, feed the period: 88200 stereo shorts give 44100 frames.
        periodMicros = timing.bytesToMicros(playbackDataArray.length / channelCount, (double) playRate);
        milliseconds = timing.microsToMillis(periodMicros);
        loopMarkerRight = (playbackDataArray.length / channelCount) ;

        loopMarkerLeft = 0;
        loopMarkerRight = playbackDataArray.length / channelCount;
        Log.i(logTag, logTag + " runLoadedBeat() stereo " + channelCount);

        // so "create" the needed AudioTracks
        initAudioTracks(false);
        isWarm = true;


    }// end runLoadedBeat

    /**
     * Reads the file twice: once whole into memory for the samples, once through wavStream to
     * parse the header and count its bytes, which runLoadedBeat later cuts off.
     */
    public void readWavFile() throws IOException {
        // read the whole file into a short array (the header is cut later)

        File file = new File(filePath);
        // Only failures of this whole-file read leave the method as IOException; header errors are
        // caught below.
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] rawShortBeatBytes;
        try {
            // The cast limits the size to an int, and the whole file including the header is
            // converted to shorts further down.
            int Length = (int) f.length();
            rawShortBeatBytes = new byte[Length];
            f.readFully(rawShortBeatBytes, 0, Length);
        } finally {
            f.close();
        }

        try {
            wavStream = new FileInputStream(filePath);
            // Header failures, including an unsupported bit depth or inconsistent fmt fields, are
            // only logged, so soundData is still filled and bytesRead keeps the count reached
            // before the failure.
            readWavHeader();
        } catch (IOException e) {
            Log.e(logTag, " runLoadedBeat() readHeader --> IOException ");
            e.printStackTrace();

        } finally {
            // Closing in finally releases the stream whether or not the header parse failed.
            if (wavStream != null) {
                try {
                    wavStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // An odd file length drops its last byte through the integer division.
        soundData = new short[rawShortBeatBytes.length / SAMPLESIZEINBYTES];  // 16 bit / 2
        ByteBuffer.wrap(rawShortBeatBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(soundData);
    }// end readWavFile()



    /**
     * <p>
     * Finds the "WAVE" section of a .wav file, and decodes the header.
     * </p>
     *
     * @return the number of header bytes read before the sample data
     * @throws java.io.IOException if file read error, or if the parameters are non-conformant.
     */
    public int readWavHeader() throws IOException {
        // Expects RIFF at the start of the stream; bytes skipped before it are not counted,
        // because bytesRead is reset to 4 right after.
        skipToTag("RIFF");
        // The count restarts after the RIFF tag, with its four bytes counted, and ends after the
        // data chunk size field.
        bytesRead = 4;
        // RIFF chunk size, read only to move past it.
        readInt32();
        skipToTag("WAVE");
        skipToTag("fmt ");
        // A longer fmt chunk is not skipped here; its extra bytes are passed over, and counted, by
        // the search for the data tag.
        readInt32();    // Length of fmt chunk (16)
        readInt16();    // Format code
        channelCount = readInt16();

        if ( channelCount == 2 )              {
            channelCode = AudioFormat.CHANNEL_OUT_STEREO;
        }
        else if (channelCount == 1)  {
            channelCode = AudioFormat.CHANNEL_OUT_MONO;
        }

        // The header's sample rate becomes playRate, replacing the constructor's default.
        playRate = readInt32();
        int ByteRate = readInt32();
        short BitRate = readInt16();
        short BitDepth = readInt16();

        // Only 16-bit PCM is accepted, which matches the SAMPLESIZEINBYTES of 2 used everywhere
        // else.
        if (BitDepth == 16)  bitDepthCode = AudioFormat.ENCODING_PCM_16BIT;
        else throw new IOException("BIT_DEPTH is not supported ! ");


        // Example: stereo at 44100 Hz and 16 bit must give a ByteRate of 176400 and a BlockAlign
        // (read into BitRate) of 4.
        if (ByteRate != channelCount * playRate * BitDepth / 8)
            throw new IOException("fmt.ByteRate field inconsistent");
        if (BitRate != channelCount * BitDepth / 8)
            throw new IOException("fmt.BlockAlign field inconsistent");

        try {
            // A missing data tag is only logged: the search stops at end of file, and bytesRead
            // then spans all the bytes scanned.
            boolean success = findTag("data");
            if ( ! success ) Log.e(logTag, "  readId(in, data)-------------- FAILED TO FIND DATA-TAG IN WAVE FILE !!!!!");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "  readId(in, data) failed with Exception !");
        }

        // For a canonical header the count runs 4 RIFF, 8 size, 12 WAVE, 16 fmt, 20 chunk length,
        // 22 format, 24 channels, 28 rate, 32 byte rate, 34 block align, 36 depth, 40 data, 44
        // data size, so 44 is returned.
        readInt32();    // size of the data chunk

        return bytesRead;
    }// end  readWavHeader()

    /**
     * <p>
     * Skip to the location behind a header tag.
     * </p>
     *
     * @param aTag the tag, a 4 character string
     * @throws java.io.IOException if file read error
     */
    private void skipToTag(String aTag) throws IOException {
        // Find the specified tag in the input stream, giving up after 10000 tries or at the end of the file.
        for (int i = 0; i < 10000; i++) {
            // A partial match consumes the bytes read so far, and scanning resumes after them;
            // after 10000 first-character reads the method gives up silently, so a missing tag is
            // not reported to the caller.
            int firstChar = wavStream.read();
            bytesRead += 1;
            if (aTag.charAt(0) == firstChar) {
                int secondChar = wavStream.read();
                bytesRead += 1;
                if (aTag.charAt(1) == secondChar) {
                    int thirdChar = wavStream.read();
                    bytesRead += 1;
                    if (aTag.charAt(2) == thirdChar) {
                        int fourthChar = wavStream.read();
                        bytesRead += 1;
                        if (aTag.charAt(3) == fourthChar) {
                            return;
                        }
                    }
                }
            } else if (firstChar == -1) {
                // read() returns -1 at end of stream; testing it only on a non-matching first
                // character is enough, since -1 matches no tag character.
                break;
            }
        }
    }

    /**
     * Same matching as skipToTag but without the 10000 limit, and it reports whether the tag was
     * found.
     */
    private boolean findTag(String Text) throws IOException {
        // Find the specified tag in the input stream.
        boolean success = false;

        while (true) {

            int firstChar = wavStream.read();
            bytesRead += 1;
            if (Text.charAt(0) == firstChar) {
                int secondChar = wavStream.read();
                bytesRead += 1;
                if (Text.charAt(1) == secondChar) {
                    int thirdChar = wavStream.read();
                    bytesRead += 1;
                    if (Text.charAt(2) == thirdChar) {
                        int fourthChar = wavStream.read();
                        bytesRead += 1;
                        if (Text.charAt(3) == fourthChar) {
                            success = true;
                            break;
                        }// end if
                    }// end if
                }// end if
            } else if (firstChar == -1) {
                success = false;
                break;
            }// end if
        }// end while

        return success;
    }// end findTag



    /**
     * Read a 32 bit int. Stored LSB first in .wav file.
     */
    private int readInt32() throws IOException {
        // Counted before reading, so bytesRead grows even at end of stream; bytes 44 AC 00 00
        // combine to 0x0000AC44, which is 44100.
        bytesRead += 4;
        return wavStream.read() | (wavStream.read() << 8)
                | (wavStream.read() << 16) | (wavStream.read() << 24);
    }

    /**
     * Read a 16 bit int. Stored LSB first in .wav file.
     */
    private short readInt16() throws IOException {
        bytesRead += 2;
        // The cast keeps the low 16 bits, so values above 32767 become negative.
        return (short) (wavStream.read() | (wavStream.read() << 8));
    }

    // *******************************  A U D I O   T R A C K   ************************************** //
    private void initAudioTracks(boolean onlyPrelim){
        // Builds both static tracks from playbackDataArray and writes the whole array into each;
        // onlyPrelim is only logged, so every call replaces both tracks, and a null array builds
        // none.
        Log.i(logTag, "  initAudioTracks() is called for Number " + instanceNumber);
        Log.i(logTag, "  initAudioTracks() onlyPrelim " + onlyPrelim);

        try {

            if (playbackDataArray != null) {

                // Settle pause before creating each track.
                sleepQuietly(sleepTimeStart);

                Log.i(logTag, " initAudioTracks() (soundDataArray_S2.length +1000) * SAMPLESIZEINBYTES * stereo  --> " + ((playbackDataArray.length + 1000) * SAMPLESIZEINBYTES * channelCount));
                Log.i(logTag, " initAudioTracks() CHANNEL_CODE " + channelCode);
                Log.i(logTag, " initAudioTracks() amountOfAudioTracks allready existing: " + activityState.getPatternSpeed());
                Log.i(logTag, " initAudioTracks()  AudioManagerSession " +  (activityState.getPatternSpeed()+14)/14);

                // From API 23 the Builder is used with game usage and music content, and the
                // encoding is fixed at 16 bit, whereas the older constructor takes bitDepthCode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    Log.i(logTag, " initAudioTracks() NEW initialisation typ - Android 23");
                    // The buffer size is the array length in shorts times SAMPLESIZEINBYTES times
                    // channelCount; for 88200 stereo shorts that is 352800 bytes.
                    primaryAudioTrack = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_GAME)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(sampleRate)
                                    .setChannelMask(channelCode)
                                    .build())
                            .setBufferSizeInBytes(playbackDataArray.length * SAMPLESIZEINBYTES * channelCount)
                            .setTransferMode(AudioTrack.MODE_STATIC)
                            .setSessionId(AudioManager.AUDIO_SESSION_ID_GENERATE)
                            .build();

                } else {
                    // The pre-23 constructor reserves 1000 more shorts in its size: 89200 * 2 * 2
                    // = 356800 bytes for the same stereo example.
                    primaryAudioTrack = new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            sampleRate,
                            channelCode,
                            bitDepthCode,
                            (playbackDataArray.length + 1000) * SAMPLESIZEINBYTES * channelCount,
                            AudioTrack.MODE_STATIC);
                }
                // Counts one more created track in activityState; the logs around it read the same
                // counter, and nothing in this class lowers it.
                activityState.setPatternSpeed(activityState.getPatternSpeed() + 1);
                Log.i(logTag, " initAudioTracks() init OK! sessionId --> " + primaryAudioTrack.getAudioSessionId());

                sleepQuietly(sleepTimeStart);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    Log.i(logTag, " initAudioTracks() NEW initialisation typ - Android 23");
                    secondaryAudioTrack = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_GAME)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(sampleRate)
                                    .setChannelMask(channelCode)
                                    .build())
                            .setBufferSizeInBytes(playbackDataArray.length * SAMPLESIZEINBYTES * channelCount)
                            .setTransferMode(AudioTrack.MODE_STATIC)
                            .setSessionId(AudioManager.AUDIO_SESSION_ID_GENERATE)
                            .build();

                } else {

                    secondaryAudioTrack = new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            sampleRate,
                            channelCode,
                            bitDepthCode,
                            (playbackDataArray.length + 1000) * SAMPLESIZEINBYTES * channelCount,
                            AudioTrack.MODE_STATIC);
                }
                activityState.setPatternSpeed(activityState.getPatternSpeed() + 1);
                Log.i(logTag, " initAudioTracks() init OK! sessionId --> " + primaryAudioTrack.getAudioSessionId());
            }
        }
         catch(Exception e){
            // Creation errors are only logged; a missing track then fails the write below, which
            // ends in reportFailure.
            Log.e(logTag, " initAudioTracks() new AudioTrack()");
            Log.e(logTag, " initAudioTracks() new AudioTrack() AmountOfAudioTracks " + activityState.getPatternSpeed());
            Log.e(logTag, " initAudioTracks() new AudioTrack() AudioManagerSession " +  (activityState.getPatternSpeed()+14)/14);
        }
        try {

            if (playbackDataArray != null) {


                Log.i(logTag, "  initAudioTracks() write size: " + playbackDataArray.length);

                    /***************** write ! *********************/

                int succesWrite = secondaryAudioTrack.write(playbackDataArray, 0, playbackDataArray.length);
                // Static mode needs the data written before play; only the secondary track's write
                // count is checked below.
                primaryAudioTrack.write(playbackDataArray, 0, playbackDataArray.length);

                    // A write that returns fewer shorts than the array holds, or an error code, is
                    // logged with the sizes involved.
                    if (succesWrite != playbackDataArray.length || succesWrite == 0) {

                        Log.e(logTag, logTag + "  initAudioTracks() write NO SUCCESS " + succesWrite);
                        Log.e(logTag, logTag + "  initAudioTracks() soundDataArray_S2 " + playbackDataArray.length);
                        Log.e(logTag, logTag + "  initAudioTracks() stereo " + channelCount);

                    }

                }
        }

        catch (Exception e){
            Log.e(logTag, " initAudioTracks() write failed!");
            reportFailure("write new AudioTrack");
        }

        // Reached after both try blocks whatever they caught, so the listener hears once per call
        // and must be set before the first call.
        listener.notifyOfInitPatternComplete(channelCount);

    }// end init




    // *******************************   P A U S E     P L A Y B A C K ************************************** //
    /*
        > 2 means both tracks
        > 1 means only secondaryAudioTrack
        > 0 means only primaryAudioTrack
     */

    public void pausePlayback(int which){
        Log.i(logTag, " pausePlayback() is called " + which);
        pauseTracks(which);
    }


    /**
     * which 1 or 2 pauses the looping track and stops the scheduling, 0 or 2 pauses the primary
     * track, and any other value does nothing; the result is true in every case.
     */
    private boolean pauseTracks(int which) {
        if (which == 1 || which ==2) {
            if (secondaryAudioTrack != null && secondaryAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                if (apiLevel < 19) {
                    try {
                        secondaryAudioTrack.pause();
                    } catch (Exception e) {
                        Log.e(logTag, logTag +  " ERROR pausePlayback() audioTrack.pause() failed");
                    }
                }
                // On API 19 to 21, reloadStaticData after the pause rewinds the static buffer to
                // its start, tried up to three times until it returns 0.
                if (apiLevel >= 19 && apiLevel <= 21) {
                    try {
                        secondaryAudioTrack.pause();
                    } catch (Exception e) {
                        Log.e(logTag, logTag +  " ERROR pausePlayback() audioTrack.pause() failed");
                    }

                    int returnValue = secondaryAudioTrack.reloadStaticData();
                    // so try it again if it fails
                    if (returnValue != 0) {
                        Log.e(logTag, logTag +  " pausePlayback() ERROR 11a reloadStaticData was wrong : " );
                        returnValue = secondaryAudioTrack.reloadStaticData();
                        if (returnValue != 0) {
                            Log.e(logTag, logTag + " pausePlayback() ERROR 11a reloadStaticData was wrong : ");
                            secondaryAudioTrack.reloadStaticData();
                        }
                    }
                } // ---------------------------------------------------------------------------------------
                // From API 22 the head is moved back to loopMarkerLeft between two pauses, with a
                // 15 ms wait, so the next play starts at the loop start.
                if (apiLevel >= 22) {
                    secondaryAudioTrack.pause();
                    // WE SLEEP some milliseconds
                    sleepQuietly(15);
                    // we SET the head position
                    secondaryAudioTrack.setPlaybackHeadPosition(loopMarkerLeft);
                    secondaryAudioTrack.pause();

                } // ---------------------------------------------------------------------------------------

            }
            // Runs for 1 and 2 even when the secondary track is missing or not initialized, so
            // scheduling stops and isPlaying() turns false in every such case.
            cancelSequencerTask();
            playing = false;
        } // end pause secondaryAudioTrack
        if (which == 0 || which == 2) {
            // Only a primary track that is currently playing is touched.
            if (primaryAudioTrack != null && primaryAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                if (primaryAudioTrack != null && primaryAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    primaryAudioTrack.pause();
                } else {
                    Log.e(logTag, logTag + "   ERROR in pausePlayback() audioTrack1 is not Initialized");
                    // Rebuilding replaces both tracks and notifies the listener again.
                    initAudioTracks(true);
                }
            }
        }

        return true;
    }// end pauseTracks




    // *******************************   S T A R T     P L A Y B A C K ************************************** //
    public void startPlayback(long passedTime) {
        Log.i(logTag, logTag + "  startPlayback() is called  ");
        // Resets the loop clock before the head position is estimated from it.
        recordStopTime = passedTime;
        playing = true;
        playNow(false);
    }

    /**
     * playBlocked stays true while the tracks are checked, and playIntern does nothing while it
     * is set. It is cleared before the start task is scheduled, which may run at once.
     */
    private void playNow(boolean withDelay) {

        // Stays set until the start delay is known, so a startTask left over from earlier does
        // nothing meanwhile.
        playBlocked = true;

        // A missing or broken primary track triggers a full rebuild of both tracks before the head
        // position is read.
        if ( primaryAudioTrack == null) {
            Log.e(logTag,"  Hoppla .. AudioTrack1 is == null ");
            //  should be reinitialized
            initAudioTracks(true);
        }
        else if ( primaryAudioTrack.getState() != AudioTrack.STATE_INITIALIZED ) {
                Log.e(logTag,"  Hoppla .. AudioTrack1 is == not initialized! ");
                //  should be reinitialized
                initAudioTracks(true);
        }


        // The estimate also sets headPositionSafe, which decides below whether the primary track
        // plays at all.
        startHeadPosition = getHeadPosition();
        // only start the preliminary loop if the head position is not in the danger zone
        if (headPositionSafe)  {
            if (withDelay) startPreliminaryLoop(startHeadPosition);
            else startPreliminaryLoop(startHeadPosition);
        }
        // now we start the scheduler
        long delay = getStartScheduler(startHeadPosition, loopMarkerRight, playRate);
        schedulerStartDelay = delay;
        // Cleared before scheduling, so startTask may act as soon as its delay expires, which is
        // at once for a delay of 0.
        playBlocked = false;
        startLoopExecutor();

        markPrelimDone(true);
        Log.i(logTag, logTag + " playNow() finished ************************************************************ ");
    }

    /**
     * The two steps below reduce to now minus recordStopTime: with recordStopTime 1000,
     * milliseconds 2000 and now 3500, backToFirstLoopMillis is -500 and the elapsed time is 2500
     * ms, which clampHeadPosition then folds back into the loop.
     */
    private int getHeadPosition() {
        // estimate the head position from the time passed since the record stop
        long timeStampMillis = SystemClock.uptimeMillis();
        Log.i(logTag, "  getHeadPosition() recordStopTime was " + recordStopTime);
        long backToFirstLoopMillis = ((recordStopTime + milliseconds) - timeStampMillis);
        // so the time we have passed on THIS track
        long ispassedTimeonThisLoop = milliseconds - backToFirstLoopMillis;
        // then we find the samples out of it :
        int bytesFromFirstBeat = timing.millisToSamples(ispassedTimeonThisLoop, playRate);
        int headPositionX = (bytesFromFirstBeat + loopMarkerLeft);
        // now we compare this to the loops dimension
        headPositionX = clampHeadPosition(headPositionX, loopMarkerLeft, loopMarkerRight, milliseconds, playRate);
        Log.i(logTag, "  getHeadPosition() return headPositionX: " + headPositionX);
        return headPositionX;
    }// end getHeadposition


    /**
     * Shifts the position by whole loop lengths until it lies between the markers; each step uses
     * millisToSamples of the loop length, so that count must be positive or these loops would not
     * end.
     */
    private int clampHeadPosition(int headPositionXXX, int loopMarkerLeft, int loopMarkerRight, long milliseconds, int playRate) {

        if (headPositionXXX < loopMarkerLeft) {
            while (headPositionXXX < loopMarkerLeft) {
                int currentLengthOfRestLoop = timing.millisToSamples(milliseconds, playRate);
                headPositionXXX = headPositionXXX + currentLengthOfRestLoop;
                Log.e(logTag, logTag + " A10-1 WHILE ERROR (Check) headPositionXXX was outside loop is changed to : " + timing.bytesToMillis((long) headPositionXXX, playRate));
            }
        }// end if
        if (headPositionXXX > loopMarkerRight) {
            while (headPositionXXX > loopMarkerRight) {
                int currentLengthOfRestLoop = timing.millisToSamples(milliseconds, playRate);
                headPositionXXX = headPositionXXX - currentLengthOfRestLoop;
                Log.e(logTag, logTag + " A11 WHILE ERROR (Check) headPositionXXX was outside " + loopMarkerRight + " and is changed to : " + (timing.bytesToMillis((long) headPositionXXX, playRate)));
            } // outside the loop subtract the length until it fits
            // If the step overshoots below loopMarkerLeft, the head snaps to the left marker and
            // the method returns early, leaving headPositionSafe at its previous value.
            if (headPositionXXX < loopMarkerLeft) {
                Log.e(logTag, " ERROR A11 : BREAK !!! ");
                headPositionXXX = loopMarkerLeft;
                return headPositionXXX;
            }
        }// end if
        headPositionSafe = true;
        // Within 30 microseconds of the right marker, the position is marked unsafe, and playNow
        // then skips the primary track.
        long restTimeMicros = timing.bytesToMicros(loopMarkerRight - headPositionXXX, (double) playRate);
        if (restTimeMicros <= 30) {
            Log.e(logTag, " ERROR A2 (Check) headposition in DANGERZONE restTimeToPlay(mS): " + restTimeMicros);
            headPositionSafe = false;
        }
        return headPositionXXX;
    }

    // ------------------------------------------------
    // other signature with startPos and endPos in param

    private long getStartScheduler(int startPos, int endPos, int thisPlayRate) {
        Log.i(logTag, "   getStartScheduler() is called");
        // this is critical in synchronisation
        long startInMillis = timing.bytesToMillis((long) (endPos - startPos), thisPlayRate);
        startInMillis = clampStartDelay(startInMillis, milliseconds, thisPlayRate);
        return startInMillis;
    }

    /**
     * A delay of 0 or less is moved forward by one loop, e.g. -300 with a 2000 ms loop becomes
     * 1700, and becomes 0 if it is still not positive; a delay longer than milliseconds reaches
     * the second block positive, so it is only logged and returned unchanged.
     */
    private long clampStartDelay(long startInTimingXXX, long milliseconds, int thisPlayRate) {

        if (startInTimingXXX <= 0) {
            Log.e(logTag, " ERROR A201 (Check) startSchedulerInTimingXXX negative : " + startInTimingXXX);
            startInTimingXXX = milliseconds + startInTimingXXX;
            if (startInTimingXXX <= 0)   {     // if its still not positive
                Log.e(logTag, " WHILE ERROR A201  startSchedulerInTimingXXX : " + startInTimingXXX);
                startInTimingXXX = startInTimingXXX + milliseconds;
                startInTimingXXX = 0;
                return startInTimingXXX;
            }
        }
        if ( startInTimingXXX > milliseconds) {
            Log.e(logTag, " ERROR A202 something is wrong with startSchedulerInTiming its too big!" + startInTimingXXX);
            if (startInTimingXXX <= 0)   {
                Log.e(logTag, " WHILE ERROR A202  startSchedulerInTiming : " + startInTimingXXX);
                startInTimingXXX = startInTimingXXX - milliseconds;
                startInTimingXXX = 0;
            }
        }
        return startInTimingXXX;
    }

    /**
     * Both timers use the same start delay: the Handler takes milliseconds, the scheduler
     * microseconds, hence the factor 1000, and loopTask then repeats every periodMicros;
     * scheduleAtFixedRate rejects a period of 0 or less, so periodMicros must be positive here.
     */
    private void startLoopExecutor() {
        Log.i(logTag, logTag + "  startLoopExecutor() in " + schedulerStartDelay);
        // that starts the looptask after some millis
        handler.postDelayed(startTask, schedulerStartDelay);
        loopFuture = scheduler.scheduleAtFixedRate(loopTask,
                schedulerStartDelay * 1000,
                periodMicros,
                TimeUnit.MICROSECONDS);
    }// end startLoopExecutor



    // ------------------------------------------------
    private void cancelSequencerTask() {

        // Removes a pending startTask, then tries cancel(false) up to four times, with 30 ms
        // sleeps after the first three failures; cancel(false) lets a loopTask that is already
        // running finish.
        int n = 0;
        Log.i(logTag, "  cancelSequenzerTask() is called ");

        handler.removeCallbacks(startTask);
        // if the taskFuture is running
        // we need to cancel it


        if (loopFuture != null) {
            try {
                if (!loopFuture.isDone() && !loopFuture.isCancelled()) {

                    while (true) {
                        if (loopFuture.cancel(false) == false) {
                            Log.e(logTag, "  startSchedulerInTiming-----> Scheduler was running in: " + loopFuture.getDelay(TimeUnit.MILLISECONDS));
                            n = n + 1;
                            if (n > 3) {
                                break;
                            } else {
                                try {
                                    // Thread.sleep is static, so this blocks whichever thread
                                    // called cancelSequencerTask, such as a caller of
                                    // pausePlayback, not necessarily this engine thread.
                                    this.sleep(30);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e(logTag, " :  sleep() failed");
                                }
                            }
                        } else {
                            break;
                        }
                    }//end while

                }//end if
            }// end try
            catch (Exception e) {
                Log.e(logTag, "  future.cancel(false) failed with Exception");
            }
        }//end if

        Log.i(logTag, "  cancelSequenzerTask() OK!");

    }// end cancelSequencerTask




    // *******************************   P R E L I M I N A R Y     L O O P  ********************************** //
    private void startPreliminaryLoop(int startHeadPosition) {
        //  start an audiotrack without looppoints at the NEW headpos

        if ( primaryAudioTrack != null && primaryAudioTrack.getState() == AudioTrack.STATE_INITIALIZED)   {

            // reloadStaticData rewinds the static buffer so the track can play again from the
            // position set next.
            primaryAudioTrack.reloadStaticData();
            if(primaryAudioTrack.setPlaybackHeadPosition(startHeadPosition)== AudioTrack.ERROR_INVALID_OPERATION)  reportFailure("audioTrack1.setPlaybackHeadPosition");
            if(primaryAudioTrack.setPlaybackRate(playRate)== AudioTrack.ERROR_INVALID_OPERATION)  reportFailure("audioTrack1.setPlaybackRate");
            if (volume != 1.0) setTrackVolume(primaryAudioTrack, volume);
            // Without loop points the primary track plays once, from the estimated head to the end
            // of its buffer.
            primaryAudioTrack.play();
        }// end if

        else {
            if ( primaryAudioTrack == null)  Log.e(logTag, logTag + "  startPreliminaryLoop() audioTrack1 was null ");
            if (primaryAudioTrack != null && primaryAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) Log.e(logTag, logTag + "  startPreliminaryLoop() audioTrack1 was not initialized ");
            // A missing track is rebuilt but not played here; the scheduled loop start still
            // happens.
            initAudioTracks(true);
        }


    }// end startPreliminaryLoop



    /**
     * Prepares the secondary track right before it plays: the steps depend on the API level, each
     * failing step is retried once, and isWarm is set at the end even if a step failed or an
     * exception was caught.
     */
    private void warmUpAudiotrack() {
        Log.i(logTag, "  warmUpAudiotrack() is called ");
        boolean success = false;

        try {

            // Below API 19 the buffer is rewound first, then the loop points and the head position
            // at loopMarkerLeft are set.
            if (apiLevel < 19 ) {
                Log.i(logTag, "  warmUpAudiotrack()  API < 19 OR API > 21!!! : " + Build.VERSION.SDK_INT);

                if (secondaryAudioTrack.reloadStaticData() != 0) {
                    Log.e(logTag, "  warmUpAudiotrack() ERROR 17a (API<19) reloadStaticData was wrong : ");
                    if (secondaryAudioTrack.reloadStaticData() != 0) {
                        Log.e(logTag, " ERROR 17a (API<19) reloadStaticData was wrong : ");
                        // JUST ONE TIME INSTEAD OF TRY UNTIL
                        secondaryAudioTrack.reloadStaticData();
                    }
                }
                success = internSetLoopPoints();
                if (!success) {
                    Log.e(logTag, "  warmUpAudiotrack() ERROR 17a (API<19) internSetLoopPoints was wrong !!! ");
                    // try it again
                    // JUST ONE TIME INSTEAD OF TRY UNTIL
                     internSetLoopPoints();
                }

                success = internSetHeadPosition();
                 if (success == false) {
                    Log.e(logTag, "  warmUpAudiotrack() ERROR 17b (API<19) internSetHeadPosition was wrong  ");
                    // try it again
                    // JUST ONE TIME INSTEAD OF TRY UNTIL
                    internSetHeadPosition();
                }

            } // end if Android lower API 19
            else if (apiLevel >= 19  && apiLevel <= 21 ) {

                Log.i(logTag, "  warmUpAudiotrack() API >= 19 OR API <= 21!!! : " + Build.VERSION.SDK_INT);
                // A loop starting at 0 needs no head move here, since both a fresh track and
                // pauseTracks' reloadStaticData on these levels leave the head at 0.
                if (loopMarkerLeft != 0) {
                    success = internSetHeadPosition();
                if (!success) {
                        Log.e(logTag, "  warmUpAudiotrack() ERROR 17c (API >=19  && API <= 21) internSetHeadPosition was wrong try again: ");
                        // try it again
                        // JUST ONE TIME INSTEAD OF TRY UNTIL
                        success = internSetHeadPosition();
                        if (!success) {
                            Log.e(logTag, "  warmUpAudiotrack() ERROR 17c (API >=19  && API <= 21) internSetHeadPosition was wrong ");
                        }
                    }
                }// only when there is a loopleft  we change the head position
                success = internSetLoopPoints();
                if (!success) {
                    // try it again
                    // JUST ONE TIME INSTEAD OF TRY UNTIL
                    success = internSetLoopPoints();
                }
                if (!success) Log.e(logTag, "  warmUpAudiotrack() ERROR 17d (API >=19  && API <= 21) internSetLoopPoints was wrong ");

            }// if api > 18
            else if (apiLevel >= 22) {

                Log.i(logTag, "  warmUpAudiotrack() (API >= 22)  ");

                // From API 22 only the loop points are set; a fresh track's head is at 0, which
                // equals loopMarkerLeft for every start method here, and pauseTracks moves it back
                // there.
                success = internSetLoopPoints();
                if (!success) {
                    Log.e(logTag, "  warmUpAudiotrack() ERROR 17e (API > 21) internSetLoopPoints was wrong !!! " );
                    // try it again
                    // JUST ONE TIME INSTEAD OF TRY UNTIL
                    success = internSetLoopPoints();
                }

            } // if api >= 22


            Log.i(logTag, "  warmUpAudiotrack() audioTrack.setPlaybackRate " + playRate);
            // Applies playRate to the looping track, so a file whose header rate differs from
            // sampleRate plays at its own rate.
            if (secondaryAudioTrack.setPlaybackRate(playRate) == AudioTrack.ERROR_INVALID_OPERATION) Log.e(logTag, "  ERRORaudioTrack.setPlaybackRate() failed  ");

        }
        catch(Exception e){
            Log.e(logTag, "  ERROR warmUpAudiotrack() ERROR");
            e.printStackTrace();
        }

        Log.i(logTag, "  warmUpAudiotrack() isWarm = true  ");
        isWarm = true;
    }




    // this is called by the handler after the start delay
    private void playIntern() {
        // Runs from startTask on the Handler's thread once the primary track should have reached
        // loopMarkerRight.
        Log.i(logTag, logTag + " ********* playIntern() is called by Timer");

            // check the playblock here
            if (playBlocked == false) {

                    warmUpAudiotrack();

                // Recomputes the period from the markers; the scheduled loopTask keeps the period
                // it was started with, so only later starts and getMilliseconds see the new value.
                periodMicros = timing.bytesToMicros((loopMarkerRight - loopMarkerLeft), (double) playRate);
                milliseconds = timing.microsToMillis(periodMicros);

                Log.i(logTag, logTag + " playIntern() milliseconds is set to " + milliseconds);

                /***************** play ! *********************/
                try {
                    Log.i(logTag, " playIntern() play ");
                    // The looping track starts here; the loop count -1 set in internSetLoopPoints
                    // makes it repeat until it is paused.
                    secondaryAudioTrack.play();
                } catch (Exception e) {
                    Log.e(logTag, "  ERROR play() ERROR");
                    e.printStackTrace();
                }

                // Next, pauseTracks(0) pauses the primary track if it is still playing, without
                // rewinding it.
                Log.i(logTag, " playIntern() play OK ");

                // the preliminary track is no longer needed
                pauseTracks(0);


            } //end if
            else {
                // The skipped start is not retried here; it takes another playNow to schedule a
                // new one.
                Log.i(logTag, "  playIntern() playBlock was true !!!");
            }
        }//end playIntern






    // ************************************  S E T     L O O P    P O I N T S  ************************************* //
    private boolean internSetLoopPoints() {
        Log.i(logTag, "  internSetLoopPoints() is called ");
        Log.i(logTag, "  internSetLoopPoints() loopMarkerLeft " + loopMarkerLeft);
        Log.i(logTag, "  internSetLoopPoints() loopMarkerRight " + loopMarkerRight);
        // A loop count of -1 repeats endlessly; setLoopPoints returns 0 (SUCCESS) when the points
        // are accepted.
        int errorCode = secondaryAudioTrack.setLoopPoints(loopMarkerLeft, loopMarkerRight, -1);
        if (errorCode == 0) { Log.i(logTag, logTag + "  audioTrack.setLoopPoints() returned SUCCESS " + errorCode); }
        else {
            Log.e(logTag, logTag + "  audioTrack.setLoopPoints() NO SUCCESS " + errorCode);
            // sleep some millies and try Again
            try { this.sleep(sleepTimeStart); } catch (Exception e) {e.printStackTrace();Log.e(logTag,"  ERROR------------------------------------->sleep(5) failed with Exception !");}
            Log.e(logTag,"  ------------------------------------->LoopPoints try again !");
            // The retry ends 20 frames earlier, so if it succeeds each pass of the loop is 20
            // frames shorter.
            errorCode =  secondaryAudioTrack.setLoopPoints(loopMarkerLeft,loopMarkerRight-20,-1);
            if (errorCode != 0) {
                Log.e(logTag, "  setLoopPoints()  failed! TWO times! errorCode: " + errorCode);
                reportFailure("audioTrack.setLoopPoints");
                return false;
            }// ERRORCODE

        }// errorcode != 0
        return true;
    }// end internSetLoopPoints





    // ******************************************  S E T    H E A D     P O S I T I O N ********************************** //
    private boolean internSetHeadPosition() {
        Log.i(logTag, "  internSetHeadPosition() is called ");
        Log.i(logTag, "  warmUpAudiotrack() audioTrack.setPlaybackHeadPosition " + loopMarkerLeft);
        // Moves the secondary head to the loop start; the retry after a failure uses
        // loopMarkerLeft + 4, so a successful retry starts 4 frames into the loop.
        int errorCode = secondaryAudioTrack.setPlaybackHeadPosition(loopMarkerLeft);
        Log.i(logTag, "  audioTrack.setPlaybackHeadPosition() returned " + errorCode);

        if (errorCode != 0) {
            Log.e(logTag, "  headPosition() to loopMarkerLeft failed!");
            // sleep some millies and try Again
            try {
                this.sleep(sleepTimeStart);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(logTag, "  ERROR------------------------------------->sleep(5) failed with Exception !");
            }
            Log.i(logTag, "  ------------------------------------->headPosition try again !");
            errorCode = secondaryAudioTrack.setPlaybackHeadPosition(loopMarkerLeft + 4);
            if (errorCode != 0) {
                reportFailure("audioTrack.setHeadPosition");
                Log.e(logTag, "  setPlaybackHeadPosition()  failed! TWO times! errorCode: " + errorCode);
                return false;
            }
        }
        Log.i(logTag, " internSetHeadPosition() HeadPosition " + secondaryAudioTrack.getPlaybackHeadPosition() + " Looppoint1 " + loopMarkerLeft + " Looppoint2 " + loopMarkerRight);
        return true;
    }




// ******************************************** S A V E     S I N G L E     L O O P *********************************************** //

    public void saveSingleLoop(int participatingVoices) {

        Log.i(logTag, logTag + " saveSingleLoop()");
        int[] typArray = new int[1];
        // Hands the current loop data and settings to a SaveAndShareBeatHandler and starts it,
        // with this engine as the callback that receives onResult.
        SaveAndShareBeatHandler saveHandler  = new SaveAndShareBeatHandler(context, playbackDataArray, milliseconds, 0, loopMarkerLeft, loopMarkerRight, playRate, sampleRate, 0L, typArray, 0, 0, 0, volume,channelCount,participatingVoices,ActivityMain.beatsDirectoryPath,true);
        saveHandler.setCallback(this);
        saveHandler.start();
        Log.i(logTag, logTag + " saveSingleLoop() is running...........");
    }// end saveLoop



    // ********************************************************************************************************** //



    /*-------------------------
     *  Tech helpers
     */

    public int getChannelCount() {
        return channelCount;
    }




    /**
     * setVolume exists from API 21; older levels set the left and right channels to the same gain.
     */
    private void setTrackVolume(AudioTrack audioTrack, float volume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioTrack.setVolume(volume);
        } else {
            audioTrack.setStereoVolume(volume, volume);
        }
    }

    /**
     * Thread.sleep is static, so this sleeps the calling thread: the engine thread during run(),
     * and the caller's thread otherwise.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.currentThread().sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "   ------------------------------------->sleep(SLEEPTIMELong) failed with Exception !");
        }
    }


    /**
     * True from startPlayback until pauseTracks handles a value of 1 or 2.
     */
    public boolean isPlaying() { return playing; }





    private void markPrelimDone(boolean markThis) {
    }


    /**
     * Returns the live array, which is null after selfDestruct.
     */
    public short[] getPlaybackData() {
        return playbackDataArray;
    }




    /**
     * Must be called before any start method, because initAudioTracks, loopTask and onResult call
     * the listener without checking it.
     */
    public void setListener(TrackRecorder listener) {
        this.listener = listener;
    }

   /**
    * Logs the failing step with the format codes and loop length; soundData is usually null once
    * tracks exist, so its length is logged only when present.
    */
   public void reportFailure(String methodName){

        Log.e(logTag, "  somethingIsWrong---------------------->Error while: " + methodName);
        Log.e(logTag, "  somethingIsWrong---------------------->CHANNEL_CODE (-): " + channelCode);
        Log.e(logTag, "  somethingIsWrong---------------------->BIT_DEPTH_CODE (-): " + bitDepthCode);
        if (soundData != null ) Log.e(logTag, logTag + "  somethingIsWrong---------------------->soundDataArray_S1: " + soundData.length);
        Log.e(logTag, "  somethingIsWrong---------------------->Milliseconds (mS): " + milliseconds);

    }




    //  ******************************************* release
    private void releaseTracks() {

        /*
         *  audiotracks that were created
         *  have to be released again
         */

        try {
           // Both tracks are stopped and released only when the primary track is initialized;
           // otherwise nothing is released and the fields stay set, and an exception skips the
           // remaining steps.
           if (primaryAudioTrack != null && primaryAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                if (secondaryAudioTrack != null) secondaryAudioTrack.stop();
                primaryAudioTrack.stop();
                if (secondaryAudioTrack != null) secondaryAudioTrack.release();
                primaryAudioTrack.release();
                secondaryAudioTrack = null;
                primaryAudioTrack = null;
            }
        } catch (Exception e) {
            Log.e(logTag, "  ERROR AudioTrack was not released");
        }
    }// end ReleaseTracks








    /*--------------------------------------
    *   Self destruction and garbage collection
    */
    public void selfDestruct() {
            // A pending startTask and the loopTask are cancelled and the scheduler is shut down
            // before the tracks are released, so a queued startTask cannot start a released track.
            Log.i(logTag, logTag + " selfDestruct() prelim " + prelimOnly);
            soundData = null;
            playbackDataArray = null;
            cancelSequencerTask();
            scheduler.shutdown(); // ends the scheduler's thread
            releaseTracks();
            try {
                Log.i(logTag, logTag + " selfDestruct() finalize()...");
                this.finalize();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }



    public long getMilliseconds() {
        return milliseconds;
    }


    /*-------------------------------------------------------------------------------------------
    *   Callback after saving a loop
    */

       @Override
       public void onResult(boolean succeeded, String filePath) {

        // Called by the save handler; on success filePath takes the path passed in, and the
        // listener is told the outcome either way.
        Log.i(logTag, logTag + " notifyOfFileSaved() " + succeeded);
        if (succeeded) this.filePath = filePath;

        listener.notifyOfFileSaved(succeeded);
    }// end callback



    /**
     * Changes what loopTask reports from the next tick on, but unlike the start methods it leaves
     * logTag as it is.
     */
    public void setPrelimOnly(boolean value) {
        this.prelimOnly = value;
    }
}// end PlaybackEngine
