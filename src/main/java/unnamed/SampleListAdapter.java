/*
 * Binds SampleItem rows into item_view_sample_list views and handles taps and long presses on
 * them. A tap loads the row's file into TrackRecorder at the pattern index that ActivityStatus
 * reports. A long press stores the row position in longPressedPosition and opens a full-screen
 * dialog whose delete, share and lock buttons all act on that stored position. The constructor
 * keeps the caller's list itself, so removeSample shrinks the owner's list too, and
 * releaseReferences nulls the recorder and status references that the handlers read.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritavo.indigo.indigodrummachine.ActivityMain;
import com.pritavo.indigo.indigodrummachine.R;

import java.io.File;
import java.util.List;

public class SampleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Used at click time to turn the clicked row view into its current adapter position.
	 */
	private final RecyclerView recyclerView;
	/**
	 * Set by each long press and read later by the dialog's buttons, which run after onLongClick
	 * has returned.
	 */
	private int longPressedPosition;
	private ActivityStatus playbackState;
	private NotFocusableDialog overlayDialog;

	/**
	 * Loaded once from the font_neu2.ttf asset and reused for every bound row.
	 */
	private final android.graphics.Typeface typeface;
	private List<SampleItem> samples;
	private TrackRecorder sampleManager;

	/**
	 * The list is kept by reference, so items added to it later are what getItemCount() and binding read.
	 */
	public SampleListAdapter(RecyclerView recycler, List<SampleItem> samples) {
		Log.i(TAG, TAG + " " + TAG + "() CONSTRUCTOR ");
		this.recyclerView = recycler;
		this.samples = samples;
		this.playbackState = ActivityStatus.getInstance();
		this.sampleManager = TrackRecorder.getInstance();
		typeface = android.graphics.Typeface.createFromAsset(ActivityMain.appContext.getAssets(), "font_neu2.ttf");
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int sampleIndex) {
		// The cast holds because onCreateViewHolder only ever creates SampleViewHolder, whatever
		// the view type.
		bindViewHolder((SampleViewHolder) holder, sampleIndex);
	}


	public static class SampleViewHolder extends RecyclerView.ViewHolder {

		public TextView titleView;
		public TextView dateView;
		public final FrameLayout circleView;
		public TextView lockView;
		public TextView okLoadView;
		/**
		 * File of the item most recently bound to this holder, set in bindViewHolder.
		 */
		public File file;
		private final RelativeLayout itemLayout;

		public SampleViewHolder(View v) {
			super(v);
			itemLayout = v.findViewById(R.id.item);
			titleView = v.findViewById(R.id.title);
			dateView = v.findViewById(R.id.date);
			circleView = v.findViewById(R.id.circle);
			lockView = v.findViewById(R.id.lock);
			okLoadView = v.findViewById(R.id.okLoad);
		}
	}

	public SampleViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		Log.i(TAG, TAG + " onCreateViewHolder ");
		// attachToRoot is false because RecyclerView adds the row view to the parent itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_sample_list, parent, false);
		return new SampleViewHolder(v);
	}


	public void bindViewHolder(SampleViewHolder holder, int sampleIndex) {
		Log.i(TAG, TAG + " onBindViewHolder() " + sampleIndex);
	  	SampleItem thisBeat = samples.get(sampleIndex);

		// Cuts every trailing ".wav". "kick.wav" gives "kick", "a.wav.wav" gives "a", and
		// "a.wavy.wav" gives "a.wavy".
		String temp = thisBeat.getTitle();
		int offset = temp.lastIndexOf(".wav");
		while(temp.endsWith(".wav")) {
			temp = temp.substring(0, offset);
			offset = temp.lastIndexOf(".wav");
		}

		holder.titleView.setText(temp);
		holder.file = thisBeat.getFile();
		holder.dateView.setText(thisBeat.getDate());
		holder.okLoadView.setTypeface(typeface);

		// Each bind fills a new 100 by 100 bitmap with one color and wraps it as a circular
		// drawable, which draws a colored disc behind circleView.
		int sampleColor = getSampleColor(thisBeat.getDate());
		Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(sampleColor);

		RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(ActivityMain.appContext.getResources(), bmp);
		roundedBitmap.setCircular(true);
		holder.circleView.setBackground(roundedBitmap);

		thisBeat.updateView(holder.circleView);
		thisBeat.updateView(holder.itemLayout);


		if (thisBeat.isLocked()) {
			Log.i(TAG, TAG + " onBindViewHolder() thisBeat.getLock() = true");
			holder.lockView.setVisibility(View.VISIBLE);
			holder.lockView.setTypeface(typeface);

	   	}
	   	else {
			Log.i(TAG, TAG + " onBindViewHolder() thisBeat.getLock() = false");
			// INVISIBLE rather than GONE keeps the lock's space, so locked and unlocked rows keep
			// the same layout.
			holder.lockView.setVisibility(View.INVISIBLE);
	   	}

		// Clicks the button's parent first, so that view's own click listener runs, and only then
		// tells the recorder the recording was cancelled.
		holder.okLoadView.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						((View) view.getParent()).performClick();
						sampleManager.notifyOfRecordingCancelled();
					}
				});

		// Listeners are set again on every bind; each setter replaces the previous listener, so a
		// recycled view never carries two.
		attachItemListeners(holder.itemLayout);
		updateItemStatusView(holder.itemLayout, sampleIndex, false);
	}

	private int getSampleColor(String date) {
		// Parses the first two characters, so getDate must start with two digits; for a dd.MM.yyyy
		// string these are the day of the month. Days 1 to 30 pick listed colors, some of them
		// shared (5 and 23 both give s3_green_1), and 31 or any other value falls through to
		// s4_a8. A date starting with "07" selects s4_a3.
		int incrementor = Integer.parseInt(date.substring(0, 2));

		return (incrementor == 1) ? getColorCompat(R.color.s4_a2) :
				(incrementor == 2) ? getColorCompat(R.color.s4_a1) :
				(incrementor == 3) ? getColorCompat(R.color.s3_yellow_2) :
				(incrementor == 4) ? getColorCompat(R.color.s3_yellow_3) :
				(incrementor == 5) ? getColorCompat(R.color.s3_green_1) :
				(incrementor == 6) ? getColorCompat(R.color.s4_a9) :
				(incrementor == 7) ? getColorCompat(R.color.s4_a3) :
				(incrementor == 8) ? getColorCompat(R.color.s3_blue_1) :
				(incrementor == 9) ? getColorCompat(R.color.s4_a10) :
				(incrementor == 10) ? getColorCompat(R.color.s3_blue_2) :
				(incrementor == 11) ? getColorCompat(R.color.s3_brown_0) :
				(incrementor == 12) ? getColorCompat(R.color.s3_brown_1) :
				(incrementor == 13) ? getColorCompat(R.color.s3_brown_2) :
				(incrementor == 14) ? getColorCompat(R.color.s3_brown_3) :
				(incrementor == 15) ? getColorCompat(R.color.s3_brown_4) :
				(incrementor == 16) ? getColorCompat(R.color.s3_brown_1_hi) :
				(incrementor == 17) ? getColorCompat(R.color.s3_brown_2_hi) :
				(incrementor == 18) ? getColorCompat(R.color.s4_a12) :
				(incrementor == 19) ? getColorCompat(R.color.s3_brown_4_hi) :
				(incrementor == 20) ? getColorCompat(R.color.s3_red_1) :
				(incrementor == 21) ? getColorCompat(R.color.s3_red_2) :
				(incrementor == 22) ? getColorCompat(R.color.s3_red_3) :
				(incrementor == 23) ? getColorCompat(R.color.s3_green_1) :
				(incrementor == 24) ? getColorCompat(R.color.s3_green_2) :
				(incrementor == 25) ? getColorCompat(R.color.s3_brown_2) :
				(incrementor == 26) ? getColorCompat(R.color.s3_red_rec) :
				(incrementor == 27) ? getColorCompat(R.color.s3_brown_4) :
				(incrementor == 28) ? getColorCompat(R.color.s3_turquoise_2) :
				(incrementor == 29) ? getColorCompat(R.color.s3_yellow_3) :
				(incrementor == 30) ? getColorCompat(R.color.s3_turquoise_1) : getColorCompat(R.color.s4_a8);
	}


	@SuppressLint("NewApi")
	private int getColorCompat(int id) {
		// Below API 23 the one-argument Resources.getColor is used; later versions go through
		// ContextCompat.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return ActivityMain.appContext.getResources().getColor(id);
		} else {
			return ContextCompat.getColor(ActivityMain.appContext, id);
		}
	}


	final static String TAG = "ViewAdapterSampleList";

	// ----------------------------------------------------------------------------------------------------------------------------
	//     ItemListeners
	// ----------------------------------------------------------------------------------------------------------------------------

	private void attachItemListeners(View itemLayout) {
		itemLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// The position is looked up at click time rather than captured at bind, so it
				// stays correct after removeSample shifts later rows up.
				int pos = recyclerView.getChildAdapterPosition(view);
				Log.i(TAG, TAG + " sampleList.onItemClick() position " + pos);
				samples.get(pos).setSelected(true);

				// Loads the file by absolute path into the slot for the pattern index
				// ActivityStatus currently reports.
				sampleManager.loadSample(playbackState.getPatternIndex(), samples.get(pos).getFile().getAbsolutePath());
				updateItemStatusView(samples.get(pos).getItemLayout(), pos, true);
			}
		});


		itemLayout.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View view) {

				int pos = recyclerView.getChildAdapterPosition(view);
				longPressedPosition = pos;
				Log.i(TAG, TAG + " sampleList.onLongClick() position " + pos);


				((Activity) ActivityMain.appContext).runOnUiThread(new Runnable() {

					public void run() {
						Log.i(TAG, " show dialog: accept recording");

						overlayDialog = new NotFocusableDialog(ActivityMain.appContext, R.style.CustomOverlayDialogTheme);
						overlayDialog.setCancelable(true);
						// show comes before setContentView, and the findViewById calls below only
						// find views once that layout is set.
						overlayDialog.show();
						overlayDialog.setContentView(R.layout.dialog_fullscreen_pattern_options3);

						final android.graphics.Typeface typeface = android.graphics.Typeface.createFromAsset(ActivityMain.appContext.getAssets(), "font_neu2.ttf");

						TextView delete = overlayDialog.findViewById(R.id.delete);
						delete.setTypeface(typeface);
						delete.setOnClickListener(
								new View.OnClickListener() {
									public void onClick(View v) {
										Log.i(TAG, "dialog: deleteSample");

										String path = samples.get(longPressedPosition).getFile().getAbsolutePath();
										File fileToDelete = new File(path);
										// Rebuilds the same path from the parent folder and the
										// name for the FileLocker check; a locked file is neither
										// deleted nor removed from the list.
										File file2check = new File(fileToDelete.getParentFile().getPath() + File.separator, fileToDelete.getName());
										boolean deletable = !FileLocker.isLocked(file2check);

										if (deletable) {
											boolean success = fileToDelete.delete();
											Log.i(TAG, TAG + " sampleList.onClick() deleteBeat --> ");
											if (success) {
												Log.i(TAG, TAG + " sampleList.onClick() deleteBeat --> OK");
												// The row leaves the list only after the file is
												// gone; if delete fails the list stays as it was,
												// and the dialog is dismissed in every case.
												removeSample(longPressedPosition);
												notifyDataSetChanged();
											} else {
												Log.e(TAG, TAG + " sampleList.onClick() deleteBeat --> ERROR");
											}
										} else {
											Log.i(TAG, TAG + " sampleList.onClick() could not be deleted! is Locked ");
										}
										overlayDialog.dismiss();

									}
								});

						TextView name = overlayDialog.findViewById(R.id.name);
						name.setText(samples.get(longPressedPosition).getTitle());
						TextView share = overlayDialog.findViewById(R.id.share);
						share.setTypeface(typeface);
						share.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								Log.i(TAG, " share()");
								SaveAndShareBeatHandler saveAndShareStep2 = new SaveAndShareBeatHandler(ActivityMain.appContext, 5, samples.get(longPressedPosition).getTitle(), ActivityMain.soundsDirectoryPath);
								saveAndShareStep2.start();
								overlayDialog.dismiss();
							}
						});

						TextView lock = overlayDialog.findViewById(R.id.lock);
						lock.setTypeface(typeface);
						lock.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								Log.i(TAG, " lock()");

								// Toggles the lock: a locked sample becomes unlocked and the other
								// way round. notifyDataSetChanged then rebinds the rows so the
								// lock icon's visibility follows.
								boolean shouldLock = (!samples.get(longPressedPosition).isLocked()) ? true : false;
								Log.i(TAG, " lock() setLock" + shouldLock);

								samples.get(longPressedPosition).setLocked(shouldLock);
								notifyDataSetChanged();
								overlayDialog.dismiss();
							}
						});

						android.widget.FrameLayout bg = overlayDialog.findViewById(R.id.bg);
						bg.setOnClickListener(
								new View.OnClickListener() {
									public void onClick(View v) {
										Log.i(TAG, " dismiss dialog");
										overlayDialog.dismiss();
									}
								});

						TextView backBtn = overlayDialog.findViewById(R.id.back);
						backBtn.setTypeface(typeface);

						// The pressed row is marked as highlighted once the dialog is up.
						samples.get(longPressedPosition).setHighlighted(true);
						updateItemStatusView(samples.get(longPressedPosition).getItemLayout(), longPressedPosition, true);
					}

				});

				// Returning false leaves the long press unconsumed, so on release Android still
				// performs the click and the tap handler above runs as well.
				return false;
			}
		});
	}


	private void updateItemStatusView(View itemLayout, int position, boolean forceRefresh) {
		Log.i(TAG, TAG + " updateListItemStatusView() position " + position + " calledByClick " + forceRefresh);
	}


	// ----------------------------------------------------------------------------------------------------------------------------
	//     VARIOUS
	// ----------------------------------------------------------------------------------------------------------------------------

	@Override
	public int getItemCount() {
		// Reads the shared list live, so rows the owner appends appear after its next
		// notifyDataSetChanged.
		return samples.size();
	}

	/**
	 * The list shrinks first, so the count that getItemCount() reports matches the notifications that follow.
	 */
	public void removeSample(int position) {
		samples.remove(position);
		notifyItemRemoved(position);
		// Marks the rows from the removed position onward as changed, so they are rebound with the
		// items that moved into them.
		notifyItemRangeChanged(position, samples.size());
	}


	// ----------------------------------------------------------------------------------------------------------------------------
	//     toir down
	// ----------------------------------------------------------------------------------------------------------------------------

	public void releaseReferences() {
		Log.i(TAG, TAG + " releaseReferences() ");
		// The tap handler and the long-press dialog read these fields, so neither may run after
		// this until a new adapter replaces this one.
		this.sampleManager = null;
		this.playbackState = null;
	}


}
