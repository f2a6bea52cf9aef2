/*
 * A small working replacement for the outside library android.support.v8.renderscript (the
 * support RenderScript), written from its callers here (TransferNV21ToJpeg.YuvToBmp): only the
 * members they use, computed in plain Java.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * Memory of a Type, held as bytes in row order.
 */
public class Allocation {
    public static final int USAGE_SCRIPT = 0x0001;

    final Type mType;
    final byte[] mData;

    private Allocation(Type type) {
        mType = type;
        mData = new byte[type.getSizeBytes()];
    }

    public static Allocation createTyped(RenderScript rs, Type type, int usage) {
        return new Allocation(type);
    }

    /**
     * Fills the allocation from the start of d, which must hold at least its size.
     */
    public void copyFrom(byte[] d) {
        // Copies raw bytes with no check of the element type, unlike the support library, which
        // throws unless the element is 8-bit.
        System.arraycopy(d, 0, mData, 0, mData.length);
    }

    public void copyTo(byte[] d) {
        System.arraycopy(mData, 0, d, 0, mData.length);
    }

    /**
     * Copies an RGBA_8888 allocation into an ARGB_8888 bitmap of the same size.
     */
    public void copyTo(Bitmap b) {
        int[] colors = new int[mType.mX * mType.mY];
        for (int i = 0; i < colors.length; i++) {
            int p = i * 4;
            colors[i] = ((mData[p + 3] & 0xff) << 24) | ((mData[p] & 0xff) << 16)
                    | ((mData[p + 1] & 0xff) << 8) | (mData[p + 2] & 0xff);
        }
        b.setPixels(colors, 0, mType.mX, 0, 0, mType.mX, mType.mY);
    }
}
