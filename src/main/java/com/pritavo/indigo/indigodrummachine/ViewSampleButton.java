/*
 * Implements one numbered sample pad whose touch-down is routed by title options and pattern state
 * in the ActivityStatus singleton: open the load menu, arm recording with a wobble animation,
 * export the sample, ask the activity to start the sample recorder, or post a buttonPressed call
 * to TrackRecorder on the main thread. The owner must call setNumber and setListener, and
 * initLayout must run once before touches; it caches the singletons, a main-looper handler and a
 * font. Hover, activation, a one-letter text and animations show the pad's mode, and the
 * setWaitingFor… and setWobble methods clear them again.
 */
package com.pritavo.indigo.indigodrummachine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import unnamed.ActivityStatus;
import unnamed.CompatTextView;
import unnamed.TrackRecorder;

public class ViewSampleButton extends CompatTextView {

    private static final String TAG = ViewSampleButton.class.getSimpleName();

    /**
     * Loaded from an asset once, inside the one-time block of initLayout.
     */
    Typeface font;

    /**
     * Stays -1 until setNumber is called; every TrackRecorder and activity call passes it, so it
     * must be set before the first touch.
     */
    private int buttonNumber = -1;
    private TrackRecorder patternManager;
    private ActivityStatus activityState;
    private ActivityMain activity;
    /**
     * Set to this in initLayout and used both as the one-time-init guard and as the target of
     * clearAnimation, so the setWaitingFor… and setWobble(false) calls need initLayout first.
     */
    private View animatedView;
    private Handler handler;

