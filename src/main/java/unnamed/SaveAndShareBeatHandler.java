/*
 * Runs as a worker thread that turns a recorded pattern or sample into a 16-bit PCM WAV file and
 * then saves, shares or sends it, or renames an existing WAV file before sending it. run picks a
 * path from the request mode. In modes 0 to 3 a name is found directly or asked for in a dialog on
 * the UI thread, while this thread processes the samples through SampleProcessor and packs them
 * into a little-endian byte array. Each side sets its own volatile flag (nameChosen or
 * resamplingFinished) and then checks the other one, so onReadyToSave is reached once both are
 * done; it writes the header and data and reports through the ResultCallback. The callback must be
 * set before start, and the context must be an Activity, because every dialog, toast and progress
 * update is posted through runOnUiThread.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pritavo.indigo.indigodrummachine.ActivityMain;
import com.pritavo.indigo.indigodrummachine.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class SaveAndShareBeatHandler extends Thread{

    // log message tag
    private static String TAG = "SaveAndShareBeatHandler";
    /**
     * Base file name with no ending. It holds the suggested name until the user confirms one, and
     * onReadyToSave appends ".wav" to it.
     */
    protected String beatName;
    /**
     * Written on the UI thread by the dialogs and read on this worker thread at the end of
     * resampleBeat, hence volatile.
     */
    protected volatile boolean nameChosen;
    /**
     * Kind label passed to FileNameUtils.findFreeName when a default name is needed; chosen from
     * isBeat in the constructors.
     */
    private static String PATTERN_LABEL = "Pattern";
    private static String SAMPLE_LABEL = "Sample";
    //wav file format attributes
    private int headerSize = 44;
    /**
     * Interleaved channel count, used by the processing steps and written as one byte into the
     * header. The file-rename constructor leaves it at -1.
     */
    private int channels = -1;
    private int defaultChannels = 2;
    /**
     * Rate of the recorded samples; resampleBeat copies it into playbackRate before the header is
     * written.
     */
    private int sampleRate;
    /**
     * Sixteen bits matches the short[] samples, so every sample becomes exactly two bytes in
     * audioData.
     */
    private final short bitsPerSample = 16;
    // file management
    private String folderPath;
    /**
     * Called without a null check on completion and on most cancel paths, so setCallback has to
     * run before start.
     */
    private ResultCallback callback;
    private Context context;
    private String baseName;
    /**
     * Folder in which names are checked and free names are searched; it can differ from
     * folderPath, where the file is actually written.
     */
    private String saveFolder;
    /**
     * Full path of the written file, reported through the callback; it is only assigned in
     * onReadyToSave.
     */
    private String outputPath;
    /**
     * Set by the worker once audioData is complete and read by the dialog listeners on the UI
     * thread, hence volatile.
     */
    private volatile boolean resamplingFinished;
    private String fileKind;
    private ActivityStatus activityState;
    /**
     * Request mode from the caller: 0 save with a free name, 1 save via a dialog, 2 and 3 share or
     * send after naming, 4 and 5 rename an existing file first.
     */
    private int userRequestMode;
    /**
     * Created and dismissed only on the UI thread. onReadyToSave and selfDestruct set it back to
     * null, which the final dismiss in resampleBeat checks for.
     */
    protected ProgressDialog progressDialog;
    private EditText nameEditText;
    /**
     * The naming dialog currently built by one of the show methods; selfDestruct drops the
     * reference.
     */
    private NotFocusableDialog dialog;
    protected Toast toast;
    /**
     * Carries the text from showToast to its UI runnable, which reads the field when it runs.
     */
    private String toastMessage;
    /**
     * Target file of the rename in modes 4 and 5, and the file that is sent in mode 5.
     */
    private File renamedFile;
    // compuation
    private short[] samples;
    private long loopLength;
    /**
     * Per-step flags; an entry of -1 within the first patternLength entries sets silentFlag.
     */
    private int[] sampleFlags;
    private int patternLength;
    private int stepCount;
    /**
     * 0 or 1, passed to computeSampleCount; set to 1 when at least one of the first patternLength
     * flags is -1.
     */
    private int silentFlag;
    /**
     * Start and end points of the segment; both go to skipScaledSamples, truncateToSegment and
     * computeSampleCount.
     */
    private int startPoint;
    private int endPoint;
    /**
     * Timing offset passed, with loopLength and playbackRate, to rotateByTiming.
     */
    private long offset;
    private float speedFactor;
    /**
     * Overwritten in resampleBeat with the rate reported by the processor after rotation.
     */
    private int outputSampleRate;
    /**
     * Source playback rate for the ratio and rotation steps; resampleBeat then sets it to
     * sampleRate, and that value is what the header stores.
     */
    private int playbackRate;
    private float[] scratchPair = new float[2];
    private float[] scratchTriple = new float[3];
    private float[] scratchQuad = new float[4];
    private float[] scratchQuadB = new float[4];
    /**
     * Milliseconds from the constructor's timeStretchMilliSeconds, handed to skipSamples.
     */
    private int stretchFactor;
    /**
     * Ratio from processor.ratio(sampleRate, playbackRate); it scales the sample-count estimate.
     */
    private double sampleRateDistortion;
    /**
     * Byte length of audioData, twice the final number of shorts; written into both size fields of
     * the header.
     */
    private int audioSizeBytes;
    private byte[] audioData;
    private AlertDialog.Builder dialogBuilder;
    private static SaveAndShareBeatHandler instance;
    private boolean isBeat;

    /**
     * Collects everything the processing path needs for modes 0 to 3. isBeat picks the kind label
     * and the name folder, and the flags are scanned for silent steps. sampleFlags must hold at
     * least patternLength entries, or the loop throws ArrayIndexOutOfBoundsException. Example:
     * flags {3, -1, 2} with patternLength 3 give silentFlag 1, and {3, 4, 2} leave it 0.
     */
    public SaveAndShareBeatHandler(Context context, short[] array, long offset, int timeStretchMilliSeconds, int startPoint, int endPoint,
                                   int playBackRate, int sampleRate, long loopLength,
                                   int[] sampleFlags, int outputSamplingRate, int patternLength, int stepCount, float playbackSpeedFactor,
                                   int channels, int actionRequest, String folderPath, boolean isBeat) {
        super();
        userRequestMode = -1;
        Log.i(TAG, TAG + " SaveAndShareBeatHandler() isBeat " + isBeat);

        this.context = context;
        this.folderPath = folderPath;
        this.channels = channels;
        this.offset = offset;
        stretchFactor = timeStretchMilliSeconds;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        playbackRate = playBackRate;
        this.sampleRate = sampleRate;
        // Shared app-wide status object; run sets playPending on it, and selfDestruct and
        // onReadyToSave clear its flags.
        activityState = ActivityStatus.getInstance();
        // The caller's array is kept by reference; resampleBeat later replaces the field with the
        // processor's results.
        samples = array;
        this.loopLength = loopLength;
        userRequestMode = actionRequest;
        this.sampleFlags = sampleFlags;
        speedFactor = playbackSpeedFactor;
        this.patternLength = patternLength;
        this.stepCount = stepCount;
        silentFlag = 0;
        this.isBeat = isBeat;
        if (this.isBeat) {
            fileKind = PATTERN_LABEL;
            saveFolder = ActivityMain.beatsDirectoryPath;
        } else {
            fileKind = SAMPLE_LABEL;
            saveFolder = ActivityMain.soundsDirectoryPath;
        }
        // Only the first patternLength entries are looked at; a single -1 is enough, and later
        // ones change nothing.
        for (int i = 0; i < this.patternLength; i++) {
            if (sampleFlags[i] == -1) {
                silentFlag = 1;
            }
        }
        outputSampleRate = outputSamplingRate;

    }

    /**
     * Builds a handler for an existing file, with no samples, so it fits the rename paths of modes
     * 4 and 5. isBeat is forced to true, so the pattern label and the beats folder are always
     * chosen here.
     */
    public SaveAndShareBeatHandler(Context context, int requestCode, String fileName, String folderPath) {
        super();
        userRequestMode = -1;
        this.folderPath = folderPath;
        this.isBeat = true;

        if (isBeat) {
            fileKind = PATTERN_LABEL;
            saveFolder = ActivityMain.beatsDirectoryPath;
        } else {
            fileKind = SAMPLE_LABEL;
            saveFolder = ActivityMain.beatsDirectoryPath;
        }

        this.context = context;
        // fileName may carry an ending; the bare name is kept so the old path can later be built
        // as baseName plus ".wav".
        baseName = FileNameUtils.cutFileEnding(fileName);
        userRequestMode = requestCode;
        activityState = ActivityStatus.getInstance();

    }

    @Override
    public void start() {
        super.start();

    }

    @Override
    public void run() {
        Log.i(TAG, TAG + " run() ***************************************************************");
        Log.i(TAG, TAG + " run() userRequestMode " + userRequestMode);
        // Stays set until selfDestruct clears it.
        activityState.setPlayPending(true);

        // modes: 0 save with suggested name, 1 save via dialog, 2/3 share/send after naming,
        // 4/5 share/send an existing file after renaming it
        if (userRequestMode == 0) {
            // The name is fixed before processing starts, so resolveName finds resamplingFinished
            // still false, and the save is triggered from the end of resampleBeat.
            resolveName();
            resampleBeat();
        }

        if (userRequestMode == 1) {
            showSaveDialog();
            resampleBeat();
        }

        if (userRequestMode == 2) {
            showShareDialog();
            resampleBeat();
        }

        if (userRequestMode == 3) {
            showShareDialog();
            resampleBeat();
        }


        if (userRequestMode == 4) {
            showRenameDialog(baseName);
        }

        if (userRequestMode == 5) {
            showRenameDialog(baseName);
        }

        if (userRequestMode == 5) {
        }


    } // end run

    /**
     * Takes a free default name for this kind in saveFolder and marks the name as chosen, with no
     * user interaction.
     */
    private void resolveName() {
        Log.i(TAG, TAG + " setName() ");
        //get a new unique default file Name for the Loop File
        String suggestedBeatName = FileNameUtils.findFreeName(fileKind, saveFolder);
        Log.i(TAG, TAG + " setName() suggested name was: " + suggestedBeatName);
        beatName = FileNameUtils.cutFileEnding(suggestedBeatName);
        Log.i(TAG, TAG + " setName() new Name: " + beatName);
        nameChosen = true;
        if (resamplingFinished) {
            Log.i(TAG, TAG + " Name is choosen and licence is accepted and resampling Finished ");
            onReadyToSave();
        } else {
            // waiting for resampling to Finished
            Log.i(TAG, TAG + " Name is choosen and licence is accepted but waiting for resampling to Finished ");
        }
    }

    /*
       make Dialog to save loop version from sound list
        */
    private void showSaveDialog() {
        // Runs on the worker thread: the free name is looked up here, before the UI runnable is
        // posted, and is shown only as a hint.
        Log.i(TAG, TAG + " makeDialogSaveFile() start the Dialog in front");
        beatName = FileNameUtils.findFreeName(fileKind, saveFolder);
        Log.i(TAG, TAG + " makeDialogSaveFile() suggested name was: " + beatName);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Activity.LAYOUT_INFLATER_SERVICE);
                dialog = new NotFocusableDialog(context);
                // Add the buttons
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "SAVE", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        //User clicked OK button
                        String editText = nameEditText.getText().toString();
                        if (editText == null) {
                            editText = beatName;
                        }
                        // A result of -1 swaps the entry for a fresh free name. A result of -2
                        // shows a toast and, as the dialog closes with this click, ends the save
                        // as Cancel does.
                        int problematicName = FileNameUtils.checkFileName(editText, saveFolder);
                        // checkFileName may return -1, -2 or another value; only -1 and -2 change
                        // the outcome.
                        if (problematicName == -1) {
                            editText = FileNameUtils.findFreeName(fileKind, saveFolder);
                        } else if (problematicName == -2) {
                            showToast("Sorry! Name is blocked!");
                            callback.onResult(false, null);
                            selfDestruct();
                            return;
                        }
                        // Cutting and then adding the ending gives one normal form whether or not
                        // the user typed an ending; the path in onReadyToSave appends ".wav"
                        // itself.
                        beatName = FileNameUtils.cutFileEnding(editText);
                        String fileName = FileNameUtils.addFileEnding(beatName);
                        Log.i(TAG, TAG + " makeDialogSaveFile() new Name: " + fileName);
                        dialog.dismiss();
                        // Name Chosen Handling
                        nameChosen = true;
                        // When processing has already finished, onReadyToSave, including the file
                        // write, runs right here on the UI thread.
                        if (resamplingFinished) {
                            Log.i(TAG, TAG + " Name is choosen and licence is accepted and resampling Finished ");
                            onReadyToSave();
                        } else {
                            // waiting for resampling to Finished
                            Log.i(TAG, TAG + " Name is choosen and licence is accepted but waiting for resampling to Finished ");
                        }
                    }
                });
                // The worker may still be inside resampleBeat. If it runs to its end, nameChosen
                // is still false, so nothing is saved.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //User clicked cancel button
                        dialog.dismiss();
                        activityState.setRecording(false);
                        // Callback ResultCallback
                        callback.onResult(false, null);
                        // Class selfDestruct
                        selfDestruct();
                    }
                });
                // The layout must be set before show, because the EditText inside it is looked up
                // in the OnShowListener.
                dialog.setView(inflater.inflate(R.layout.dialog_save_beat, null));
                dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                // Only Cancel or the back key close the dialog; the back key reaches the
                // OnCancelListener below.
                dialog.setCanceledOnTouchOutside(false);
                // Prepare EditText
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Log.i(TAG, TAG + " Dialog OnShowListener");
                        nameEditText = dialog.findViewById(R.id.editText);
                        // If any inserted character is not a letter, digit, '_' or '-', the whole
                        // inserted chunk is replaced by one "_"; returning null keeps it
                        // unchanged. Example: pasting "a b" checks 'a' (fine), then ' '
                        // (rejected), and returns "_", so the field gets "_" and not "a_b".
                        InputFilter filter = new InputFilter() {
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                for (int i = start; i < end; i++) {
                                    if (!Character.isLetterOrDigit(source.charAt(i)) &&
                                            !(source.charAt(i) == '_') &&
                                            !(source.charAt(i) == '-')
                                            ) {
                                        return "_";
                                    }
                                }
                                return null;
                            }
                        };
                        nameEditText.setFilters(new InputFilter[]{filter});
                        // The suggestion is only a hint, so the field itself starts empty.
                        nameEditText.setHint(beatName);
                        nameEditText.setFocusable(true);
                        nameEditText.setFocusableInTouchMode(true);
                        nameEditText.setSelectAllOnFocus(true);
                        // The dialog window is created not focusable; clearing these flags lets
                        // the EditText take focus and the soft keyboard appear.
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        nameEditText.requestFocus();
                    }
                });
                // Reached by the back key, since outside touches do not cancel; it reports failure
                // and ends the handler.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        callback.onResult(false, null);
                        selfDestruct();

                    }
                });
                dialog.show();
            }
        });
    }// end makeDialogSaveFile


    /*
   make Dialog to SHARE OR SEND loop version
    */
    private void showShareDialog() {
        // Asks for a name before sharing (mode 2) or sending (mode 3); the free name is found on
        // the worker thread and shown as a hint.
        Log.i(TAG, TAG + " makeDialogEnterNameForShareOrSend() ");
        beatName = FileNameUtils.findFreeName(fileKind, saveFolder);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new NotFocusableDialog(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Activity.LAYOUT_INFLATER_SERVICE);

                // The inflated view is kept so that mode 3 can replace its heading texts.
                final View view = inflater.inflate(R.layout.dialog_share_set_name, null);
                dialog.setView(view);
                dialog.setCanceledOnTouchOutside(false);

                // the positive button's real click handling is set in the OnShowListener
                if (userRequestMode == 2) {
                    // A placeholder listener is needed to create the button. The listener set on
                    // the Button in onShow replaces the dialog's own handling, so a blocked name
                    // does not close the dialog.
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, ((Activity) context).getResources().getString(R.string.dialog_shareButtonText), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            /// do nothing
                        }
                    });
                } else if (userRequestMode == 3) {
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, ((Activity) context).getResources().getString(R.string.dialog_sendButtonText), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            /// do nothing
                        }
                    });
                    // In send mode both text views get the same send title string.
                    TextView textView = view.findViewById(R.id.textView_Heading);
                    textView.setText(((Activity) context).getResources().getString(R.string.dialog_title_choose_name_send));
                    textView = view.findViewById(R.id.textView2);
                    textView.setText(((Activity) context).getResources().getString(R.string.dialog_title_choose_name_send));
                }

                // CANCEL BUTTON
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, ((Activity) context).getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //User clicked cancel button
                        dialog.dismiss();
                        activityState.setRecording(false);
                        // Class selfDestruct
                        selfDestruct();
                    }
                });
                // Prepare EditText
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Log.i(TAG, TAG + " makeDialogEnterNameForShareOrSend() OnShowListener");
                        // getButton only returns the button once the dialog is shown, which is why
                        // the listener is attached in onShow.
                        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.i(TAG, TAG + " makeDialogEnterNameForShareOrSend() SHAREBUTTON was clicked ");
                                String edittext = nameEditText.getText().toString();
                                if (edittext == null) {
                                    edittext = beatName;
                                }
                                // On -2 the toast is shown and the dialog stays open, so the user
                                // can enter another name.
                                int problematicName = FileNameUtils.checkFileName(edittext, saveFolder);
                                if (problematicName == -1) {
                                    edittext = FileNameUtils.findFreeName(fileKind, saveFolder);
                                } else if (problematicName == -2) {
                                    showToast("Sorry! Name is blocked!");
                                    return;
                                }
                                beatName = FileNameUtils.cutFileEnding(edittext);
                                String fileName = FileNameUtils.addFileEnding(beatName);
                                Log.i(TAG, TAG + " makeDialogRenameBeforeShareOrSendFromList() new Name: " + fileName);
                                dialog.dismiss();
                                // Re-applies the hidden system UI after the dialog closes.
                                SystemUiHider.hideSystemUi(ActivityMain.appContext);
                                nameChosen = true;

                                // Modes 2 and 3 save right away if resampling is already done;
                                // otherwise onReadyToSave is reached from the end of resampleBeat.
                                if (userRequestMode == 2 || userRequestMode == 3) {
                                    if (resamplingFinished) {
                                        onReadyToSave();
                                    }
                                }
                            }
                        });
                        // Fill and select EditText
                        nameEditText = dialog.findViewById(R.id.editText);
                        InputFilter filter = new InputFilter() {
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                for (int i = start; i < end; i++) {
                                    if (!Character.isLetterOrDigit(source.charAt(i)) &&
                                            !(source.charAt(i) == '_') &&
                                            !(source.charAt(i) == '-')
                                            ) {
                                        return "_";
                                    }
                                }
                                return null;
                            }
                        };
                        nameEditText.setFilters(new InputFilter[]{filter});
                        nameEditText.setHint(beatName);
                        nameEditText.setFocusable(true);
                        nameEditText.setFocusableInTouchMode(true);
                        nameEditText.setSelectAllOnFocus(true);
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        nameEditText.requestFocus();
                    }  // end onShow();
                });

                // Clears nameChosen so that a later end of resampleBeat does not save, then
                // reports failure and ends the handler.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        nameChosen = false;
                        callback.onResult(false, null);
                        selfDestruct();
                    }
                });
                dialog.show();
                // The size is set after show, once the dialog window exists with its content.
                dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }// end run()
        });
    }//end

    /**
     * Renames an existing WAV file in folderPath to a name the user confirms, then sends it in
     * mode 5. No processing or header writing happens on this path.
     */
    private void showRenameDialog(String fileName) {
        Log.i(TAG, TAG + " makeDialogRenameBeforeShareOrSendFromList() ");
        this.baseName = FileNameUtils.cutFileEnding(fileName);
        // The current name doubles as the default entry, which is placed in the field as real
        // text.
        beatName = this.baseName;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new NotFocusableDialog(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Activity.LAYOUT_INFLATER_SERVICE);
                final View view = inflater.inflate(R.layout.dialog_share_set_name, null);
                dialog.setView(view);
                dialog.setCanceledOnTouchOutside(false);

                // the positive button's real click handling is set in the OnShowListener
                if (userRequestMode == 4) {
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, ((Activity) context).getResources().getString(R.string.dialog_shareButtonText), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
                } else if (userRequestMode == 5) {
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, ((Activity) context).getResources().getString(R.string.dialog_sendButtonText), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
                    TextView textView = view.findViewById(R.id.textView_Heading);
                    textView.setText(((Activity) context).getResources().getString(R.string.dialog_title_choose_name_send));
                    textView = view.findViewById(R.id.textView2);
                    textView.setText(((Activity) context).getResources().getString(R.string.dialog_title_choose_name_send));
                }
                // CANCEL BUTTON
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, ((Activity) context).getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //User clicked cancel button
                        dialog.dismiss();
                        activityState.setRecording(false);
                        // Class selfDestruct
                        selfDestruct();
                    }
                });
                // Prepare dialog with nameEditText
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Log.i(TAG, TAG + " makeDialogRenameBeforeShareOrSendFromList() OnShowListener");
                        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View view) {
                                                     Log.i(TAG, TAG + " makeDialogRenameBeforeShareOrSendFromList() SHAREBUTTON was clicked ");
                                                     // rename the existing file
                                                     String editText = nameEditText.getText().toString();
                                                     if (editText == null) {
                                                         editText = beatName;
                                                     }
                                                     Log.i(TAG, TAG + " makeDialogRenameBeforeShareOrSendFromList() editText is " + editText);
                                                     // Unlike the other dialogs, -2 does not stop here:
                                                     // it skips the rename further down and the file is
                                                     // sent under its current name.
                                                     int problematicName = FileNameUtils.checkFileName(editText, saveFolder);
                                                     if (problematicName == -1) {
                                                         editText = FileNameUtils.findFreeName(fileKind, saveFolder);
                                                     }
                                                     beatName = FileNameUtils.cutFileEnding(editText);
                                                     String fileName = FileNameUtils.addFileEnding(beatName);
                                                     // Built before the -2 check; the else branch further
                                                     // down replaces renamedFile with the unchanged file.
                                                     String newPath = folderPath + fileName;
                                                     renamedFile = new File(newPath);
                                                     if (problematicName != -2) {
                                                         // The old file is assumed to be baseName with a
                                                         // ".wav" ending in folderPath.
                                                         String oldPath = folderPath + baseName + ".wav";
                                                         File orginalFile = new File(oldPath);
                                                         Log.i(TAG, TAG + " makeDialogRenameBeforeShareOrSendFromList() rename from " + oldPath);
                                                         Log.i(TAG, TAG + " makeDialogRenameBeforeShareOrSendFromList() rename to " + newPath);
                                                         // The isFile and setWritable results are only
                                                         // logged; the rename is attempted either way.
                                                         if (orginalFile.isFile()) {
                                                             Log.i(TAG, TAG + " makeDialogRenameBeforeShareOrSendFromList() File.isFile() --> OK");
                                                         } else {
                                                             Log.e(TAG, TAG + " makeDialogRenameBeforeShareOrSendFromList() File.isFile() --> ERROR");
                                                         }
                                                         if (orginalFile.setWritable(true)) {
                                                             Log.i(TAG, TAG + " makeDialogRenameBeforeShareOrSendFromList() File.setWritable() --> OK");
                                                         } else {
                                                             Log.e(TAG, TAG + " makeDialogRenameBeforeShareOrSendFromList() File.setWritable() --> ERROR");
                                                         }
                                                         // renameTo reports failure by returning false. In
                                                         // that case a toast is shown, the dialog is closed,
                                                         // and nothing is sent.
                                                         if (orginalFile.renameTo(renamedFile)) {
                                                             Log.i(TAG, " makeDialogRenameBeforeShareOrSendFromList() rename() --> OK ");
                                                         } else {
                                                             Log.e(TAG, TAG + " makeDialogRenameBeforeShareOrSendFromList() rename() --> ERROR ");
                                                             showToast("Sorry! sorry there was a problem re-naming the file");
                                                             dialog.dismiss();
                                                             SystemUiHider.hideSystemUi(ActivityMain.appContext);
                                                             return;
                                                         }
                                                     } else {
                                                         // the file keeps its name and is sent as it is
                                                         renamedFile = new File(folderPath + baseName + ".wav");
                                                     }
                                                     dialog.dismiss();
                                                     SystemUiHider.hideSystemUi(ActivityMain.appContext);

                                                     // SHARE OR SEND AFTER NAME IS CHOOSEN AND HANDLED
                                                     if (userRequestMode == 4) {
                                                         Log.i(TAG, TAG + " makeDialogRenameBeforeShareOrSendFromList() newFileShareFromList " + renamedFile);

                                                     }
                                                     // Only mode 5 starts an intent here. Failures such
                                                     // as a missing receiving app are caught and logged,
                                                     // so the dialog flow still ends normally.
                                                     if (userRequestMode == 5) {
                                                         try {
                                                             startSendIntent(renamedFile);
                                                         } catch (Exception e) {
                                                             Log.e(TAG, TAG + " makeDialogRenameBeforeShareOrSendFromList() ERROR - sendFileIntent could not be started");
                                                         }
                                                     }
                                                 }
                                             }
                        );
                        nameEditText = dialog.findViewById(R.id.editText);
                        InputFilter filter = new InputFilter() {
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                for (int i = start; i < end; i++) {
                                    if (!Character.isLetterOrDigit(source.charAt(i)) &&
                                            !(source.charAt(i) == '_') &&
                                            !(source.charAt(i) == '-')
                                            ) {
                                        return "_";
                                    }
                                }
                                return null;
                            }
                        };
                        nameEditText.setFilters(new InputFilter[]{filter});
                        // Unlike the naming dialogs, the current name is placed as real text, so a
                        // confirm with no edits keeps it, and select-all on focus makes retyping
                        // easy.
                        nameEditText.setText(beatName);
                        nameEditText.setFocusable(true);
                        nameEditText.setFocusableInTouchMode(true);
                        nameEditText.setSelectAllOnFocus(true);
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        nameEditText.requestFocus();
                    }

                });
                // Back-key cancel only ends the handler; nothing is reported through the callback.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        selfDestruct();
                    }
                });
                dialog.show();
                dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });
    }

    /*
    Processes the recorded samples on the calling thread and converts them to little-endian
    16 bit PCM bytes, while a progress dialog is shown on the UI thread.
    */
    private void resampleBeat() {
        ((Activity) context).runOnUiThread(new Runnable() {
                                               // Shows a progress dialog without blocking the
                                               // naming dialog. NOT_TOUCH_MODAL passes outside
                                               // touches to the windows behind, NOT_FOCUSABLE
                                               // leaves input focus and the keyboard with the
                                               // EditText, and clearing DIM_BEHIND keeps the dialog
                                               // behind undimmed.
                                               public void run() {
                                                   progressDialog = ProgressDialog.show(context, "", "Saving File. Please wait...", true);
                                                   progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                                                   progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                                   progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                                   // Neither the back key nor an outside touch can
                                                   // close it; only the dismiss calls in this class do.
                                                   progressDialog.setCancelable(false); // make it "unescapable"
                                                   progressDialog.setCanceledOnTouchOutside(false);
                                                   progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                                                   progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                               }
                                           }

        );

        /* the singleton SampleProcessor */
        SampleProcessor processor = SampleProcessor.getInstance();

        sampleRateDistortion = processor.ratio(sampleRate, playbackRate);

        Log.i(TAG, " resamplingBeatNew() playbackRate " + playbackRate);
        Log.i(TAG, " resamplingBeatNew() SAMPLERATE " + sampleRate);

        Log.i(TAG, " resamplingBeatNew() sampleRateDistortionFaktor " + sampleRateDistortion);
        Log.i(TAG, " resamplingBeatNew() " + samples.length);

        // Each step returns the array the next one works on, so the order of these calls is the
        // order in which the operations are applied to the samples.
        samples = processor.skipSamples(samples, stretchFactor);
        Log.i(TAG, " resamplingBeatNew() " + samples.length);

        samples = processor.skipScaledSamples(samples, startPoint, channels);
        Log.i(TAG, " resamplingBeatNew() " + samples.length);

        samples = processor.truncateToSegment(samples, startPoint, endPoint, channels);
        Log.i(TAG, " resamplingBeatNew() " + samples.length);

        /* number of samples */
        int totalShorts = samples.length;

        Log.i(TAG, " resamplingBeatNew() " + samples.length);

        samples = processor.rotateByTiming(samples, loopLength, offset, playbackRate);
        outputSampleRate = processor.getSampleRate();

        Log.i(TAG, " resamplingBeatNew() " + samples.length);

        int maximalShorts;

        // Estimate of the sample count from segment, silence, pattern length, channels and rate
        // ratio.
        maximalShorts = processor.computeSampleCount(startPoint, endPoint, silentFlag, patternLength,
                channels, channels, sampleRateDistortion);

        Log.i(TAG, " resamplingBeatNew() maximalShorts " + maximalShorts);
        // If the estimate is smaller than the actual data, it is raised to length times the ratio
        // plus one. Example: 1000 shorts with a ratio of 1.5 give (int) 1500.0 + 1 = 1501.
        if (maximalShorts < samples.length)

        {
            Log.e(TAG, " resamplingBeatNew() maximalShorts < A_shortArray.length " + maximalShorts);
            maximalShorts = (int) (samples.length * sampleRateDistortion) + 1;
            Log.e(TAG, " resamplingBeatNew() maximalShorts set to: " + maximalShorts);
        }


        ByteBuffer byteBuffer;

        // conversion:
        playbackRate = sampleRate;

        // Two bytes per 16-bit sample. Example: one second of 44100 Hz stereo is 88200 shorts, so
        // 176400 bytes.
        int bufferSize = samples.length * 2;
        audioSizeBytes = bufferSize;
        Log.i(TAG, TAG + " resamplingBeatNew() audioSize_B in Bytes " + audioSizeBytes);
        audioData = new byte[audioSizeBytes];
        // The wrapped buffer writes straight into audioData, so no copy is needed after put.
        byteBuffer = ByteBuffer.wrap(audioData);

        // The byte order must be set before asShortBuffer, which takes the current order; WAV PCM
        // data is little-endian.
        ShortBuffer shortBuffer = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        shortBuffer.put(samples);

        // dismiss the progress dialog on the UI thread
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null) progressDialog.dismiss(); // null once the save was cancelled
            }
        });

        // Set only after audioData is completely filled, so a UI-side onReadyToSave that sees this
        // volatile flag also sees the finished data.
        resamplingFinished = true;
        if (nameChosen) {
            Log.i(TAG, TAG + " Name is choosen and licence is accepted and resampling Finished ");
            onReadyToSave();
        } else {
            // waiting for Name to be chosen
            Log.i(TAG, TAG + " resamplingFinished but waiting for Name and licence acception ");
        }
    }

    /**
     * Runs on whichever thread completed its part last, the worker or the UI thread. It closes the
     * progress dialog, writes the WAV file for modes 0 to 3, starts the send in mode 3, clears the
     * recording state and reports the result.
     */
    private void onReadyToSave() {
        Log.i(TAG, TAG + " upsamplingIsFinishedAndNameIsChosen() is called ");
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                // Setting it to null afterwards lets the later dismiss runnable from resampleBeat
                // skip it.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }
            }
        });

        // Stays true unless the write throws, and is passed to the callback as the success flag.
        boolean written = true;
        if (userRequestMode == 0 || userRequestMode == 1 ||
                userRequestMode == 2 || userRequestMode == 3) {

            outputPath = folderPath + beatName + ".wav";
            // Published before the write is attempted, so it holds the path even if writing fails.
            ActivityMain.pendingBeatFile = outputPath;
            Log.i(TAG, " upsamplingIsFinishedAndNameIsChosen() Filename Loop Datei = " + outputPath);
            try {

                // An IOException is printed, and the callback below reports false with this path.
                writeWavFile(outputPath);

            } catch (IOException e) {
                e.printStackTrace();
                written = false;
            }

            if (userRequestMode == 2) {
                try {
                    File f = new File(outputPath);
                    Log.i(TAG, " upsamplingIsFinishedAndNameIsChosen() File:  " + f);
                } catch (Exception e) {
                    Log.e(TAG, TAG + " ERROR - shareFileIntent could not be started");
                }
            }

            if (userRequestMode == 3) {
                try {
                    // Send failures are caught and logged; the file is already written and the
                    // callback below still runs.
                    startSendIntent(new File(outputPath));
                } catch (Exception e) {
                    Log.e(TAG, TAG + " ERROR - sendFileIntent could not be started");
                }
            }
        } else if (userRequestMode == 4) {
        }
        // Resets the recording state and the pattern slot (-1) before reporting, whether or not
        // the write succeeded.
        activityState.setRecording(false);
        activityState.setPatternSlot(-1);
        // Callback ResultCallback
        this.callback.onResult(written, outputPath);
    }

    private void startSendIntent(File file) {
        // ACTION_SEND
        Log.i(TAG, TAG + " startSendFile() Send File with...");
        Intent i = new Intent();
        i.setType("application/octet-stream");
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file));
        Intent chooser = Intent.createChooser(i, "Send File with:");
        ((Activity) context).startActivity(chooser);
    }

    /**
     * Must be called before start; the completion and cancel paths call the callback directly.
     */
    public void setCallback(final ResultCallback callback) {
        this.callback = callback;
    }


    /**
     * Fills the 44-byte RIFF/WAVE header with every multi-byte field low byte first, from
     * channels, playbackRate, bitsPerSample and audioSizeBytes, so those must be final before this
     * runs. It returns true whenever it completes; write failures come out as IOException.
     */
    public boolean writeWavHeader(FileOutputStream output) throws IOException {
        //  RIFF/WAVE header

        byte[] header = new byte[headerSize];

        header[0] = 'R';
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // The RIFF size counts the 36 header bytes after this field and the data. Low byte first:
        // 176400 (0x2B110) is written as 0x10, 0xB1, 0x02, 0x00.
        int riffSize = audioSizeBytes + 36;
        header[4] = (byte) (riffSize & 0xff);
        header[5] = (byte) ((riffSize >> 8) & 0xff);
        header[6] = (byte) ((riffSize >> 16) & 0xff);
        header[7] = (byte) ((riffSize >> 24) & 0xff);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f'; // 'fmt '
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16; // 4 bytes: size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;

        header[20] = 1; // format = 1 = PCM
        header[21] = 0;
        Log.i(TAG, "     writeHeader() stereo: " + channels + " should be for example: 2");
        // Only the low byte of channels is stored; the high byte is zero, which is enough for any
        // usual channel count.
        header[22] = (byte) channels; // channels
        header[23] = 0;
        // playbackRate already equals sampleRate here because resampleBeat assigned it before
        // saving.
        header[24] = (byte) (playbackRate & 0xff);
        header[25] = (byte) ((playbackRate >> 8) & 0xff);
        header[26] = (byte) ((playbackRate >> 16) & 0xff);
        header[27] = (byte) ((playbackRate >> 24) & 0xff);
        // Bytes per second, computed as channels times rate times bytes per sample. Example: mono
        // at 22050 Hz gives 1 * 22050 * 16 / 8 = 44100.
        int byteRate = (channels * playbackRate * bitsPerSample / 8);
        Log.i(TAG, "     writeHeader() byteRate: " + byteRate + " should be for example: 176400 for Stereo");
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        // Block align
        short blockAlign = (short) (channels * (bitsPerSample / 8));
        Log.i(TAG, "     writeHeader() blockAlign: " + blockAlign + " should be: 4");
        header[32] = (byte) blockAlign;
        header[33] = 0; // block align
        Log.i(TAG, "     writeHeader() BITSPERSAMPLE: " + bitsPerSample + " should be: 8 or 16");
        header[34] = bitsPerSample; // bits per sample
        header[35] = 0;
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        // The data size is the exact byte length of audioData, which the file body writes right
        // after this header.
        header[40] = (byte) (audioSizeBytes & 0xff);
        header[41] = (byte) ((audioSizeBytes >> 8) & 0xff);
        header[42] = (byte) ((audioSizeBytes >> 16) & 0xff);
        header[43] = (byte) ((audioSizeBytes >> 24) & 0xff);
        output.write(header, 0, headerSize);
        return true;
    }


    // triggers writing the WAV file itself.
    public void writeWavFile(String wavPath) throws IOException {
        // Opens the path for writing, creating or truncating the file, and closes it in finally
        // even if a write throws. audioData must already be filled by resampleBeat; a null array
        // makes the write throw.
        FileOutputStream output = new FileOutputStream(wavPath);
        try {
            writeWavHeader(output);

            /* write audio data */
            output.write(audioData);
        } finally {
            output.close();
        }

        File f = new File(wavPath);
        // The result of setReadable is ignored; with one argument it sets read permission for the
        // owner.
        f.setReadable(true);
    }

    /**
     * Ends the handler from either thread. The progress dialog is removed on the UI thread, the
     * activityState flags are cleared, and this thread is interrupted, which has no effect if run has
     * already returned.
     */
    public void selfDestruct() {
        Log.i(TAG, TAG + " selfDestruct()");

        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }
            }
        });
        // Clears both flags that run and the recording flow set, so the app no longer waits on
        // this handler.
        activityState.setRecording(false);
        activityState.setPlayPending(false);
        dialog = null;
        dialogBuilder = null;
        // Clears the static reference, the only place in this class that assigns it.
        instance = null;
        // Called from the UI listeners as well, where it interrupts this worker thread, not the
        // caller's.
        SaveAndShareBeatHandler.this.interrupt();
    }

    /**
     * The message travels through a field because the UI runnable reads it later; if two calls
     * come quickly, both runnables show the last message stored.
     */
    private void showToast(String toastMessage) {
        this.toastMessage = toastMessage;
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Any exception while building or showing the toast is logged and the save
                    // flow goes on.
                    toast = Toast.makeText(context, SaveAndShareBeatHandler.this.toastMessage, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();
                } catch (Exception e) {
                    Log.e(TAG, TAG + " ERROR - toast is not able to runOnUIThread");
                }
            }
        });
    }


}
