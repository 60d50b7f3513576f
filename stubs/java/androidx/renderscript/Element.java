// Stand-in for androidx.renderscript: the blur intrinsic done in plain Java on the CPU; not the real library.
package androidx.renderscript;

/** The kind of one cell; only four unsigned 8-bit channels (a 32-bit pixel) exist here. */
public class Element {

    private final int bytesPerCell;

    private Element(int bytesPerCell) {
        this.bytesPerCell = bytesPerCell;
    }

    /** Four unsigned 8-bit channels, the cell of an ARGB_8888 bitmap. */
    public static Element U8_4(RenderScript rs) {
        // A new Element each call here; the real U8_4 returns one cached per context.
        return new Element(4);
    }

    boolean isU8_4() {
        return bytesPerCell == 4;
    }
}
