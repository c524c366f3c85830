/*
 * Manages twelve pad tracks, one playing loop, a pending loop and the latest recorded take, and is
 * created once and shared through getInstance. Pad presses enter through buttonPressed, which
 * either plays a pad and logs press times for pattern recording, or starts and stops a voice take
 * bound to one pad. A pattern take goes from stopRecordingNow to MakePatternTask and comes back
 * through notifyOfCreatePatternComplete as recordedPattern. recordingAccepted then either merges
 * it with the playing loop or saves it alone, and notifyOfFileSaved finishes the step. Every step
 * shares the activityState flags, the start and stop timestamps and the loop restart times, and
 * reports to the ActivityMain listener, which setListener must supply before any press or callback
 * arrives.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.pritavo.indigo.indigodrummachine.ActivityMain;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrackRecorder {

    private static final String TAG = "RRRHandler";

    // members
    private Context context;
    /**
     * Shared flag holder from ActivityStatus.getInstance(). Pad handling, recording and the
     * callbacks all read and write it, and destroyAll sets it to null.
     */
    private ActivityStatus activityState;
    /**
     * Receives every result callback. It is dereferenced without a null check, so setListener must
     * run before the first pad press or task completion.
     */
    private ActivityMain activity;

    // tracks
    final private int numberOfTracks = 12;
    /**
     * Slots stay null until loadTracks or loadSample fills them.
     */
    private TrackPlayer[] tracks;
    /**
     * Raised before each PlaybackEngine built from a file or from a fresh take and passed to it.
     * The merged pattern gets -1 instead.
     */
    private int patternCounter;
    /**
     * pattern is the loop now playing. pendingPattern holds a loaded loop that
     * notifyOfPatternPlayAgain may swap in at a restart. recordedPattern is the latest take until
     * it is accepted or rejected.
     */
    private PlaybackEngine pattern;
    private PlaybackEngine pendingPattern;
    private PlaybackEngine recordedPattern;
    /**
     * Set true only by notifyMergeComplete and false in recordingAccepted's solo branch.
     * notifyOfFileSaved reads it and then resets it.
     */
    private boolean patternWasMerged;

    // noteTiming
    private long startTime;
    /**
     * startTime and stopTime bound the latest pattern or voice take in uptime milliseconds. Both
     * are reset to 0 once a pattern take is accepted or rejected.
     */
    private long stopTime;
    /**
     * Keys 0 to 11, one per pad. initTracks fills every key, so get(index) for a valid pad never
     * returns null.
     */
    private HashMap<Number,ArrayList<Number>> noteTimes = new HashMap<>();

    // voice recorder
    private long logTimeRecorderStart;
    /**
     * Created by startVoiceRecorder and destroyed in destroyAll. The runnables in
     * notifyOfVoiceRecordStopComplete read the finished stream from it.
     */
    private VoiceRecorder voiceRecorder;
    /**
     * Reference length for LoopLengthCalculator when no pattern is playing. A value of 0 leaves
     * the raw take length unfitted. It is set only through setVoiceOffset.
     */
    private long voiceOffset;
    /**
     * Byte length reported by the recorder when a take stops. The UI-thread runnables in
     * notifyOfVoiceRecordStopComplete read it later through TrackRecorder.this.
     */
    private int finalByteLength;

    // delay handler
    private Handler handler;

    // time stuff
    private long patternLogTime;
    private long prelimLogTime;
    /**
     * Counts accepted takes and is handed to onRecordingAccepted. A rejected take reports the
     * count unchanged.
     */
    private int recordingCount;

    // singleton stuff
    private static TrackRecorder instance;
    /**
     * Private, so only getInstance builds it. The no-argument Handler binds to the looper of the
     * constructing thread, and the delayed stop runnable in buttonPressed runs there.
     */
    private TrackRecorder(Context context) {
        this.context = context;
        Log.i(TAG, " RRRHandler() contruction ");
        activityState = ActivityStatus.getInstance();
        handler = new Handler();
        initTracks();
        Log.i(TAG, " contruction OK! ");
    }
    /**
     * The instance is created lazily without synchronization, and ActivityMain.appContext must
     * already be set. After destroyAll the next call builds a new instance.
     */
    public static TrackRecorder getInstance() {
        if(instance == null) {
            instance = new TrackRecorder(ActivityMain.appContext);
        }
        return instance;
    }

    public void setListener(ActivityMain mainActivity) {
        Log.i(TAG, "RRRHandler setListener().MyListener ViewId: ");
        this.activity = mainActivity;
    }

    /**
     * Creates an empty slot array and an empty press list per key. notifyOfCreatePatternComplete
     * later swaps the lists but keeps the same keys.
     */
    private void initTracks() {
        Log.i(TAG, " initChildren()  ");
        tracks = new TrackPlayer[numberOfTracks];
        for (int key = 0; key < numberOfTracks; key++) {
            noteTimes.put(key, new ArrayList<Number>());
        }
    }

    /**
     * Pad presses do nothing while activityState reports playing.
     */
    public void buttonPressed(int index) {
        Log.i(TAG, " buttonPressed()  " + index);
        if (!activityState.getPlaying()) {
            // With the title option off, a press plays the pad. With it on, the press starts or
            // stops a voice take for a pad.
            if ( !activityState.getTitleOptionRecPressed()) {
                Log.i(TAG, "RRRHandler buttonPressed() getTitleOptionRecPressed()== false  ");
                // An empty pad is skipped, but the press can still start pattern recording and is
                // still timed.
                if(tracks[index] != null) {
                    tracks[index].startPlayback();
                }
                // A press while recording waits calls startRecordingPatternNow, which stamps
                // startTime and prelimLogTime.
                if (activityState.getRecordingWaiting()) {
                    Log.i(TAG, "RRRHandler buttonPressed() startRecordingPatternNow() " + tracks[index] );
                    startRecordingPatternNow();
                }
                if (activityState.getRecordingActive()) {
                    // Press times are collected per track only while recording is active.
                    // MakePatternTask uses them in stopRecordingNow.
                    noteTimes.get(index).add(SystemClock.uptimeMillis());
                }
            } else { // recording started...
                // Starting also sets RecordingStopped to true. That makes every later press while
                // the title option is on go to the stop branch, until the flags are reset in
                // notifyOfVoiceRecordStopComplete.
                if ( !activityState.getRecordingActive() && !activityState.getRecordingStopped() ) { // start recording
                    Log.i(TAG, "RRRHandler buttonPressed() Record Sample -- START " + index);
                    // The pad index is stored as PatternPosition, so only a later press on that
                    // same pad can stop this take.
                    activityState.setRecording(true);
                    activityState.setRecordingActive(true);
                    activityState.setRecordingStopped(true);
                    activityState.setRecordingWaiting(false);
                    activityState.setPatternPosition(index);
                    Runnable startRecorderTask = new Runnable() {
                        @Override
                        public void run() {
                            // Stamped before the 30 ms sleep. The stop branch measures its 250 ms
                            // minimum from this value.
                            logTimeRecorderStart = SystemClock.uptimeMillis();
                            try {
                                Thread.sleep(30);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "RRRHandler Thread.sleep() failed");
                            }
                            Log.i(TAG, "RRRHandler startRecorderTask() ");
                            startVoiceRecordingNow();
                        }
                    };
                    // Runs on a new thread, so the 30 ms sleep does not block the caller.
                    new Thread(startRecorderTask).start();
                } else { // recording was started before  (this is stop Rec...)
                    Log.i(TAG, "RRRHandler buttonPressed() ...VoiceRecord... " + activityState.getPatternPosition());
                    // Presses on any other pad are ignored while a voice take runs.
                    if(index == activityState.getPatternPosition() ) {
                        long delay;
                        Log.i(TAG, "RRRHandler buttonPressed() ...VoiceRecord... Record Sample -- STOP " + index);
                        Log.i(TAG, "RRRHandler buttonPressed() ...VoiceRecord... logTimeRecorderStart " + logTimeRecorderStart);
                        Log.i(TAG, "RRRHandler buttonPressed() ...VoiceRecord... SystemClock.uptimeMillis() " + SystemClock.uptimeMillis());
                        // Enforces a short minimum take with a flat extra wait, not the remainder.
                        // For example, a start at 10000 and a press at 10100 give 10250 > 10100,
                        // so delay is 250. A press at 10300 gives delay 0.
                        if(logTimeRecorderStart + 250 > SystemClock.uptimeMillis()) {
                            delay = 250;
                            Log.i(TAG, "RRRHandler stopRecorderTask() wait a little");
                        } else {
                            delay = 0;
                        }
                        Runnable stopRecorderTask = new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "RRRHandler stopRecorderTask() " + activityState.getPatternPosition());
                                stopVoiceRecordingNow();
                            }
                        };
                        // Posted even when delay is 0, so stopVoiceRecordingNow always runs on the
                        // handler's thread, not on the caller's.
                        handler.postDelayed(stopRecorderTask, delay);
                    }
                }
            }
        }
    }

    // Initial track load by the names of the beats
    public void loadTracksForTheFirstTime(List<String> nameBeats) {
        Log.i(TAG, " loadTracksForTheFirstTime() ");
        // With fewer than twelve names nothing loads, and names past the twelfth are ignored. Each
        // path is soundsDirectoryPath plus name plus ".wav".
        if (nameBeats.size() >= numberOfTracks ) {
            int index = 0;
            while(index < numberOfTracks) {
                String fileNamePathAndName = ActivityMain.soundsDirectoryPath + nameBeats.get(index) + ".wav";
                loadSample(index, fileNamePathAndName);
                index++;
            }
        }
    }
    /**
     * Loads the files $temp-0.wav to $temp-11.wav from the app's external files directory into
     * pads 0 to 11, each through loadSample.
     */
    public void importTracksFromTempFolder() {
        Log.i(TAG, " importTracksFromTheTempFolder() ");
        int index = 0;
        while(index < numberOfTracks) {
            String fileNamePathAndName = context.getExternalFilesDir(null) + File.separator + "$temp" + "-" + index + ".wav";
            Log.i(TAG, " importTracksFromTheTempFolder() fileNamePath " + fileNamePathAndName);
            loadSample(index, fileNamePathAndName);
            index++;
        }
    }
    // Export single sample or share it, depending on mode
    public void exportSampleOrShare(final int index, final int mode) {

        // Saves on a new thread, so the pad at index must already hold a track. The Recording flag
        // is cleared both before and after the save.
        Runnable exportTobProgressLooper = new Runnable() {
            @Override
            public void run() {
                activityState.setRecording(false);
                Log.i(TAG, "RRRHandler exportSampleOrShare() run() ");
                tracks[index].saveSingleFile(context, mode);
                activityState.setRecording(false);
            }
        };

        new Thread(exportTobProgressLooper).start();
    }

    /**
     * Rebuilds every pad as a new TrackPlayer and calls startLoad on each, after resetting the
     * pattern speed. An existing track is released and given 100 ms, and every load is followed by
     * another 100 ms, so the call blocks its thread for about 1.2 s when all pads are empty and
     * about 2.4 s when all are filled. The flag is only logged.
     */
    public void loadTracks(boolean loadWasCalledByUser) {
        Log.i(TAG, " loadTracks() loadWasCalledByUser " + loadWasCalledByUser);
        if(activityState == null) { // may be null sometimes...
            waitSomeTime(100);
        }
        activityState.setPatternSpeed(0);

        int index = 0;
        while (index < numberOfTracks) {
            Log.i(TAG, " loadTracks() Track " + index + " init Track ");
            if (tracks[index] == null) {
                Log.i(TAG, " loadTracks() Track " + index + " init new! ");
                tracks[index] = new TrackPlayer(index);
                tracks[index].setPlaybackListener(this);
            } else {
                // The release runs on its own thread, so the 100 ms sleep gives it time before the
                // new player takes the slot.
                releaseTrackOrPattern(null, tracks[index]);
                waitSomeTime(100);
                tracks[index] = new TrackPlayer(index);
                tracks[index].setPlaybackListener(this);
            }
            tracks[index].startLoad();
            waitSomeTime(100);
            index++;
        }
    }
    /**
     * Holds the Recording flag for the duration, and -1 does nothing. A pad already holding the
     * same path just plays. Any other case puts a new TrackPlayer on the path, waits 200 ms, then
     * refreshes its saved data.
     */
    public void loadSample(int index, String pathAndName) {
        Log.i(TAG, "loadSampleNew() " + pathAndName);
        if (index != -1) {
            activityState.setRecording(true);
            // A track whose path is still null gets 100 ms, and the next condition reads the path
            // again.
            if (tracks[index] != null && tracks[index].getBeatPathAndName() == null) {
                Log.e(TAG, "loadSampleNew() getFilePathAndName == null ");
                waitSomeTime(100);
            }
            if (tracks[index] != null && tracks[index].getBeatPathAndName() != null && pathAndName.equals(tracks[index].getBeatPathAndName())) {
                tracks[index].startPlayback();
            } else {
                tracks[index] = new TrackPlayer(index);
                tracks[index].setPlaybackListener(this);
                tracks[index].start(pathAndName);
                waitSomeTime(200);
                tracks[index].refreshSavedData();
            }
            activityState.setRecording(false);
        }
    }
    /**
     * loadedFromFile wins over newRecorded. A file load plays the pad at PatternIndex if it is
     * set. A new recording saves the pad at PatternPosition. The activity gets index in every
     * case.
     */
    public void notifyOfInitSampleComplete(int index, boolean loadedFromFile, boolean calledFromDB, boolean newRecorded) {
        Log.i(TAG, " notifyOfInitSampleComplete() ");
        if (loadedFromFile) {
            Log.i(TAG, " notifyOfInitSampleComplete() loaded from File ");
            if (activityState.getPatternIndex() != -1) {
                Log.i(TAG, " notifyOfInitSampleComplete() new sample Loaded at " + activityState.getPatternIndex());
                tracks[activityState.getPatternIndex()].startPlayback();
            }
        } else if (newRecorded) {
            Log.i(TAG, " notifyOfInitSampleComplete() new Sample Recorded  " + activityState.getPatternPosition());
            // PatternPosition must still name the recorded pad here, and it is set to -1 only
            // after the save.
            tracks[activityState.getPatternPosition()].saveTrack(true);
            activityState.setPatternPosition(-1);
        } else {
            Log.i(TAG, " notifyOfInitSampleComplete() loaded from DB ");
        }
        // fire Listener
        activity.onSampleInitComplete(index);
    }
    /**
     * Only logs the channel count.
     */
    public void notifyOfInitPatternComplete(int stereo) {
        Log.i(TAG, " notifyOfInitPatternComplete() stereo " + stereo);
    }

    //Mode Pattern Recording
    public void startRecordingPatternNow() {
        Log.i(TAG, " startRecordingPatternNow()  ");
        // startTime is later given to MakePatternTask and used as the start time of the
        // preliminary pattern built from the result.
        startTime = SystemClock.uptimeMillis();
        activityState.setPatternLooping(true);
        prelimLogTime = SystemClock.uptimeMillis();
        activity.hideSystemUI();
    }
    /**
     * Measures the take from startTime. For example, 5000 to 7100 gives 2100 ms. With a pattern
     * playing, the length is fitted to that pattern and its channel count is used. With none but a
     * nonzero voiceOffset, it is fitted to voiceOffset. Otherwise the raw length and one channel
     * stand. MakePatternTask does the building on a thread pool with this instance as its
     * listener.
     */
    public void stopRecordingNow() {
        Log.i(TAG, " stopRecordingNow()  ");
        Log.i(TAG, " stopRecordingNow() startTime " + startTime);
        stopTime = SystemClock.uptimeMillis();
        Log.i(TAG, " stopRecordingNow() stopTime " + stopTime);
        Log.i(TAG, " stopRecordingNow() length in Millis " + (stopTime - startTime));
        long recordingLength = stopTime - startTime;
        int stereo = 1;
        if (pattern != null && pattern.isPlaying()) {
            recordingLength = LoopLengthCalculator.getInstance().calculateLoopLength((int)pattern.getMilliseconds(), (int)recordingLength);
            stereo = pattern.getChannelCount();
        } else if(voiceOffset != 0) {
            recordingLength = LoopLengthCalculator.getInstance().calculateLoopLength((int) voiceOffset, (int) recordingLength);
        }
        MakePatternTask makePatternTask = new MakePatternTask(context, tracks,
                noteTimes, startTime, stopTime, recordingLength, stereo);
        makePatternTask.setListener(this);
        makePatternTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Replaces any earlier unaccepted take with a new PlaybackEngine over bufferPlayback starting
     * at startTime. It then empties the press lists and tells the activity that recording
     * finished.
     */
    public void notifyOfCreatePatternComplete(short[] bufferPlayback, int stereoNew, long lengthOfPreliminary) {
        Log.i(TAG, " notifyOfCreatePatternComplete() stereoNew " + stereoNew);
        patternCounter++;
        // create Pattern
        if(recordedPattern != null) {
            Log.i(TAG, " notifyOfCreatePatternComplete() release old ");
            // The old take is released on its own thread, and the field is reassigned at once
            // without waiting.
            releaseTrackOrPattern(recordedPattern, null);
        }
        recordedPattern = new PlaybackEngine(context);
        recordedPattern.setListener(this);
        recordedPattern.startFromArray(bufferPlayback, lengthOfPreliminary, startTime, stereoNew, patternCounter, true);

        // clean up
        // clear timing entries HashMap for this layer
        for (int key = 0; key < numberOfTracks; key++) {
            // The old list is cleared before a new one is put, so any holder of the old list also
            // sees it empty.
            noteTimes.get(key).clear();
            noteTimes.put(key, new ArrayList<Number>());
        }

        Log.i(TAG, " notifyOfCreatePatternComplete() OK ");

        activity.onRecordingFinished(true);
    }
    /**
     * The Recording flag stops a second accept while a merge or save is still running. It is
     * cleared in notifyMergeComplete or notifyOfFileSaved.
     */
    public void recordingAccepted() {
        Log.i(TAG, " recordingAccepted() getProgressBlock() " + activityState.getRecording());
        if (!activityState.getRecording()) {
            activityState.setRecording(true);
            activityState.setPatternLooping(false);

            recordingCount++;

            // If a pattern is playing, the new take is merged into it. Otherwise the take is saved
            // alone, and patternWasMerged = false tells notifyOfFileSaved to make recordedPattern
            // the current pattern.
            if (pattern != null && pattern.isPlaying()) {
                // merge
                Log.i(TAG, "RRRHandler recordingAccepted() pattern.isPlaying() == true --> MERGE ");
                mergeWithTiming();

            } else {
                // recordedPattern must already exist here, and it is saved right after this flag
                // is set.
                Log.i(TAG, " recordingAccepted() pattern was null before! save single! ");
                patternWasMerged = false;

                // start saving
                recordedPattern.saveSingleLoop(0);
            }

            // mergeWithTiming reads only the loop restart times, so clearing these does not
            // disturb a running merge.
            startTime = 0;
            stopTime = 0;
            activity.onRecordingAccepted(true, recordingCount);
        }
    }
    public void recordingNotAccepted() {
        Log.i(TAG, " recordingNotAccepted()  ");
        // Ignored while a merge or save holds the Recording flag. Otherwise it reports the
        // rejection, releases the take in the background, drops the reference and waits 100 ms
        // before clearing the timestamps.
        if (!activityState.getRecording()) {
            activityState.setPatternLooping(false);
            activity.onRecordingAccepted(false, recordingCount);
            releaseTrackOrPattern(recordedPattern, null);
            recordedPattern = null;
            waitSomeTime(100);
            startTime = 0;
            stopTime = 0;
        }
    }
    /**
     * Needs both pattern and recordedPattern. The merged length comes from LoopLengthCalculator,
     * fed with the playing length and the take length. MergePatternsTask gets both buffers, the
     * playing length, both channel counts, that length and the offset, and runs on a thread pool.
     */
    private void mergeWithTiming() {
        Log.i(TAG, " mergeWithTiming()  ");
        activityState.setRecording(true);
        Log.i(TAG, " mergeWithTiming() pattern.isPlaying() == true --> MERGE ");
        long lengthOfPreliminary = recordedPattern.getMilliseconds();
        Log.i(TAG, " mergeWithTiming() lengthOfPreliminary " + lengthOfPreliminary);
        Log.i(TAG, " mergeWithTiming() lengthOfAllreadyPlaying " + pattern.getMilliseconds());
        long recordingLengthNew = LoopLengthCalculator.getInstance().calculateLoopLength((int)pattern.getMilliseconds(), (int)lengthOfPreliminary);
        Log.i(TAG, " mergeWithTiming() Length of Existing  " + pattern.getMilliseconds());
        Log.i(TAG, " mergeWithTiming() RecordingLength was " + lengthOfPreliminary);
        Log.i(TAG, " mergeWithTiming() lengthNewCalc " + recordingLengthNew);
        Log.i(TAG, " mergeWithTiming() stereo " + pattern.getChannelCount());
        Log.i(TAG, " mergeWithTiming() stereoNew " + recordedPattern.getChannelCount());
        // Both timestamps are taken when a loop restarts in notifyOfPatternPlayAgain, and
        // prelimLogTime is also set when pattern recording starts. The difference is the offset of
        // the new loop inside the playing one. A negative offset is moved forward by whole loop
        // lengths: -300 with recordingLengthNew 2000 becomes 1700. Each pass adds one full length,
        // so this relies on recordingLengthNew being greater than zero.
        long delay = prelimLogTime - patternLogTime;
        Log.i(TAG, " mergeWithTiming() delay " + delay);
        if (delay < 0) {
            while (delay < 0) {
                delay = delay + recordingLengthNew;
                Log.i(TAG, " mergeWithTiming() set to delay " + delay);
            }
        }
        Log.i(TAG, " mergeWithTiming() delay " + delay);
        Log.i(TAG, " mergeWithTiming() EXECUTE-> mergeTask ");
        MergePatternsTask mergeTask = new MergePatternsTask(context, pattern.getPlaybackData(),
                recordedPattern.getPlaybackData(), pattern.getMilliseconds(), pattern.getChannelCount(),
                recordedPattern.getChannelCount(), recordingLengthNew, delay);
        mergeTask.setListener(this);
        mergeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // recordingAccepted turned looping off just before. It is turned back on once the merge is
        // queued, and notifyOfFileSaved turns it off again after saving.
        activityState.setPatternLooping(true);
    }

    /**
     * Pauses the take and the playing pattern, each only if present, and releases neither.
     */
    public void stopPrelimPattern() {
        Log.i(TAG, " stopPrelimPattern()  ");
        if (recordedPattern != null) {
            recordedPattern.pausePlayback(2);
        }
        if (pattern != null) {
            pattern.pausePlayback(2);
        }
    }
    // release Threads
    private void releaseTrackOrPattern(PlaybackEngine patternOBJ, TrackPlayer trackOBJ) {
        Log.i(TAG, " releaseTrackTaskAndWait100() ");
        // Starts a fresh thread and returns at once. Nothing joins the thread, so callers that
        // need the release finished sleep afterwards, usually 100 ms.
        Thread self = new Thread(new ReleaseTask(patternOBJ, trackOBJ));
        self.start();
    }
    /**
     * Holds one engine or one track. When both are given, only the engine is handled. Each is
     * paused before it is destroyed or released.
     */
    class ReleaseTask implements Runnable {
        PlaybackEngine pattern;
        TrackPlayer track;
        ReleaseTask(PlaybackEngine patternOBJ, TrackPlayer trackOBJ) {
            pattern = patternOBJ;
            track = trackOBJ;
        }
        public void run() {
            Log.i(TAG, " ThreadReleaseTrackOrPattern().run() ");
            if (pattern != null) {
                pattern.pausePlayback(2);
                pattern.selfDestruct();
                // Clears only this task's reference. The fields of TrackRecorder are left as they
                // are.
                pattern = null;
            } else if (track != null) {
                track.pausePlayback(2);
                track.releaseAsync();
                track = null;
            }
        }
    }


    //=================================================================================
    // freerecorder

    public void startVoiceRecorder(boolean recorderAtBootNotification) {
        // Each call builds a new VoiceRecorder and overwrites the reference, then calls
        // startRecording and beginRecording in that order.
        voiceRecorder = new VoiceRecorder(context);
        voiceRecorder.setListener(this);
        voiceRecorder.startRecording();
        voiceRecorder.beginRecording(recorderAtBootNotification);
    }
    public void clearAudioTrack(int index) {
        // Releases the pad's track in the background but leaves it in the array.
        // notifyOfVoiceRecordStopComplete then replaces the slot on the UI thread.
        Log.i(TAG, " clearAudiotrack() ");
        tracks[index].releaseAsync();
    }
    public void startVoiceRecordingNow() {
        Log.i(TAG, " startVoicRecordingNow() ");
        // Reached from the worker thread in buttonPressed after its 30 ms sleep. startTime later
        // becomes the start time of the player built from the take.
        startTime = SystemClock.uptimeMillis();
        Log.i(TAG, " startVoicRecordingNow() startTime " + startTime);
        if(voiceRecorder != null) {
            // Without a recorder, only startTime is set.
            voiceRecorder.startRecordAt(SystemClock.uptimeMillis(), 0);
        }
        activity.hideSystemUI();
    }
    public void stopVoiceRecordingNow() {
        Log.i(TAG, " stopVoiceRecordingNow() ");
        stopTime = SystemClock.uptimeMillis();
        Log.i(TAG, " stopVoiceRecordingNow() startTime " + startTime);
        Log.i(TAG, " stopVoiceRecordingNow() stopTime " + stopTime);
        Log.i(TAG, " stopVoiceRecordingNow() length in Millis = " + (stopTime - startTime));
        // Fitted the same way as in stopRecordingNow, then turned into a byte count. For example,
        // a fitted 2000 ms reaches microsToBytes as 2,000,000 microseconds.
        long recordingLength = stopTime - startTime;
        if (pattern != null && pattern.isPlaying()) {
            recordingLength = LoopLengthCalculator.getInstance().calculateLoopLength((int)pattern.getMilliseconds(), (int)recordingLength);
            pattern.getChannelCount();
        } else if(voiceOffset != 0) {
            recordingLength = LoopLengthCalculator.getInstance().calculateLoopLength((int) voiceOffset, (int) recordingLength);
        }
        // must calculate the length of the stream itself for the recorder:
        // convert microseconds to bytes
        RecordingOptions recordingOptions = RecordingOptions.getInstance();
        // This local is separate from the field, which is set only in
        // notifyOfVoiceRecordStopComplete.
        int finalByteLength = recordingOptions.microsToBytes(recordingLength * 1000,
                recordingOptions.getSampleRate(), 1);
        if(voiceRecorder != null) {
            // Passes the target byte length together with stopTime. The recorder's listener is
            // this instance.
            voiceRecorder.stopRecording(finalByteLength, stopTime);
        }
    }
    // recording "freeRecorder" callbacks!!!!
    public void notifyOfVoiceRecordStopComplete(int finalByteLength) {
        Log.i(TAG, " notifyOfVoiceRecordStopComplete() finalBytelength " + finalByteLength);
        // Stored in the field because the runnables below run later on the UI thread.
        this.finalByteLength = finalByteLength;
        stopVoiceRecorderIfActive();
        // PatternEdited wins over TitleOptionVisible. With neither set, the take is not turned
        // into a player, and only the flags and listener are updated.
        if(activityState.getPatternEdited()) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // a voice-over: it plays as a preliminary pattern
                    recordedPattern = new PlaybackEngine(context);
                    recordedPattern.setListener(instance);
                    recordedPattern.startAfterVoiceRecording(startTime, voiceRecorder.getRecordedStream(), TrackRecorder.this.finalByteLength, voiceRecorder.getCutFirstBytes(), true);
                    voiceRecorder.clearRecordedStream();
                }
            });
        }
        else if(activityState.getTitleOptionVisible()) {
            // a sample recorded onto a pad replaces that pad's track
            clearAudioTrack(activityState.getPatternPosition());
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // PatternPosition is read when the runnable runs, not when it is posted.
                    int patternIndex = activityState.getPatternPosition();
                    tracks[patternIndex] = new TrackPlayer(activityState.getPatternPosition());
                    tracks[patternIndex].setPlaybackListener(instance);
                    tracks[patternIndex].startAfterRecording(startTime, voiceRecorder.getRecordedStream(),
                            TrackRecorder.this.finalByteLength, voiceRecorder.getCutFirstBytes(), true);
                    voiceRecorder.clearRecordedStream();
                }
            });
        }
        // Cleared at once, while the UI-thread work above may still be pending. This reopens the
        // start branch of buttonPressed.
        activityState.setRecording(false);
        activityState.setRecordingActive(false);
        activityState.setRecordingWaiting(false);
        activity.onRecordingFinished(true);
    }

    public void stopVoiceRecorderIfActive() {
        // shut down also the recorder itself
        if(voiceRecorder != null) {
            // Only a recorder that still reports being alive is stopped. The reference is kept
            // because the runnables above read its stream afterwards.
            if (voiceRecorder.isStillAlive()) {
                voiceRecorder.stopRecorder();
            }
        }
    }
    //=================================================================================


    // Pattern Load & Pattern Play
    public void loadPattern(String NameOfPattern, boolean preparePlayback) {
        // With preparePlayback true, the playing pattern is released and replaced from the named
        // file at once. With false, the file goes into pendingPattern and replaces any earlier
        // pending one. Both paths raise patternCounter and notify the activity.
        Log.i(TAG, " loadPattern() playNow " + preparePlayback + " nameOfPattern " + NameOfPattern);

        if (preparePlayback) {
            if (pattern != null) {
                releaseTrackOrPattern(pattern, null);
                waitSomeTime(100);
            }
            pattern = new PlaybackEngine(context);
            pattern.setListener(this);
            patternCounter++;
            pattern.startFromFile(NameOfPattern, SystemClock.uptimeMillis(), preparePlayback, patternCounter, false);
        } else {
            if (pendingPattern != null) releaseTrackOrPattern(pendingPattern, null);
            pendingPattern = new PlaybackEngine(context);
            pendingPattern.setListener(this);
            patternCounter++;
            pendingPattern.startFromFile(NameOfPattern, SystemClock.uptimeMillis(), preparePlayback, patternCounter, false);
        }
        activity.onPatternPlay(activityState.getPatternPlayingNow());
    }
    public void playPattern() {
        Log.i(TAG, " playPattern()  ");
        // Without a pattern, nothing happens and the listener is not called.
        if (pattern != null) {
            pattern.startPlayback(SystemClock.uptimeMillis());
            activity.onPatternPlay(activityState.getPatternPlayingLast());
        }
    }
    public void stopPattern() {
        // The pattern is only paused, not released, and onPatternStop fires even when no pattern
        // exists.
        Log.i(TAG, " stopPattern()  ");
        if (pattern != null) {
            pattern.pausePlayback(2);
        } else {
            Log.e(TAG, " stopPattern() pattern == null  ");
        }
        activity.onPatternStop();
    }

    // Pattern info callbacks!!!!
    public void notifyOfPatternPlayAgain(boolean preliminary, boolean inRecordingMode) {
        // These restart times are recorded only in recording mode. mergeWithTiming uses them to
        // compute the merge offset.
        if (inRecordingMode) {
            if (preliminary) {
                prelimLogTime = SystemClock.uptimeMillis();
            } else {
                patternLogTime = SystemClock.uptimeMillis();
            }
        }

        // At a loop restart with a stop pending, the current pattern is released. Either the
        // pending one then starts, or nothing plays and PatternPlayingNow becomes -1.
        if(activityState.getPatternWaitingForStop()) {
            Log.i(TAG, " notifyOfPatternPlayAgain() Pattern IsWaitingForStop --> next ");
            if (pattern != null) {
                releaseTrackOrPattern(pattern, null);
                waitSomeTime(100);
            }
            if(activityState.getPatternPlayingNext() != -1 && pendingPattern != null) {
                pattern = pendingPattern;
                pendingPattern = null;
                // patternLogTime holds this restart only when inRecordingMode was true. Otherwise
                // it keeps an older value.
                pattern.startPlayback(patternLogTime);
            } else {
                pattern = null;
                activityState.setPatternPlayingNow(-1);
            }
            activity.onPatternNextPlay();
        }
    }
    public void notifyMergeComplete(short[] bufferPlayback, long lengthOfPreliminary, int stereoNew) {
        Log.i(TAG, " notifyMergeCompleteListener() stereo " + stereoNew);
        // release the recordedPattern and the old pattern before creating the merged one
        releaseTrackOrPattern(recordedPattern, null);
        releaseTrackOrPattern(pattern, null);
        waitSomeTime(100);
        pattern = new PlaybackEngine(context);
        pattern.setListener(this);
        Log.i(TAG, " notifyMergeCompleteListener() start Pattern with patternLogTime " + patternLogTime);
        Log.i(TAG, " notifyMergeCompleteListener() start Pattern with patternLogTimePrelim " + prelimLogTime);
        Log.i(TAG, " notifyMergeCompleteListener() start Pattern with patternLogTime-delay " + (prelimLogTime - patternLogTime));
        pattern.startFromArray(bufferPlayback, lengthOfPreliminary, patternLogTime, stereoNew, -1, false);
        // Makes notifyOfFileSaved keep this merged pattern rather than swapping in
        // recordedPattern.
        patternWasMerged = true;
        activityState.setRecording(false);
        pattern.saveSingleLoop(0); // start saving
        activity.listenSystemUiChanges();
    }

    // pattern is saved
    public void notifyOfFileSaved(boolean fileExists) {
        Log.i(TAG, " notifyOfFileSaved() OK? " + fileExists);
        activityState.setRecording(false);
        // Recording is cleared whether or not the file exists. Only on success do the patterns
        // change, and on failure patternWasMerged and recordedPattern keep their values.
        if (fileExists) {
            Log.i(TAG, " notifyOfFileSaved()  ");
            // For a solo save, recordedPattern becomes the pattern. If one was playing, it is
            // released and the take starts at patternLogTime. Otherwise setPrelimOnly(false) is
            // called on the take.
            if (!patternWasMerged) {
                Log.i(TAG, " notifyOfFileSaved() patternWasMerged == false ");
                if (pattern != null) {
                    // start playIt
                    Log.i(TAG, "RRRHandler notifyOfFileSaved() pattern was != null ");
                    releaseTrackOrPattern(pattern, null);
                    waitSomeTime(100);
                    pattern = recordedPattern;
                    // start after saving.
                    pattern.startPlayback(patternLogTime);
                } else {
                    Log.i(TAG, "RRRHandler notifyOfFileSaved() pattern was == null ");
                    pattern = recordedPattern;
                    pattern.setPrelimOnly(false);
                }
            }
            patternWasMerged = false;
            recordedPattern = null;
            activityState.setPatternLooping(false);
        }
        activity.onFileSaved(fileExists);
    }
    // sleep time method
    private void waitSomeTime(long sleepTimeshort) {
        Log.i(TAG, "  waitSomeTime() time: " + sleepTimeshort);
        try {
            Thread currentThread = Thread.currentThread();
            // Blocks whichever thread calls it. An interruption is logged and ends the wait early.
            currentThread.sleep(sleepTimeshort);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "   ------------------------------------->sleep(SLEEPTIMELong) failed with Exception !");
        }
    }





    // Looper callbacks
    public void notifyOfRecordingReady() {
        activity.onNoPatternAvailable();
    }
    public void notifyOfInitRecorderComplete(boolean success) {
        Log.i(TAG, " notifyOfInitRecorderComplete() " + success);
    }
    public void notifyOfRecordStartComplete() {
        Log.i(TAG, " notifyOfRecordStartComplete() ");
    }
    public void notifyOfRecordTimeOut() {
        Log.i(TAG, " notifyOfRecordTimeOut() ");
        // A recorder timeout stops the take directly, without the 250 ms minimum used for pad
        // presses.
        stopVoiceRecordingNow();
    }
    public int getTrackProgress(int index) {
        return tracks[index].getTrackMode();
    }
    public boolean isTrackReady(int index) {
        return tracks[index].isReleased();
    }
    public boolean hasPattern() {
        return (pattern != null);
    }



    public void notifyTrackChanged(int index) {
        activity.onSampleWrongFormat(index);
    }
    public void notifyOfRecordingCancelled() {
        activity.showSampleLoadOptions(false);
    }
    public long getPatternLength() {
        // Returns 0 without a pattern. Otherwise the length is cut to int and widened back to
        // long.
        return pattern != null ? (int) pattern.getMilliseconds() : 0;
    }
    public void setVoiceOffset(long voiceStartTimeOffset) {
        // Only a nonzero value affects the length fitting in stopRecordingNow and
        // stopVoiceRecordingNow.
        this.voiceOffset = voiceStartTimeOffset;
    }

    /**
     * The instance is cleared first so getInstance starts fresh. Empty pads are skipped. Any
     * exception in the block below skips the remaining releases, but the voice recorder is still
     * destroyed afterwards.
     */
    public void destroyAll() {
        Log.i(TAG, " RRRhandler: destroyAll() is called");
        instance = null;
        activity = null;
        activityState = null;
        context = null;
        //=========
        try {
            int index = 0;
            while (index < numberOfTracks) {
                // Each filled pad gets selfDestruct(false), and every slot ends as null.
                if (tracks[index] != null) tracks[index].selfDestruct(false);
                tracks[index] = null;
                index++;
            }
            if (pattern != null) {
                pattern.selfDestruct();
            }
            if (pendingPattern != null) {
                pendingPattern.selfDestruct();
            }
            if (recordedPattern != null) {
                recordedPattern.selfDestruct();
            }
            // Drops any stop runnable still queued by buttonPressed.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        } catch (Exception e) {
            Log.e("ERROR", " destroyAll() release failed!");
            e.printStackTrace();
        }
        // shut down free recorder
        if(voiceRecorder != null) {
            // Runs outside the try, so the recorder is destroyed even when an earlier release
            // throws.
            voiceRecorder.destroyAll();
            voiceRecorder = null;
        }
    }
}
