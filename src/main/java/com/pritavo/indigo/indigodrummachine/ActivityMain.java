/*
 * Runs the main screen of a twelve-pad drum machine. onCreate sets up a fullscreen portrait window
 * and records the installed version. It then wires the pads and title-bar menus and, once storage
 * and microphone permissions are held, creates the Beats and Sounds folders and installs bundled
 * files when the version code rose. Menu and recording state sits in the ActivityStatus singleton:
 * the load, record and save menus and the pattern list set flags there, and the callbacks from
 * TrackRecorder and the pads (recording started and finished, pattern play and stop, file saved)
 * read those flags to decide what to show. When started by another app, it shows the tempo passed
 * in the intent and, on leaving, returns a beat file path through setResult. Static fields such as
 * appContext hold this activity until onDestroy clears them.
 */
package com.pritavo.indigo.indigodrummachine;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wunderlist.slidinglayer.SlidingLayer;

import java.io.File;
import java.util.Arrays;

import unnamed.ActivityStatus;
import unnamed.ActivityPreferences;
import unnamed.AppModule;
import unnamed.FullscreenActivity;
import unnamed.GalleryView;
import unnamed.Injector;
import unnamed.LoopDatabase;
import unnamed.NotFocusableDialog;
import unnamed.OverlayDialog;
import unnamed.SampleInstaller;
import unnamed.SampleListView;
import unnamed.ScreenSizeCalculator;
import unnamed.SystemUiHider;
import unnamed.TrackRecorder;

/**
 * Acts as the listener for TrackRecorder and for every pad, since both receive this activity
 * through setListener(this). That is why most public methods here are callbacks that other objects
 * invoke rather than entry points of the UI.
 */
public class ActivityMain extends FullscreenActivity {

    /**
     * Static reference to this activity, set in onCreate and set to null in onDestroy. The code
     * casts it to Activity for runOnUiThread and startActivityForResult, and uses it as the
     * Context for dialogs, toasts and the package lookup.
     */
    public static Context appContext;

    /**
     * Loaded from assets in initUiElements and then applied to the title views, the pads and the
     * buttons of every dialog built here.
     */
    public static Typeface titleFont;

    private ActivityPreferences preferences;
    private ActivityStatus activityState;
    /**
     * The TrackRecorder singleton, which plays, records and loads patterns. It is set in onCreate,
     * and onDestroy calls destroyAll() on it before setting it to null.
     */
    private TrackRecorder patternManager;
    /**
     * Null until showToast first runs, which creates it and then reuses it for later messages.
     */
    private Toast toast;

    /**
     * Stays null until openPatternList runs prepareSlidingPanel; closePatternList uses that null
     * to tell that the list was never opened.
     */
    private SlidingLayer slidingLayer;

    private LinearLayout motherLayout;
    private TextView titleLeftView;
    private TextView titleRightSaveView;
    private TextView titleRightRecordView;
    private TextView titleRightLoadView;
    private ViewButtonPatternRecord patternRecordView;
    private ViewPlayButton playButton;

    /**
     * Holds the twelve pads: index 0 is view b1 and index 11 is view b12, and each pad gets its
     * own index through setNumber.
     */
    private ViewSampleButton[] sampleButtons;

    private ViewTreeObserver layoutObserver;
    private ViewOverlayRecordVoice voiceOverlayView;
    private Activity activity;
    /**
     * Created on the first openPatternList and reused after that; the callbacks below check it for
     * null because the list may never have been opened.
     */
    private GalleryView patternGalleryView;
    /**
     * A new SampleListView is built on each onLoadMenuAnimationComplete and removed again by
     * showSampleLoadOptions(false).
     */
    private SampleListView sampleGalleryView;
    /**
     * Holds the most recent full-screen dialog. Click handlers read this field when clicked, so
     * each one dismisses whatever dialog the field holds at that moment.
     */
    private NotFocusableDialog overlayDialog;

    /**
     * Controls the global layout listener: pads are laid out again only while the count is zero or
     * below. Within this class it is only ever set to 0.
     */
    public static int layoutPassCount;
    private int titleLayoutHeight;
    private String toastMessage;

    /**
     * Read when the user hands the beat back, from the title-left dialog or from onActivityResult;
     * finishWithBeat sets it to null once the path is in the result intent.
     */
    public static String pendingBeatFile; // used to pass on this String to another app in a callback

    /**
     * True only when this launch moves from a version code of 21 or below to one above 21. In that
     * case onResume imports tracks from the temp folder instead of loading them.
     */
    private boolean versionUpgraded;
    /**
     * The version code stored by the previous launch, read in readVersionInfo. It stays 0 when
     * none was stored or when the package lookup fails.
     */
    private int previousVersionCode;

    /**
     * Built once when the class loads, with a trailing separator, so callers can append file names
     * directly.
     */
    public static final String beatsDirectoryPath =
            Environment.getExternalStorageDirectory() + File.separator + "Beats" + File.separator;
    public static final String soundsDirectoryPath =
            Environment.getExternalStorageDirectory() + File.separator + "Sounds" + File.separator;

    public static int sampleIndex;

    /**
     * Beats per minute taken from the INTENT_TEMPO extra in onResume. A value of 0 means no tempo
     * was passed, and the title then shows the default string.
     */
    private double tempo;

    public static final int sdkVersion = Build.VERSION.SDK_INT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window setup below follows the rule that requestWindowFeature must be called before
        // setContentView, since Android rejects feature requests once content has been added.
        super.onCreate(savedInstanceState);

        Log.i("ActivityMain","ActivityMain onCreate() *******************************************************************");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // lock to portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_main);

        Injector.inject(this, new AppModule());

        // Everything that loads data or builds the UI sits inside this block. Only the system UI
        // hiding at the end runs regardless of the condition.
        if( savedInstanceState == null || activityState == null) {   // force invalid state to reload data

            // Publishes this instance through the static field before initUiElements and the
            // dialog code use it as their Context.
            this.appContext = this;
            this.activity = this;

            // setThreadPriority without a thread id raises the calling thread, which here is the
            // main UI thread, to the urgent audio priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // this is for the prefs from a previous app launch
            preferences = ActivityPreferences.getInstance();
            activityState = ActivityStatus.getInstance();

            // This must run before loadFilesIfNew(), which compares against previousVersionCode,
            // and before onResume, which reads versionUpgraded.
            readVersionInfo();

            //----------------------------------------------- HANDLE PATTERN DATABASE AND SD-CARD
            patternManager = TrackRecorder.getInstance();
            // Registers this activity for the recorder's callbacks, such as onPatternPlay,
            // onFileSaved and onRecordingFinished.
            patternManager.setListener(this);

            //------------------------------------------------- populate View elements from XML
            Log.i("ActivityMain","ActivityMain onCreate() initUIElements()...");
            // Must run before anything that touches the pads or the title views, because this is
            // where the view fields get assigned.
            initUiElements();

            // --------------------------------------------- loadSampleList SDCARD
            if(  checkPermissions() ) {
                createFolders();
                loadFilesIfNew();
                // runFirstRun runs only on a first run here, whereas the permission-granted
                // callback calls it without this check.
                if(preferences.isFirstRun() ) {
                    runFirstRun();
                }
            }

            // The welcome dialogs need a new calendar day and a non-zero tempo; tempo itself is
            // assigned in onResume.
            if (preferences.isStartedToday() == false && tempo != 0.0)  {
                // intro dialogue for const rhythm
               showIntroDialogs();
            }

            // set index to invalid
            activityState.setPatternPlayingNext( -1 );
            activityState.setPatternPlayingNow( -1 );
            activityState.setPatternWaitingForStop( false );
        }

