// Stand-in for AndroidPicker's FilePicker (cn.qqtheme.framework.picker): a dialog listing the folders under the current
// one (starting at the root path); a tap opens a folder. DIRECTORY mode: OK reports the current folder's path. FILE mode:
// the allowed files are listed too, and a tap on one reports its path.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilePicker {
    public static final int DIRECTORY = 0;
    public static final int FILE = 1;

    public interface OnFilePickListener {
        void onFilePicked(String currentPath);
    }

    private final Activity activity;
    private final int mode;
    private String[] allowExtensions = {""};
    private boolean showHomeDir;
    private boolean showUpDir;
    private boolean showHideDir;
    private File root;
    private File current;
    private OnFilePickListener listener;

    public FilePicker(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    /** FILE mode lists only the files whose names end with one of these. */
    public void setAllowExtensions(String[] extensions) {
        allowExtensions = extensions;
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
        File[] files = mode == FILE ? current.listFiles(f -> f.isFile() && allowed(f.getName())) : null;
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) add(names, targets, file.getName(), file);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(current.getAbsolutePath())
                .setItems(names.toArray(new CharSequence[0]), (dialog, which) -> {
                    if (targets.get(which).isFile()) {
                        if (listener != null) listener.onFilePicked(targets.get(which).getAbsolutePath());
                        return;
                    }
                    current = targets.get(which);
                    show();
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (mode == DIRECTORY) {
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                if (listener != null) listener.onFilePicked(current.getAbsolutePath());
            });
        }
        builder.show();
    }

    private boolean allowed(String name) {
        for (String extension : allowExtensions) {
            if (name.endsWith(extension)) return true;
        }
        return false;
    }

    private static void add(List<String> names, List<File> targets, String name, File target) {
        names.add(name);
        targets.add(target);
    }
}
