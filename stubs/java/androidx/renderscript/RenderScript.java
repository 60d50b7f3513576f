// Stand-in for androidx.renderscript: the blur intrinsic done in plain Java on the CPU; not the real library.
package androidx.renderscript;

import android.content.Context;

/** A context handle; the stand-in runs everything on the calling thread and holds no state. */
public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context ctx) {
        if (ctx == null) {
            throw new RSRuntimeException("Context must not be null");
        }
        return new RenderScript();
    }
}
