/*
 * Maps any text to one of seventeen fixed, fully opaque colours through its String hash, which is
 * the same on every run, so an avatar keeps its colour across launches.
 */
package jp.selvedex.mle.soundtune.convert;

/**
 * Background colours for letter avatars: the same text always gets the same colour.
 */
public final class AvatarColors {

    private static final int[] COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD,
            0xFF7986CB, 0xFF64B5F6, 0xFF4FC3F7, 0xFF4DD0E1,
            0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFF8A65,
            0xFFD4E157, 0xFFFFD54F, 0xFFFFB74D, 0xFFA1887F,
            0xFF90A4AE
    };

    private AvatarColors() {
    }

    /**
     * Picks a colour by the text's hash; null or empty text gets the first colour.
     */
    public static int colorFor(String text) {
        if (text == null || text.isEmpty()) {
            return COLORS[0];
        }
        // floorMod keeps the index in 0..16 even for a negative hash; a hash of -1 gives 16, where
        // the % operator would give -1 and the array access would throw.
        return COLORS[Math.floorMod(text.hashCode(), COLORS.length)];
    }
}
