/*
 * Lists saved beats in a RecyclerView and turns taps into playback commands. Binding fills each
 * row with the name minus its ".wav" endings, the date, a circle colored from the date's first two
 * characters and a lock icon. A tap starts, switches or stops a pattern through the shared
 * ActivityStatus and TrackRecorder singletons. It writes the playing-now and playing-next
 * positions before restyling rows, because updateItemState reads those positions to pick each
 * row's hovered, activated or selected flag. A long tap opens a dialog to delete, share or lock
 * the beat; the public notifyOfPatternNextPlay and onItemChange move the highlight when playback
 * changes.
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

public class BeatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private TrackRecorder patternPlayer;
    /**
     * Shared playback positions; -1 in playing-now or playing-next means that slot holds no
     * pattern. Set to null by releaseReferences.
     */
    private ActivityStatus playbackState;
    private final RecyclerView beatList;
    /**
     * Loaded once from assets and applied to the lock icon of every row whose beat is locked.
     */
    private final Typeface typeface;
    private List<BeatItem> beats;
    /**
     * The most recently opened options dialog; its button listeners dismiss whatever dialog this
     * field holds when they run.
     */
    private NotFocusableDialog dialog;
    /**
     * Row index of the latest long tap. The dialog listeners read this field when they fire
     * instead of capturing a position, so they act on whichever row was long-tapped last.
     */
    private int lastLongClickedPosition;

    /**
     * Stores the caller's list itself, so removals and lock changes made here show up in it.
     * ActivityMain.appContext must already be set, since the font is read from its assets.
     */
    public BeatListAdapter(RecyclerView beatList, List<BeatItem> beats) {
        Log.i("ViewAdapterBeatList", "ViewAdapterBeatList CONSTRUCTOR ");
        this.beatList = beatList;
        this.beats = beats;
        playbackState = ActivityStatus.getInstance();
        patternPlayer = TrackRecorder.getInstance();
        typeface = Typeface.createFromAsset(ActivityMain.appContext.getAssets(), "font_neu2.ttf");
    }

    /**
     * attachToRoot is false because RecyclerView adds the row to itself.
     */
    public BeatViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_view_beat_list, parent, false);
        return new BeatViewHolder(view);
    }

    public void bindViewHolder(BeatViewHolder holder, int position) {

        Log.i("ViewAdapterBeatList", "ViewAdapterBeatList onBindViewHolder() " + position);
        final BeatItem thisBeat = beats.get(position);
        String name = thisBeat.getName();
        // strip every ".wav" ending from the displayed name
        int ind = name.lastIndexOf(".wav");
        // For "kick.wav.wav", ind starts at 8, the loop cuts the name to "kick.wav", then to
        // "kick", and stops once no ".wav" ending is left; a name with ".wav" only in the middle
        // stays whole.
        while (name.endsWith(".wav")) {
            name = name.substring(0, ind);
            ind = name.lastIndexOf(".wav");
        }
        holder.titleView.setText(name);
        holder.beatFile = thisBeat.getFile();
        holder.dateView.setText(thisBeat.getDate());

        // The color depends on the date text, not the name; a new 50x50 bitmap filled with it is
        // wrapped as a circular drawable on every bind.
        int color = colorForPrefix(thisBeat.getDate());
        Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        RoundedBitmapDrawable circleImage = RoundedBitmapDrawableFactory.create(ActivityMain.appContext.getResources(), bitmap);
        circleImage.setCircular(true);
        holder.circleView.setBackground(circleImage);

        // The item keeps references to this row's current views; the click handlers later reach
        // rows through the item's getItemBgView() rather than through the holder.
        thisBeat.setCircleView(holder.circleView);
        thisBeat.setItemLayout(holder.itemLayout);

        // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not a
        // beat is locked.
        if (thisBeat.isLocked()) {
            Log.i("ViewAdapterBeatList", "ViewAdapterBeatList onBindViewHolder() thisBeat.getLock() = true");
            holder.lockView.setVisibility(View.VISIBLE);
            holder.lockView.setTypeface(typeface);
        } else {
            Log.i("ViewAdapterBeatList", "ViewAdapterBeatList onBindViewHolder() thisBeat.getLock() = false");
            holder.lockView.setVisibility(View.INVISIBLE);
        }

        // Listeners are set again on each bind; each setter replaces the previous listener, so a
        // recycled row never carries two.
        setClickListeners(holder.itemLayout);
        // Recycled views keep their old hovered, activated and selected flags, so every bind
        // recomputes them from the playback state.
        updateItemState(holder.itemLayout, position, false);

    }

    /**
     * Parses the first two characters of the date as an int and maps 1 to 30 to fixed colors; e.g.
     * "07" gives 7 and s4_a3, while "00" or "45" falls through to s4_a8. Text shorter than two
     * characters throws StringIndexOutOfBoundsException and non-digits throw
     * NumberFormatException, so the bind fails.
     */
    private int colorForPrefix(String memo) {
        String prefix = memo.substring(0, 2);
        int prefixNumber = Integer.parseInt(prefix);

        return prefixNumber == 1 ? getColor(R.color.s4_a2) :
                prefixNumber == 2 ? getColor(R.color.s3_blue_2_dark) :
                        prefixNumber == 3 ? getColor(R.color.s3_yellow_2) :
                                prefixNumber == 4 ? getColor(R.color.s3_yellow_3) :
                                        prefixNumber == 5 ? getColor(R.color.s3_green_1) :
                                                prefixNumber == 6 ? getColor(R.color.s4_a9) :
                                                        prefixNumber == 7 ? getColor(R.color.s4_a3) :
                                                                prefixNumber == 8 ? getColor(R.color.s3_blue_1) :
                                                                        prefixNumber == 9 ? getColor(R.color.s4_a10) :
                                                                                prefixNumber == 10 ? getColor(R.color.s3_blue_2) :
                                                                                        prefixNumber == 11 ? getColor(R.color.s3_brown_0) :
                                                                                                prefixNumber == 12 ? getColor(R.color.s3_brown_1) :
                                                                                                        prefixNumber == 13 ? getColor(R.color.s3_brown_2) :
                                                                                                                prefixNumber == 14 ? getColor(R.color.s3_brown_3) :
                                                                                                                        prefixNumber == 15 ? getColor(R.color.s3_brown_4) :
                                                                                                                                prefixNumber == 16 ? getColor(R.color.s3_brown_1_hi) :
                                                                                                                                        prefixNumber == 17 ? getColor(R.color.s3_brown_2_hi) :
                                                                                                                                                prefixNumber == 18 ? getColor(R.color.s4_a12) :
                                                                                                                                                        prefixNumber == 19 ? getColor(R.color.s3_brown_4_hi) :
                                                                                                                                                                prefixNumber == 20 ? getColor(R.color.s3_red_1) :
                                                                                                                                                                        prefixNumber == 21 ? getColor(R.color.s3_red_2) :
                                                                                                                                                                                prefixNumber == 22 ? getColor(R.color.s3_red_3) :
                                                                                                                                                                                        prefixNumber == 23 ? getColor(R.color.s3_green_1) :
                                                                                                                                                                                                prefixNumber == 24 ? getColor(R.color.s3_green_2) :
                                                                                                                                                                                                        prefixNumber == 25 ? getColor(R.color.s3_brown_2) :
                                                                                                                                                                                                                prefixNumber == 26 ? getColor(R.color.s3_red_rec) :
                                                                                                                                                                                                                        prefixNumber == 27 ? getColor(R.color.s3_brown_4) :
                                                                                                                                                                                                                                prefixNumber == 28 ? getColor(R.color.s3_turquoise_2) :
                                                                                                                                                                                                                                        prefixNumber == 29 ? getColor(R.color.s3_yellow_3) :
                                                                                                                                                                                                                                                prefixNumber == 30 ? getColor(R.color.s3_turquoise_1) :
                                                                                                                                                                                                                                                        getColor(R.color.s4_a8);

    }

    /**
     * Below API 23 the Resources.getColor(int) form is used, from 23 on the Context-based lookup;
     * the NewApi lint is suppressed because the version check guards the branch.
     */
    @SuppressLint("NewApi")
    private int getColor(int id) {
        int currentapiVersion = Build.VERSION.SDK_INT;
        return currentapiVersion < 23 ? ActivityMain.appContext.getResources().getColor(id) : ContextCompat.getColor(ActivityMain.appContext, id);
    }

    private void setClickListeners(View item) {

        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The adapter position is read when the tap happens, not captured at bind, so it
                // stays current after rows above are removed.
                int position = beatList.getChildAdapterPosition(view);

                Log.i("ViewAdapterBeatList", "ViewAdapterBeatList beatList.onItemClick() position " + position);

                // The step count is set from the row background's pixel width before the checks
                // below, so it changes even when the tap is then ignored.
                playbackState.setPatternSteps(beats.get(position).getItemBgView().getWidth());
                // Taps change nothing else while recording or looping is active.
                if (!playbackState.getRecordingActive() && !playbackState.getPatternLooping()) {

                    // Nothing is playing: the tapped row becomes both now and next, and because
                    // updateItemState tests now first, the row is painted selected.
                    if (playbackState.getPatternPlayingNow() == -1) {
                        playbackState.setPatternPlayingNext(position);
                        playbackState.setPatternPlayingNow(position);
                        beats.get(position).setSelected(true);
                        Log.i("ViewAdapterBeatList", "ViewAdapterBeatList beatList.onItemClick() RRR1.loadPattern " + position);
                        patternPlayer.loadPattern(beats.get(position).getFile().getAbsolutePath(), true);
                        updateItemState(beats.get(position).getItemBgView(), position, true);

                    } else {
                        int wasPlayingPos = playbackState.getPatternPlayingNow();
                        // Tapping the playing row stops it: both slots go back to -1 before
                        // restyling, so the row clears all three flags.
                        if (position == wasPlayingPos) {
                            playbackState.setPatternPlayingNext(-1);
                            playbackState.setPatternPlayingNow(-1);
                            beats.get(wasPlayingPos).setSelected(false);
                            updateItemState(beats.get(wasPlayingPos).getItemBgView(), wasPlayingPos, true);
                            patternPlayer.stopPattern();

                        } else {

                            // Another row was tapped: both slots move to it first, so the two
                            // updateItemState calls below see the old row as neither now nor next
                            // and clear it, while the new row shows selected.
                            playbackState.setPatternPlayingNext(position);
                            playbackState.setPatternPlayingNow(position);
                            beats.get(position).setSelected(true);
                            beats.get(wasPlayingPos).setSelected(false);
                            updateItemState(beats.get(position).getItemBgView(), position, true);
                            updateItemState(beats.get(wasPlayingPos).getItemBgView(), wasPlayingPos, true);
                            patternPlayer.loadPattern(beats.get(position).getFile().getAbsolutePath(), true);
                        }

                    }

                }
            }
        });
        item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                int position = beatList.getChildAdapterPosition(view);
                // Kept in a field because the dialog's listeners run later, after this method
                // returns.
                lastLongClickedPosition = position;
                // The dialog is built inside runOnUiThread on ActivityMain.appContext cast to
                // Activity, so that context must be an Activity or the cast throws
                // ClassCastException.
                Log.i("ViewAdapterBeatList", "ViewAdapterBeatList beatList.onLongClick() position " + position);
                ((Activity) ActivityMain.appContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("ViewAdapterBeatList", " show dialog: accept recording");

                        dialog = new NotFocusableDialog(ActivityMain.appContext, R.style.CustomOverlayDialogTheme);
                        dialog.setCancelable(true);
                        dialog.show();
                        // The content view is set after show(); each findViewById lookup below
                        // needs it in place first.
                        dialog.setContentView(R.layout.dialog_fullscreen_pattern_options3);

                        Typeface typeface = Typeface.createFromAsset(ActivityMain.appContext.getAssets(), "font_neu2.ttf");

                        final TextView delete = dialog.findViewById(R.id.delete);
                        delete.setTypeface(typeface);
                        delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Log.i("ViewAdapterBeatList", " dismiss dialog: discard recording");
                                beats.get(lastLongClickedPosition).getName();
                                String beatFilename = beats.get(lastLongClickedPosition).getFile().getAbsolutePath();
                                File beat = new File(beatFilename);
                                // a hidden file of the same name marks the beat as not deletable
                                File blocked = new File(beat.getParentFile().getPath() + File.separator, "." + beat.getName());
                                // When the hidden marker exists nothing happens and the dialog
                                // stays open.
                                if (!blocked.exists()) {
                                    boolean okays = beat.delete();
                                    Log.i("ViewAdapterBeatList", "ViewAdapterBeatList beatList.onClick() deleteBeat --> ");
                                    if (okays) {
                                        Log.i("ViewAdapterBeatList", "ViewAdapterBeatList beatList.onClick() deleteBeat --> OK");
                                        // removeItem already notifies the removal;
                                        // notifyDataSetChanged then rebinds every row, and the
                                        // pattern stops whether or not the deleted beat was the
                                        // one playing.
                                        removeItem(lastLongClickedPosition);
                                        notifyDataSetChanged();
                                        patternPlayer.stopPattern();
                                    } else {
                                        Log.e("ViewAdapterBeatList", "ViewAdapterBeatList beatList.onClick() deleteBeat --> ERROR");
                                    }

                                    // Reached after any delete attempt, failed or not, but only
                                    // when no marker file blocked it.
                                    dialog.dismiss();
                                }
                            }
                        });

                        ((TextView) dialog.findViewById(R.id.name)).setText(FileNameUtils.cutFileEnding((beats.get(lastLongClickedPosition).getName())));

                        final TextView share = dialog.findViewById(R.id.share);
                        share.setTypeface(typeface);
                        share.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.i("ViewAdapterBeatList", " share()");
                                // The handler runs once start() is called and the dialog stays
                                // open, so sharing does not close it.
                                SaveAndShareBeatHandler save = new SaveAndShareBeatHandler(ActivityMain.appContext,
                                        5, beats.get(lastLongClickedPosition).getName(), ActivityMain.beatsDirectoryPath);
                                save.start();
                            }
                        });
                        final TextView lock = dialog.findViewById(R.id.lock);
                        lock.setTypeface(typeface);
                        lock.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.i("ViewAdapterBeatList", " lock()");
                                boolean setLock;
                                // Toggles the lock. notifyDataSetChanged rebinds the rows, so the
                                // lock icon follows the new state.
                                if (!beats.get(lastLongClickedPosition).isLocked()) {
                                    setLock = true;
                                } else {
                                    setLock = false;
                                }
                                Log.i("ViewAdapterBeatList", " lock() setLock" + setLock);
                                beats.get(lastLongClickedPosition).setLocked(setLock);
                                notifyDataSetChanged();


                                // Closing the dialog comes after notifyDataSetChanged, so the
                                // rebound rows already show the new lock state.
                                dialog.dismiss();
                            }
                        });

                        final FrameLayout bg = dialog.findViewById(R.id.bg);
                        // A tap on the background closes the dialog without changing anything.
                        bg.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                Log.i("ViewAdapterBeatList", " dismiss dialog");
                                dialog.dismiss();
                            }
                        });


                        TextView back = dialog.findViewById(R.id.back);
                        back.setTypeface(typeface);


                        // The item is marked active and its row restyled from the current playback
                        // positions.
                        beats.get(lastLongClickedPosition).setActive(true);
                        updateItemState(beats.get(lastLongClickedPosition).getItemBgView(), lastLongClickedPosition, true);

                    }
                });

                // Returning true consumes the long tap so the click listener does not also fire.
                return true;
            }
        });
    }

    /**
     * Promotes the queued pattern: playing-now takes the playing-next value and waiting-for-stop
     * clears before any restyling, so updateItemState sees the new state. E.g. now 2 and next 5:
     * row 2 is deselected and cleared, row 5 selected and shown selected, since it is now both now
     * and next. If next is -1, now becomes -1 and only the old row is cleared; if now equals next,
     * the row is deselected and then selected again.
     */
    public void notifyOfPatternNextPlay(boolean dirty) {

        Log.i("ViewAdapterBeatList", "ViewAdapterBeatList " + "notifyOfPatternNextPlay()  ");
        int wasPlayingNow = playbackState.getPatternPlayingNow();
        int wasPlayingNext = playbackState.getPatternPlayingNext();
        Log.i("ViewAdapterBeatList", "ViewAdapterBeatList " + "notifyOfPatternNextPlay() " + "now playing " + playbackState.getPatternPlayingNow());
        Log.i("ViewAdapterBeatList", "ViewAdapterBeatList " + "notifyOfPatternNextPlay() " + "next playing " + playbackState.getPatternPlayingNext());
        Log.i("ViewAdapterBeatList", "ViewAdapterBeatList " + "notifyOfPatternNextPlay() " + "is waiting for stop - " + playbackState.getPatternWaitingForStop());
        Log.i("ViewAdapterBeatList", "ViewAdapterBeatList " + "notifyOfPatternNextPlay() " + "--> now playing " + playbackState.getPatternPlayingNow());
        Log.i("ViewAdapterBeatList", "ViewAdapterBeatList " + "notifyOfPatternNextPlay() " + "--> next playing " + playbackState.getPatternPlayingNext());
        Log.i("ViewAdapterBeatList", "ViewAdapterBeatList " + "notifyOfPatternNextPlay() " + "--> is waiting for stop - " + playbackState.getPatternWaitingForStop());

        playbackState.setPatternPlayingNow(wasPlayingNext);
        playbackState.setPatternWaitingForStop(false);

        if (wasPlayingNow != -1) {
            beats.get(wasPlayingNow).setSelected(false);
            updateItemState(beats.get(wasPlayingNow).getItemBgView(), wasPlayingNow, dirty);
        }

        if (wasPlayingNext != -1) {
            beats.get(wasPlayingNext).setSelected(true);
            updateItemState(beats.get(wasPlayingNext).getItemBgView(), wasPlayingNext, dirty);
        }
    }

    /**
     * Clears the highlight on the row at playing-last, then rebinds every row;
     * notifyDataSetChanged runs on every path, and a -1 playing-last only logs.
     */
    public void onItemChange() {
        Log.i("ViewAdapterBeatList", "ViewAdapterBeatList onItemChange() ");
        int wasPlaying = playbackState.getPatternPlayingLast();
        if (beats != null) {
            Log.i("ViewAdapterBeatList", "ViewAdapterBeatList onItemChange() beatList != null ");
            if (wasPlaying != -1) {
                Log.i("ViewAdapterBeatList", "ViewAdapterBeatList onItemChange() wasPlaying != -1 " );
                if (beats.get(wasPlaying) != null) {
                    Log.i("ViewAdapterBeatList", "ViewAdapterBeatList onItemChange() beatList.get(wasPlaying) != null ");
                    if (beats.get(wasPlaying).getItemBgView() != null) {
                        Log.i("ViewAdapterBeatList", "ViewAdapterBeatList onItemChange() .getItemBgView()!= null ");
                        beats.get(wasPlaying).setSelected(false);
                        updateItemState(beats.get(wasPlaying).getItemBgView(), wasPlaying, false);
                    }
                }
            } else {
                Log.e("ViewAdapterBeatList", "ViewAdapterBeatList onItemChange() ERROR wasPlaying " + wasPlaying);
            }
        } else {
            Log.e("ViewAdapterBeatList", "ViewAdapterBeatList onItemChange() ERROR with beatList (null) ");
        }
        notifyDataSetChanged();
    }

    /**
     * Sets one view flag from the playback positions: playing-now while waiting for stop gives
     * hovered, playing-now otherwise gives selected, playing-next alone gives activated, any other
     * row none. Playing-now is tested first, so a row that is both now and next shows selected. A
     * null view, such as an item whose row is not yet bound, is skipped.
     */
    private void updateItemState(View item, int pos, boolean dirty) {
        if (item != null) {

            if (playbackState.getPatternPlayingNow() == pos) {
                if (playbackState.getPatternWaitingForStop()) {
                    item.setHovered(true);
                    item.setActivated(false);
                    item.setSelected(false);

                } else {
                    item.setHovered(false);
                    item.setActivated(false);
                    item.setSelected(true);
                }
            } else if (playbackState.getPatternPlayingNext() == pos) {
                item.setHovered(false);
                item.setActivated(true);
                item.setSelected(false);

            } else {
                item.setHovered(false);
                item.setActivated(false);
                item.setSelected(false);
            }

            // Requests a redraw so the new flags show at once.
            item.invalidate();
        }
    }

    @Override
    public int getItemCount() {
        return beats.size();
    }

    public void removeItem(int position) {
        beats.remove(position);
        notifyItemRemoved(position);
        // Rows from the removed position onward shifted up one place, so they are rebound with
        // their new positions.
        notifyItemRangeChanged(position, beats.size());
    }

    /**
     * Afterward, binding or tapping a row dereferences the nulled fields and throws
     * NullPointerException, so this must be the adapter's last use.
     */
    public void releaseReferences() {
        Log.i("ViewAdapterBeatList", "ViewAdapterBeatList releaseReferences() ");
        patternPlayer = null;
        playbackState = null;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder comes from here as a BeatViewHolder, which makes the cast in
        // onBindViewHolder hold.
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BeatViewHolder) holder, position);

    }

    /**
     * Looks up the row's child views once at creation, so binding does not search the view
     * hierarchy each time.
     */
    public class BeatViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout circleView;
        private final RelativeLayout itemLayout;
        public TextView titleView;
        public TextView dateView;
        public TextView lockView;
        public TextView hotView;

        public File beatFile;

        public BeatViewHolder(View itemView) {
            super(itemView);

            itemLayout = itemView.findViewById(R.id.item);
            titleView = itemView.findViewById(R.id.title);
            dateView = itemView.findViewById(R.id.date);
            circleView = itemView.findViewById(R.id.circle);
            lockView = itemView.findViewById(R.id.lock);
            hotView = itemView.findViewById(R.id.hot);


        }
    }

}
