/*
 * Toggles pattern playback from a button whose hovered state stands for playing. A touch-down,
 * ignored while ActivityStatus reports a recording, either stops playback (as a preliminary loop,
 * or by remembering the current pattern) or starts it from the last played pattern, falling back
 * to notifyOfRecordingReady when nothing has played yet. Pattern numbers and flags live in the
 * ActivityStatus singleton and playback in the TrackRecorder singleton; initLayout fetches both
 * and resets the view states whenever the view becomes VISIBLE.
 */
package com.pritavo.indigo.indigodrummachine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import unnamed.ActivityStatus;
import unnamed.CompatTextView;
import unnamed.TrackRecorder;

/**
 * PlayButton: Class for the Play button
 * Starts or stops the pattern playback.
 */

public class ViewPlayButton extends CompatTextView {


    private TrackRecorder patternManager;
    private ActivityStatus activityState;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;

            switch (action) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    Log.i("ViewPlayButton", "ViewPlayButton touchListener() ACTION_DOWN");
                    Log.i("ViewPlayButton", "ViewPlayButton touchListener() ACTION_DOWN " + activityState.getRecording());
                    Log.i("ViewPlayButton", "ViewPlayButton touchListener() ACTION_DOWN " + activityState.getTitleOptionRecPressed());
                    // Unlike the record button, the pressed state is set only when the tap is
                    // acted on, so a tap during a recording shows no feedback.
                    if (!activityState.getRecording()) {
                        setPressed(true);
                        // The hovered state set by setPlaying picks stop or start, so it has to
                        // match actual playback; initLayout resets it to false on each change to
                        // VISIBLE.
                        if (isHovered()) {
                            Log.i("ViewPlayButton", "ViewPlayButton patternStopPlay.onClick() isHovered ");
                            setPlaying(false);
                            // A looping pattern stops through stopPrelimPattern without recording
                            // a last pattern. Otherwise the current pattern is saved as last so
                            // the next play resumes it.
                            if (activityState.getPatternLooping()) {
                                patternManager.stopPrelimPattern();
                            }
                            else {
                                activityState.setPatternPlayingLast(activityState.getPatternPlayingNow());
                                patternManager.stopPattern();
                            }
                        }
                        else {
                            Log.i("ViewPlayButton", "ViewPlayButton patternStopPlay.onClick() isNOTHovered ");
                            // Worked case: after stopping pattern 3 while not looping,
                            // patternPlayingLast is 3; the next tap sets now and next to 3 and
                            // calls playPattern, provided hasPattern is true. If last is set but
                            // hasPattern is false, only an error is logged, after setPlaying(true)
                            // has already run.
                            setPlaying(true);
                            // -1: no pattern played yet
                            if ((activityState.getPatternPlayingLast() != -1)
                                    && patternManager.hasPattern()) {
                                activityState.setPatternPlayingNow(activityState.getPatternPlayingLast());
                                activityState.setPatternPlayingNext(activityState.getPatternPlayingLast());
                                patternManager.playPattern();
                            }
                            else if (activityState.getPatternPlayingLast() == -1)
                                patternManager.notifyOfRecordingReady();
                            else
                                Log.e("ViewPlayButton", "ViewPlayButton patternStopPlay.onClick() isNOTHovered -->  ");
                        }
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:

                    Log.i("ViewPlayButton", "ViewPlayButton touchListener() ACTION_UP");
                    setPressed(false);

                    break;
                case MotionEvent.ACTION_CANCEL:
                    Log.i("ViewPlayButton", "ViewPlayButton touchListener() ACTION_CANCEL!");
                    setPressed(false);
                    break;
            }//--------- end switch ---------------
            return true;
        }
    };

    public ViewPlayButton(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    public ViewPlayButton(Context context) {

        super(context);

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void initLayout () {

        Log.i("ViewPlayButton", "ViewPlayButton initLayout()");

        // The listener is attached here rather than in the constructors, so touches reach it only
        // after the view has been VISIBLE once.
        this.setOnTouchListener(touchListener);

        patternManager = TrackRecorder.getInstance();
        activityState = ActivityStatus.getInstance();

        setPressed(false);
        setActivated(false);
        setHovered(false);

    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        Log.i("ViewPlayButton", " onVisibilityChanged() " + visibility);

        if (visibility == VISIBLE && !isInEditMode())
        {
            initLayout ();
        }

    }

    @SuppressLint("NewApi")
    private int resolveColor(int id) {
        // Picks the colour lookup by API level: the Resources overload below API 23, ContextCompat
        // with the app context from 23 on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ? super.getResources().getColor(id)
                : ContextCompat.getColor(ActivityMain.appContext, id);
    }

    public void setPlaying(boolean isPlaying) {
        // Both branches below set text_primary, so only the hovered state changes with isPlaying.
        setHovered(isPlaying);
        if (isPlaying)
            setTextColor(resolveColor(R.color.text_primary));
        else
            setTextColor(resolveColor(R.color.text_primary));
    }

}
