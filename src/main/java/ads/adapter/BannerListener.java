package ads.adapter;

/**
 * Callback slot of AdAdapter's show methods; no adapter calls anything on it yet.
 */
public interface BannerListener {
}
