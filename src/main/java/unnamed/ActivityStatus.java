/*
 * Holds one process-wide set of playback, recording, pattern and title-menu flags that different
 * screens and threads read and write through plain getters and setters. getInstance creates the
 * single object lazily under a class-level lock. Every caller then shares its fields, so a flag
 * set in one place is what the next reader of the instance sees. The constructor marks the pattern
 * indexes, position and length as -1, meaning not yet set, and fills the twelve volume levels with
 * 1. Setters of several playback and menu flags also log the new value to Logcat under one tag.
 */
package unnamed;

import android.util.Log;

public class ActivityStatus {
    private boolean recording;

    private int selectedPattern;
    /**
     * Fixes the size of volumes, so valid indexes for setVolume and getVolume run from 0 to 11.
     */
    private final int volumeCount = 12;
    private float[] volumes;
    private boolean recordingWaiting;
    private boolean recordingStopped;
    private boolean recordingActive;
    private boolean patternWaitingForStop;
    private boolean patternLooping;
    private int patternPlayingNext;
    private int patternPlayingNow;
    private int patternPlayingLast;

    private boolean titleOptionLoadPressed;
    private boolean titleOptionRecPressed;
      private boolean patternChanged;
    /**
     * Starts at -1 from the constructor, as does patternPosition and patternLength below.
     * patternSlot and patternSteps get no constructor value, so they start at 0.
     */
    private int patternIndex;
    private int patternSlot;
    private int patternPendingIndex;
    private int patternSteps;


    private boolean playing;
    private boolean patternEdited;
    private int patternPosition;
    private int patternLength;
    private boolean patternSaved;
    private boolean patternLoaded;


    private boolean titleOptionVisible;
    private boolean titleOptionSavePressed;

    /**
     * Not set by the constructor, so getPatternSpeed returns 0 until setPatternSpeed runs.
     */
    private int patternSpeed;
    private boolean patternListVisible;
    private boolean playPending;

    /**
     * The single shared object, assigned only inside getInstance.
     */
    private static ActivityStatus instance;

    /**
     * Private so that getInstance is the only creator. The -1 written here for every pattern
     * index, position and length is the not-set marker, while the boolean flags start false.
     */
    private ActivityStatus(){
        this.patternPlayingNext = -1;
        this.patternPlayingNow = -1;
        this.patternPlayingLast = -1;
        this.patternIndex = -1;
        this.patternPendingIndex = -1;
        this.patternPosition = -1;
        this.patternLength = -1;
        initVolumes();
    }


    /**
     * Synchronized on the class, so two threads calling this at once can't both see null and build
     * two objects. Later calls return the same instance without building anything.
     */
    public static synchronized ActivityStatus getInstance() {

        if (instance == null) {
            instance = new ActivityStatus();
        }
        return instance;
    }

