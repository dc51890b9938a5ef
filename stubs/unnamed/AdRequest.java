// Stand-in for the ad network's request builder; it carries nothing.
package unnamed;

public final class AdRequest {
    public AdRequest(int unused) {
    }
}
