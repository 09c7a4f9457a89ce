package server;

import java.io.File;

/**
 * Serves the files of a folder over HTTP and receives files into it.
 */
public interface FileServer {
    void start(File root, int port);

    void stop();
}
