/*
 * Streams camera audio as mu-law, registering under the mu-law transform type and labeling every
 * multipart part with the MIME type audio/x-wav.
 */
package com.ZENDAVEL.NVR.Vcam.InputStream;

import com.ZENDAVEL.NVR.Vcam.Transform.CameraAudioTransform;

public class MuLawInputStream extends AudioInputStream {
    public MuLawInputStream(CameraAudioTransform cameraAudioTransform) {
        super(cameraAudioTransform);
    }

    @Override
    public String getMimeType() {
        return "audio/x-wav";
    }

    @Override
    public int getAudioTransformType() {
        return CameraAudioTransform.AUDIO_TYPE_MU_LAW;
    }
}
