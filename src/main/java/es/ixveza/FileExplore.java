package es.ixveza;

/**
 * Holds the callback used by FileBrowser when the user picks a file.
 */
public class FileExplore {

    /**
     * Receives the absolute path of the chosen file.
     */
    public interface OnFileSelectListener {
        void run(String filePath);
    }
}
