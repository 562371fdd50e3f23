package es.ixveza;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Dialog that browses the external storage, folder by folder, until the user picks a file.
 */
public class FileBrowser {

    private Activity activity;
    private File startDir;
    private File currentDir;
    private FileExplore.OnFileSelectListener listener;

    public FileBrowser(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the external storage folder. Choosing a file closes the dialog and passes the file's
     * absolute path to the listener.
     */
    public void selectFile(FileExplore.OnFileSelectListener listener) {
        this.listener = listener;
        startDir = Environment.getExternalStorageDirectory();
        currentDir = startDir;
        showDialog();
    }

    /**
     * Lists ".." (except at the start folder), then the sorted folders with a trailing "/", then
     * the sorted files of currentDir.
     */
    private void showDialog() {
        final ArrayList<File> entries = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        File parent = currentDir.getParentFile();
        if (!currentDir.equals(startDir) && parent != null) {
            entries.add(parent);
            names.add("..");
        }
        File[] files = currentDir.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                entries.add(f);
                names.add(f.getName() + "/");
            }
        }
        for (File f : files) {
            if (!f.isDirectory()) {
                entries.add(f);
                names.add(f.getName());
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(currentDir.getAbsolutePath());
        builder.setItems(names.toArray(new CharSequence[names.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File chosen = entries.get(which);
                dialog.dismiss();
                if (chosen.isDirectory()) {
                    currentDir = chosen;
                    showDialog();
                } else {
                    listener.run(chosen.getAbsolutePath());
                }
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
