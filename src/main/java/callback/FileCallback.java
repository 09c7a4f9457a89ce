package callback;

import java.io.File;

/**
 * Receives a local file once it is ready to use.
 */
public interface FileCallback {
    void onFileReady(File file);
}
