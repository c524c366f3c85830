/*
 * Scans the beats folder for visible regular files, sorts them newest first by modification time,
 * and shows each one as a BeatItem row in a horizontal RecyclerView backed by a BeatListAdapter.
 * initLayout sets up the layout manager and adapter, then calls initFiles, which fills the items
 * list and ends in invalidateList to mark the playing pattern as selected. The ActivityStatus
 * singleton holds the now, last and next pattern indices that invalidateList and
 * notifyNewPositionPlaying read and write.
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
 * Horizontal list of beat files from beatsDirectoryPath, newest first. initLayout must run before
 * any other method that uses playbackState or adapter.
 */
public class GalleryView extends RecyclerView {

	private ActivityPreferences preferences;
	/**
	 * Running sum of horizontal scroll deltas in pixels, kept by the scroll listener and never
	 * reset, not even by initLayout.
	 */
	private int scrollOffset;
	/**
	 * Read only by initLayout, so a value set by updateScrollIndex takes effect only on the next
	 * initLayout.
	 */
	private int scrollIndex = 0;


	private BeatListAdapter adapter;
	private Context context = ActivityMain.appContext;
	/**
	 * Rows in display order, with the newest file at index 0; created empty in initLayout and
	 * handed to the adapter before initFiles fills it.
	 */
	private List<BeatItem> items;
	/**
	 * Parallel to the rows: fileNames[i] is the file name and fileDates[i] its modification date
	 * as dd.MM.yyyy.
	 */
	private String[] fileNames;
	private String[] fileDates;

	private ActivityStatus playbackState;


	private boolean initialized;

	public GalleryView(Context context) {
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

	public void setScrollingEnabled(boolean enabled) {
		scrollingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Returning false on ACTION_DOWN while scrolling is disabled means the view does
				// not claim the gesture, so Android sends it none of that gesture's later events.
				return scrollingEnabled ? super.onTouchEvent(e) : scrollingEnabled;
		}
		return super.onTouchEvent(e);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Not intercepting while disabled leaves touches to the child rows, so taps still reach
		// items even though the list cannot be dragged.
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

	final static String TAG = "ViewGallery";

	public void initLayout() {
		Log.i(TAG, TAG + " initLayout()");

		// Must be set before initFiles, which toggles its recording flag and reads its pattern
		// indices through invalidateList.
		playbackState = ActivityStatus.getInstance();
		preferences = ActivityPreferences.getInstance();
		// A fresh list on each call, so calling initLayout again rebuilds the rows instead of
		// appending to the old ones.
		items = new ArrayList<>();

		adapter = new BeatListAdapter(this, items);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

		setBackgroundColor(resolveColor(com.pritavo.indigo.indigodrummachine.R.color.s3_grey_10));

		this.setLayoutManager(linearLayoutManager);
		this.setItemAnimator(new DefaultItemAnimator());
		this.setAdapter(adapter);
		linearLayoutManager.scrollToPosition(scrollIndex);

		// Runs last because it needs the adapter in place: invalidateList notifies it after the
		// rows are added.
		initFiles();
		initialized = true;
	}

	@SuppressLint("NewApi")
	private int resolveColor(int color_resource) {
		// Below API 23 only the one-argument Resources.getColor exists; from 23 on, ContextCompat
		// resolves the color through the app context.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return this.getResources().getColor(color_resource);
		} else {
			return ContextCompat.getColor(ActivityMain.appContext, color_resource);
		}

	}