    /**
     * Allocates a fresh array and sets each of the volumeCount entries to 1f, so every slot reads
     * 1.0 until setVolume changes it.
     */
    private void initVolumes(){
        volumes = new float[volumeCount] ;
        for (int i =0; i< volumeCount;i++){
            volumes[i] = 1f;
        }

    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean getRecording() {
        return recording;
    }

    /**
     * Writes straight into the array with no range check, so an index outside 0 to 11 throws
     * ArrayIndexOutOfBoundsException. The float is stored as given, with no clamping.
     */
    public void setVolume(int index, float volume){
        volumes[index]=volume;
    }

    /**
     * Uses the same 0 to 11 range as setVolume; a slot that was never set returns the 1.0 from
     * initVolumes.
     */
    public float getVolume(int index){
        return volumes[index];
    }

    public void setSelectedPattern(int selectedPattern) {
        this.selectedPattern = selectedPattern;
    }

    public void setRecordingWaiting(boolean recordingIsWaiting) {
        // Logs under StatusOfActivity before storing, so each change of this flag shows up in
        // Logcat in call order.
        Log.i("StatusOfActivity"," setRecordingIsWaiting "+recordingIsWaiting);

        this.recordingWaiting = recordingIsWaiting;
    }

    public boolean getRecordingWaiting() {
        return recordingWaiting;
    }



    public void setRecordingActive(boolean recordingIsActive) {
        this.recordingActive = recordingIsActive;
    }

    public boolean getRecordingActive() {
        return recordingActive;
    }

    public void setRecordingStopped(boolean recordingJustStopped) {
        this.recordingStopped = recordingJustStopped;
    }

    public boolean getRecordingStopped() {
        return recordingStopped;
    }


    public void setPlayPending(boolean pattenPlayIsPending){
        this.playPending = pattenPlayIsPending;
    }

    public void setPatternSlot(int slot) {
        this.patternSlot = slot;
    }


    /**
     * -1 until setPatternPlayingNow is called.
     */
    public int getPatternPlayingNow() {
        return patternPlayingNow;
    }

    public void setPatternPlayingNow(int patternPlayingNow) {
        // Passing -1 puts the field back into its not-set state.
        Log.i("StatusOfActivity"," setPatternPlayingNow() "+patternPlayingNow);

        this.patternPlayingNow = patternPlayingNow;
    }

    /**
     * -1 until setPatternPlayingNext is called.
     */
    public int getPatternPlayingNext() {
        return patternPlayingNext;
    }

    public void setPatternPlayingNext(int patternPlayingNext) {
        Log.i("StatusOfActivity"," setPatternPlayingNext() "+patternPlayingNext);

        this.patternPlayingNext = patternPlayingNext;
    }

    /**
     * -1 until setPatternPlayingLast is called.
     */
    public int getPatternPlayingLast() {
        return patternPlayingLast;
    }

    public void setPatternPlayingLast(int patternPlayingLast) {
        Log.i("StatusOfActivity"," setPatternPlayingLast() "+patternPlayingLast);

        this.patternPlayingLast = patternPlayingLast;
    }

    public void setPatternWaitingForStop(boolean patternIsWaitingForStop) {
        Log.i("StatusOfActivity"," setPatternIsWaitingForStop "+patternIsWaitingForStop);
        this.patternWaitingForStop = patternIsWaitingForStop;
    }

    public boolean getPatternWaitingForStop() {
        return patternWaitingForStop;
    }

    public void setPatternLooping(boolean patternIsLooping) {
        this.patternLooping = patternIsLooping;
    }



    public boolean getPatternLooping() {
        return patternLooping;
    }


    public boolean getTitleOptionLoadPressed() {
        return titleOptionLoadPressed;
    }

    public void setTitleOptionLoadPressed(boolean titleOptionLoadPressed) {
        Log.i("StatusOfActivity", "setTitleOptionLoadPressed " + titleOptionLoadPressed);

        this.titleOptionLoadPressed = titleOptionLoadPressed;
    }

    public boolean getTitleOptionRecPressed() {
        return titleOptionRecPressed;
    }

    public void setTitleOptionRecPressed(boolean titleOptionRecPressed) {
        Log.i("StatusOfActivity", "setTitleOptionRecPressed " + titleOptionRecPressed);
        this.titleOptionRecPressed = titleOptionRecPressed;
    }

    public boolean getPatternChanged() {
        return patternChanged;
    }

    public void setPatternChanged(boolean patternChanged) {
        this.patternChanged = patternChanged;
    }

    /**
     * Any int is stored with no range check, including -1 to mark that no pattern is selected
     * again.
     */
    public void setPatternIndex(int index) {
        this.patternIndex=index;
    }

    public int getPatternIndex(){
        return patternIndex;
    }



    public void setPatternListVisible(boolean patternListIsVisible) {
        Log.i("StatusOfActivity", " setPatternListIsVisible() "+patternListIsVisible);
        this.patternListVisible=patternListIsVisible;
    }

    public boolean getPatternListVisible() {
        return patternListVisible;
    }

    public void setPatternSaved(boolean patternJustSaved) {
        this.patternSaved = patternJustSaved;

    }

    /**
     * Stored as given; until this is called, getPatternLength returns the -1 set by the
     * constructor.
     */
    public void setPatternLength(int patternLength) {
        this.patternLength = patternLength;
    }

    public int getPatternLength() {
        return patternLength;
    }


    /**
     * No range check; until this is called, getPatternPosition returns -1.
     */
    public void setPatternPosition(int pos) {
        this.patternPosition = pos;
    }

    public int getPatternPosition() {
        return patternPosition;
    }

    public boolean getPlaying() {
        return playing;
    }

    public void setPatternSteps(int patternSteps) {
        this.patternSteps = patternSteps;
    }

    public int getPatternSteps() {
        return patternSteps;
    }

    public void setPatternLoaded(boolean patternJustLoaded) {
        this.patternLoaded = patternJustLoaded;
    }

    public boolean getPatternLoaded(){
        return this.patternLoaded;
    }


    public void setTitleOptionVisible(boolean titleOptionVisible) {
        this.titleOptionVisible = titleOptionVisible;
    }

    public boolean getTitleOptionVisible(){
        return titleOptionVisible;
    }

    public void setPatternEdited(boolean patternJustEdited) {
        this.patternEdited = patternJustEdited;
    }

    public boolean getPatternEdited(){
        return patternEdited;
    }

    public void setTitleOptionSavePressed(boolean titleOptionSavePressed) {
        this.titleOptionSavePressed = titleOptionSavePressed;
    }

    public boolean getTitleOptionSavePressed(){
        return titleOptionSavePressed;
    }

    public int getPatternSpeed() {
        return patternSpeed;
    }

    public void setPatternSpeed(int patternSpeed) {
        this.patternSpeed = patternSpeed;
    }
}
