/*
 * Shows a recording overlay with two child layouts, one for ready and one for recording, and turns
 * touches on their texts into starting and stopping a recording through the TrackRecorder and
 * ActivityStatus singletons. initLayout, run each time the overlay becomes VISIBLE, shows the
 * ready layout, hides the recording one and attaches one shared touch listener to both texts. A
 * touch on the ready layout starts a sample recording or a voice-over, chosen by the stored
 * pattern length, and swaps the layouts; a tap on the recording layout, or releasing a hold longer
 * than the long-press timeout, stops a voice recording and hides both layouts.
 */
package com.pritavo.indigo.indigodrummachine;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.ActivityStatus;
import unnamed.TrackRecorder;

public class ViewOverlayRecordVoice extends FrameLayout {

    private FrameLayout waitingLayout;
    private FrameLayout recordingLayout;
    private TextView recordVoiceText;
    private TextView recordReadyText;

    private TrackRecorder patternManager;
    private ActivityStatus activityState;

    public void setListener(ActivityMain d) {
        Log.i("ViewOverlayRecordVoice", "ViewOverlayRecordVoice setListener().MyListener ViewId: ");
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        // One listener instance serves both text views, so this single timestamp is shared by
        // them. It starts at 0 and is set only when a recording starts.
        public long pressTime;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction() & MotionEvent.ACTION_MASK;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    Log.i("ViewOverlayRecordVoice", "onTouch() " + activityState.getRecording());
                    Log.i("ViewOverlayRecordVoice", "onTouch() " + activityState.getRecordingActive());

                    if (waitingLayout.getVisibility() == View.VISIBLE) {

                        Log.i("ViewOverlayRecordVoice", "onTouch() record Ready --> start Record");

                        // Starting is skipped while either a recording or an active recording is
                        // flagged, so a second touch-down cannot start a second recording.
                        if (!activityState.getRecording() && !activityState.getRecordingActive()) {

                            Log.i("ViewOverlayRecordVoice", "onTouch() start VoiceRecord ");

                            activityState.setPatternLoaded(false);

                            // The timestamp lets a hold-and-release stop the recording on
                            // ACTION_UP.
                            pressTime = SystemClock.uptimeMillis();
                            // -1: no pattern length available --> record a voice-over
                            if (activityState.getPatternLength() != -1) {
                                startRecordSample();
                            }
                            else {
                                startRecordVoiceOver();
                            }
                        }
                    }
                    else if (recordingLayout.getVisibility() == View.VISIBLE) {
                        Log.i("ViewOverlayRecordVoice", "onTouch() recording --> stop Record");

                        if (activityState.getRecordingActive()) {

                            Log.i("ViewOverlayRecordVoice", "onTouch() stop VoiceRecord ");

                            // A stop tap acts only while patternLoaded is false, as the start
                            // branch above left it; setWaitingForFirstNote in the record button
                            // sets it true, and then the tap does nothing.
                            if (!activityState.getPatternLoaded()) {
                                stopVoiceRecording();
                            }
                        }

                    }

                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:

                    Log.i("ViewOverlayRecordVoice", "onTouch() ACTION_UP");

                    // Hold-to-record: with a long-press timeout of, say, 500 ms, a release 700 ms
                    // after the start stops the recording, while a release after 200 ms leaves it
                    // running until a tap. A stopping tap does not update pressTime, so its own UP
                    // also passes this test; the getRecordingActive check then skips a second stop
                    // because stopVoiceRecording has cleared the flag.
                    if (SystemClock.uptimeMillis() - pressTime > ViewConfiguration.getLongPressTimeout()) {
                        Log.i("ViewOverlayRecordVoice", "onTouch() ACTION_UP " + (SystemClock.uptimeMillis() - pressTime));

                        if (activityState.getRecordingActive()) {
                            Log.i("ViewOverlayRecordVoice", "onTouch() stop VoiceRecord after LongClick-Up ");
                            stopVoiceRecording();
                        }
                    }

                    break;

                case MotionEvent.ACTION_CANCEL:
                    break;
            }//--------- end switch ---------------