	private void ensureFolderExists(File folder) {
		// The boolean from mkdirs is ignored and isDirectory decides instead; on failure the user
		// only gets a dialog, and initFiles carries on and lists nothing.
		folder.mkdirs();
		if (!folder.isDirectory()) {
			NotFocusableDialog dialog = new NotFocusableDialog(context);
			dialog.setTitle("SORRY!");
			dialog.setMessage("There was an ERROR with this device! Unable to create a Folder on the following location: " + ActivityMain.beatsDirectoryPath);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "SEND ERROR REPORT", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					EmailReporter.buildReport("There was an ERROR with this device! Unable to create a Folder on the following location: " + ActivityMain.beatsDirectoryPath);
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
	//     get a file[] of all available files in the folder; then create a List<BeatItem>;
	//     invalidate the entire list
	// ----------------------------------------------------------------------------------------------------------------------------
	private void initFiles() {
		// The recording flag stays raised for the whole scan and is lowered only after
		// invalidateList has notified the adapter.
		playbackState.setRecording(true);
		Log.i(TAG, TAG + " initFiles()");

		File listedFiles[];
		File folder = new File(ActivityMain.beatsDirectoryPath);
		if (!folder.isDirectory()) {
			ensureFolderExists(folder);
		}


		listedFiles = folder.listFiles();
		// the folder may still be missing if it could not be created
		if (listedFiles == null) {
			listedFiles = new File[0];
		}
		// Counts visible regular files by subtracting folders and hidden entries: with 5 entries,
		// one folder and one hidden, arraysize is 3.
		int arraysize = listedFiles.length;
		for (int i = 0; i < listedFiles.length; ++i) {
			if (!listedFiles[i].isFile() || listedFiles[i].isHidden()) {
				--arraysize;
			}
		}
		GalleryFileEntry[] entries = new GalleryFileEntry[listedFiles.length];
		for (int i = 0; i < listedFiles.length; ++i) {
			entries[i] = new GalleryFileEntry(listedFiles[i]);
		}
		// reverseOrder flips GalleryFileEntry's ascending comparison into newest first, so times
		// 100, 300, 200 sort as 300, 200, 100. The object sort is stable, so equal times keep the
		// order listFiles gave.
		Arrays.sort(entries, Collections.reverseOrder());
		File files[];
		// When nothing was filtered out, the listFiles array is reused; the loop below overwrites
		// it in sorted order, which works because the entries hold their own File references.
		if (arraysize != listedFiles.length) {
			files = new File[arraysize];
		} else {
			files = listedFiles;
		}
		int assignCount = 0;
		// Uses the same test as the counting loop, so assignCount ends equal to files.length.
		for (int i = 0; i < entries.length; ++i) {
			if (entries[i].file.isFile() && !entries[i].file.isHidden()) {
				files[assignCount] = entries[i].file;
				++assignCount;
			}
		}


		fileNames = new String[files.length];
		fileDates = new String[files.length];
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		for (int i = 0; i < files.length; i++) {
			File file2process = files[i];
			fileNames[i] = file2process.getName();
			fileDates[i] = new String(dateFormat.format(file2process.lastModified()));
			items.add(new BeatItem(fileNames[i], fileDates[i], file2process));
		}

		invalidateList();
		playbackState.setRecording(false);
	}

	public void refreshAdapter() {
		adapter.notifyOfPatternNextPlay(false);
	}

	public void invalidateList() {
		Log.i(TAG, TAG + " invalidateList()  ");
		Log.i(TAG, TAG + " invalidateList()  " + playbackState.getPatternPlayingLast());
		Log.i(TAG, TAG + " invalidateList()  " + playbackState.getPatternPlayingNow());
		Log.i(TAG, TAG + " invalidateList()  " + playbackState.getPatternPlayingNext());
		// Index -1 means none. An index that the folder no longer holds, for example after its
		// files were deleted, selects nothing.
		if (playbackState.getPatternPlayingNow() != -1 && playbackState.getPatternPlayingNow() < items.size()) {
			items.get(playbackState.getPatternPlayingNow()).setSelected(true);
		} else if (playbackState.getPatternPlayingLast() != -1 && playbackState.getPatternPlayingLast() < items.size()) {
			// Only reached when there is no valid now-playing index. For example, now 2 and last 5
			// selects row 2 and leaves row 5 as it was, while now -1 and last 3 clears row 3.
			items.get(playbackState.getPatternPlayingLast()).setSelected(false);
		}
		// Rebinds every row so the changed selection flags are drawn.
		adapter.notifyDataSetChanged();
		adapter.onItemChange();
		invalidate();

	}


	// ----------------------------------------------------------------------------------------------------------------------------
	//     Scrolling
	// ----------------------------------------------------------------------------------------------------------------------------
	public void updateScrollIndex() {
		if (playbackState.getPatternSteps() != 0) {
			// Integer division of pixels by steps: an offset of 250 with 16 steps gives 15.
			scrollIndex = scrollOffset / playbackState.getPatternSteps();
		}
	}

	// ----------------------------------------------------------------------------------------------------------------------------
	//     ANIMATIONS
	// ----------------------------------------------------------------------------------------------------------------------------


	public void notifyNewPositionPlaying(int nextPosition) {
		Log.i(TAG, TAG + " notifyOfPositionIsNewAndPlaying()  ");

		// Resets the now and next indices to 0, which is the newest file in initFiles' order, and
		// the scroll below brings that row into view.
		playbackState.setPatternWaitingForStop(false);
		playbackState.setPatternPlayingNow(0);
		playbackState.setPatternPlayingNext(0);

		invalidate();
		smoothScrollToPosition(0);
		Log.i(TAG, TAG + " notifyOfPositionIsNewAndPlaying() this. invalidate OK");

	}

	/**
	 * adapter and playbackState are null afterwards, so call initLayout again before any refresh.
	 */
	public void releaseAllReferences() {
		Log.i(TAG, TAG + " releaseAllReferences() ");
		playbackState = null;
		// Must run before the field is nulled; a second call without initLayout in between would
		// dereference the null adapter.
		adapter.releaseReferences();
		adapter = null;
		initialized = false;
	}

	/**
	 * Sort key that pairs a file with its modification time, read once at construction so the sort
	 * compares fixed values.
	 */
	class GalleryFileEntry implements Comparable {
		public java.io.File file;
		public long lastModified;

		public GalleryFileEntry(File file) {
			this.file = file;
			this.lastModified = file.lastModified();
		}

		@Override
		public int compareTo(Object o) {
			long u = ((GalleryFileEntry) o).lastModified;
			// Compares instead of subtracting, because a long difference cast to int could
			// overflow and flip the sign.
			return lastModified < u ? -1 : (lastModified == u ? 0 : 1);
		}
	}


}
