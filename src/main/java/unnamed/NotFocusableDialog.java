/*
 * An AlertDialog whose window starts out not focusable and whose show, dismiss and cancel each
 * call SystemUiHider.hideSystemUi with ActivityMain.appContext before the base behaviour runs.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.pritavo.indigo.indigodrummachine.ActivityMain;

public class NotFocusableDialog extends AlertDialog {

    private static String LOG_TAG = "MyAlertDialog";

    private int pendingState = -1;
    public NotFocusableDialog(Context context) {
        super(context);
    }

    public NotFocusableDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is set after super.onCreate. On the first show, onCreate runs inside
        // super.show, so the window is not focusable when it is added.
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void dismiss() {
        // The system UI is hidden before the dialog goes away.
        SystemUiHider.hideSystemUi(ActivityMain.appContext);
        super.dismiss();
    }

    @Override
    public void cancel() {
        // cancel goes through the same hiding step as dismiss before the base class handles it.
        SystemUiHider.hideSystemUi(ActivityMain.appContext);
        super.cancel();
    }

    @Override
    public void show() {
        SystemUiHider.hideSystemUi(ActivityMain.appContext);
        super.show();
        // Focus flags are cleared once shown, after onCreate set them, so the dialog takes input.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
}
