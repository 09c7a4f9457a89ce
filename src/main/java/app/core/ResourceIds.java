package app.core;

/**
 * Plain int literals; nothing ties them to resources, so they change only by hand.
 */
public final class ResourceIds {
	public static final int resIdFirst = 2131230968;

	public static final int resIdSecond = 2131230978;
}
