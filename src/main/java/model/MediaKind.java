package model;

/**
 * Kind of a local file, from its name (app.media.item.MediaFile).
 */
public enum MediaKind {
    IMAGE,
    AUDIO,
    VIDEO,
    FILE
}
