/*
 * Applies immersive fullscreen flags to an activity's decor view and remembers that view.
 * removeSystemUiListener() later clears any visibility listener on it and drops the reference.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Hides the system bars of the activity that is passed in, with the same immersive flags that
 * FullscreenActivity sets. Any other context, and null, is left alone.
 */
public class SystemUiHider {

    /**
     * Static, so it holds the last activity's decor view until removeSystemUiListener() runs.
     */
    private static View decorView;

    public static void hideSystemUi(Context context) {
        if (context instanceof Activity) {
            decorView = ((Activity) context).getWindow().getDecorView();
            // immersive fullscreen with hidden navigation and stable layout
            decorView.setSystemUiVisibility(3334);
        }
    }

    public static void removeSystemUiListener() {
        if (decorView != null) {
            // Clears any visibility listener, then drops the reference so the view is no longer
            // held.
            decorView.setOnSystemUiVisibilityChangeListener(null);
            decorView = null;
        }
    }
}