    /**
     * Posted to the main-looper handler, so buttonPressed runs on the UI thread after the current
     * touch dispatch returns.
     */
    Runnable pressRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG," Runnable ButtonPressed() ");
            patternManager.buttonPressed(buttonNumber);
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    Log.i(TAG, TAG + " touchListener() ACTION_DOWN");

                    setPressed(true);

                    // The checks run in priority order: load option, then record option, then a
                    // changed pattern, then the track test; only the first true one acts.
                    if (activityState.getTitleOptionLoadPressed()) {
                        activity.animateLoadSampleMenu(buttonNumber);
                    }
                    else if (activityState.getTitleOptionRecPressed()) {
                        enterWobbleState();
                    } else if (activityState.getPatternChanged()) {
                        saveSample();
                    } else {
                        // When isTrackReady is true the activity is asked to start the sample
                        // recorder; otherwise the press is posted rather than run inside the touch
                        // callback.
                        if (patternManager.isTrackReady(buttonNumber)) {
                            activity.onSampleRecorderShouldStart(buttonNumber);
                        } else {
                            scheduleButtonPress();
                        }
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:

                    Log.i(TAG, TAG + " touchListener() ACTION_UP");
                    setPressed(false);

                    break;
                case MotionEvent.ACTION_CANCEL:
                    setPressed(false);
                    break;
            }//--------- end switch ---------------
            return true;
        }
    };

    public ViewSampleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewSampleButton(Context context) {
        super(context);
    }

    /**
     * The activity is kept for the touch and animation-end callbacks, so this must be called
     * before the first touch.
     */
    public void setListener(ActivityMain d) {
        Log.i(TAG, TAG + " setListener().MyListener ViewId: ");
        this.activity = d;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void initLayout() {

        Log.i(TAG, TAG + " initLayout()");

        // The animatedView guard makes repeated calls do nothing. releaseAllReferences leaves
        // animatedView set, so a later call does not restore the cleared fields.
        if (animatedView == null) { // initialize only once, animatedView is this button
            animatedView = this;
            setOnTouchListener(touchListener);
            activityState = ActivityStatus.getInstance();
            patternManager = TrackRecorder.getInstance();
            handler = new Handler(Looper.getMainLooper());

            font = Typeface.createFromAsset(ActivityMain.appContext.getAssets(), "font_neu2.ttf");
        }
    }


    public void checkEmptyState(int i) {
        Log.i(TAG, TAG + " checkEmptyState() " + i + " empty: " + patternManager.isTrackReady(i));

        // Activation mirrors isTrackReady for pad i; the log line above labels that same value as
        // empty.
        if (patternManager.isTrackReady(i)) {
            setActivated(true);
        }
        else {
            setActivated(false);
        }
    }


    private void scheduleButtonPress() {
        // Removing pending callbacks first means several taps before the main loop runs produce
        // one buttonPressed, not several; setWobble(false) then clears any letter and animation.
        handler.removeCallbacksAndMessages(null);
        handler.post(pressRunnable);
        setWobble(false);
    }

    private void enterWobbleState() {
        // The activity call comes first; the wobble then runs until setWobble(false) or a
        // setWaitingFor… call with false clears it.
        activity.onSampleRecorderShouldStart(buttonNumber);
        setWobble(true);
        setActivated(false);
    }

    private void saveSample() {
        animateOpenDialog();
        Log.i(TAG, " save()");
        // Reached only when getPatternChanged is true and neither title option is pressed; after
        // the export request the activity's resetSampleOptions is called.
        patternManager.exportSampleOrShare(buttonNumber, 1);
        activity.resetSampleOptions();
    }

    // Button is being pressed --> short alpha animation
    public void animateOpenThis() {
        Log.i(TAG, TAG + " animateOpenThis() nr " + buttonNumber);
        setPressed(true);

        // Alpha dips from 1 to 0.9 over 300 ms; onAnimationEnd clears the animation, and if the
        // load option is still pressed the activity is told the menu animation finished.
        Animation animation = new AlphaAnimation(1, 0.9f);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animatedView.clearAnimation();

                    if (activityState.getTitleOptionLoadPressed()) {
                        activity.onLoadMenuAnimationComplete(buttonNumber);
                    }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        startAnimation(animation);
    }


    // fade the button out
    public void fadeOutThis() {

            // No fillAfter is set, so once the 300 ms run ends the view draws at full alpha again.
            Animation animation = new AlphaAnimation(1, 0.0f); // Change alpha from fully visible to invisible
            animation.setDuration(300);

            startAnimation(animation);

    }

    private void startWobbleAnimation() {

        // Math.random()*4 lies in [0, 4), so after adding 9 and truncating each cycle is 9, 10, 11
        // or 12 ms, drawn separately for rotation and translation.
        int wobbleCycle = (int) ((Math.random()*(4) *1)+9);
        int translateCycle = (int) ((Math.random()*(4) *1)+9);

        int sign;
        // Parity sets the swing direction: odd pads rotate from 3 to -3 degrees, even pads from -3
        // to 3, about a pivot at 10% of the view's width and height.
        if ((buttonNumber % 2) != 0)
            sign= -1;
        else
            sign = 1;

        final Animation animationRotate = new RotateAnimation(-sign*3,
                sign*3, // toDegrees
                Animation.RELATIVE_TO_SELF, 0.1f,
                Animation.RELATIVE_TO_SELF, 0.1f);

        animationRotate.setDuration(wobbleCycle);
        // Infinite reverse repeats keep the wobble going until clearAnimation is called through
        // setWobble(false) or a setWaitingFor… method with false.
        animationRotate.setRepeatCount(Animation.INFINITE);
        animationRotate.setRepeatMode(Animation.REVERSE);
        animationRotate.setFillAfter(true);



        final Animation animationTranslate = new TranslateAnimation(
                -1, 0.005f,
                Animation.RELATIVE_TO_SELF, 0.005f,
                -1, 0.005f,
                Animation.RELATIVE_TO_SELF, 0.005f
        );
        animationTranslate.setDuration(translateCycle);
        animationTranslate.setRepeatCount(Animation.INFINITE);
        animationTranslate.setRepeatMode(Animation.REVERSE);
        animationTranslate.setFillAfter(true);

        final AnimationSet s = new AnimationSet(false);//false means don't share interpolators
        s.addAnimation(animationRotate);
        s.addAnimation(animationTranslate);
        s.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.i(TAG, TAG +  " AnimationListener.onAnimationEnd() ");
                animatedView.clearAnimation();

                if (activityState.getTitleOptionLoadPressed()) {
                    activity.onLoadMenuAnimationComplete(buttonNumber);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        startAnimation(s);
    }

    public void animateOpenDialog() {
        Log.i(TAG, TAG + " animateOpenDialog() nr " + buttonNumber);
    }

    public void setNumber(int n) {
        buttonNumber = n;
    }

    public void setWaitingForLoad(boolean waitingForLoad) {
        Log.i(TAG, TAG + " setWaitingForLoad() waitingForLoad " + waitingForLoad);
        if (waitingForLoad) {
            setHovered(true);
            // The letter marks the pending mode: L here, V for record, S for save; passing false
            // to any of them clears text, hover and any running animation.
            setText("L");
        }
        else {
            setHovered(false);
            setText(null);
            animatedView.clearAnimation();
        }
    }
    public void setWaitingForRecord(boolean waitingForRecord) {
        if (waitingForRecord) {
            setHovered(true);
            setText("V");
        }
        else {
            setHovered(false);
            setText(null);
            animatedView.clearAnimation();
        }
    }

    public void setWaitingForSave(boolean waitingForSave) {
        if (waitingForSave) {
            setHovered(true);
            setText("S");
        }
        else {
            setHovered(false);
            setText(null);
            animatedView.clearAnimation();
        }
    }

    /**
     * True starts a fresh wobble set, which replaces any running animation; false also clears the
     * text, so a letter set by setWaitingFor… is removed too.
     */
    public void setWobble(boolean wobble) {

        if (wobble) {
            startWobbleAnimation();
        }
        else {
            setText(null);
            animatedView.clearAnimation();
        }
    }

	public void releaseAllReferences () {
        Log.i(TAG, TAG + " releaseAllReferences() ");
        activity = null;
        patternManager = null;
        activityState  = null;

        // Pending presses are removed before the handler is dropped. Because initLayout does not
        // recreate the handler, the button must not be touched again after this.
        handler.removeCallbacksAndMessages(null);
        handler = null;

	}

}
