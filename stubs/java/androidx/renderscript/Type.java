// Stand-in for androidx.renderscript: the blur intrinsic done in plain Java on the CPU; not the real library.
package androidx.renderscript;

/** The shape of an allocation: a width by height grid of one element. */
public class Type {

    private final Element element;
    private final int x;
    private final int y;

    Type(Element element, int x, int y) {
        this.element = element;
        this.x = x;
        this.y = y;
    }

    Element getElement() {
        return element;
    }

    /**
     * Package-private here, unlike the real Type, whose getX, getY and getElement are public.
     */
    int getX() {
        return x;
    }

    int getY() {
        return y;
    }
}
