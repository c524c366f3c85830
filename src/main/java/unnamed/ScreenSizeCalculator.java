/*
 * Measures the screen in pixels and stores height and width in ActivityMain's static fields
 * sampleIndex and layoutPassCount. calcLayout tries sources in order: the real display metrics on
 * API 17 and later, then Display.getSize, then the deprecated getHeight and getWidth, and finally
 * the current size of the passed layout. It moves on each time the height is still 0.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.LinearLayout;

import com.pritavo.indigo.indigodrummachine.ActivityMain;

public class ScreenSizeCalculator {
    /**
     * Static, so a value from an earlier call survives. If an exception is thrown before the first
     * assignment in a later call, that earlier height is kept and the layout fallback is skipped.
     */
    private static  int screenHeight;
    private static int screenWidth;


    @SuppressLint("NewApi")
    public static void calcLayout(Activity activity, LinearLayout big_mother_layout) {

        Log.i("ScreenSize", "ScreenSize calcLayout() is called");
        Log.i("ScreenSize", "ScreenSize calcLayout() BUILD " + ActivityMain.sdkVersion);

        ///////////////////////////////////////////////
        //Screen Display
        ///////////////////////////////////////////////

        Display display = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealMetrics(metrics);
                screenHeight = metrics.heightPixels;
                screenWidth = metrics.widthPixels;
                // A height of 0 means the real metrics were not filled, so getSize is tried
                // instead.
                if (screenHeight == 0){

                    Point size = new Point();
                    display.getSize(size);
                    screenHeight = size.y;
                    screenWidth = size.x;
        }
            } else {

                //api 17-
                Point size = new Point();
                display.getSize(size);
                screenHeight = size.y;
                screenWidth = size.x;
            }

            // Any exception in these display calls is caught below, leaving the layout fallback as
            // the remaining source.
            if (screenHeight == 0){
                //old way - deprecated
                screenHeight = display.getHeight();
                screenWidth = display.getWidth();
            }
        }catch(Exception e){
            Log.e("ScreenSize", "ScreenSize calcLayout() ERROR "+ e);
        }

        ///////////////////////////////////////////////////////////////
        // layoutHeight
        ///////////////////////////////////////////////////////////////

        if (screenHeight == 0) {
           Log.i("ScreenSize", "ScreenSize calcLayout() layoutHeight was NOT collected " + screenHeight);
           Log.i("ScreenSize", "ScreenSize calcLayout() ---------------------> go with big_mother_layout " + screenHeight);

              // A layout reports 0 until it has been measured, so calling this before the first
              // layout pass can store 0 for both values.
              screenHeight  = big_mother_layout.getHeight();
            screenWidth  = big_mother_layout.getWidth();
        }


        Log.i("ScreenSize", "ScreenSize calcLayout() ---------------------> layoutHeight " + screenHeight);
        Log.i("ScreenSize", "ScreenSize calcLayout() ---------------------> layoutWidth  " + screenWidth);

        // write the display parameters in the global ActivityMain instance
        ActivityMain.sampleIndex = screenHeight;
        ActivityMain.layoutPassCount = screenWidth;


    }
}
