// Stand-in for the ad network's built request; it carries nothing.
package unnamed;

public final class AdRequestCallback {
    public AdRequestCallback(AdRequest builder) {
    }
}
