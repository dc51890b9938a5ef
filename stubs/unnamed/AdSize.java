// Stand-in for the ad network's banner sizes.
package unnamed;

public final class AdSize {
    public static final AdSize bannerSize = new AdSize(320, 50);
    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
