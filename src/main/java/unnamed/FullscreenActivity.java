/*
 * Keeps an activity fullscreen by hiding the system bars whenever it resumes or regains window
 * focus, and hiding them again 3300 ms after they reappear. onResume and the focus-gained path
 * both apply the flags through hideSystemUI and then register a visibility listener. That
 * listener's callback posts the re-hide to the handler created in onResume. The listener is
 * removed on pause, on destroy and on focus loss, so no new re-hide is scheduled while the
 * activity is paused or unfocused.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public class FullscreenActivity extends Activity {

    private Handler handler;

    @Override
    protected void onResume() {
        Log.i("ActivityBase", "ActivityBase onResume() BUILD: " + android.os.Build.VERSION.SDK_INT);
        // The handler must exist before the listener is registered, because the listener's
        // callback posts to it; a fresh one is made on every resume.
        handler = new Handler();
        hideSystemUI();
        listenSystemUiChanges();


        Log.i("ActivityBase", "ActivityBase onResume() BUILD: " + android.os.Build.VERSION.SDK_INT);
        super.onResume();
    }

    private void hideSystemUI() {
        final View decorView = getWindow().getDecorView();

        // The two checks split on API level 19. From that level upward the combined flag value is
        // applied; below it only the fullscreen flag is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            Log.i("ActivityBase", "ActivityBase hideSystemUI() BUILD >= 19 ");
            // immersive fullscreen with hidden navigation and stable layout
            decorView.setSystemUiVisibility(3334);

        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            Log.i("ActivityBase", "ActivityBase hideSystemUI() BUILD < 19 ");

            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        Log.i("ActivityBase", "ActivityBase hideSystemUI() finished! ");
    }

    /**
     * Registering on the decor view replaces any listener set before, so calling this on both
     * resume and focus gain still leaves a single listener.
     */
    private void listenSystemUiChanges() {
        Log.i("ActivityBase", "ActivityBase setSystemUiVisibilityChangeListener()");

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        Log.i("ActivityBase", "ActivityBase onSystemUiVisibilityChange() visibility " + visibility);
                        // Zero means no hide flags remain set, that is, the bars have come back;
                        // any other value is left alone.
                        if (visibility == 0) {

                            // hide the system bars again after a delay
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {

                                    // Repeats the version split and flag values of hideSystemUI,
                                    // fetching the decor view afresh when the runnable runs.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                                        Log.i("ActivityBase", "ActivityBase onSystemUiVisibilityChange() ... BUILD >= 19 ");

                                        getWindow().getDecorView().setSystemUiVisibility(3334);
                                    }

                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                                        Log.i("ActivityBase", "ActivityBase onSystemUiVisibilityChange() ... BUILD < 19 ");

                                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                                    }

                                }
                            };

                            // Each time the bars reappear another runnable is queued, and the bars
                            // stay visible for 3300 ms before being hidden again.
                            handler.postDelayed(runnable, 3300);

                        }
                        Log.i("ActivityBase", "ActivityBase onSystemUiVisibilityChange() finished! ");

                    }
                });
    }//listenSystemUiChanges

    @Override
    public void onPause() {
        Log.i("ActivityBase", "ActivityBase onPause() ");
        Log.i("ActivityBase", "ActivityBase onPause() setOnSystemUiVisibilityChangeListener(null)");
        // Without a listener while paused, bars that come back are not scheduled for hiding;
        // onResume registers it again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.i("ActivityBase", "ActivityBase onDestroy() ");
        Log.i("ActivityBase", "ActivityBase onDestroy() setOnSystemUiVisibilityChangeListener(null)");
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        super.onDestroy();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i("ActivityBase", "ActivityBase onWindowFocusChanged() ");

        super.onWindowFocusChanged(hasFocus);

        // Losing focus drops the listener; regaining focus reapplies the flags and registers it
        // again.
        if (!hasFocus) {

            Log.i("ActivityBase", "ActivityBase onWindowFocusChanged() setOnSystemUiVisibilityChangeListener(null)");

            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        } else {

            Log.i("ActivityBase", "ActivityBase onWindowFocusChanged() hideSystemUI() ");
            hideSystemUI();
            listenSystemUiChanges();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Adds nothing beyond the base class behaviour.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
