/*
 * A small working replacement for the outside library android.support.v8.renderscript (the
 * support RenderScript), written from its callers here (TransferNV21ToJpeg.YuvToBmp): only the
 * members they use, computed in plain Java.
 */
package android.support.v8.renderscript;

/**
 * Converts an NV21 frame to RGBA_8888 with the BT.601 video-range formulas (Y 16..235), in integer
 * arithmetic scaled by 1024.
 */
public class ScriptIntrinsicYuvToRGB {
    private Allocation mInput = null;

    private ScriptIntrinsicYuvToRGB() {
    }

    /**
     * Ignores rs and e and builds no native intrinsic, which the support library creates here.
     */
    public static ScriptIntrinsicYuvToRGB create(RenderScript rs, Element e) {
        return new ScriptIntrinsicYuvToRGB();
    }

    public void setInput(Allocation ain) {
        mInput = ain;
    }

    /**
     * Writes every pixel of the input frame to aout as R, G, B, A bytes. NV21 is the Y plane, then
     * one V,U pair per 2x2 block of pixels, row after row.
     */
    public void forEach(Allocation aout) {
        int width = mInput.mType.mX;
        int height = mInput.mType.mY;
        byte[] yuv = mInput.mData;
        byte[] rgba = aout.mData;

        for (int j = 0; j < height; j++) {
            int uvRow = width * height + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = Math.max((yuv[j * width + i] & 0xff) - 16, 0) * 1192;
                int uv = uvRow + (i & ~1);
                int v = (yuv[uv] & 0xff) - 128;
                int u = (yuv[uv + 1] & 0xff) - 128;

                int out = (j * width + i) * 4;
                rgba[out] = toByte(y + 1634 * v);
                rgba[out + 1] = toByte(y - 833 * v - 400 * u);
                rgba[out + 2] = toByte(y + 2066 * u);
                rgba[out + 3] = (byte) 0xff;
            }
        }
    }

    private static byte toByte(int scaled) {
        return (byte) (Math.min(Math.max(scaled, 0), 255 << 10) >> 10);
    }
}
