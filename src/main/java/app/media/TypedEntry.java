package app.media;

/**
 * An item of a LayoutAdapter. getType is its view type. A class whose getType already means
 * something else (AppPromo keeps the promo kind there) gives the view type through getItemType
 * instead; the adapter reads getItemType.
 */
public interface TypedEntry {
    int getType();

    default int getItemType() {
        return getType();
    }
}
