/*
 * Receives combined and corrected altitudes and the resolved location name.
 */
package listeners;

public interface DisplayListener {
    void updateCombinedAltitude(float altitude);
    void onAltitudeCorrected(float altitude);
    void onLocationName(String name);
}
