/*
 * Captures microphone audio as 16-bit mono PCM at 44100 Hz on its own thread and hands the result
 * to a TrackRecorder listener. The expected order is: startRecording creates and starts the
 * AudioRecord, and beginRecording starts the read loop. startRecordAt then opens a new byte stream
 * and computes how many leading bytes fall before the requested start. stopRecording fixes the
 * target length and asks the loop to stop. The loop in run fills the stream until its stop rules
 * pass, then reports the length. stopRecorder, releaseRecorder and destroyAll shut down the device
 * and the thread. recordedStream and both stop flags are volatile so that writes from callers'
 * threads are seen by the loop.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VoiceRecorder extends Thread {

    private final int sampleRate = 44100;
    /**
     * Milliseconds that releaseRecorder sleeps between stopping and releasing the AudioRecord.
     */
    private long releaseDelay = 1;
    /**
     * Milliseconds that destroyAll waits after releasing before interrupting the thread.
     */
    private long destroyDelay = 30;
    public TrackRecorder listener = null;
    public RecordingOptions options;
    private ActivityStatus status;
    private Context context;
    /**
     * Lower bound in seconds for a first recording; stopRecording turns it into bytes as
     * minRecordSeconds × 44100, which is 88200 for the value 2.
     */
    private int minRecordSeconds = 2;
    private final int channelCount = 2;
    private final int monoChannel = 1;
    /**
     * Length in bytes sent to the listener when the loop ends; only stopRecording sets it.
     */
    private int initialByteLength = 0;

    private AudioRecord audioRecord = null;
    /**
     * startRecordAt and clearRecordedStream replace this from the caller's thread while run writes
     * into it; null means read audio is discarded.
     */
    public volatile ByteArrayOutputStream recordedStream = null;
    LoopLengthCalculator lengthCalculator;
    private int bufferSize;
    private byte[] audioBuffer;
    private int bufferIndex = 0;
    /**
     * Leading bytes captured before the requested start. They are subtracted from audioSizeTemp
     * and exposed through getCutFirstBytes, not removed from the stream.
     */
    private int cutFirstBytes;
    private int bytesRead = 0;
    /**
     * stopRecording sets stopRequested. stopping is set only by run itself once the stop rules
     * pass, and it is what ends the loop.
     */
    private volatile boolean stopRequested = false;
    private volatile boolean stopping = false;
    private boolean running = false ;
    private int  audioSizeTemp = 0;
    private int  recordSampleRate;
    private int audioEncoding;
    private int bufferCount;
    private AudioTrack audioTrack;
    /**
     * Uptime in milliseconds of the start and end of the latest read; startRecordAt uses them to
     * place the start inside the current chunk.
     */
    private long readStartTime;
    private long readEndTime;
    private long recordStartTime;
    private boolean calcLength;
    private long usedMemory;
    /**
     * Zero marks a first recording; otherwise it is a byte length from stopRecording that later
     * rounds are compared against.
     */
    private int firstAudioSize;
    private int trackIndex;

    /**
     * Only gathers settings from the shared singletons. The AudioRecord is made later in
     * startRecording, and the thread starts only in beginRecording.
     */
    public VoiceRecorder(Context context) {
        this.lengthCalculator = LoopLengthCalculator.getInstance();
        this.context=context;

        options = RecordingOptions.getInstance();
        status = ActivityStatus.getInstance();
        recordSampleRate = options.getSampleRate();
        audioEncoding = options.getAudioFormat();

        bufferCount = options.getBufferCount();

        Log.i( "RRRRecorder"," : super.start() OK! ");
    }


    /**
     * When there is no usable AudioRecord, initSession builds one, and any failure there is only
     * logged. If audioRecord is still null or won't start, the exception is caught and the
     * listener gets false; otherwise it gets true. A recorder left initialized by stopRecorder is
     * reused without rebuilding.
     */
    public void startRecording() {

            Log.i("RRRRecorder", " : initAudioRecord()");

            if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                try {
                    initSession();
                } catch (Exception e) {
                    Log.e("RRRRecorder", "RRRRecorder ERRORRRRhandler: Init AudioRecorder failed!");
                }
            }

        try {
            Log.i("RRRRecorder", " : AudioRecord: try: start recording --->");
            audioRecord.startRecording();
            Log.i("RRRRecorder", " : AudioRecord: start recording = OK!");

        } catch (Exception e) {
            Log.e("RRRRecorder", " ERROR : AudioRecord startRecording failed!");
           notifyInitComplete(false);
            e.printStackTrace();
            return;
        }

        Log.i("RRRRecorder", " : AudioRecord startRecording OK!");

        notifyInitComplete(true);
        Log.i( "RRRRecorder"," : initAudioRecord() OK");

    }


    /**
     * Uses the cached minimum buffer size times bufferFaktor, which is 1, so each read chunk is
     * exactly that minimum. From Android M on it uses AudioRecord.Builder with this class's sample
     * rate and fixed mono 16-bit microphone settings. Older versions pass the same values from
     * RecordingOptions to the constructor.
     */
    private  void initSession() {
        Log.i("RRRRecorder", " : initNewSession()");

        //scale the buffer aka the chunkSize (multiple of)
        int bufferFaktor = 1;

        bufferSize =  options.getMinBufferSize();
        bufferSize  *= bufferFaktor;

        Log.i( "RRRRecorder","RRRRecorder init Recorder with bufferFaktor "+bufferFaktor+" size "+bufferSize );

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.i("RRRRecorder", "RRRRecorder " +trackIndex+" initAudioTracks() NEW initialisation ");

                audioRecord = new AudioRecord.Builder()
                        .setAudioSource(MediaRecorder.AudioSource.MIC)
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(sampleRate)
                                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                .build())
                        .setBufferSizeInBytes(bufferSize)
                        .build();
            } else {
                Log.i( "RRRRecorder","RRRRecorder : AudioRecord: try: get new Recorder --->" );
               audioRecord = new AudioRecord(options.getAudioSource(),
                                                       recordSampleRate,
                                                       options.getChannelConfig(),
                                                       options.getAudioFormat(),
                                                       bufferSize);
            }
            Log.i( "RRRRecorder","RRRRecorder : AudioRecord: get new Recorder = OK! ");

        } catch (Exception e) {
            Log.e("RRRRecorder", "RRRRecorder ERROR : AudioRecord: new AudioRecord failed!");
              e.printStackTrace();
        }

        // Allocated even when construction failed. A negative buffer size from getMinBufferSize
        // makes this throw NegativeArraySizeException, which startRecording catches.
        audioBuffer  = new byte[bufferSize];

        Log.i( "RRRRecorder"," : initNewSession() OK");

    }

    /**
     * Thread.start may run only once per Thread object, so a second call throws
     * IllegalThreadStateException; each read loop needs a new VoiceRecorder.
     */
    public void beginRecording(boolean calcLength) {
        this.calcLength = calcLength;
        super.start();
    }

    @Override
    public void run() {
        // The priority applies to the calling thread, so it has to be set here inside run rather
        // than by the thread that starts it.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO );
        Log.i( "RRRRecorder"," : run()");

        stopping = false;
        stopRequested = false;
        running = true;
        // Any stream that startRecordAt created before this line runs is dropped here, so
        // startRecordAt must come after the loop has started.
        recordedStream = null;
        bufferIndex = 0;


        try {

            while (!stopping && !isInterrupted()) {

                readStartTime = SystemClock.uptimeMillis();

                // Blocks until the buffer is filled or an error occurs. The count is kept in
                // bytesRead but not used for the sizes below.
                bytesRead = audioRecord.read(audioBuffer, 0, bufferSize);

                bufferIndex++;

                // Assumes every read filled the whole buffer. With a 4096-byte buffer, 25 reads
                // and cutFirstBytes 2205, audioSizeTemp is 102400 − 2205 = 100195.
                audioSizeTemp = (bufferSize * bufferIndex) - cutFirstBytes;

                ByteArrayOutputStream stream = recordedStream; // may be cleared meanwhile
                if (stream != null){
                    // Writes the whole buffer each time, matching the bufferSize per read counted
                    // in audioSizeTemp. The stream was read into a local once so a concurrent
                    // clear can't null it between the check and the write.
                    stream.write(audioBuffer);

                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e( "RRRRecorder"," ERROR: AudioRecord  Thread.sleep() failed!" );
                    }
                }

                readEndTime = SystemClock.uptimeMillis();

                // Stop checks run only while a stream exists and after stopRequested. The
                // threshold 88200 equals millisToBytes(1000, 44100, 1) and the two-second minimum
                // from stopRecording. A first recording stops at the first chunk past it. Later
                // recordings stop at once when calcLength is false; otherwise they keep reading
                // while lengthCalculator.checkExtraRound(firstAudioSize, audioSizeTemp) returns
                // true.
                if (recordedStream != null && stopRequested){
                        if (audioSizeTemp >= 88200) {
                            Log.i("RRRRecorder", " : stop Rec !!! at bufferindex " +
                                    bufferIndex + " buffersize " + bufferSize + " audioSizeTempLong " + audioSizeTemp);

                            if (firstAudioSize == 0) {
                                Log.i("RRRRecorder", " : stop FIRST Rec !!!");
                                stopping = true;
                            } else {

                                if(calcLength){
                                    if (!lengthCalculator.checkExtraRound(firstAudioSize, audioSizeTemp)) {
                                        Log.i("RRRRecorder", "RRRRecorder : stop Rec Next Round !!!");
                                        stopping = true;
                                    }
                                }else {
                                    Log.i("RRRRecorder", " : do not calc length, stop immediately");
                                    stopping = true;
                                }
                            }
                        } else{
                            Log.i("RRRRecorder", " : stop Rec next round --> bufferindex " +
                                    bufferIndex + " buffersize " + bufferSize + " audioSizeTempLong " + audioSizeTemp);
                        }
                }



                /////////////////// emergency stop because recorting time is very long///////////////

                if (recordedStream != null && bufferIndex % 40 ==0){
                    // Checked every 40 reads. totalMemory is the heap currently reserved, and it
                    // is compared with 60% of the heap limit. Both checks only notify the
                    // listener, repeating every 40 reads; the loop still ends only through a stop
                    // request or an interrupt.
                    usedMemory = Runtime.getRuntime().totalMemory();
                    double maxBytesOfMemory = Runtime.getRuntime().maxMemory()*0.6;

                    Log.i( "RRRRecorder","RRRRecorder UsedBytesOfMemory: "+usedMemory+" MaxBytesOfMemory: "+maxBytesOfMemory);


                    if (usedMemory > maxBytesOfMemory){
                        notifyRecordTimeOut();
                        Log.v( "RRRRecorder"," ++++++++++++++++++++ UsedBytesOfMemory is BIG --> stopRecording +++++++++++++" );
                        Log.v( "RRRRecorder"," +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++" );

                    }
                    // recordStartTime comes from startRecordAt, so its offset must be in
                    // SystemClock.uptimeMillis time for this 60000 ms limit to measure one minute
                    // of recording.
                    if(SystemClock.uptimeMillis() - recordStartTime >60000){
                        notifyRecordTimeOut();
                        Log.v( "RRRRecorder"," ++++++++++++++++++++ Recording time is BIG --> stopRecording +++++++++++++" );
                        Log.v( "RRRRecorder"," +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++" );

                    }

                }


            } // end (!stopping)


            Log.v( "RRRRecorder"," +++++++++++++++++++++++  End of while loop  ++++++++++++++++++++++++++++" );
            // Reached only when the loop ends normally. An exception from the reads or a null
            // audioRecord jumps to the catch below without calling this.
            notifyRecordComplete();


            } catch (Exception e) {
                e.printStackTrace();
                Log.e( "RRRRecorder"," ERROR: AudioRecord recorder.read failed!" );
            }



    }

    /**
     * Restarts counting the kept audio: the stream, read counter and size are reset. cutFirstBytes
     * becomes the bytes captured between the start of the latest read and offset. Starting 25 ms
     * after that read began gives microsToBytes(25000, 44100, 1) = 0.025 × 44100 × 2 = 2205 bytes.
     * If offset lies before the latest read, the start is moved to the current uptime and the cut
     * is computed from that instead.
     */
    public void startRecordAt(long offset, int trackIndex) {
        Log.i( "RRRRecorder"," : startRec() time: " + offset);
        this.recordStartTime = offset;
        this.trackIndex = trackIndex;

        recordedStream = new ByteArrayOutputStream();
        bufferIndex = 0;
        audioSizeTemp = 0;

        // A readEndTime later than readStartTime means the last read has finished, so the cut is
        // reset before the cases below may set it again.
        if(readEndTime > readStartTime){
            cutFirstBytes = 0;
            Log.i( "RRRRecorder"," : SPEZIALFALL 1: cutFirstBytes: "+cutFirstBytes);
        }

        if(recordStartTime > readStartTime){
            cutFirstBytes = options.microsToBytes( (recordStartTime - readStartTime)*1000, recordSampleRate,monoChannel);
            Log.i( "RRRRecorder"," : NORMALFALL : cutFirstBytes: "+cutFirstBytes);

        }else if(recordStartTime < readStartTime){
            //this is very rare case when the recording has to start at time before the last read point
            recordStartTime =  SystemClock.uptimeMillis();
            cutFirstBytes = options.microsToBytes( (recordStartTime - readStartTime)*1000, recordSampleRate,monoChannel);
            Log.e( "RRRRecorder"," : SPEZIALFALL 2: cutFirstBytes: "+cutFirstBytes);
        }

      notifyStartRecord();

    }


    /**
     * Only records the target and sets stopRequested; the loop in run decides when to actually
     * stop. For a first recording (AudioSize 0) the length comes from time − recordStartTime in
     * milliseconds. 1234 ms gives round(1234 × 88.2) = 108839 bytes, which is odd and becomes
     * 108838 so it holds whole 16-bit samples. Anything under 88200, such as 800 ms giving 70560,
     * is raised to 88200.
     */
    public void stopRecording(int AudioSize, long time) {
        Log.i( "RRRRecorder"," : stopRecording firstAudioSize(Bytes): "+AudioSize);
        this.firstAudioSize = AudioSize;
        this.initialByteLength = AudioSize;

        if(this.firstAudioSize == 0){
            long recSizeInMillis  = time - recordStartTime;
            this.initialByteLength=  options.microsToBytes(recSizeInMillis*1000,recordSampleRate,1);

            //if initialByteLength is shorter then min Rec Seconds, then make it min Rec Seconds
            if (initialByteLength < minRecordSeconds * 44100) {
                initialByteLength=  minRecordSeconds * 44100;
            }
            if (initialByteLength %2 !=0){
                initialByteLength--;

            }
        }

        Log.i( "RRRRecorder"," : stopRecording initialBytelength "+initialByteLength);
        this.stopRequested=true;

    }


    public ByteArrayOutputStream getRecordedStream(){
        // Calls size() for the log first, so a stream from startRecordAt must exist; on null this
        // throws NullPointerException.
        Log.i( "RRRRecorder"," : getByteArrayOutputStream() baos.size(): "+recordedStream.size());
        return recordedStream;
    }


    public void clearRecordedStream(){
        Log.i( "RRRRecorder"," : getByteArrayOutputStream() baos.size(): "+recordedStream.size());
        // Once this is null, run still reads but discards the audio and skips both the stop and
        // memory checks until startRecordAt sets a new stream.
        recordedStream  =null;
    }

    public int getCutFirstBytes() {
        Log.i( "RRRRecorder"," : getCutFirstBytes() " +cutFirstBytes);
        return cutFirstBytes;
    }



    /**
     * Stops capture but keeps the AudioRecord, so its state stays initialized and a later
     * startRecording restarts it without initSession. The state checks skip a recorder that was
     * never set up or is already stopped.
     */
    public void stopRecorder() {

        Log.i("RRRRecorder", " : AudioRecord: release RecorderObject" );

        if (audioTrack !=null){
            audioTrack.stop();
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }


        if(audioRecord != null && audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED
                && audioRecord.getRecordingState() !=AudioRecord.RECORDSTATE_STOPPED ){

            Log.i( "RRRRecorder"," : AudioRecord: try: stop Recorder -->" );
            audioRecord.stop();
            Log.i( "RRRRecorder"," : AudioRecord: Recorder was stopped!" );

        }

    }

    /**
     * Stops the recorder if it is still recording, waits releaseDelay ms, then releases it.
     * Afterwards the AudioRecord reports STATE_UNINITIALIZED, so the next startRecording builds a
     * new one through initSession.
     */
    public void releaseRecorder(){

        Log.i( "RRRRecorder"," : AudioRecord: release RecorderObject");


        if (audioTrack !=null){
            audioTrack.stop();
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }


        if(audioRecord != null && audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED){

            if(audioRecord.getRecordingState() !=AudioRecord.RECORDSTATE_STOPPED){
                Log.i( "RRRRecorder"," : AudioRecord: try: stop Recorder -->" );
                audioRecord.stop();
                Log.i( "RRRRecorder"," : AudioRecord: Recorder was stopped!" );
            }

            try {
                Thread.sleep(releaseDelay);
            } catch (Exception e) {
                Log.e( "RRRRecorder"," ERROR : AudioRecord: Thread.sleep failed!" );
                e.printStackTrace();
            }

            try {
                Log.i( "RRRRecorder"," : AudioRecord: try: release Recorder -->");
                audioRecord.release();  //release the recorder resources
                Log.i( "RRRRecorder"," : AudioRecord: release Recorder  Ok!");
            } catch (Exception e) {
                Log.e( "RRRRecorder"," ERROR : AudioRecord: audioRecord.release() failed!" );
                e.printStackTrace();
            }

        }

    }



    /**
     * The order matters: the device is released first, and only after destroyDelay ms is the
     * interrupt flag set that run's loop condition checks.
     */
    public void destroyAll() {
        Log.i( "RRRRecorder"," : destroyAll()");


        releaseRecorder();
        try {
            Thread.sleep(destroyDelay);
        } catch (Exception e) {
            Log.e( "RRRRecorder"," ERROR : AudioRecord: Thread.sleep failed!" );
            e.printStackTrace();
        }

        try {
            Log.i( "RRRRecorder"," : this interrupt() --> " );
            this.interrupt();

        } catch (Exception e) {
            Log.e( "RRRRecorder"," ERROR : AudioRecord: release Recorder failed!" );
            e.printStackTrace();
        }

    }

    /**
     * Reads the latest chunk as little-endian 16-bit samples and scans the first 100 for any value
     * other than 0, −1 or −2. The buffer must hold at least 200 bytes.
     */
    public boolean isStillAlive() {
        Log.i("RRRRecorder", " : isStillAlive() ");

        int i = 0;
        short[] shorts = new short[audioBuffer.length / 2];
        // to turn bytes to shorts as either big endian or little endian.
        ByteBuffer.wrap(audioBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);

        for (; i < 100; i++) {
            if (shorts[i] != 0 && shorts[i] != -1 && shorts[i] != -2) {
                Log.i( "RRRRecorder"," testIfRecorderIsStillAlive recorder  shorts= " + shorts[i]);
                return true;
            }
        }
        Log.e( "RRRRecorder"," ERROR: testIfRecorderIsStillAlive recorder is dead   shorts " + shorts[i] );
        return true;

    }


    /**
     * Called on the recorder thread when the loop ends, so the listener runs on that thread and
     * receives initialByteLength.
     */
    private void notifyRecordComplete() {
        Log.i("RRRRecorder", "  notifyVoiceRecordCompleteListener()");

        if(listener !=null){
            listener.notifyOfVoiceRecordStopComplete(initialByteLength );
        }else {
            Log.e( "RRRRecorder"," notifyOfRecordStopComplete() not activated" );
        }

    }


    public void setListener(TrackRecorder listener){
        this.listener = listener;
    }



    /**
     * Runs on the thread that called startRecording; with no listener set yet, the result is only
     * logged.
     */
    private void notifyInitComplete(boolean complete){


        if(listener!=null){
            listener.notifyOfInitRecorderComplete(complete);
        }else{
            Log.e( "RRRRecorder","ERROR notifyInitRecorderCompleteListener not activated yet" );
        }

    }


    /**
     * Runs on the thread that called startRecordAt, after cutFirstBytes has been computed.
     */
    private void notifyStartRecord(){

        if (listener!= null){
            listener.notifyOfRecordStartComplete();
        }else{
            Log.e( "RRRRecorder","ERROR notifyStartRecordListener not activated" );
        }

    }

    /**
     * Called from run every 40 reads while either limit is exceeded, so the listener can get it
     * many times during one recording.
     */
    private void notifyRecordTimeOut(){

        if (listener!= null){
            listener.notifyOfRecordTimeOut();
        }else{
            Log.e( "RRRRecorder","ERROR notifyOfRecordTimeOut not activated" );
        }

    }


} //class ends
