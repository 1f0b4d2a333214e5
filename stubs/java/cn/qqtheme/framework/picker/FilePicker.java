// Stand-in for AndroidPicker's FilePicker (cn.qqtheme.framework.picker), DIRECTORY mode: a dialog listing the folders
// under the current one (starting at the root path); a tap opens a folder, OK reports the current folder's path.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilePicker {
    public static final int DIRECTORY = 0;

    public interface OnFilePickListener {
        void onFilePicked(String currentPath);
    }

    private final Activity activity;
    private boolean showHomeDir;
    private boolean showUpDir;
    private boolean showHideDir;
    private File root;
    private File current;
    private OnFilePickListener listener;

    /** Only mode {@link #DIRECTORY} is offered. */
    public FilePicker(Activity activity, int mode) {
        this.activity = activity;
    }

    public void setShowHomeDir(boolean show) {
        showHomeDir = show;
    }

    public void setShowUpDir(boolean show) {
        showUpDir = show;
    }

    public void setShowHideDir(boolean show) {
        showHideDir = show;
    }

    public void setRootPath(String path) {
        root = current = new File(path);
    }

    public void setOnFilePickListener(OnFilePickListener listener) {
        this.listener = listener;
    }

    /** Shows the current folder; "~" goes back to the root path and ".." one folder up, never above the root. */
    public void show() {
        List<String> names = new ArrayList<>();
        List<File> targets = new ArrayList<>();
        if (showHomeDir) add(names, targets, "~", root);
        if (showUpDir && !current.equals(root)) add(names, targets, "..", current.getParentFile());
        File[] dirs = current.listFiles(f -> f.isDirectory() && (showHideDir || !f.getName().startsWith(".")));
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) add(names, targets, dir.getName(), dir);
        }
        new AlertDialog.Builder(activity)
                .setTitle(current.getAbsolutePath())
                .setItems(names.toArray(new CharSequence[0]), (dialog, which) -> {
                    current = targets.get(which);
                    show();
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) listener.onFilePicked(current.getAbsolutePath());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void add(List<String> names, List<File> targets, String name, File target) {
        names.add(name);
        targets.add(target);
    }
}
