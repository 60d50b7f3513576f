package jp.selvedex.mle.soundtune.fonts;

/**
 * Provides file paths for app font assets.
 *
 * <p>Use {@link #getFontFileName()} to obtain the font asset filename,
 * and {@link #getFontPath()} to retrieve its path inside the assets.
 *
 * <p>All methods are static.
 */
public final class FontPaths {

    /**
     * Returns the font filename used in the app.
     *
     * @return the font file name: "asp_symbol.ttf"
     */
    public static String getFontFileName() {
        return "asp_symbol.ttf";
    }

    /**
     * Returns the asset path of the app font.
     *
     * @return asset path: "fonts/asp_symbol.ttf"
     */
    public static String getFontPath() {
        return "fonts/" + getFontFileName();
    }
}
