/*
 * Streams camera video as JPEG frames, registering under the JPEG transform type and labeling
 * every multipart part with the MIME type image/jpeg.
 */
package com.ZENDAVEL.NVR.Vcam.InputStream;

import com.ZENDAVEL.NVR.Vcam.Transform.CameraVideoTransform;

public class MjpegInputStream extends VideoInputStream {
    public MjpegInputStream(CameraVideoTransform cameraVideoTransform) {
        super(cameraVideoTransform);
    }

    @Override
    public String getMimeType() {
        return "image/jpeg";
    }

    @Override
    public int getVideoTransformType() {
        return CameraVideoTransform.VIDEO_TYPE_JPEG;
    }
}
