/*
 * Holds the name, date text and file of one beat, plus the row view it was last bound to. The lock
 * state is not kept here; it is read from and written to disk through FileLocker on each call.
 */
package unnamed;

import android.view.View;

import java.io.File;

/**
 * One beat file of the beat list, with the row it was last bound to.
 */
public class BeatItem {

    private final String name;
    private final String date;
    private final File file;
    /**
     * Replaced on each bind, so it holds whichever row shows this beat now.
     */
    private View itemLayout;

    public BeatItem(String name, String date, File file) {
        this.name = name;
        this.date = date;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public File getFile() {
        return file;
    }

    /**
     * Reads the disk on every call, so a lock set through another item for the same file shows at
     * once.
     */
    public boolean isLocked() {
        return FileLocker.isLocked(file);
    }

    public void setLocked(boolean locked) {
        FileLocker.setLocked(file, locked);
    }

    // The row shows its state from ActivityStatus (BeatListAdapter.updateItemState), so the beat
    // keeps neither its selection, its activation nor its circle.
    public void setSelected(boolean selected) {
    }

    public void setActive(boolean active) {
    }

    public void setCircleView(View circleView) {
    }

    public void setItemLayout(View itemLayout) {
        this.itemLayout = itemLayout;
    }

    /**
     * The row last bound to this beat; its width is the scroll step of the list.
     */
    public View getItemBgView() {
        return itemLayout;
    }
}
