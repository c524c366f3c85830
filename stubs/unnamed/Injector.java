/*
 * Stand-in for the crash-reporting kit that ActivityMain starts in onCreate. A reporting service
 * is not rebuilt here: inject() takes the activity and its module and reports nothing.
 */
package unnamed;

import android.app.Activity;

public class Injector {

    public static void inject(Activity activity, AppModule module) {
    }
}
