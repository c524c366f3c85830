/*
 * Shows a drawable in a non-focusable dialog and closes it after a delay. The delay is scheduled
 * on the main looper, so the dismiss runs on the UI thread even if the dialog is made elsewhere.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.pritavo.indigo.indigodrummachine.R;

/**
 * Shows a drawable full screen as soon as it is made, and dismisses itself after the given time.
 */
public class OverlayDialog extends NotFocusableDialog {

    public OverlayDialog(Context context, int drawableId, long durationMillis) {
        super(context, R.style.CustomOverlayDialogTheme);
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(drawableId);
        // The dialog is shown inside the constructor, so the caller gets an already visible
        // overlay.
        show();
        setContentView(imageView);

        // The timer starts only after show(), so the full duration counts from the moment the
        // overlay appears.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, durationMillis);
    }
}
