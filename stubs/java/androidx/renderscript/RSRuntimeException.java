// Stand-in for androidx.renderscript: the blur intrinsic done in plain Java on the CPU; not the real library.
package androidx.renderscript;

/** Thrown for any error in the stand-in, as the real library throws its subclasses. */
public class RSRuntimeException extends RuntimeException {

    public RSRuntimeException(String message) {
        super(message);
    }
}
