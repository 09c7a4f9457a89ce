package logincallback;

/**
 * A one-time ticket from the server, or null when none could be had.
 */
public interface TicketCallback {
    void onTicket(String ticket);
}
