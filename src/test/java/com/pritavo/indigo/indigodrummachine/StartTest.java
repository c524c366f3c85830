/*
 * Tests starting and leaving the activity: screen setup, the permission request and refusal,
 * installing the bundled raw files depending on the stored versionCode, importing old temp tracks,
 * releasing resources on destroy, and the error dialog when a folder cannot be made. Each test
 * sets preferences or files first, starts with or without granted permissions, and then checks
 * views, files, intents and the audio tracks recorded by ShadowStaticAudioTrack.
 */
package com.pritavo.indigo.indigodrummachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import unnamed.ActivityPreferences;
import unnamed.ResourceIds;
import unnamed.TrackRecorder;

/** Starting, the permissions, the bundled files, leaving. */
public class StartTest extends AppTest {

    /**
     * The bundled sounds expected on pads 0 to 11, in pad order, after a first start.
     */
    static final String[] FIRST_SOUNDS = {"bass_1", "bass_2", "basspiano", "edm_pitch_snare", "edm_trap_bass",
            "edm_trap_hat", "edm_trap_hat_2", "edm_trap_kick", "edm_trap_perc", "edm_trap_pluck_1",
            "edm_trap_pluck_2", "edm_trap_pluck_3"};

    @Test
    public void startShowsTheMainScreenFullScreenAndAsksForPermission() {
        // Without granted permissions the activity asks for them and creates no sounds folder.
        start(false);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(activity.getString(R.string.title_2), ((TextView) view(R.id.appTitle)).getText().toString());
        for (int id : new int[]{R.id.titleleft, R.id.titleright_1, R.id.titleright_2, R.id.titleright_3,
                R.id.recordPattern, R.id.patternStopPlay, R.id.openPatternList}) {
            assertTrue(view(id).isShown());
        }
        for (int i = 0; i < 12; i++) {
            assertTrue(pad(i).isShown());
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code 1 is the one that onRequestPermissionsResult is called with below.
        assertEquals(1, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)));
        assertFalse(sounds.exists());
    }

    @Test
    public void refusedPermissionShowsSorryAndItsOkEndsTheProcessAndTheNextStartInstallsTheFiles() throws Exception {
        start(false);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] refused = new int[asked.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);

        activity.onRequestPermissionsResult(1, asked, refused);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sorry!", shadowOf(dialog).getTitle().toString());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        // Confirming the refusal ends the process rather than carrying on without storage.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // A restart with the permissions granted installs the bundled files after all.
        restart();
        assertTrue(new File(sounds, "sax_1.wav").isFile());
    }

    @Test
    public void aStartAfterARebootDoesNotCountAsStartedToday() throws Exception {
        // A stored value of Integer.MAX_VALUE must not count as started today.
        app.getSharedPreferences("PREFERENCE", 0).edit().putInt("wasStartedToday", Integer.MAX_VALUE).commit();
        assertFalse(ActivityPreferences.getInstance().isStartedToday());
    }

    @Test
    public void firstStartInstallsTheBundledFilesAndPutsTwelveSoundsOnThePads() throws Exception {
        start(true);

        for (Field raw : R.raw.class.getFields()) {
            String name = raw.getName();
            // Every raw resource is installed as a WAV file, names containing _bpm_ into the beats
            // folder and the rest into sounds.
            assertTrue(name, new File(name.contains("_bpm_") ? beats : sounds, name + ".wav").isFile());
        }
        for (int i = 0; i < 12; i++) {
            assertTrue(FIRST_SOUNDS[i], holds(touchAndHear(pad(i)), wavSamples(new File(sounds, FIRST_SOUNDS[i] + ".wav"))));
        }
    }

    @Test
    public void theBundledSoundIdsAreTheRawResourceIds() throws Exception {
        for (Field id : ResourceIds.RawResources.class.getFields()) {
            // Each ResourceIds constant must equal the R.raw id of the same name, and the counts
            // must match, so no id is missing on either side.
            assertEquals(id.getName(), R.raw.class.getField(id.getName()).getInt(null), id.getInt(null));
        }
        assertEquals(R.raw.class.getFields().length, ResourceIds.RawResources.class.getFields().length);
    }

    @Test
    public void bundledFilesAreInstalledOnlyWhenTheVersionCodeGrew() throws Exception {
        start(true);
        File sound = new File(sounds, "sax_1.wav");
        assertTrue(sound.delete());

        restart();
        // A restart with an unchanged versionCode installs nothing, so the deleted file stays
        // gone.
        assertFalse(sound.exists());

        // A stored versionCode lower than the app's makes the next start install the files again.
        app.getSharedPreferences("PREFERENCE", 0).edit().putInt("versionCode", 5).commit();
        restart();
        assertTrue(sound.exists());
    }

    @Test
    public void startAfterAnUpgradeAcross21ImportsTheTempTracks() throws Exception {
        // A stored versionCode of 21 takes the upgrade path that imports old temp tracks.
        app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("firstrun", false).putInt("versionCode", 21).commit();
        short[] kept = toneSamples(8820);
        // The temp track sits at the root of the external files dir, and its pad index 0 is taken
        // from the name.
        writeWav(new File(app.getExternalFilesDir(null), "$temp-0.wav"), kept);

        start(true);

        assertTrue(holds(touchAndHear(pad(0)), kept));
    }

    @Test
    public void pauseStopsThePatternAndDestroyReleasesTracksRecorderAndViews() {
        start(true);
        click(view(R.id.openPatternList));
        RecyclerView list = beatList();
        click(list.getChildAt(0));
        // Playback starts off the test thread, so the test waits for the first recorded play.
        waitUntil("the beat plays", () -> !ShadowStaticAudioTrack.played.isEmpty());
        assertTrue(view(R.id.patternStopPlay).isHovered());
        TrackRecorder recorder = TrackRecorder.getInstance();

        controller.pause();
        assertFalse(view(R.id.patternStopPlay).isHovered());

        // Destroy clears the static appContext, replaces the TrackRecorder singleton, and releases
        // every track that was played, which leaves each one uninitialized.
        controller.stop().destroy();
        assertNull(ActivityMain.appContext);
        assertNotSame(recorder, TrackRecorder.getInstance());
        for (ShadowStaticAudioTrack played : ShadowStaticAudioTrack.played) {
            assertEquals(AudioTrack.STATE_UNINITIALIZED, played.track.getState());
        }
    }

    @Test
    public void aFolderThatCannotBeMadeShowsTheErrorDialogWhoseReportGoesByMail() throws Exception {
        beats.getParentFile().mkdirs();
        // A plain file in the place of the beats folder makes creating that folder fail.
        assertTrue(beats.createNewFile());
        start(true);

        click(view(R.id.openPatternList));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("SORRY!", shadowOf(dialog).getTitle().toString());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The mail text includes the beats path, naming the folder that could not be made.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(ActivityMain.beatsDirectoryPath));
    }
}
