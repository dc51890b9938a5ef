/*
 * Tests whether one string contains another by passing straight through to String.contains.
 */
package unnamed;

public final class Strings {
    private Strings() {
    }

    public static boolean contains(String text, String part) {
        return text.contains(part);
    }
}
