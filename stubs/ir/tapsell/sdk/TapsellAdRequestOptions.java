// Stand-in for Tapsell's TapsellAdRequestOptions (the Tapsell SDK is not served here).
package ir.tapsell.sdk;

public class TapsellAdRequestOptions {

    /**
     * Kept but never read in this stub, unlike Tapsell, which streams or caches the ad by it.
     */
    private final int cacheType;

    public TapsellAdRequestOptions(int cacheType) {
        this.cacheType = cacheType;
    }
}
