/*
 * Wraps one Event as a TypedEntry. type is always 1 because nothing here changes it, and event
 * stays null until setEvent runs.
 */
package app.transcode;

import app.media.TypedEntry;

import com.garrolix.vcompress.ass.Event;

public class EventEntry implements TypedEntry
{
    private int type;
    private Event event;

    public EventEntry()
    {
        type = 1;
        event = null;
    }

    @Override
    public int getType()
    {
        return type;
    }

    public Event getEvent()
    {
        return event;
    }

    public void setEvent(Event event)
    {
        this.event = event;
    }
}
