/*
 * Lists the regular, visible files in the sounds folder whose names do not start with "$", newest
 * first by modification time, as SampleItem rows in a vertical RecyclerView. initLayout builds a
 * SampleListAdapter over the items list, then calls initFiles, which fills that list and ends in
 * invalidateList to notify the adapter. The ActivityStatus singleton supplies the recording flag
 * that is raised during the scan and the step count that updateScrollIndex divides by.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pritavo.indigo.indigodrummachine.ActivityMain;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Vertical list of sample files from soundsDirectoryPath, newest first. initLayout must run
 * before other methods that use playbackState or adapter.
 */
public class SampleListView extends RecyclerView {

	/**
	 * Sum of dx from the scroll listener, so only horizontal movement is counted in this vertical
	 * list.
	 */
	private int scrollOffset;
	/**
	 * Read only by initLayout, so a value set by updateScrollIndex takes effect only on the next
	 * initLayout.
	 */
	private int scrollIndex = 0;


	private SampleListAdapter adapter;
	private Context context = ActivityMain.appContext;
	private List<SampleItem> items;
	private String[] fileNames;
	private String[] fileDates;

	private ActivityStatus playbackState;


	private boolean initialized;

	public SampleListView(Context context) {
		super(context);

		this.context = context;

		this.setOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				scrollOffset += dx;
			}

		});

	}


	private boolean scrollingEnabled = true;


	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A false return on ACTION_DOWN keeps the list from claiming the gesture while
				// scrolling is off.
				return scrollingEnabled ? super.onTouchEvent(e) : scrollingEnabled;
		}
		return super.onTouchEvent(e);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		return scrollingEnabled ? super.onInterceptTouchEvent(e) : false;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		Log.i(TAG, " onVisibilityChanged() " + visibility);
		if (visibility == View.VISIBLE) {
			if (isInEditMode()) {

				return;

			}
		}
	}

	final static String TAG = "ViewGallerySampleList";

	/**
	 * playbackState must be set before initFiles, which uses it. items is shared with the
	 * adapter.
	 */
	public void initLayout() {
		Log.i(TAG, TAG + " initLayout()");

		playbackState = ActivityStatus.getInstance();
		items = new ArrayList<>();

		// The adapter keeps this list by reference, so the rows that initFiles appends afterwards
		// are the ones it shows.
		adapter = new SampleListAdapter(this, items);

		// Not reversed, so index 0, the newest file, sits at the top.
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

		setBackgroundColor(resolveColor(com.pritavo.indigo.indigodrummachine.R.color.s3_grey_5));

		this.setLayoutManager(linearLayoutManager);
		this.setItemAnimator(new DefaultItemAnimator());
		this.setAdapter(adapter);
		linearLayoutManager.scrollToPosition(scrollIndex);

		// Must follow setAdapter, because invalidateList ends the scan by notifying the adapter.
		initFiles();
		initialized = true;
	}

	@SuppressLint("NewApi")
	private int resolveColor(int color_resource) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return this.getResources().getColor(color_resource);
		} else {
			return ContextCompat.getColor(ActivityMain.appContext, color_resource);
		}
	}


	private void ensureFolderExists(File folder) {
		// The result of mkdirs is ignored and isDirectory decides; on failure the user only gets a
		// dialog, and initFiles goes on to list nothing.
		folder.mkdirs();
		if (!folder.isDirectory()) {
			NotFocusableDialog dialog = new NotFocusableDialog(context);
			dialog.setTitle("SORRY!");
			dialog.setMessage("There was an ERROR with this device! Unable to create a Folder on the following location: " + ActivityMain.soundsDirectoryPath);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "SEND ERROR REPORT", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					EmailReporter.buildReport("There was an ERROR with this device! Unable to create a Folder on the following location: " + ActivityMain.soundsDirectoryPath);
					EmailReporter.sendReport(context);
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}

	}


	// ----------------------------------------------------------------------------------------------------------------------------
	//     get a file[] of all available files in the folder; then create a List<SampleItem>;
	//     invalidate the entire list
	// ----------------------------------------------------------------------------------------------------------------------------
	private void initFiles() {
		playbackState.setRecording(true);
		Log.i(TAG, TAG + " initFiles()");

		File listedFiles[];
		File folder = new File(ActivityMain.soundsDirectoryPath);
		if (!folder.isDirectory()) {
			ensureFolderExists(folder);
		}


		listedFiles = folder.listFiles();
		// the folder may still be missing if it could not be created
		if (listedFiles == null) {
			listedFiles = new File[0];
		}
		int arraysize = listedFiles.length;
		for (int i = 0; i < listedFiles.length; ++i) {
			// Names starting with "$" are excluded along with folders and hidden files; the copy
			// loop below repeats this test so the two counts match.
			if (!listedFiles[i].isFile() || listedFiles[i].isHidden() || listedFiles[i].getName().startsWith("$")) {
				--arraysize;
			}
		}
		SampleFileEntry[] entries = new SampleFileEntry[listedFiles.length];
		for (int i = 0; i < listedFiles.length; ++i) {
			entries[i] = new SampleFileEntry(listedFiles[i]);
		}
		// Newest first: SampleFileEntry orders by lastModified ascending and reverseOrder flips
		// it, so 100, 300, 200 become 300, 200, 100.
		Arrays.sort(entries, Collections.reverseOrder());
		File files[];
		if (arraysize != listedFiles.length) {
			files = new File[arraysize];
		} else {
			// When nothing was filtered out, the listFiles array is reused and overwritten in
			// sorted order.
			files = listedFiles;
		}
		int assignCount = 0;
		for (int i = 0; i < entries.length; ++i) {
			if (entries[i].file.isFile() && !entries[i].file.isHidden() && !entries[i].file.getName().startsWith("$")) {
				files[assignCount] = entries[i].file;
				++assignCount;
			}
		}

		fileDates = new String[files.length];
		fileNames = new String[files.length];
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		for (int i = 0; i < files.length; i++) {
			File file2process = files[i];
			// fileDates[i] takes the file name and fileNames[i] the dd.MM.yyyy date, so SampleItem
			// gets the name first and the date second, the same order GalleryView gives BeatItem.
			fileDates[i] = file2process.getName();
			fileNames[i] = new String(dateFormat.format(file2process.lastModified()));

			items.add(new SampleItem(fileDates[i], fileNames[i], file2process));
		}

		invalidateList();
		playbackState.setRecording(false);
	}

	public void invalidateList() {
		Log.i(TAG, TAG + " invalidateList()  ");
		Log.i(TAG, TAG + " invalidateList()  " + playbackState.getPatternPlayingLast());
		Log.i(TAG, TAG + " invalidateList()  " + playbackState.getPatternPlayingNow());
		Log.i(TAG, TAG + " invalidateList()  " + playbackState.getPatternPlayingNext());

		// No row selection is updated here, unlike in GalleryView; the method only rebinds every
		// row and redraws.
		adapter.notifyDataSetChanged();
		invalidate();

	}


	// ----------------------------------------------------------------------------------------------------------------------------
	//     Scrolling
	// ----------------------------------------------------------------------------------------------------------------------------
	public void updateScrollIndex() {
		if (playbackState.getPatternSteps() != 0) {
			// Integer division: 250 pixels over 16 steps gives 15; the update is skipped when the
			// step count is 0.
			scrollIndex = scrollOffset / playbackState.getPatternSteps();
		}
	}



	/**
	 * After this, adapter and playbackState are null until initLayout runs again.
	 */
	public void releaseAllReferences() {
		Log.i(TAG, TAG + " releaseAllReferences() ");
		playbackState = null;
		// Must run before the adapter is nulled; a second call without initLayout in between would
		// hit the null adapter.
		adapter.releaseReferences();
		adapter = null;
		initialized = false;
	}

	class SampleFileEntry implements Comparable {
		public java.io.File file;
		public long lastModified;

		public SampleFileEntry(File file) {
			this.file = file;
			this.lastModified = file.lastModified();
		}

		@Override
		public int compareTo(Object o) {
			long u = ((SampleFileEntry) o).lastModified;
			// Explicit comparisons avoid casting a long difference to int, which could overflow.
			return lastModified < u ? -1 : (lastModified == u ? 0 : 1);
		}
	}


}
