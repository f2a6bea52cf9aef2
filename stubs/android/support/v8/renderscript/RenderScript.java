/*
 * A small working replacement for the outside library android.support.v8.renderscript (the
 * support RenderScript), written from its callers here (TransferNV21ToJpeg.YuvToBmp): only the
 * members they use, computed in plain Java.
 */
package android.support.v8.renderscript;

import android.content.Context;

/**
 * The context every other object is created with; the plain Java version needs no state.
 */
public class RenderScript {

    private RenderScript() {
    }

    /**
     * Ignores ctx and starts nothing, unlike the support library, which creates a native
     * RenderScript context here.
     */
    public static RenderScript create(Context ctx) {
        return new RenderScript();
    }

    /**
     * Ends the context and, with it, every object made in it; the plain Java version holds nothing to free.
     */
    public void destroy() {
    }
}
