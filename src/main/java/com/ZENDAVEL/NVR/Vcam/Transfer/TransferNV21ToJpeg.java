/*
 * Converts a camera frame byte array to JPEG bytes, choosing the encoding path from an ImageFormat
 * constant. Both transfer overloads turn null or empty data and non-positive sizes into null,
 * return a copy for JPEG input, and return null for a format outside their switch. The overload
 * without a Context compresses every listed YUV format through YuvImage at quality 90. The Context
 * overload sends NV16 and NV21 through YuvToBmp, a RenderScript YUV-to-RGBA conversion, and then
 * compresses the Bitmap at quality 100.
 */
package com.ZENDAVEL.NVR.Vcam.Transfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicYuvToRGB;
import android.support.v8.renderscript.Type;

import com.ZENDAVEL.common.Log.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TransferNV21ToJpeg {
	private static final boolean localLOGD = false;
	
	/**
	 * Returns the JPEG bytes, or null on bad arguments, an unlisted format, a false compression
	 * result or a caught exception, so callers must check for null.
	 */
	public static byte[] transfer (byte[] data, int width, int height, int previewFormat) {
		MyLog.d(localLOGD, null, "transfer: NV21 To JPEG");
		if (data == null || data.length <= 0) return null;
		if (width <= 0 || height <= 0) return null;
		
		byte[] rData = null;
		
		switch (previewFormat) {
		case ImageFormat.NV16:
		case ImageFormat.NV21:
		case ImageFormat.YUY2:
		case ImageFormat.YV12:
			ByteArrayOutputStream baos = null;
	        try {
	        	YuvImage yuvimage = new YuvImage(data, previewFormat, width, height, null);  
	        	baos = new ByteArrayOutputStream();
	        	// The crop rectangle spans the whole frame, so width 640 and height 480 encode all
	        	// 640x480 pixels; a false result returns rData while it is still null.
	        	if (!yuvimage.compressToJpeg(new Rect(0, 0, width, height), 90, baos)) {  
	        		return rData;
	        	}
	        	rData = baos.toByteArray();
	        	baos.close();  
	        } catch(IllegalArgumentException e) {
	        	e.printStackTrace();
				return rData;
	        } catch(IOException e) {
	        	e.printStackTrace();
	        	return rData;
	        }
			break;
		case ImageFormat.JPEG:
			try { 
				// Returning a separate array lets the caller reuse its own buffer without changing
				// the result.
				rData = new byte[data.length];
				System.arraycopy(data, 0, rData, 0, data.length);
				
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return rData;
			}
			break;
		default:
			MyLog.d(localLOGD, null, "unsupported image format");
			break;
		}

        return rData;
	}
	
	@SuppressWarnings("deprecation")
	public static byte[] transfer (Context context, byte[] data, int width, int height, int previewFormat) {
		MyLog.d(localLOGD, null, "transfer: NV21 To JPEG");
		if (data == null || data.length <= 0) return null;
		if (width <= 0 || height <= 0) return null;
		
		byte[] rData = null;
		
		
		switch (previewFormat) {
		case ImageFormat.YUY2:
		case ImageFormat.YV12:
			try{
				YuvImage yuvimage = new YuvImage(data, previewFormat, width, height, null);  
				ByteArrayOutputStream baos = new ByteArrayOutputStream();			 
				if (!yuvimage.compressToJpeg(new Rect(0, 0, width, height), 90, baos)) {  
					return rData;				
				}     
				rData = baos.toByteArray();
				
				
				baos.close();				
									
		        } catch(IllegalArgumentException e) {
		        	e.printStackTrace();
		        } catch(IOException e) {
		        	e.printStackTrace();
		        }	        
			
			break;
		case ImageFormat.NV16:
		case ImageFormat.NV21:
			ByteArrayOutputStream baos = null;
	    	try{ 
	    		// YuvToBmp builds its input allocation with the NV21 layout, whether the caller
	    		// passed NV16 or NV21.
	    		Bitmap bitmap= YuvToBmp (context, data, width, height);
	    		baos = new ByteArrayOutputStream();
	    		
	        	// This path uses quality 100, where the YuvImage paths use 90.
	        	bitmap.compress(CompressFormat.JPEG, 100, baos);
	        	rData = baos.toByteArray();							
	        	baos.close();  
	      
	    } catch(IllegalArgumentException e) {
	    	e.printStackTrace();
	    } catch(IOException e) {
	    	e.printStackTrace();
	    	       
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
			break;

		case ImageFormat.JPEG:
			try { 
				rData = new byte[data.length];
				System.arraycopy(data, 0, rData, 0, data.length);
				
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return rData;
			}
			break;
		default:
			MyLog.d(localLOGD, null, "unsupported image format");
			break;
		}
		
		return rData;
	}
	
	/**
	 * Runs the YUV-to-RGB intrinsic over the frame, read as NV21, into an RGBA_8888 allocation,
	 * and copies that allocation into a new ARGB_8888 Bitmap. Each call creates and destroys its
	 * own RenderScript context, so nothing is kept between frames.
	 */
	public static Bitmap YuvToBmp(Context context, byte[] data, int width, int height) {       
        // Four bytes per RGBA pixel, so 640x480 gives 1,228,800 bytes.
        byte [] rgb = new byte[width*height*4];
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicYuvToRGB yuvIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.RGBA_8888(rs));
        
        Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(width).setY(height).setYuvFormat(ImageFormat.NV21);
        Allocation yuvIn = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);
        
        
        Type.Builder rgbType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
        Allocation rgbOut = Allocation.createTyped(rs, rgbType.create(), Allocation.USAGE_SCRIPT);
        
        yuvIn.copyFrom(data);
        yuvIntrinsic.setInput(yuvIn);
        
        yuvIntrinsic.forEach(rgbOut);
        rgbOut.copyTo(rgb);
        
        Bitmap bmpout = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        rgbOut.copyTo(bmpout);
        // The Bitmap was already filled by the copy above, so the context and its allocations can
        // be destroyed before returning.
        rs.destroy();
        return bmpout;
        
    }
	
}
