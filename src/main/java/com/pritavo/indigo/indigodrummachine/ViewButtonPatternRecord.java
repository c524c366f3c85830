/*
 * Drives a record button through three states kept in step with the ActivityStatus and
 * TrackRecorder singletons: idle (neither hovered nor activated), waiting for the first note
 * (hovered), and recording (activated). A touch-down moves idle to waiting, waiting back to idle,
 * and recording to stopped, but only while ActivityStatus reports no recording and no title record
 * option; the move from waiting to recording comes through setRecordNow. initLayout must run
 * before any touch, and onVisibilityChanged calls it each time the view becomes VISIBLE, resetting
 * all three view states.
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
import android.widget.TextView;

import unnamed.ActivityStatus;
import unnamed.TrackRecorder;

/**
 RecordingButton: Class for the Record button
 REC --> Waiting for first note (hovered)
 REC while recording --> STOP
 REC while waiting --> cancel waiting
 */

public class ViewButtonPatternRecord extends TextView {


    private TrackRecorder patternManager;
    private ActivityStatus activityState;
    /**
     * Returning true for every action consumes the whole gesture, so this listener also receives
     * the ACTION_UP or ACTION_CANCEL that clears the pressed state.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking drops the pointer index bits, so a second finger's ACTION_POINTER_DOWN lands
            // in the same case as ACTION_DOWN.
            int action = event.getAction() & MotionEvent.ACTION_MASK;

            switch (action) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    Log.i("RecordingButton", "RecordingButton touchListener() ACTION_DOWN");
                    Log.i("RecordingButton", "RecordingButton touchListener() ACTION_DOWN " + activityState.getRecording());
                    Log.i("RecordingButton", "RecordingButton touchListener() ACTION_DOWN " + activityState.getTitleOptionRecPressed());
                    // Both ActivityStatus checks gate only the state change; setPressed(true)
                    // below runs either way, so the button still shows press feedback when the tap
                    // is ignored.
                    if (!activityState.getRecording() && !activityState.getTitleOptionRecPressed()) {

                        // Activated is tested before hovered. The state methods in this class set
                        // at most one of the two, so only one branch applies: after setRecordNow
                        // (hovered false, activated true) a tap goes to setRecordStop.
                        if (!isActivated() && !isHovered()) {
                            Log.i("RecordingButton", "RecordingButton touchListener() --> setWaitingForFirstNote");
                            setWaitingForFirstNote();
                        }
                        else if (isActivated()) {
                            Log.i("RecordingButton", "RecordingButton touchListener() --> setRecordStop");
                            setRecordStop();
                        }

                        else if (isHovered()) {
                            // Cancelling a wait is done inline rather than through setRecordStop,
                            // so patternLoaded stays as setWaitingForFirstNote left it and the
                            // recorder is not told to stop.
                            Log.i("RecordingButton", "RecordingButton touchListener() --> setRecordingIsWaiting(false)");
                            setHovered(false);
                            setTextColor(resolveColor(R.color.text_primary));
                            activityState.setRecordingWaiting(false);
                        }
                    }
                    setPressed(true);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:

                    Log.i("RecordingButton", "RecordingButton touchListener() ACTION_UP");
                    setPressed(false);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    Log.i("RecordingButton", "RecordingButton touchListener() ACTION_CANCEL!");
                    setPressed(false);
                    break;
            }//--------- end switch ---------------
            return true;
        }
    };

    public ViewButtonPatternRecord(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    public ViewButtonPatternRecord(Context context) {

        super(context);

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void initLayout () {

        Log.i("RecordingButton", "RecordingButton initLayout()");

        this.setOnTouchListener(touchListener);

        // Both singletons are fetched again on each call, which restores the references that
        // releaseAllReferences cleared.
        patternManager = TrackRecorder.getInstance();
        activityState = ActivityStatus.getInstance();

        setPressed(false);
        setActivated(false);
        setHovered(false);

    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        Log.i("RecordingButton", " onVisibilityChanged() " + visibility);

        // isInEditMode skips initLayout in the layout editor preview, so no singletons are touched
        // there.
        if (visibility == VISIBLE && !isInEditMode())
        {
            initLayout ();
        }

    }

    public void setWaitingForFirstNote() {
        Log.i("RecordingButton", "RecordingButton setWaitingForFirstNote() ");

        // Besides the hovered look, this sets both patternLoaded and recordingWaiting in the
        // shared state; setRecordStop clears the same two flags.
        setHovered(true);
        setActivated(false);
        setTextColor(resolveColor(R.color.white));

        activityState.setPatternLoaded(true);
        activityState.setRecordingWaiting(true);

    }

    public void setRecordNow() {
        Log.i("RecordingButton", "RecordingButton setRecordNow() ");
        // Moves waiting to recording: the wait flag is cleared before the active flag is set, and
        // the text colour set by setWaitingForFirstNote is kept.
        activityState.setRecordingWaiting(false);
        setHovered(false);
        setActivated(true);
        activityState.setRecordingActive(true);
    }

    /**
     * All three activityState flags are cleared before the recorder is told to stop.
     */
    public void setRecordStop() {
        Log.i("RecordingButton", "RecordingButton setRecordStop() ");
        activityState.setRecordingWaiting(false);
        activityState.setRecordingActive(false);
        activityState.setPatternLoaded(false);

        setHovered(false);
        setActivated(false);
        setTextColor(resolveColor(R.color.text_primary));

        patternManager.stopRecordingNow();
    }

    /**
     * After this call, a touch would dereference a null activityState. initLayout must run again
     * first, which happens on the next change to VISIBLE.
     */
    public void releaseAllReferences () {
        Log.i("RecordingButton", "RecordingButton releaseAllReferences() ");
        patternManager = null;
        activityState = null;
    }

    @SuppressLint("NewApi")
    private int resolveColor(int id) {
        // Below API 23 the Resources.getColor(int) overload is used; from API 23 on, ContextCompat
        // resolves the colour through ActivityMain.appContext. The annotation only silences the
        // lint API-level check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ? super.getResources().getColor(id)
                : ContextCompat.getColor(ActivityMain.appContext, id);
    }
}
