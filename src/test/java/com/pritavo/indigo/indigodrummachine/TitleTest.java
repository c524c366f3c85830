/*
 * Tests the left title button: it closes an open menu; otherwise it opens a dialog that either
 * links to the companion app's store page or, when the companion is installed, lets the user exit.
 * When the companion starts the activity with a tempo, the title shows that tempo and exiting
 * returns the last kept beat. installCompanion registers the companion package with the shadow
 * package manager.
 */
package com.pritavo.indigo.indigodrummachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

/** The left title and the companion app. */
public class TitleTest extends AppTest {

    static final String COMPANION = "com.beatrec6.release.beta";

    @Test
    public void theLeftTitleClosesAMenuOrOffersToInstallTheCompanionAppOrToExit() {
        start(true);
        click(view(R.id.titleleft));
        // Without the companion installed, the dialog's open view starts the store page for the
        // companion package.
        click(dialogWith(R.id.open).findViewById(R.id.open));
        Intent store = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + COMPANION, store.getDataString());

        click(view(R.id.titleright_2));
        assertTrue(view(R.id.titleright_2).isActivated());
        // With a menu active, the left title closes that menu instead of opening the dialog.
        click(view(R.id.titleleft));
        assertFalse(view(R.id.titleright_2).isActivated());

        installCompanion();
        click(view(R.id.titleleft));
        // With the companion installed, the dialog offers close, which finishes with
        // RESULT_CANCELED.
        click(dialogWith(R.id.close).findViewById(R.id.close));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void startedByTheCompanionAppItShowsTheTempoAndSendsTheLastBeatBack() {
        installCompanion();
        // The tempo extra is 500 ms per beat, which the title shows as 60000 / 500 = 120.0 beats
        // per minute.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("INTENT_TEMPO", 500L).putExtra("STARTED_FROM_INDIGO_APP", true);
        start(intent, true);
        assertEquals("120.0", ((TextView) view(R.id.appTitle)).getText().toString());

        recordPattern();
        File beat = keepPattern("Pattern1.wav");
        click(view(R.id.titleleft));
        // Open finishes with RESULT_OK and returns the kept pattern's path and a tempo.
        click(dialogWith(R.id.open).findViewById(R.id.open));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(beat.getPath(), new File(result.getStringExtra("NEW_BEAT_FILE")).getPath());
        // The tempo sent back is 1000, not the 500 that was received.
        assertEquals(1000L, result.getLongExtra("INTENT_TEMPO", 0));
    }

    private void installCompanion() {
        PackageInfo companion = new PackageInfo();
        companion.packageName = COMPANION;
        shadowOf(app.getPackageManager()).installPackage(companion);
    }
}
