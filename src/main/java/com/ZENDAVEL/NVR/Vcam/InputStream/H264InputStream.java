/*
 * Streams camera video as H.264, registering under the H.264 transform type and labeling every
 * multipart part with the MIME type video/avc.
 */
package com.ZENDAVEL.NVR.Vcam.InputStream;

import com.ZENDAVEL.NVR.Vcam.Transform.CameraVideoTransform;

public class H264InputStream extends VideoInputStream {
    public H264InputStream(CameraVideoTransform cameraVideoTransform) {
        super(cameraVideoTransform);
    }

    @Override
    public String getMimeType() {
        return "video/avc";
    }

    @Override
    public int getVideoTransformType() {
        return CameraVideoTransform.VIDEO_TYPE_H264;
    }
}
