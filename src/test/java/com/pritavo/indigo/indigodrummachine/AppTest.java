/*
 * Base class for Robolectric tests that drive ActivityMain through its views. Before each test it
 * clears singletons, audio folders and recorded playback, and feeds the microphone a fixed sine
 * tone. Helpers advance the main looper by set amounts or until a condition holds. This lets
 * worker threads, such as pattern rendering and file saving, finish. Other helpers read and write
 * 16-bit WAV files and look for one sound inside another.
 */
package com.pritavo.indigo.indigodrummachine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import unnamed.ActivityStatus;
import unnamed.ActivityPreferences;
import unnamed.LoopDatabase;
import unnamed.LoopLengthCalculator;
import unnamed.RecordingOptions;
import unnamed.SampleProcessor;
import unnamed.SaveAndShareBeatHandler;
import unnamed.TrackPlayer;
import unnamed.TrackRecorder;
import unnamed.VoiceRecorder;

/**
 * Starts ActivityMain as the launcher does, in a clean state, and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The period, in samples, of the tone that the microphone hears. */
    static final int TONE_PERIOD = 100;
    /** Longer than a frame: a shown window holds the looper's messages until its first frame. */
    static final int FRAME = 50;

    /**
     * The Robolectric application, used both as appContext and to grant permissions.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final File beats = new File(ActivityMain.beatsDirectoryPath);
    final File sounds = new File(ActivityMain.soundsDirectoryPath);
    /**
     * Set by start() and used by leave(), which tears the activity down unless the test already
     * did.
     */
    ActivityController<ActivityMain> controller;
    ActivityMain activity;

    @Before
    public void cleanState() throws Exception {
        // Singletons are cleared first, so nothing left from an earlier test sees the deleted
        // folders.
        newProcess();
        deleteTree(beats);
        deleteTree(sounds);
        // The playback list is static, so it is cleared here; otherwise lastPlayed() could return
        // sound from a previous test.
        ShadowStaticAudioTrack.played.clear();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long position;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Paces reads at 88 bytes per millisecond, close to 16-bit mono sound at 44100 Hz
                // (88,200 bytes a second), so recording runs near real time.
                sleep(sizeInBytes / 88);
                ByteBuffer buffer = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN);
                // Position carries over between reads, so the tone stays continuous across buffer
                // borders.
                for (int i = 0; i < sizeInBytes / 2; i++, position++) {
                    buffer.putShort(tone(position));
                }
                return sizeInBytes;
            }
        });
    }

    /** Forgets what the app keeps in memory, as a new process would. */
    void newProcess() throws Exception {
        for (Class<?> single : new Class<?>[]{ActivityStatus.class, ActivityPreferences.class, TrackRecorder.class,
                LoopDatabase.class, RecordingOptions.class, SampleProcessor.class, LoopLengthCalculator.class}) {
            // Nulling each static instance field makes the next getInstance() build a fresh object
            // from stored state.
            Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ActivityMain.pendingBeatFile = null;
        // Must be set before any singleton is rebuilt, since the ActivityPreferences constructor
        // reads it.
        ActivityMain.appContext = app;
    }

    static short tone(long position) {
        // A sine of amplitude 12000 that repeats every 100 samples; for example, positions 25 and
        // 125 both give 12000.
        return (short) (12000 * Math.sin(2 * Math.PI * (position % TONE_PERIOD) / TONE_PERIOD));
    }

    /** Leaves the app and starts it again in a new process. */
    void restart() throws Exception {
        // The old activity goes through the full lifecycle before the singletons are cleared.
        controller.pause().stop().destroy();
        newProcess();
        start(true);
    }

    @After
    public void leave() throws Exception {
        if (controller != null && !activity.isDestroyed()) {
            // a recorder that never recorded reports to the released app when it ends: end it first
            VoiceRecorder recorder = voiceRecorder();
            if (recorder != null) {
                recorder.setListener(null);
                Field stopping = VoiceRecorder.class.getDeclaredField("stopping");
                stopping.setAccessible(true);
                stopping.set(recorder, true);
            }
            controller.pause().stop().destroy();
        }
    }

    VoiceRecorder voiceRecorder() throws Exception {
        Field field = TrackRecorder.class.getDeclaredField("voiceRecorder");
        field.setAccessible(true);
        return (VoiceRecorder) field.get(TrackRecorder.getInstance());
    }

    ActivityMain start(boolean granted) {
        // Uses the launcher intent, so the activity starts as it would from the home screen.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), granted);
    }

    ActivityMain start(Intent intent, boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        }
        // setup() runs create, start and resume and makes the activity visible; the idle
        // afterwards lets posted startup work run.
        controller = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        activity = controller.get();
        idle(100);
        return activity;
    }

    /** Lets the given time pass on the main looper. */
    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while worker threads go on. */
    void waitUntil(String what, BooleanSupplier condition) {
        // At most 1000 rounds of 10 ms real sleep and 10 ms looper time, about ten seconds each,
        // before the assertion fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            sleep(10);
            idle(10);
        }
        assertTrue("waited for: " + what, condition.getAsBoolean());
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** A finger down on the view and up again. */
    void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up are sent at the same time and the same point, (5, 5), inside the view, so
        // they read as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        // Lets the frame and any work posted by the touch run.
        idle(FRAME);
    }

    void click(View view) {
        view.performClick();
        idle(FRAME);
    }

    ViewSampleButton pad(int index) {
        // Maps index 0 to 11 onto pads b1 to b12; any other index throws.
        ViewSampleButton[] pads = {view(R.id.b1), view(R.id.b2), view(R.id.b3), view(R.id.b4), view(R.id.b5),
                view(R.id.b6), view(R.id.b7), view(R.id.b8), view(R.id.b9), view(R.id.b10), view(R.id.b11), view(R.id.b12)};
        return pads[index];
    }

    /** The sound that the output played last. */
    short[] lastPlayed() {
        return ShadowStaticAudioTrack.played.get(ShadowStaticAudioTrack.played.size() - 1).samples;
    }

    /** Touches the view and waits until the output plays something more. */
    short[] touchAndHear(View view) {
        return hear(() -> touch(view));
    }

    /** Does the action and waits until the output plays something more. */
    short[] hear(Runnable action) {
        // The count is taken before the action, so only new playback satisfies the wait.
        int before = ShadowStaticAudioTrack.played.size();
        action.run();
        waitUntil("a sound", () -> ShadowStaticAudioTrack.played.size() > before);
        return lastPlayed();
    }

    /** The dialog that shows the view, once it shows. */
    Dialog dialogWith(int viewId) {
        // A one-element array, because the lambda cannot assign a local variable; the last
        // matching shown dialog wins.
        Dialog[] found = new Dialog[1];
        waitUntil("a dialog", () -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown.isShowing() && shown.findViewById(viewId) != null) {
                    found[0] = shown;
                }
            }
            return found[0] != null;
        });
        idle(FRAME);
        return found[0];
    }

    /** The samples of a WAV file with a 44-byte header. */
    static short[] wavSamples(File wav) throws IOException {
        byte[] bytes = Files.readAllBytes(wav.toPath());
        // For example, a 1044-byte file gives (1044 - 44) / 2 = 500 samples.
        short[] samples = new short[(bytes.length - 44) / 2];
        ByteBuffer.wrap(bytes, 44, bytes.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /** Whether the sound holds the middle part of the given samples. */
    static boolean holds(short[] sound, short[] samples) {
        return indexOfMiddle(sound, samples) >= 0;
    }

    /** Where the middle part of the samples stands in the sound, or -1. */
    static int indexOfMiddle(short[] sound, short[] samples) {
        // Uses 200 samples from the middle; for 1000 samples that is 500 to 699. copyOfRange pads
        // with zeros past the end of short input.
        short[] part = Arrays.copyOfRange(samples, samples.length / 2, samples.length / 2 + 200);
        for (int i = 0; i + part.length <= sound.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(sound, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the sound is the microphone's tone rather than silence or a bundled sound. */
    static boolean isTone(short[] sound) {
        boolean loud = false;
        // Every sample must equal the one a period later, and at least one must exceed 10000 in
        // magnitude.
        for (int i = 0; i + TONE_PERIOD < sound.length; i++) {
            if (sound[i] != sound[i + TONE_PERIOD]) {
                return false;
            }
            loud |= Math.abs(sound[i]) > 10000;
        }
        // More than four periods, over 400 samples, are needed, so a short match does not count.
        return loud && sound.length > 4 * TONE_PERIOD;
    }

    /** Writes a 16-bit mono 44100 Hz WAV file. */
    static void writeWav(File file, short[] samples) throws IOException {
        writeWav(file, samples, 44100, 0);
    }

    /** Writes the WAV file, last changed on the given day of January 2030. */
    static File writeWav(File file, short[] samples, int day) throws IOException {
        return writeWav(file, samples, 44100, day);
    }

    /** Writes a 16-bit mono WAV file at the rate, last changed on the given day of January 2030 unless 0. */
    static File writeWav(File file, short[] samples, int rate, int day) throws IOException {
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data bytes. The header holds PCM format 1, one channel, the
        // given rate, a byte rate of twice the rate, block align 2 and 16 bits.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(2 * samples.length);
        // The header puts leave the position at 44, so the short view starts at the data and keeps
        // little-endian order.
        wav.asShortBuffer().put(samples);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), wav.array());
        if (day != 0) {
            Calendar date = Calendar.getInstance();
            // Noon on that day of the month, so the modification time gives each test file a known
            // date.
            date.set(2030, Calendar.JANUARY, day, 12, 0);
            assertTrue(file.setLastModified(date.getTimeInMillis()));
        }
        return file;
    }

    /**
     * REC, pad 0, pad 1 half a second later, REC a second after pad 0: returns the rendered pattern
     * once it loops.
     */
    short[] recordPattern() {
        // frames wait for the looper's clock, so that the pad hits fall at exact times
        ShadowChoreographer.setPaused(true);
        touch(view(R.id.recordPattern));
        touch(pad(0));
        // touch() already idled one frame, so subtracting it puts pad 1 exactly 500 ms after pad
        // 0.
        idle(500 - FRAME);
        touch(pad(1));
        idle(500 - FRAME);
        touch(view(R.id.recordPattern));
        // 44100 samples is the length at which the rendered pattern is taken to be playing as a
        // loop.
        waitUntil("the pattern loops", () -> lastPlayed().length >= 44100);
        return lastPlayed();
    }

    /** Opens the load menu and the sample list for the pad. */
    RecyclerView openSampleList(int pad) {
        // This view opens the load menu; the pad touch then picks which pad's list appears.
        click(view(R.id.titleright_3));
        touch(pad(pad));
        idle(500);
        ViewGroup tableMother = view(R.id.tableMother);
        // The list is taken to be the newest child of tableMother.
        return (RecyclerView) tableMother.getChildAt(tableMother.getChildCount() - 1);
    }

    /** The beat list in the open pattern list panel. */
    RecyclerView beatList() {
        idle(FRAME);
        return (RecyclerView) ((ViewGroup) view(R.id.slidingPanel)).getChildAt(0);
    }

    /** Keeps the recorded pattern and waits until it is saved in Beats/. */
    File keepPattern(String name) {
        // Waits for the save dialog before clicking its save button.
        click(dialogWith(R.id.save).findViewById(R.id.save));
        File saved = new File(beats, name);
        waitForSaved(saved);
        return saved;
    }

    /**
     * Waits until the file is there and the threads that write files (the save handlers and the
     * pads' tracks) have ended, then runs what they left for the main thread.
     */
    void waitForSaved(File file) {
        // Matching on the thread's class needs SaveAndShareBeatHandler and TrackPlayer to run as
        // threads themselves.
        waitUntil(file.getName(), () -> file.exists() && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread instanceof SaveAndShareBeatHandler || thread instanceof TrackPlayer));
        // One more frame runs any callbacks the finished threads posted to the main looper.
        idle(FRAME);
    }

    static short[] toneSamples(int count) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            // Same samples as the microphone source gives from position 0, so they can be found in
            // recordings.
            samples[i] = tone(i);
        }
        return samples;
    }

    static void deleteTree(File file) {
        // listFiles() returns null for a plain or missing file, so the recursion stops there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // A failed delete, such as on a missing folder, is ignored.
        file.delete();
    }
}
