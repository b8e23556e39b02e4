/*
 * Immutable holder of an ad placement's network code and unit id; the constructor keeps only these
 * two of its four arguments.
 */
package adconfig;

/**
 * One ad placement: the network ("AM" is AdMob) and the ad unit id. The format ("BN" banner, "IN"
 * interstitial) and the load timeout in ms are given too, but nothing reads them.
 */
public class AdSlot {
    public final String network;
    public final String adUnitId;

    public AdSlot(String network, String format, String adUnitId, long timeoutMs) {
        this.network = network;
        this.adUnitId = adUnitId;
    }
}
