/*
 * Streams camera audio as AAC-LC, registering under the AAC-LC transform type and labeling every
 * multipart part with the MIME type audio/mp4a-latm.
 */
package com.ZENDAVEL.NVR.Vcam.InputStream;

import com.ZENDAVEL.NVR.Vcam.Transform.CameraAudioTransform;

public class AACLCInputStream extends AudioInputStream {
    public AACLCInputStream(CameraAudioTransform cameraAudioTransform) {
        super(cameraAudioTransform);
    }

    @Override
    public int getAudioTransformType() {
        return CameraAudioTransform.AUDIO_TYPE_AAC_LC;
    }

    @Override
    public String getMimeType() {
        return "audio/mp4a-latm";
    }
}
