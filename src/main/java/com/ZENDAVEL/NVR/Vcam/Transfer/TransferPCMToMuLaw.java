/*
 * Converts little-endian 16-bit PCM to one mu-law byte per sample through G711.linear2ulaw. Bytes
 * {0x34, 0x12} form sample 0x1234, and a trailing odd byte is dropped. Returns null for null or
 * empty input or when allocation fails.
 */
package com.ZENDAVEL.NVR.Vcam.Transfer;

import com.ZENDAVEL.common.Log.MyLog;

public class TransferPCMToMuLaw {
	private static final boolean localLOGD = false;
	
	public static byte[] transfer (byte[] pcm) {
		MyLog.d(localLOGD, null, "transfer: PCM To Mu-Law");
		
		if (pcm == null || pcm.length <= 0) return null;
		
		byte[] mulaw = null;
		
		try {
			mulaw = new byte[pcm.length/2];
			int idx = 0, itmp = 0;
			
			for (int i = 0; i+1 < pcm.length; i += 2) {
				itmp = (pcm[i+1] << 8 & 0xff00) | (pcm[i] & 0xff);
				mulaw[idx] = G711.linear2ulaw((short)(itmp & 0xffff));
				idx ++;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
		
		return mulaw;
	}
}
