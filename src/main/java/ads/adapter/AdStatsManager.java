package ads.adapter;

/**
 * Remembers when an interstitial was last shown, so AdManager can space them out.
 */
public class AdStatsManager {
    private static final AdStatsManager instance = new AdStatsManager();

    private long lastInterstitialTime = 0;

    public static AdStatsManager getInstance() {
        return instance;
    }

    public synchronized long getLastInterstitialTime() {
        return lastInterstitialTime;
    }

    public synchronized void setLastInterstitialTime(long lastInterstitialTime) {
        this.lastInterstitialTime = lastInterstitialTime;
    }

    public synchronized void markInterstitialShown() {
        this.lastInterstitialTime = System.currentTimeMillis();
    }
}
