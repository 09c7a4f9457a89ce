package callbacks;

/**
 * Hears what a file server does: it is serving on a port, or it stopped (or could not start).
 */
public interface ServerStateListener {
    void onServerStateChanged(int port);

    void onServerStopped();
}