            return true;
        }

    }; // end Listener

    public ViewOverlayRecordVoice(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewOverlayRecordVoice(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void initLayout() {
        Log.i("ViewOverlayRecordVoice", " initLayout()");

         // findViewById searches this overlay's children, so initLayout must run after the layout
         // is inflated; if an id is absent the next lines dereference null.
         waitingLayout = this.findViewById(R.id.recorder_is_waiting);
         recordingLayout = this.findViewById(R.id.record_Voice);

        waitingLayout.setVisibility(View.VISIBLE);
        recordingLayout.setVisibility(View.INVISIBLE);

        // Get references to the existing TextViews and set custom font
        recordReadyText = findViewById(R.id.recordReadyLayout_text);
        recordVoiceText = findViewById(R.id.recordVoiceLayout_text);

        recordVoiceText.setTypeface(ActivityMain.titleFont);
        recordReadyText.setTypeface(ActivityMain.titleFont);

        recordVoiceText.setOnTouchListener(touchListener);
        recordReadyText.setOnTouchListener(touchListener);

        patternManager = TrackRecorder.getInstance();
        activityState = ActivityStatus.getInstance();

        this.setPressed(false);
        this.setActivated(false);
        this.setHovered(false);

    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        Log.i("ViewOverlayRecordVoice", " onVisibilityChanged() visibility " + visibility);

        if (visibility == VISIBLE && !isInEditMode())
        {
            initLayout ();
        }

    }

    private void startRecordSample() {
        Log.i("ViewOverlayRecordVoice", "startRecordSample ");

        // switching layouts
        waitingLayout.setVisibility(View.INVISIBLE);
        recordingLayout.setVisibility(View.VISIBLE);

        // The pattern length goes to buttonPressed, the same call ViewSampleButton makes with its
        // button number.
        patternManager.buttonPressed(activityState.getPatternLength());
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_rotate);

        recordVoiceText.startAnimation(animation);
        animation.start();
    }

    private void startRecordVoiceOver() {
        Log.i("ViewOverlayRecordVoice", "startRecordVoiceOver ");

        // switching layouts
        waitingLayout.setVisibility(View.INVISIBLE);
        recordingLayout.setVisibility(View.VISIBLE);

        // Unlike the sample path, the voice-over path sets recordingActive itself, before the
        // worker thread starts, so a stop touch right away already passes the getRecordingActive
        // check.
        activityState.setPatternEdited(true);
        activityState.setRecordingActive(true);

        // startVoiceRecorder(true) runs on the UI thread; startVoiceRecordingNow follows on a new
        // thread about 100 ms later, so the touch handler returns without waiting.
        patternManager.startVoiceRecorder(true);

        final Runnable recorderTask = new Runnable() {

            @Override
            public void run() {
                // If the sleep is interrupted, the error is logged and recording still starts,
                // just without the full delay.
                try {
                    Thread.sleep(100); // short delay before the recording starts
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("ViewOverlayRecordVoice", "ViewOverlayRecordVoice Thread.sleep() failed");
                }

                Log.i("ViewOverlayRecordVoice", " startRecorderTask() ");

                patternManager.startVoiceRecordingNow();
            }
        };
        // No reference to the thread is kept; each voice-over start creates a fresh one.
        new Thread(recorderTask).start();

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_rotate);
        recordVoiceText.startAnimation(animation);
        animation.start();
    }

    /**
     * Both layouts are hidden here. The overlay shows nothing until initLayout runs again on the
     * next change to VISIBLE.
     */
    public void stopVoiceRecording () {
        Log.i("ViewOverlayRecordVoice", " stopVoiceRecording() ");

        waitingLayout.setVisibility(View.INVISIBLE);
        recordingLayout.setVisibility(View.INVISIBLE);

        // The flags are cleared before stopVoiceRecordingNow, so the touch listener's
        // getRecordingActive checks already read false while the recorder stops.
        activityState.setRecordingWaiting(false);
        activityState.setRecordingActive(false);

        patternManager.stopVoiceRecordingNow();
    }
}