        // Runs on every creation, including the case where the block above is skipped.
        SystemUiHider.hideSystemUi( this.appContext );
    }

    public void forceCrash(View view) {
        throw new RuntimeException("This is a crash");
    }

    /**
     * Schedules two dialogs on one main-thread Handler. The start screen is posted with a 90 ms
     * delay and the welcome image with 100 ms, so the start screen appears about 10 ms before the
     * welcome overlay.
     */
    private void showIntroDialogs() {
        Log.i("ActivityMain","ActivityMain showIntro ");
        // first show the welcome image

        Runnable dialogRunnable = new Runnable() {
            @Override
            public void run() {
                boolean firstRun = preferences.isFirstRun();
                Log.i("ActivityMain","ActivityMain dialog Start firstrun " + firstRun);

                // The welcome image stays 4000 ms on a first run and 2700 ms otherwise.
                long duration = (firstRun)?4000:2700;
                new OverlayDialog(
                        appContext,
                        R.drawable.pads_welcome_new,
                        duration );

            }
        };

        // The no-argument Handler binds to the looper of the current thread; this method runs from
        // onCreate on the main thread, so both runnables run on the UI thread.
        Handler showDialogHandler = new Handler();
        showDialogHandler.postDelayed( dialogRunnable, 100);

        // The variable is reused for the second runnable. The first one is already posted, so
        // replacing the reference does not cancel it.
        dialogRunnable = new Runnable() {
            @Override
            public void run() {
                overlayDialog = new NotFocusableDialog(appContext, R.style.CustomOverlayDialogTheme);
                overlayDialog.setCancelable(true);
                overlayDialog.show();
                // setContentView is called after show(), and findViewById below depends on that
                // order because the OK image only exists once the layout is set.
                overlayDialog.setContentView(R.layout.dialog_fullscreen_startscreen);
                ImageView okView = overlayDialog.findViewById(R.id.start);
                okView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        overlayDialog.dismiss();

                            // isFirstRun is read when the user taps OK, not when the dialog is
                            // built; onStop and onDestroy are the places in this class that clear
                            // the flag.
                            boolean firstRun = preferences.isFirstRun();
                            Log.i("ActivityMain", "ActivityMain dialog Start firstrun " + firstRun);
                            // Each info screen's OK image dismisses its own dialog and then builds
                            // the next one, so the order is info_3, then info_2, then info_1. Each
                            // level declares new final locals named dialog and okView that hide
                            // the outer ones.
                            if (firstRun) {
                                // first-time user: show the three info screens one after another
                                final NotFocusableDialog dialog = new NotFocusableDialog(appContext, R.style.CustomOverlayDialogTheme);
                                dialog.setCancelable(true);
                                dialog.show();
                                dialog.setContentView(R.layout.dialog_fullscreen_info_3);

                                ImageView okView = dialog.findViewById(R.id.imageView);
                                okView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Log.i("ActivityMain", "ActivityMain firstrun dialog Start Click start  *************************************** ");
                                        dialog.dismiss();

                                        // show second dialog
                                        final NotFocusableDialog dialog = new NotFocusableDialog(appContext, R.style.CustomOverlayDialogTheme);
                                        dialog.setCancelable(true);
                                        dialog.show();
                                        dialog.setContentView(R.layout.dialog_fullscreen_info_2);

                                        ImageView okView = dialog.findViewById(R.id.imageView);
                                        okView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Log.i("ActivityMain", "ActivityMain firstrun dialog Start Click start  *************************************** ");
                                                dialog.dismiss();

                                                // show third dialog
                                                final NotFocusableDialog dialog = new NotFocusableDialog(appContext, R.style.CustomOverlayDialogTheme);
                                                dialog.setCancelable(true);
                                                dialog.show();
                                                dialog.setContentView(R.layout.dialog_fullscreen_info_1);

                                                ImageView okView = dialog.findViewById(R.id.imageView);
                                                okView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        Log.i("ActivityMain", "ActivityMain firstrun dialog Start Click start  *************************************** ");
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                    }
                });
            }
        };

        // The shorter delay means this start-screen runnable runs before the welcome runnable
        // posted above with 100 ms.
        showDialogHandler.postDelayed( dialogRunnable, 90);
    }

    /**
     * Returns true only when both WRITE_EXTERNAL_STORAGE and RECORD_AUDIO are granted.
     * READ_EXTERNAL_STORAGE is requested alongside them but is never checked on its own.
     */
    private boolean checkPermissions() {
        boolean ok = false;
        //---------------------------------------------- CHECK PERMISSION for sd-card
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            Log.i("ActivityMain","ActivityMain onCreate() WRITE_EXTERNAL_STORAGE was not granted ");
            // Request code 1 must match the case in onRequestPermissionsResult, which finishes the
            // setup that onCreate skipped.
            ActivityCompat.requestPermissions( this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 1);

        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            Log.i("ActivityMain","ActivityMain onCreate()  RECORD_AUDIO was not granted ");
            ActivityCompat.requestPermissions( this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 1);

        } else {
            // Records the granted state in preferences; onRequestPermissionsResult sets the same
            // flag to false when the user denies.
            preferences.setPermissions(true);
            //----------------------------------------------- HANDLE SD-CARD DIRECTORY AND COMPARE SAMPLE LIST WITH LOOP DB
            Log.i("ActivityMain","ActivityMain onCreate() createFolders()...");
            ok = true;
        }
        return ok;
    }

    private void readVersionInfo() {
        PackageManager pkgManager = getPackageManager();
        PackageInfo packageInfo;
        try {
            // Flag 0 asks for the basic package info, which is enough here because only
            // versionCode is read.
            packageInfo = pkgManager.getPackageInfo(getPackageName(), 0);  // <<< versionCode (integer)
             // The old code is read before the new one is stored. If the permission is later
             // denied, onRequestPermissionsResult writes this old value back.
             previousVersionCode = preferences.getVersionCode();
            preferences.setVersionCode(packageInfo.versionCode);

            // A stored code of 0 counts as no earlier install, so neither the database upgrade nor
            // the versionUpgraded flag applies on a fresh install; a downgrade or an unchanged
            // code also skips this block.
            if( previousVersionCode != 0 && ( previousVersionCode < packageInfo.versionCode) ) {

                Log.i("ActivityMain", "Version Changed old version " + previousVersionCode + " new version " + packageInfo.versionCode);

                // Sets the flag only when the upgrade crosses code 21. For example, going from 20
                // to 23 sets it, while going from 22 to 23 does not.
                if (packageInfo.versionCode > 21 && previousVersionCode <= 21) {
                    versionUpgraded = true;
                }

                try {
                    LoopDatabase db =  LoopDatabase.getInstance();
                    // Passes the old and new codes to the database's own upgrade step.
                    db.onUpgrade( db.getDatabase(), previousVersionCode, packageInfo.versionCode );
                } catch (Exception e) {
                    // If the upgrade throws, the database file is deleted instead of being left
                    // half-migrated.
                    Log.e("ActivityMain", "ActivityMain ERROR on DB-Update db_temp " + e);
                    LoopDatabase db = LoopDatabase.getInstance();
                    db.deleteFile();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
            {
                Log.i("ActivityMain","ActivityMain Permission " + Arrays.toString(permissions) + " was asked in onCreate() Result is: " + Arrays.toString(grantResults));

                // A grant result of 0 is PackageManager.PERMISSION_GRANTED, so any non-zero entry
                // counts as a denial. An empty result array leaves the flag true and the grant
                // path runs.
                boolean permissionGranted = true;
                for(int i=0; i< grantResults.length ; ++i) {
                    if (grantResults[i] != 0) {
                        Log.i("ActivityMain","ActivityMain Permission " + permissions[i] + " was asked in onCreate() Result is: " + grantResults[i]);
                        permissionGranted = false;
                    }
                }

                if (permissionGranted) {
                    preferences.setPermissions(true);
                    // Runs the same setup that onCreate skips while permissions are pending.
                    // runFirstRun is called here without the isFirstRun check, and onResume is
                    // then called directly so tracks load with storage now usable.
                    createFolders();
                    loadFilesIfNew();
                    runFirstRun();
                    onResume();
                } else {
                    preferences.setPermissions(false);
                    // nothing was installed: the next start compares against the earlier version
                    preferences.setVersionCode(previousVersionCode);

                    // permission denied: tell the user and quit
                    NotFocusableDialog builder = new NotFocusableDialog(appContext);
                    builder.setTitle("Sorry!");
                    builder.setMessage("Sorry! This App can not run without the permissions for sd-card and microphone! Please start again and give the permission! ");
                    builder.setButton(android.app.AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            System.gc();
                            // killProcess on the app's own pid ends the process immediately,
                            // without the normal activity teardown.
                            android.os.Process.killProcess(android.os.Process.myPid());

                        }
                    });
                    builder.setCanceledOnTouchOutside(false);
                    builder.show();
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        Log.i("ActivityMain",  " onResume()");

        // On a first run, runFirstRun has already loaded the tracks in onCreate or in the
        // permission callback, so nothing is loaded here.
        if( preferences.isFirstRun() == false) {
            Log.i("ActivityMain",  " onResume() firstrun == false ");

            if( versionUpgraded ) {
                Log.i("ActivityMain",  " onResume() importTracksFromTheTempFolder");
                // This path is taken only after an upgrade across version code 21, as decided in
                // readVersionInfo.
                patternManager.importTracksFromTempFolder();
            }
            else {
                Log.i("ActivityMain",  " onResume() loadTracks");
                patternManager.loadTracks(false);
            }
        }
        else {
            Log.i("ActivityMain", " onResume() firstrun == false ");
        }

        //---------------------------------- check whether this activity was started by the Indigo app
        Intent i = getIntent();
        if( i != null ) {
            Log.i("ActivityMain","ActivityMain onResume() intent != null");

            // When another app set this extra, the save-option flag turns on, and the title-left
            // click then offers to hand the beat back instead of simply exiting.
            boolean startedFromIntent = i.getBooleanExtra("STARTED_FROM_INDIGO_APP", false );
            if(startedFromIntent) {
                Log.i("ActivityMain","ActivityMain onResume() setStartedFromIntent = true");
                activityState.setTitleOptionSavePressed(true);
            }
            else {
                activityState.setTitleOptionSavePressed(false);
            }

            // If INTENT_TEMPO is missing or 0, tempo and the voice offset keep whatever values
            // they had before.
            long intentTempo  = i.getLongExtra("INTENT_TEMPO",0);
            if( intentTempo != 0 ) {

                intentTempo = i.getLongExtra("INTENT_TEMPO",0);
                // Computes 60 divided by the value in thousandths, rounded to two decimals. For
                // example, 500 gives 60 / 0.5 = 120 and then 12000 / 100 = 120.0, while 700 gives
                // 85.714..., which rounds to 8571 and becomes 85.71.
                tempo = Math.round( 60.0f / (intentTempo/1000.0f) * 100.0f) / 100.0;

                // The recorder receives the raw long value, not the converted tempo.
                patternManager.setVoiceOffset( intentTempo );
                Log.i("ActivityMain","ActivityMain onResume() intent tempo " + intentTempo );

            }
        }
        else {
            Log.i("ActivityMain","ActivityMain onResume() intent == null");
            activityState.setTitleOptionSavePressed(false);
            patternManager.setVoiceOffset( 0);
            tempo = 0;
        }

        TextView titleView = findViewById(R.id.appTitle);
        // The title shows the tempo as a number, such as "120.0", whenever one has been set, and
        // the title_2 string otherwise.
        if( tempo != 0 ) {
            titleView.setText(String.valueOf(tempo));
        }
        else {
            titleView.setText(getResources().getString(R.string.title_2));
        }
        super.onResume();
    }



    private void initUiElements() {
        Log.i( "ActivityMain","ActivityMain initUIElements() ");

        // The title font goes into the static field for use by other methods, while the button
        // font stays local and is only applied to the app title view.
        titleFont = Typeface.createFromAsset(getAssets(), "font_neu2.ttf");
        Typeface btnFont = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

        motherLayout = findViewById(R.id.motherLayout);

        // set title font
        TextView titleView = findViewById(R.id.appTitle);
        titleView.setTypeface(btnFont);
        if( tempo != 0 ) {
            titleView.setText(String.valueOf(tempo));
        }

        titleLeftView = findViewById(R.id.titleleft);
        titleLeftView.setTypeface(titleFont);
        // The title-left button closes an open load or record menu first, using that menu's own
        // click handler. Only when neither is open and no recording is active does it offer to
        // exit or hand off the beat.
        titleLeftView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i( "ActivityMain","ActivityMain titleleft().onClick() ");

                // if we have a Sample selection menu open then close it -- or record/save
                if( activityState.getTitleOptionLoadPressed() ) {
                    // performClick runs the load button's listener, which sees the load flag set
                    // and closes that menu.
                    titleRightLoadView.performClick();
                }
                else if( activityState.getTitleOptionRecPressed() ) {
                    titleRightRecordView.performClick();
                }
                else if( !activityState.getRecordingActive() )  {

                    // The dialog depends on whether the companion package can be found. Without
                    // it, the user is offered an install link instead of a hand-off.
                    if(isIndigoAppInstalled()) {

                        // This flag comes from the STARTED_FROM_INDIGO_APP extra in onResume.
                        if( activityState.getTitleOptionSavePressed()) {
                            overlayDialog = new NotFocusableDialog(appContext, R.style.CustomOverlayDialogTheme);
                            overlayDialog.setCancelable(true);
                            overlayDialog.show();
                            overlayDialog.setContentView(R.layout.dialog_fullscreen_open_beat_maker);

                            TextView saveView = overlayDialog.findViewById(R.id.open);
                            saveView.setTypeface(titleFont);
                            saveView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.i("ActivityMain", "ActivityMain dialog Click  *************************************** ");
                                    overlayDialog.dismiss();

                                    // Returns the pending beat with RESULT_OK when pendingBeatFile
                                    // is non-null; a null path leads finishWithBeat to cancel
                                    // instead.
                                    finishWithBeat( pendingBeatFile );
                                }
                            });

                            TextView deleteView = overlayDialog.findViewById(R.id.exit);
                            deleteView.setTypeface(titleFont);
                            deleteView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.i("ActivityMain", "ActivityMain dismiss dialog: discard recording");
                                    overlayDialog.dismiss();

                                    // A null path makes finishWithBeat return RESULT_CANCELED and
                                    // close the activity.
                                    finishWithBeat( null );
                                }
                            });

                        }
                        else {
                            // show dialog: close the app
                            overlayDialog = new NotFocusableDialog(appContext, R.style.CustomOverlayDialogTheme);
                            overlayDialog.setCancelable(true);
                            overlayDialog.show();
                            overlayDialog.setContentView(R.layout.dialog_fullscreen_exit_app);

                            TextView closeView = overlayDialog.findViewById(R.id.close);
                            closeView.setTypeface(titleFont);
                            closeView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.i("ActivityMain", "ActivityMain dismiss dialog: Exit the App");
                                    overlayDialog.dismiss();

                                    finishWithBeat( null );
                                }
                            });

                            TextView doNotCloseView = overlayDialog.findViewById(R.id.return_to_app);
                            doNotCloseView.setTypeface(titleFont);
                            doNotCloseView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.i("ActivityMain", "ActivityMain dismiss dialog: return to App");
                                    overlayDialog.dismiss();
                                }
                            });
                        }
                    }
                    else {
                        // show dialog: finish and install Indigo to save beat

                        overlayDialog = new NotFocusableDialog(appContext, R.style.CustomOverlayDialogTheme);
                        overlayDialog.setCancelable(true);
                        overlayDialog.show();
                        overlayDialog.setContentView(R.layout.dialog_fullscreen_install_beat_maker);

                        TextView saveView = overlayDialog.findViewById(R.id.open);
                        saveView.setTypeface(titleFont);
                        saveView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.i("ActivityMain", "ActivityMain dialog Click  *************************************** ");
                                overlayDialog.dismiss();

                                ((Activity) appContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Opens the market details page of the companion package
                                        // with request code 1. onActivityResult then returns the
                                        // pending beat if the result is RESULT_OK.
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + "com.beatrec6.release.beta") );
                                        ((Activity) appContext).startActivityForResult(intent, 1);
                                    }
                                });
                            }
                        });

                        TextView deleteView = overlayDialog.findViewById(R.id.exit);
                        deleteView.setTypeface(titleFont);
                        deleteView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.i("ActivityMain", "ActivityMain dismiss dialog: discard recording");
                                overlayDialog.dismiss();

                                // Discarding here closes the activity with RESULT_CANCELED,
                                // without installing anything.
                                finishWithBeat( null );
                            }
                        });

                    }
                }
            }
        });

        // --------------------------------------- define the Layout of the Pads when a SCREEN SIZE CHANGE  occurs (rotate or split-screen)
        layoutPassCount = 0;
        // The listener stays attached for the life of the view tree, so every global layout pass,
        // such as after a resize or a split-screen change, recomputes the pad layout while
        // layoutPassCount is 0 or below.
        layoutObserver = motherLayout.getViewTreeObserver();
        if (layoutObserver.isAlive()) {
            layoutObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    if (layoutPassCount <= 0) {

                        // Sizes the pads for the current screen before the title height is read
                        // below.
                        ScreenSizeCalculator.calcLayout(activity, motherLayout);

                        LinearLayout titleLayout = findViewById(R.id.title_layout);
                        titleLayoutHeight = titleLayout.getHeight();
                    }
                }
            });
        }

        // --------------------------------------- init buttons
        sampleButtons = new ViewSampleButton[12];
        sampleButtons[0] = findViewById(R.id.b1);
        sampleButtons[1] = findViewById(R.id.b2);
        sampleButtons[2] = findViewById(R.id.b3);
        sampleButtons[3] = findViewById(R.id.b4);
        sampleButtons[4] = findViewById(R.id.b5) ;
        sampleButtons[5] = findViewById(R.id.b6);
        sampleButtons[6] = findViewById(R.id.b7);
        sampleButtons[7] = findViewById(R.id.b8);
        sampleButtons[8] = findViewById(R.id.b9);
        sampleButtons[9] = findViewById(R.id.b10);
        sampleButtons[10] = findViewById(R.id.b11);
        sampleButtons[11] = findViewById(R.id.b12);

        for( int i = 0; i < 12; ++i) {
            // Pads are numbered from zero, and pad callbacks such as onSampleInitComplete and
            // onSampleWrongFormat pass this number back as an index into sampleButtons.
            sampleButtons[i].setNumber(i);

            sampleButtons[i].initLayout();
            // Each pad calls back into this activity, for example through
            // onSampleRecorderShouldStart and animateLoadSampleMenu.
            sampleButtons[i].setListener(this);

            sampleButtons[i].setTypeface(titleFont);
        }
        //---------------------------------------load a Single sample from SdCard
        titleRightLoadView = findViewById(R.id.titleright_3); // menu
        titleRightLoadView.setTypeface(titleFont);
        // The load, record and save menus exclude each other. A click closes its own menu if it is
        // open; otherwise it closes the other two and opens its own. The whole click is ignored
        // while any recording is running.
        titleRightLoadView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if( !activityState.getRecording() && !activityState.getRecordingActive() ) {
                    if( activityState.getTitleOptionLoadPressed() ) {
                        showSampleLoadOptions(false);
                    }
                    else {

                        if( activityState.getTitleOptionRecPressed() ) {
                            showSampleRecordOptions(false);
                        }
                        // The patternChanged flag acts as the save menu's open flag here, because
                        // showSampleSaveOptions sets it to true when shown and false when hidden.
                        if (activityState.getPatternChanged()) {
                            showSampleSaveOptions(false);
                        }
                        showSampleLoadOptions(true);
                    }
                }
            }
        });
        //---------------------------------------record a Single sample into one of the pads
        titleRightRecordView = findViewById(R.id.titleright_2); // menu
        titleRightRecordView.setTypeface(titleFont);
        titleRightRecordView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if( !activityState.getRecording() && !activityState.getRecordingActive() ) {
                    if( activityState.getTitleOptionRecPressed() ) {
                        showSampleRecordOptions(false);
                    }
                    else {
                        if( activityState.getTitleOptionLoadPressed() ) {
                            showSampleLoadOptions(false);
                        }
                        if( activityState.getPatternChanged() ) {
                            showSampleSaveOptions(false);
                        }

                        showSampleRecordOptions(true);
                    }
                }
            }
        });

        //---------------------------------------save pattern to sd-card
        titleRightSaveView = findViewById(R.id.titleright_1);
        titleRightSaveView.setTypeface(titleFont);
        titleRightSaveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if( !activityState.getRecording() && !activityState.getRecordingActive() ) {
                    // The same patternChanged flag decides whether the save menu is open, so a
                    // click toggles it closed.
                    if( activityState.getPatternChanged() ) {
                        showSampleSaveOptions(false);
                    }
                    else {
                        if( activityState.getTitleOptionLoadPressed() ) {
                            showSampleLoadOptions(false);
                        }
                        if( activityState.getTitleOptionRecPressed() ) {
                            showSampleRecordOptions(false);
                        }

                        showSampleSaveOptions(true);
                    }
                }
            }
        });

        //---------------------------------------Init Pattern Record button
        patternRecordView = findViewById(R.id.recordPattern);
        patternRecordView.setTypeface(titleFont);

        //////----------------------------------Init PLAY PATTERN TRACK BUTTON
        playButton = findViewById(R.id.patternStopPlay);
        playButton.setTypeface(titleFont);

        //---------------------------------------open pattern list
        TextView patternListButton = findViewById(R.id.openPatternList);
        patternListButton.setTypeface(titleFont);
        patternListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("ActivityMain", " openPatternList.OnClick()");

                // ignore clicks while recording
                if (!activityState.getRecording()) {
                    if (activityState.getPatternListVisible()) {
                        Log.i("ActivityMain", "ActivityMain openPatternList.OnClick() close List");

                        // make sure nothing is highlighted
                        v.setPressed(false);
                        v.setActivated(false);
                        v.setHovered(false);

                        closePatternList();
                    } else {
                        Log.i("ActivityMain", "ActivityMain openPatternList.OnClick() open List");
                        v.setActivated(true);
                        v.setHovered(false);

                        openPatternList();
                    }
                }
            }
        });
        // -1 means no pad's sample list is open; showSampleLoadOptions(false) relies on this
        // before it removes the sample gallery.
        activityState.setPatternIndex( -1 );

        activityState.setTitleOptionLoadPressed(false);
        activityState.setTitleOptionRecPressed(false);
    }

    // called once a sample has been initialised
    public void onSampleInitComplete(int max) {
        Log.i( "ActivityMain"," notifyOfInitSampleComplete() " + max);

        sampleButtons[max].checkEmptyState( max );

        if( patternManager.getTrackProgress(max) == 1 ) {

        }
    }

    // ------------------------------------- *** LIST THE PATTERN AND HANDLE DIALOGUES OF THE PATTERN ****
    private void openPatternList(){
        Log.i("ActivityMain"," openPatternList() ----------------------------------");
        Log.i("ActivityMain"," ----------------------------------------------------");


        // Opens the sliding layer first, so the gallery is added to a panel that is already shown.
        LinearLayout viewGroup = prepareSlidingPanel();
        if(patternGalleryView == null) {
            patternGalleryView = new GalleryView(appContext);
            patternGalleryView.setVisibility(View.VISIBLE);
            viewGroup.addView(patternGalleryView);
        }

        Log.i("ActivityMain"," openPatternList() viewGallery.initLayout() ");
        // initLayout runs on every open, not only when the gallery is first created, so the list
        // is rebuilt each time.
        patternGalleryView.initLayout();

        activityState.setPatternListVisible( true );
    }

    private LinearLayout prepareSlidingPanel() {
        slidingLayer = findViewById(R.id.slidingLayer1);

        LinearLayout viewGroup = slidingLayer.findViewById(R.id.slidingPanel);

        // Turns off dragging the layer by hand, so it opens and closes only through openLayer and
        // closeLayer.
        slidingLayer.setSlidingEnabled(false);

        slidingLayer.openLayer(true);

        return viewGroup;
    }

    private void closePatternList() {
        Log.i("ActivityMain"," closePatternList() ----------------------------------");
        Log.i("ActivityMain"," -----------------------------------------------------");

        // slidingLayer is only set by openPatternList(), which also creates patternGalleryView,
        // so the gallery is non-null here.
        if( slidingLayer != null) {
            patternGalleryView.updateScrollIndex();
            slidingLayer.closeLayer(true);
        }

        // The flag is cleared even when the layer was never opened, keeping the list button's
        // toggle consistent.
        activityState.setPatternListVisible(false);
    }

    //------------------------------------------------------------ SYSTEM FUNCTIONS to connect UI and DB ----------------------------------
    private void createFolders() {
        Log.i("ActivityMain"," createFolders()");

        String state = Environment.getExternalStorageState();
        // An unmounted or read-only state is only logged; the directory creation below runs
        // anyway.
        if (!state.equals(Environment.MEDIA_MOUNTED) ) {
            Log.e("ActivityMain", "ActivityMain ERROR - ERROR - ERROR - ERROR - ERROR - ERROR - ERROR - ERROR");
            Log.e("ActivityMain", "ActivityMain ERROR - Environment.getExternalStorageState() --> NOT MOUNTED");
            Log.e("ActivityMain", "ActivityMain ERROR - ERROR - ERROR - ERROR - ERROR - ERROR - ERROR - ERROR");

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                Log.e("ActivityMain", "ActivityMain ERROR - Environment.getExternalStorageState() --> READ ONLY ");
            }

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
                Log.e("ActivityMain", "ActivityMain ERROR - Environment.getExternalStorageState() --> MEDIA_SHARED ");
            }

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_UNKNOWN)) {
                Log.e("ActivityMain", "ActivityMain ERROR - Environment.getExternalStorageState() --> MEDIA_UNKNOWN ");
            }

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)) {
                Log.e("ActivityMain", "ActivityMain ERROR - Environment.getExternalStorageState() --> MEDIA_UNMOUNTED ");
            }

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTABLE)) {
                Log.e("ActivityMain", "ActivityMain ERROR - Environment.getExternalStorageState() --> MEDIA_UNMOUNTABLE ");
            }
        }

        //------------------------------------------ "Beat" directory (for sd-card) ... create it if missing
        File beatFolder = new File(beatsDirectoryPath);
        Log.i("ActivityMain","ActivityMain createFolders() BEATDIRECTORYPATH: " + beatsDirectoryPath);
        // mkdirs also creates any missing parent directories, and it is skipped when the path is
        // already a directory.
        if (!beatFolder.isDirectory()) {
            beatFolder.mkdirs();
        }

        //------------------------------------------ "Sounds" directory (for sd-card) ... create it if missing
        File soundFolder = new File(soundsDirectoryPath);
        Log.i("ActivityMain","ActivityMain createFolders() SOUNDSDIRECTORYPATH: " + soundsDirectoryPath);
        if (!soundFolder.isDirectory()) {
            soundFolder.mkdirs();
        }

        //------------------------------------------ "Files" directory (android internal) ... check that it is available
        boolean externalFileDirOK = false;
        try {
            Log.i("ActivityMain","ActivityMain createFolders() try: to get Path to files folder: getExternalFilesDir(null)" );
            // getExternalFilesDir(null) returns null when shared storage is not available, and
            // that case is logged as not OK.
            if( appContext.getExternalFilesDir(null) != null ) {
                externalFileDirOK = true;
            }
        }
        catch (Exception e) {
            Log.e("ActivityMain", "ActivityMain ERROR - ERROR - ERROR - ERROR - ERROR - ERROR - ERROR - ERROR");
            Log.e("ActivityMain", "ActivityMain ERROR - getExternalFilesDir(null) --> failed ");
            Log.e("ActivityMain", "ActivityMain ERROR - ERROR - ERROR - ERROR - ERROR - ERROR - ERROR - ERROR");
        }
        finally
        {
            Log.i("ActivityMain","ActivityMain createFolders() finally: try to get Path to files folder:  ");

        }
        if( externalFileDirOK ) {
            Log.i("ActivityMain","ActivityMain createFolders() externalFileDirIsOK " + externalFileDirOK );
        }
        else {
            Log.e("ActivityMain","ActivityMain createFolders() externalFileDirIsOK " + externalFileDirOK );
        }
    }

    /**
     * Copies the bundled beats and sounds whenever the stored version code is lower than the
     * installed one. A stored 0, which readVersionInfo treats as no earlier install, therefore
     * also triggers the copy.
     */
    private void loadFilesIfNew() {
        Log.i("ActivityMain"," loadFilesIfNew()");

        PackageManager pkgManager = getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pkgManager.getPackageInfo(getPackageName(), 0);  // <<< versionCode (integer)
            if( previousVersionCode < packageInfo.versionCode ) {
                Log.i("ActivityMain", " loadFilesIfNew() Version Changed old version " + previousVersionCode + " new version " + packageInfo.versionCode);

                // getRecording is one of the flags that the title-bar menus and the pattern list
                // button check, so their clicks are ignored while this is true.
                activityState.setRecording( true ); // disallow all user interface actions while files are copied

                SampleInstaller sampleInstaller = new SampleInstaller();
                // The boolean chooses what to install: true copies the beats into the Beats
                // folder, and false copies the sounds into the Sounds folder.
                sampleInstaller.installNewFiles(appContext, true,beatsDirectoryPath ); // only the BEATS
                sampleInstaller.installNewFiles(appContext, false, soundsDirectoryPath ); // only the SOUNDS

                // The lock is released only on the normal path; if installNewFiles throws, the
                // flag stays true.
                activityState.setRecording( false );
            }
            else {
                Log.i("ActivityMain", " loadFilesIfNew() Version did not Change " + previousVersionCode + " new version " + packageInfo.versionCode );
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the sample names from SampleInstaller to the recorder so the tracks are set up for the
     * first time, under the same click lock as loadFilesIfNew.
     */
    private void runFirstRun() {
        Log.i("ActivityMain"," firstRun()");

        // This uses the same click lock as loadFilesIfNew() around the first-time track load.
        activityState.setRecording( true ); // disallow all user interface actions while files are copied

        SampleInstaller sampleInstaller = new SampleInstaller();
        String[] files = sampleInstaller.getSampleNames();
        patternManager.loadTracksForTheFirstTime(Arrays.asList(files));

        activityState.setRecording( false );
    }


    // --------------------------------------------------------------------------- LOAD A SAMPLE --------------------------------
    public void showSampleLoadOptions(boolean show) {
        Log.i("ActivityMain"," showSampleOptionLoad() " + show);

        if(show) {

            for( int i = 0; i < 12; ++i) {
                sampleButtons[i].setVisibility(View.VISIBLE);
                sampleButtons[i].setWaitingForLoad(true);
            }
            activityState.setTitleOptionLoadPressed(true);

            Log.i("ActivityMain"," showSampleOptionLoad() titleright_loadSampleList.setActivated(true)");

            titleRightLoadView.setActivated(true);
            titleLeftView.setText(R.string.title_left_2);
        }
        else {

            for( int i = 0; i < 12; ++i) {
                sampleButtons[i].setWaitingForLoad(false);
                sampleButtons[i].setActivated(false);
            }
            activityState.setTitleOptionLoadPressed(false);

            Log.i("ActivityMain"," showSampleOptionLoad() titleright_loadSampleList.setActivated(false)");

            titleRightLoadView.setActivated(false);

            // A pattern index other than -1 means onLoadMenuAnimationComplete added a sample list
            // to tableMother and hid the table, so that change is undone here.
            if( activityState.getPatternIndex() != -1) {
                LinearLayout table = findViewById(R.id.table);
                table.setVisibility(View.VISIBLE);

                FrameLayout tableMother =  findViewById(R.id.tableMother);
                if(tableMother != null) {
                    // Stores the list's scroll position before the list is taken out of the view
                    // tree.
                    sampleGalleryView.updateScrollIndex();
                    tableMother.removeView(sampleGalleryView);
                }
            }
            // Resets to -1 so the next close does not try to remove a list that is no longer
            // there.
            activityState.setPatternIndex( -1 );
            titleLeftView.setText(R.string.title_left_1);
        }
    }

    // --------------------------------------------------------------------------- RECORD A SAMPLE --------------------------------
    public void showSampleRecordOptions(boolean show) {
        Log.i("ActivityMain"," showSampleOptionRecord() " + show);

        if(activityState.getRecordingActive() == false) {
            Log.i("ActivityMain"," showSampleOptionRecord() 1 ");
            if(show) {

                Log.i("ActivityMain"," showSampleOptionRecord() 2 ");
                for( int i = 0; i < 12; ++i) {
                    sampleButtons[i].setVisibility(View.VISIBLE);
                    sampleButtons[i].setWaitingForRecord(true);
                }
                activityState.setTitleOptionRecPressed(true);

                Log.i("ActivityMain"," showSampleOptionRecord() titleright_recNewSample.setActivated(true) ");
                titleRightRecordView.setActivated(true);
                titleLeftView.setText(R.string.title_left_2);
            }
            else {
                LinearLayout table = findViewById(R.id.table);
                table.setVisibility(View.VISIBLE);

                for( int i = 0; i < 12; ++i) {
                    sampleButtons[i].setWaitingForRecord(false);
                    sampleButtons[i].setActivated(false);
                }


                activityState.setTitleOptionRecPressed(false);
                Log.i("ActivityMain"," showSampleOptionRecord() titleright_recNewSample.setActivated(false) ");
                titleRightRecordView.setActivated(false);
                titleLeftView.setText(R.string.title_left_1);

                // Stops the recorder before the overlay is hidden by onVoiceOverEnded.
                patternManager.stopVoiceRecorderIfActive();
                onVoiceOverEnded();
            }
        }
        else {
            Log.i("ActivityMain"," showSampleOptionRecord() getRecording == true ");
        }
    }


    // --------------------------------------------------------------------------- SAVE A PATTERN --------------------------------
    public void showSampleSaveOptions(boolean show) {
        Log.i("ActivityMain"," showSampleOptionSave() " + show);

        if(activityState.getRecordingActive() == false) {
            Log.i("ActivityMain"," showSampleOptionSave() 1 ");
            if(show) {

                Log.i("ActivityMain"," showSampleOptionSave() 2 ");
                for( int i = 0; i < 12; ++i) {
                    sampleButtons[i].setVisibility(View.VISIBLE);
                    sampleButtons[i].setWaitingForSave(true);
                }
                activityState.setPatternChanged(true);

                Log.i("ActivityMain"," showSampleOptionSave() titleright_save.setActivated(true)");
                titleRightSaveView.setActivated(true);
            }
            else {
                for( int i = 0; i < 12; ++i) {
                    sampleButtons[i].setWaitingForSave(false);
                    sampleButtons[i].setActivated(false);
                }

                activityState.setPatternChanged(false);

                Log.i("ActivityMain"," showSampleOptionSave() titleright_save.setActivated(false)");
                titleRightSaveView.setActivated(false);
            }
        }
    }


    //---------------------------------------------------------- called when a recording has started
    public void hideSystemUI() {
        Log.i("ActivityMain"," notifyOfRecordingStarted()");

        ((Activity) appContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if( activityState.getTitleOptionRecPressed() ) {
                    Log.i("ActivityMain"," notifyOfRecordingStarted() This is recording of a SAMPLE");
                    activityState.getPatternPosition();
                }
                else if( activityState.getPatternEdited() ){
                    Log.i("ActivityMain"," notifyOfRecordingStarted() This is recording of a VOICE OVER");
                    onVoiceOverStarted();
                }
                else if( activityState.getRecordingWaiting() ) {
                    Log.i("ActivityMain"," notifyOfRecordingStarted() This is recording of a PATTERN");

                    // Switches the pattern record button to its recording-now look.
                    patternRecordView.setRecordNow();
                }
            }
        });
    }

    // ----------------------------------------------------------------Voice-Over Recording and Sample Recording END Handlers ---------------------------
    public void onRecordingFinished(final boolean ok) {
        Log.i("ActivityMain", " notifyOfRecordingFinished() ok " + ok);

        ((Activity) appContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // ----------------------- ACCEPT PATTERN OR SAMPLE
                LinearLayout table = findViewById(R.id.table);
                table.setVisibility(View.VISIBLE);

                voiceOverlayView = findViewById(R.id.recordVoiceOverlay);
                voiceOverlayView.setVisibility( View.GONE );

                if (activityState.getTitleOptionRecPressed()) {
                    Log.i("ActivityMain", " This was a Recording of a SAMPLE");

                    // --------------------------------------------------- REVERT TO STATE -------------------------------
                    if( activityState.getPatternPosition() != -1 )
                    {
                        sampleButtons[activityState.getPatternPosition()].setActivated(true);
                        sampleButtons[activityState.getPatternPosition()].setWobble( false );
                    }
                    activityState.setTitleOptionRecPressed(false);
                    // Closing the record menu also stops a recorder that is still running and
                    // calls onVoiceOverEnded.
                    showSampleRecordOptions(false);
                }
                else {
                    Log.i("ActivityMain", " This was a Recording of a Pattern OR Voice Over...");

                    // ----------------------------------- Accept or reject recording of a PATTERN or a VOICE OVER

                    final boolean voiceOver = activityState.getPatternEdited();
                    if ( voiceOver) {
                        // THIS WAS VOICE RECORDING
                        Log.i("ActivityMain", " this was Voice Over");
                        // Hides the overlay and resets the voice-over state before the
                        // keep-or-delete dialog appears.
                        onVoiceOverEnded();
                    }

                    Log.i("ActivityMain", " show dialog: accept recording");
                    // show dialog (either keep or delete recording)
                    overlayDialog = new NotFocusableDialog(appContext, R.style.CustomOverlayDialogTheme);
                    overlayDialog.setCancelable(true);
                    overlayDialog.show();
                    overlayDialog.setContentView(R.layout.dialog_fullscreen_keep_recording);

                    TextView titleView = overlayDialog.findViewById(R.id.title);
                    if (voiceOver) {
                        // The layout's default title is kept for pattern recordings; only
                        // voice-overs get the voice-over text.
                        titleView.setText(R.string.dialog_title_accept_voiceover_recording);
                    }

                    TextView saveView = overlayDialog.findViewById(R.id.save);
                    saveView.setTypeface(titleFont);
                    saveView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i("ActivityMain", " dialog Click  *************************************** ");
                            overlayDialog.dismiss();

                            // Once the recorder accepts the recording, the play button is shown as
                            // playing.
                            patternManager.recordingAccepted();
                            playButton.setPlaying(true);

                        }
                    });

                    TextView deleteView = overlayDialog.findViewById(R.id.delete);
                    deleteView.setTypeface(titleFont);
                    deleteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i("ActivityMain", " dismiss dialog: discard recording");
                            overlayDialog.dismiss();

                            patternManager.recordingNotAccepted();
                        }
                    });
                }

                // These resets run as soon as the dialog is shown, before the user chooses, so the
                // dialog's click handlers must not rely on either flag.
                activityState.setTitleOptionVisible(false); // hide the record option
                activityState.setPatternEdited(false);
            }
        });
    }

    public void onRecordingAccepted(boolean ok, int newTrack) {
        Log.i("ActivityMain", " notifyOfRecordingAccepted()");
    }

    public void listenSystemUiChanges() {
        Log.i("ActivityMain"," notifyOfPatternMergeComplete() TBD ");

    }

    // ---------------------------------------update the pattern GUI ---------------------
    public void onPatternPlay(int position) {
        Log.i("ActivityMain"," notifyOfPatternPlay() listNr" + position);

        if( position != -1 ) {
            playButton.setPlaying( true );

            // reset the labels in the pattern gallery
            if (patternGalleryView != null) {
                // Refreshes the gallery rows so their playing labels match the new position.
                patternGalleryView.invalidateList();
            }
        }
    }

    /**
     * Resets both the now-playing and the next-playing index to -1, the same values onCreate uses
     * for no pattern.
     */
    public void onPatternStop() {
        Log.i("ActivityMain"," notifyOfPatternStop()");

        playButton.setPlaying( false );

        activityState.setPatternPlayingNow( -1 );
        activityState.setPatternPlayingNext( -1 );

        // reset the labels in the pattern gallery
        if( patternGalleryView != null) {
            patternGalleryView.invalidateList();
        }
        else {
            Log.i("ActivityMain", " viewGallery == null ");
        }
    }

    public void onPatternNextPlay() {
        Log.i("ActivityMain"," notifyOfPatternNextPlay()");

        // Moves to the UI thread before touching the gallery, and refreshes it only while the list
        // is on screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activityState.getPatternListVisible()) {
                    if (patternGalleryView != null) {
                        patternGalleryView.refreshAdapter();
                    } else {
                        Log.i("ActivityMain", " viewGallery == null ");
                    }
                }
            }
        });
    }


    /**
     * A failed save, with ok false, changes nothing. A successful one marks the pattern saved and
     * makes position 0 both the playing and the next pattern.
     */
    public void onFileSaved(boolean ok) {
        Log.i("ActivityMain"," notifyOfFileSaved() " + ok);

        if( ok ) {
            // this is a CB from the background thread so make sure to come back to main thread to update UI
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("ActivityMain", " notifyOfFileSaved() Runnable()");

                    activityState.setPatternSaved(true);
                    activityState.setPatternPlayingNow(0);
                    activityState.setPatternPlayingNext( 0);

                    if (activityState.getPatternListVisible()) {

                        Log.i("ActivityMain", " notifyOfFileSaved() update Pattern View !");



                        if (patternGalleryView != null) {

                            // Rebuilds the list so it includes the new file, then highlights
                            // position 0 to match the indices set above.
                            patternGalleryView.initLayout();
                            patternGalleryView.notifyNewPositionPlaying(0);
                        } else {
                            Log.i("ActivityMain", " notifyOfFileSaved() viewGallery == null ");
                        }
                    } else {

                        Log.e("ActivityMain", " notifyOfFileSaved() viewGallery was NOT shown");

                    }
                }
            });
        }
    }


    // ------------------------------------------------------------------------- Opening a sample to load into a pad
    public void animateLoadSampleMenu(int num) {
        Log.i("ActivityMain"," notifyAnimateOpenLoadSampleMenu() " + num);

        for( int i = 0; i < 12; ++i) {
            if(i == num) {
                sampleButtons[i].animateOpenThis();
            }
            else {
                sampleButtons[i].fadeOutThis();
            }
        }
    }

    // ------------------------------------------------------------------------- Showing the sample list once the load menu animation is done
    public void onLoadMenuAnimationComplete(int index) {
        Log.i("ActivityMain"," notifyOfOpenLoadMenuAnimationComplete() " + index);

        // A non-negative index here tells showSampleLoadOptions(false) that a sample list is open
        // and has to be removed.
        activityState.setPatternIndex(index);


        LinearLayout table = findViewById(R.id.table);
        // INVISIBLE, not GONE, keeps the table's space in the layout while the list is shown on
        // top of it.
        table.setVisibility(View.INVISIBLE);

        // A new list view is built on every call; the old one is only removed in
        // showSampleLoadOptions(false).
        sampleGalleryView = new SampleListView(appContext);
        sampleGalleryView.setVisibility(View.VISIBLE);

        FrameLayout tableMother =  findViewById(R.id.tableMother);
        tableMother.addView(sampleGalleryView);

        Log.i("ActivityMain"," openPatternList() viewGallery.initLayout() ");

        sampleGalleryView.initLayout();
    }

    // prepare the VOICE RECORDER for Voice over functionality and for recording a SAMPLE
    public void prepareVoiceRecorder(int num) {
        Log.i( "ActivityMain","ActivityMain readyVoiceRecorder() ");

        if( (activityState.getTitleOptionVisible() == true) && (num != -1) ) {
            activityState.setPatternLength(num);
        }

        // The false argument is passed straight to the recorder; its meaning is decided inside
        // TrackRecorder.
        patternManager.startVoiceRecorder(false);

        Log.i( "ActivityMain","ActivityMain readyVoiceRecorder() show Big View");
        LinearLayout table = findViewById(R.id.table);
        table.setVisibility(View.INVISIBLE);

        // This local shadows the voiceOverlayView field, so the field keeps its previous value
        // here.
        FrameLayout voiceOverlayView = findViewById(R.id.recordVoiceOverlay);
        voiceOverlayView.setVisibility( View.VISIBLE );
    }

    // ----------------------------------------------------------------- Voice-Over of the PATTERN AFTER RECORDING --------------------------
    public void onVoiceOverStarted() {
        Log.i( "ActivityMain","ActivityMain notifyOfVoiceOverStarted() ");

    }

    /**
     * Reverses prepareVoiceRecorder's view changes and resets the edited flag and the pattern
     * length to -1. Both the record menu close and onRecordingFinished rely on this cleanup.
     */
    public void onVoiceOverEnded() {
        Log.i( "ActivityMain","ActivityMain notifyOfVoiceOverEnded() ");

        LinearLayout table = findViewById(R.id.table);
        table.setVisibility(View.VISIBLE);

        voiceOverlayView = findViewById(R.id.recordVoiceOverlay);
        voiceOverlayView.setVisibility( View.GONE );

        activityState.setPatternEdited( false );
        activityState.setPatternLength( -1 );
    }

    public void resetSampleOptions() {
        showSampleSaveOptions(false);
    }


    /**
     * The message goes into a field that the runnable reads later, so if two calls arrive before
     * the runnable runs, both show the later message.
     */
    public void showToast(String message) {
        Log.i("ActivityMain", "ActivityMain showToast() " + message);

        toastMessage = message;

        ((Activity) appContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    // On the first call toast is null, so this line throws; the catch block then
                    // creates the toast. Later calls reuse the same toast and only change its text
                    // and gravity.
                    toast.getView().isShown();
                    toast.setText(toastMessage);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                } catch (Exception e) {         // no toast yet: create one
                    toast = Toast.makeText(appContext, toastMessage, Toast.LENGTH_SHORT);
                }
                // Exceptions from show() are swallowed, so a failed toast never reaches the
                // caller.
                try {
                    toast.show();  //finally display it
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * A non-null path returns RESULT_OK with the path and the pattern length as extras, addressed
     * to the companion package's activity. A null path returns RESULT_CANCELED with an empty
     * intent. Both branches then finish this activity.
     */
    private void finishWithBeat (String beatPath) {

        Log.i("ActivityMain", " finishThisActivity() " + beatPath);

        Intent intent = new Intent();
        if( beatPath != null ) {

            ComponentName myComponent = new ComponentName("com.beatrec6.release.beta",
                    "com.beatrec6.release.beta.FullscreenActivity");

            intent.putExtra("NEW_BEAT_FILE", beatPath );
            pendingBeatFile = null;

            // Uses the same INTENT_TEMPO key that onResume reads, but fills it with the recorder's
            // pattern length.
            intent.putExtra("INTENT_TEMPO", patternManager.getPatternLength() );

            // set the component we want to call back
            intent.setComponent(myComponent);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            intent.setAction(Intent.ACTION_VIEW);

            setResult(Activity.RESULT_OK, intent);

            finish(); // return the beat file to the caller and close this activity
        }
        else {

            setResult(Activity.RESULT_CANCELED, intent);

            finish();
        }

    }

    /**
     * Static because it reads only appContext; it returns true when the package manager finds the
     * companion package. Because it goes through appContext, it must not run after onDestroy has
     * cleared that field.
     */
    private static boolean isIndigoAppInstalled() {
        boolean installed = false;

        Log.i("ActivityMain", " isIndigoSamplerAppInstalled() ");

        PackageInfo info;
        try {
            info = appContext
                    .getPackageManager()
                    .getPackageInfo("com.beatrec6.release.beta", PackageManager.GET_META_DATA);
            Log.i("ActivityMain", " isIndigoSamplerAppInstalled() true");
            if (info != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("ActivityMain", "ActivityMain isIndigoSamplerAppInstalled() Not installed");
        }
        return installed;
    }

    @Override
    public void onPause() {
        Log.i("ActivityMain", "ActivityMain onPause() ");
        // Stops playback whenever the activity leaves the foreground.
        patternManager.stopPattern();
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i("ActivityMain", "ActivityMain onStop() ");

        // make sure the the first run gate is closed for ever
        preferences.setFirstRun(false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i("ActivityMain", "ActivityMain onDestroy() ");

        // make sure the the first run gate is closed for ever
        preferences.setFirstRun(false);

        // The recorder is released before the views, and the static references are cleared after
        // the views are released.
        patternManager.destroyAll();
        patternManager = null;

        // Releases the pads, both galleries and the record button; it needs sampleButtons and
        // patternRecordView to still be set.
        destroyCustomViews();

        activity = null;
        // After this, anything that casts appContext, such as showToast, the recording callbacks
        // or isIndigoAppInstalled(), must not run.
        appContext = null;

        layoutObserver = null;
        preferences = null;
        activityState = null;

        // Removes the system UI listener set up through SystemUiHider.
        SystemUiHider.removeSystemUiListener();
        super.onDestroy();
    }

    // for START A SAMPLE RECORDING (from class SampleButton)
    public void onSampleRecorderShouldStart(int num) {
        Log.i( "ActivityMain","ActivityMain notifySampleRecorderShouldStart()");

        activityState.setTitleOptionVisible(true);   // make sure we show the recording choice after it finshed

        activityState.setTitleOptionRecPressed( true );
        Log.i("ActivityMain"," notifySampleRecorderShouldStart() titleright_recNewSample.setActivated(true) ");
        titleRightRecordView.setActivated(true);	// this unsets automatically once recorded finished
        titleLeftView.setText(R.string.title_left_2);

        activityState.setPatternEdited(false);

        prepareVoiceRecorder(num);
    }

    /**
     * The argument is a pad index; that pad is hidden, though it keeps its layout space, and an
     * error toast is shown.
     */
    public void onSampleWrongFormat(int num) {

        sampleButtons[ num ].setVisibility(View.INVISIBLE);

        showToast("ERROR: Wrong Sample Format!");
    }

    public void onNoPatternAvailable() {
        Log.e( "ActivityMain","ActivityMain notifyOfNoPatternAvailable() ");

        // no pattern to play: show the play button as stopped
        playButton.setPlaying( false );
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only request code 1 with RESULT_OK does anything here; that is the market page opened
        // from the install dialog, and the pending beat is then handed back.
        super.onActivityResult( requestCode, resultCode, data );

        if (resultCode == RESULT_OK) {

            if(requestCode == 1 )  {
                Log.i("ActivityMain", "ActivityMain isIndigoSamplerAppInstalled() ");
                finishWithBeat( pendingBeatFile );
            }
        }
    }

    /**
     * Assumes initUiElements filled all twelve pad slots and the record button, because any slot
     * that is null would throw here. The galleries are checked for null since either one may never
     * have been built.
     */
    private void destroyCustomViews()
    {
            Log.i("ActivityMain", "ActivityMain destroyAllCustomViews() ");

            for (int i = 0; i < 12; ++i) {
                sampleButtons[i].releaseAllReferences();
                sampleButtons[i] = null;
            }

        if (patternGalleryView != null) {
            patternGalleryView.releaseAllReferences();
            patternGalleryView = null;
        } else {
            Log.i("ActivityMain", " viewGallery == null ");
        }

        if (sampleGalleryView != null) {
            sampleGalleryView.releaseAllReferences();
            sampleGalleryView = null;
        } else {
            Log.i("ActivityMain", " viewGalleryS == null ");
        }

        patternRecordView.releaseAllReferences();
        patternRecordView = null;
    }
}
