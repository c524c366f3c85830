/*
 * Holds the title, date text and file of one sound, plus its selected and highlighted flags.
 * updateView() pushes those flags onto a row and keeps that row. The lock state is read from and
 * written to disk through FileLocker.
 */
package unnamed;

import android.view.View;

import java.io.File;

/**
 * One sound file of the sample list.
 */
public class SampleItem {

    private final String title;
    private final String date;
    private final File file;
    /**
     * Kept here until updateView() shows it on a row.
     */
    private boolean selected;
    private boolean highlighted;
    private View itemLayout;

    public SampleItem(String title, String date, File file) {
        this.title = title;
        this.date = date;
        this.file = file;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public File getFile() {
        return file;
    }

    public boolean isLocked() {
        return FileLocker.isLocked(file);
    }

    public void setLocked(boolean locked) {
        FileLocker.setLocked(file, locked);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Shows the selected and highlighted state on the view and keeps it as this item's row.
     */
    public void updateView(View view) {
        // Selected maps to the view's selected state and highlighted maps to its activated state.
        view.setSelected(selected);
        view.setActivated(highlighted);
        itemLayout = view;
    }

    public View getItemLayout() {
        return itemLayout;
    }
}
