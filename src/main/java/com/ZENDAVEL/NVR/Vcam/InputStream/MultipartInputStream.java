/*
 * Wraps each pushed payload in a subclass-built text header and passes the result to
 * RawDataInputStream as a single slot.
 */
package com.ZENDAVEL.NVR.Vcam.InputStream;

import com.ZENDAVEL.common.Log.MyLog;

public abstract class MultipartInputStream extends RawDataInputStream {
    private static final boolean localLOGD = false;

    /**
     * A payload that is null or empty is dropped, and so is one whose header comes back null or
     * empty. Any exception is printed and swallowed, so callers never see a failure.
     */
    public void pushRawData(byte[] data, Object object) {
        try {
            MyLog.d(localLOGD, this, "pushContinuingData");
            if ((data == null) || (data.length <= 0))
                return;

            String multipartHeader = getMultipartHeader(data.length, object);
            if ((multipartHeader == null) || (multipartHeader.length() <= 0))
                return;

            // The header and the payload are joined into one array so that a reader receives the
            // header and its data together, before the next part.
            byte[] header = multipartHeader.getBytes();
            byte[] combineData = new byte[header.length + data.length];

            System.arraycopy(header, 0, combineData, 0, header.length);
            System.arraycopy(data, 0, combineData, header.length, data.length);

            pushRawData(combineData);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected abstract String getMultipartHeader(int contentLength, Object object);
}
