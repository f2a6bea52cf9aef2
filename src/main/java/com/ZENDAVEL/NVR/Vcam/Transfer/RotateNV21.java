/*
 * Rotates or mirrors a raw NV21 frame, a Y plane of width*height bytes followed by height/2 rows
 * of interleaved V,U bytes, into a new buffer of width*height*3/2 bytes. invert turns the frame
 * 180 degrees. rotate accepts 90, 180 or 270 as plain degrees or as the negative ROTATE_DEGREE_*
 * codes. Both return null for null data or non-positive sizes, and rotate also returns null for
 * zero or any other degree.
 */
package com.ZENDAVEL.NVR.Vcam.Transfer;

import com.ZENDAVEL.common.Log.MyLog;

public class RotateNV21
{
    private static final boolean localLOGD					= false;
	                                                        
    /**
     * The codes are zero or negative, so they never clash with the plain 90/180/270 cases; 0
     * covers both forms.
     */
    public static final int      ROTATE_DEGREE_0			= 0;
    public static final int      ROTATE_DEGREE_90			= -1;
    public static final int      ROTATE_DEGREE_180			= -2;
    public static final int      ROTATE_DEGREE_270			= -3;

	public static byte[] invert(byte[] data, int width, int height) {

		MyLog.d(localLOGD, null, "rotate");

		if (data == null)
			return null;

		if (width <= 0)
			return null;

		if (height <= 0)
			return null;

		int ySize = width * height;
		byte[] rotatedData = new byte[ySize * 3 / 2];
		int i = 0;
		int x = 0;
		int y = 0;
		int uv = 0;
		// rotate Y
		for (y = height - 1; y >= 0; y--) {
			int yOffset = y * width;
			for (x = width - 1; x >= 0; x--) {
				rotatedData[i++] = data[yOffset + x];
			}
		}
		// rotate VU
		for (y = height / 2 - 1, i = ySize; y >= 0; y--) {
			uv = ySize + y * width;
			for (x = width - 2; x >= 0; x -= 2) {
				rotatedData[i++] = data[uv + x];
				rotatedData[i++] = data[uv + x + 1];
			}
		}

		return rotatedData;
	}

	public static byte[] rotate(byte[] data, int width, int height, int degree) {

		MyLog.d(localLOGD, null, "rotate");

		if (data == null)
			return null;

		if (width <= 0)
			return null;

		if (height <= 0)
			return null;

		int ySize = width * height;
		byte[] rotatedData = null;
		int i = 0;
		int x = 0;
		int y = 0;
		int uv = 0;
		// For example, 640x480 gives 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
		int nv21Length = ySize * 3 / 2;

		// both the plain degree values and the ROTATE_DEGREE_* constants are accepted
		switch (degree) {
		case ROTATE_DEGREE_0:
			return null;
		case 90:
		case ROTATE_DEGREE_90:
			rotatedData = new byte[nv21Length];
			i = 0;
			// rotate Y
			for (x = 0; x < width; x++) {
				for (y = height - 1; y >= 0; y--) {
					int yIndex = x + y * width;
					rotatedData[i] = data[yIndex];
					i++;
				}
			}
			// rotate VU, filled from the end of the buffer
			for (x = width - 1, i = nv21Length - 1; x > 0; x = x - 2) {
				for (y = 0; y < height / 2; y++) {
					uv = ySize + y * width;
					rotatedData[i] = data[uv + x];
					i--;
					rotatedData[i] = data[uv + x - 1];
					i--;
				}
			}
			break;
		// Reads rows bottom-up and columns right to left, as invert does; V/U pairs move as units.
		case 180:
		case ROTATE_DEGREE_180:
			rotatedData = new byte[ySize * 3 / 2];
			i = 0;
			//rotate Y
			for (y = height - 1; y >= 0; y--) {
				int yOffset = y * width;
				for (x = width - 1; x >= 0; x--) {
					rotatedData[i++] = data[yOffset + x];
				}
			}
			// rotate VU
			for (y = height / 2 - 1, i = ySize; y >= 0; y--) {
				uv = ySize + y * width;
				for (x = width - 2; x >= 0; x -= 2) {
					rotatedData[i++] = data[uv + x];
					rotatedData[i++] = data[uv + x + 1];
				}
			}
			break;
		case 270:
		case ROTATE_DEGREE_270:
			rotatedData = new byte[ySize * 3 / 2];
			i = 0;
			// rotate Y
			for (x = width - 1; x >= 0; x--) {
				for (y = 0; y < height; y++) {
					int yIndex = x + y * width;
					rotatedData[i] = data[yIndex];
					i++;
				}
			}
			// rotate VU, filled from the end of the buffer
			for (x = 1, i = ySize * 3 / 2 - 1; x < width; x = x + 2) {
				for (y = height / 2 - 1; y >= 0; y--) {
					uv = ySize + y * width;
					rotatedData[i] = data[uv + x];
					i--;
					rotatedData[i] = data[uv + x - 1];
					i--;
				}
			}
			break;
		default:
			return null;
		}

		return rotatedData;
	}
}
