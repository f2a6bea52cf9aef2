/*
 * Holds a width and height and turns them into or out of text such as 640x480.
 */
package com.ZENDAVEL.NVR.Vcam.Camera;

public class MySize {	
	public int mWidth = 0;
	public int mHeight = 0;
	
	public MySize(int nWidth, int nHeight) {
		mWidth = nWidth;
		mHeight = nHeight;
	}

	public String makeSize() {
		return makeSize(mWidth, mHeight);
	}
	public static String makeSize(int nWidth, int nHeight) {
		
		return String.valueOf(nWidth) + "x" + String.valueOf(nHeight);
	}
	
	public static MySize parseSize(String szSize) {
		// Strings of three or fewer characters return null, so "1x1" is refused; non-numeric sides
		// such as "axb" make parseInt throw NumberFormatException.
		if(szSize == null || szSize.length() <= 3) return null;
		
		int nIndexX = szSize.indexOf('x');
		//+ x 的大小，必須在 1 到 szSize.len()-1 的範圍
		if(!(nIndexX >= 1 && nIndexX < szSize.length()-1)) return null;
		
		int nWidth = Integer.parseInt(szSize.substring(0, nIndexX));
		int nHeight = Integer.parseInt(szSize.substring(nIndexX+1));
		return new MySize(nWidth, nHeight);
	}
	
}
