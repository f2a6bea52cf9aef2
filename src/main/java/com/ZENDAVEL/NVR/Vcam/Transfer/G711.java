/*
 * Compresses one signed 16-bit PCM sample into an 8-bit mu-law code.
 */
package com.ZENDAVEL.NVR.Vcam.Transfer;

/**
 * G.711 mu-law encoding of 16-bit linear PCM.
 */
public class G711 {
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	/**
	 * The standard mu-law encoder: sign bit, 3-bit segment and 4-bit mantissa of the biased
	 * magnitude, all bits inverted (0 encodes as 0xFF).
	 */
	public static byte linear2ulaw(short pcm) {
		// Widening to int lets -32768 be negated without overflow before it is clipped.
		int value = pcm;
		int sign = (value >> 8) & 0x80;
		if(sign != 0) {
			value = -value;
		}
		if(value > CLIP) {
			value = CLIP;
		}
		value += BIAS;

		int exponent = 7;
		for(int mask = 0x4000; (value & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		// Example: pcm 0 becomes 132, the exponent falls to 0, the mantissa (132 >> 3) & 0x0F is
		// 0, and the inverted byte is 0xFF.
		int mantissa = (value >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}
}
