/*
 * A small working replacement for the outside library android.support.v8.renderscript (the
 * support RenderScript), written from its callers here (TransferNV21ToJpeg.YuvToBmp): only the
 * members they use, computed in plain Java.
 */
package android.support.v8.renderscript;

/**
 * An X by Y grid of elements. With a YUV format (NV21 or YV12) it is a whole frame of 12 bits per
 * pixel: the Y plane and the chroma at half resolution.
 */
public class Type {
    final Element mElement;
    final int mX;
    final int mY;
    final int mYuvFormat;

    private Type(Element element, int x, int y, int yuvFormat) {
        mElement = element;
        mX = x;
        mY = y;
        mYuvFormat = yuvFormat;
    }

    int getSizeBytes() {
        return (mYuvFormat != 0)? mX * mY * 3 / 2 : mX * mY * mElement.mBytesSize;
    }

    public static class Builder {
        private final Element mElement;
        private int mX = 1;
        private int mY = 1;
        private int mYuvFormat = 0;

        public Builder(RenderScript rs, Element e) {
            mElement = e;
        }

        public Builder setX(int value) {
            mX = value;
            return this;
        }

        public Builder setY(int value) {
            mY = value;
            return this;
        }

        /**
         * Any value is kept here, while the support library throws for formats other than NV21 and
         * YV12.
         */
        public Builder setYuvFormat(int yuvFormat) {
            mYuvFormat = yuvFormat;
            return this;
        }

        public Type create() {
            return new Type(mElement, mX, mY, mYuvFormat);
        }
    }
}
