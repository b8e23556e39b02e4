package adconfig;

/**
 * One ad placement: the network ("AM" is AdMob), the format ("BN" banner, "IN" interstitial),
 * the ad unit id and the load timeout in ms.
 */
public class AdSlot {
    public final String network;
    public final String format;
    public final String adUnitId;
    public final long timeoutMs;

    public AdSlot(String network, String format, String adUnitId, long timeoutMs) {
        this.network = network;
        this.format = format;
        this.adUnitId = adUnitId;
        this.timeoutMs = timeoutMs;
    }
}
