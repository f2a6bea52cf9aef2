/*
 * A small working replacement for the outside library android.support.v8.renderscript (the
 * support RenderScript), written from its callers here (TransferNV21ToJpeg.YuvToBmp): only the
 * members they use, computed in plain Java.
 */
package android.support.v8.renderscript;

/**
 * The type of one cell of an allocation; only its size in bytes matters here.
 */
public class Element {
    private static final Element sU8 = new Element(1);
    private static final Element sRGBA_8888 = new Element(4);

    final int mBytesSize;

    private Element(int bytesSize) {
        mBytesSize = bytesSize;
    }

    /**
     * Ignores rs and returns one shared element, whereas the library keeps a separate one per
     * RenderScript context.
     */
    public static Element U8(RenderScript rs) {
        return sU8;
    }

    public static Element RGBA_8888(RenderScript rs) {
        return sRGBA_8888;
    }
}
