/*
 * Fans one stream of raw PCM camera audio out to registered listeners, each of which asks for
 * either mu-law or AAC-LC output. CameraAudioSource delivers buffers to onCameraAudioSource, which
 * passes a copy to a single AudioThread. That thread converts each buffer to mu-law in place and
 * dispatches it, and for AAC feeds a TransferPCMToAACLC encoder whose output comes back later
 * through onTransferPCMToAACLC. The listener list, the encoder and the thread are shared state
 * guarded by this object's monitor. Instances must come from build(); the first add starts capture
 * and the thread, and removing the last listener stops them.
 */
package com.ZENDAVEL.NVR.Vcam.Transform;

import com.ZENDAVEL.NVR.Vcam.Source.CameraAudioSource;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.AudioInfo;
import com.ZENDAVEL.NVR.Vcam.Transfer.TransferPCMToAACLC;
import com.ZENDAVEL.NVR.Vcam.Transfer.TransferPCMToMuLaw;
import com.ZENDAVEL.common.Log.MyLog;
import com.ZENDAVEL.common.Thread.BaseThread;

import java.util.ArrayList;
import java.util.List;

public class CameraAudioTransform implements CameraAudioSource.OnCameraAudioSourceListener,
                                             TransferPCMToAACLC.OnTransferPCMToAACLCListener {
    private static final boolean localLOGD = false;
    /**
     * Type codes stored in ListenerInfo.mType. AUDIO_TYPE_COUNT bounds the types add accepts and
     * the loop in AudioThread.run, so a new type needs a value below it and a case in that switch.
     */
    public static final int AUDIO_TYPE_MU_LAW  = 0;
    public static final int AUDIO_TYPE_AAC_LC  = 1;
    public static final int AUDIO_TYPE_COUNT = 2;

    /**
     * MIME strings for the two output types.
     */
    public static final String MIME_AUDIO_MU_LAW = "audio/x-wav";
    public static final String MIME_AUDIO_AAC_LC = "audio/mp4a-latm";

    private CameraAudioSource mCameraAudioSource = null;
    /**
     * Pairs each listener with its requested type and is guarded by this. add does not check for
     * duplicates, so one listener can appear more than once.
     */
    private List<ListenerInfo> mListenerInfosList = null;
    /**
     * Created by the first add and dropped when the last listener leaves; while it is null,
     * incoming PCM is discarded.
     */
    private AudioThread mAudioThread = null;
    /**
     * Created when an AAC listener is added and none exists yet; stopped and cleared when no AAC
     * listener remains or the encoder reports failure.
     */
    private TransferPCMToAACLC mTransferPCMToAACLC = null;

    public static interface OnCameraAudioTransformListener {
        public void onCameraAudioTransform(final byte[] audioData, AudioInfo audioInfo);
        public void onCameraAudioTransformFinished();
    }

    public class ListenerInfo {
        public int mType = -1;
        public OnCameraAudioTransformListener mListener = null;

        public ListenerInfo(int type, OnCameraAudioTransformListener listener) {
            mType = type;
            mListener = listener;
        }
    }

    /**
     * Leaves the source and the list null, so the instance is usable only through build().
     */
    public CameraAudioTransform() {
        MyLog.d(localLOGD, this, "CameraAudioTransform");
    }

    public static CameraAudioTransform build() {
        MyLog.d(localLOGD, null, "build");
        CameraAudioTransform cameraAudioTransform = new CameraAudioTransform();
        cameraAudioTransform.mCameraAudioSource = new CameraAudioSource();
        cameraAudioTransform.mListenerInfosList = new ArrayList<>();

        return cameraAudioTransform;
    }

    /**
     * Stops capture first so no further buffers arrive, then tells every listener that output is
     * finished. It leaves the list, the thread and the AAC encoder as they are.
     */
    public void release() {
        MyLog.d(localLOGD, this, "release");

        if (mCameraAudioSource != null) {
            mCameraAudioSource.stop();
            mCameraAudioSource = null;
        }

        synchronized (this) {
            for (int i = mListenerInfosList.size() - 1 ; i >=0; i--) {
                ListenerInfo info = mListenerInfosList.get(i);
                if (info != null) {
                    info.mListener.onCameraAudioTransformFinished();
                }
            }
        }

        MyLog.d(localLOGD, this, "release - ok");
    }

    /**
     * Ignores a type outside 0..AUDIO_TYPE_COUNT-1 or a null listener; for example, type 2 is
     * dropped silently. The encoder is created before capture starts, so AAC output is ready for
     * the first buffer.
     */
    public void add(int type, OnCameraAudioTransformListener listener) {
        MyLog.d(localLOGD, this, "add");

        if (0 <= type && type < AUDIO_TYPE_COUNT && listener != null) {
            synchronized (this) {
                mListenerInfosList.add(new ListenerInfo(type, listener));

                if (type == AUDIO_TYPE_AAC_LC && mTransferPCMToAACLC == null) {
                    startAACTransfer(true);
                }

                // A size of 1 right after adding means the list was empty, so this is the first
                // listener and the pipeline must start.
                if (mListenerInfosList.size() == 1) {
                    mAudioThread = AudioThread.build(this);
                    mCameraAudioSource.start(this);
                }
            }
        }

        MyLog.d(localLOGD, this, "add - ok");
    }

    /**
     * Removes only the first entry whose listener is the same reference. Later duplicates stay
     * registered.
     */
    public void delete(OnCameraAudioTransformListener listener) {
        MyLog.d(localLOGD, this, "delete");

        synchronized (this) {
            int size = mListenerInfosList.size();
            for (int i = 0; i < size; i++) {
                ListenerInfo info = mListenerInfosList.get(i);
                if (info.mListener == listener) {
                    mListenerInfosList.remove(i);
                    // Stops the AAC encoder once no AAC listener remains.
                    checkAACAudioFormat(false);

                    // size was read before the removal, so 1 here means the list is now empty.
                    if (size == 1) {
                        if (mCameraAudioSource != null) {
                            mCameraAudioSource.stop();
                        }
                        if (mAudioThread != null) {
                            // run checks isUserAborted in its loop condition, and pushAudioData
                            // rejects data once the abort is set.
                            mAudioThread.enableUserAbort();
                            mAudioThread = null;
                        }
                    }
                    break;
                }
            }
        }

        MyLog.d(localLOGD, this, "delete - ok");
    }

    /**
     * Runs on the source's thread. A buffer that arrives while the previous one is still pending
     * is dropped inside pushAudioData.
     */
    public void onCameraAudioSource(byte[] audioData, int audioLen, AudioInfo audioInfo) {
        MyLog.d(localLOGD, this, "onCameraAudioSource");
        if (mAudioThread != null) {
            mAudioThread.pushAudioData(audioData, audioLen, audioInfo);
        }
    }

    /**
     * Encoder output goes only to AAC listeners. Each is given the AudioInfo the thread holds at
     * the time the output is delivered.
     */
    public void onTransferPCMToAACLC(byte[] audioData) {
        MyLog.d(localLOGD, this, "onTransferNV21ToH264");
        if (mAudioThread == null) {
            return ;
        }

        synchronized (this) {
            for (int i = mListenerInfosList.size() - 1; i >= 0; i--) {
                ListenerInfo info = mListenerInfosList.get(i);
                if (info != null && info.mType == AUDIO_TYPE_AAC_LC) {
                    info.mListener.onCameraAudioTransform(audioData, mAudioThread.getAudioInfo());
                }
            }
        }
    }

    /**
     * Removes every AAC listener and tells each one it is finished, then shuts the encoder down.
     */
    public void onTransferPCMToAACLCFailed() {
        MyLog.d(localLOGD, this, "onTransferPCMToAACLCFailed");

        synchronized (this) {
            // Iterating backwards keeps remove(i) from shifting entries that have not been visited
            // yet.
            for (int i = mListenerInfosList.size() - 1; i >= 0; i--) {
                ListenerInfo info = mListenerInfosList.get(i);
                if (info != null && info.mType == AUDIO_TYPE_AAC_LC) {
                    mListenerInfosList.remove(i);
                    info.mListener.onCameraAudioTransformFinished();
                }
            }
            startAACTransfer(false);

            // With no listener left, capture and the thread stop as in delete.
            if (mListenerInfosList.size() == 0) {
                if (mCameraAudioSource != null) {
                    mCameraAudioSource.stop();
                }
                if (mAudioThread != null) {
                    mAudioThread.enableUserAbort();
                    mAudioThread = null;
                }
            }
        }
    }

    /**
     * Counts the AAC listeners and starts the encoder when up is true and the count is 1, or stops
     * it when up is false and the count is 0. Example: with two AAC listeners, deleting one leaves
     * a count of 1 and nothing happens; deleting the second leaves 0 and stops the encoder.
     * Callers hold this object's monitor.
     */
    private void checkAACAudioFormat(boolean up) {
        MyLog.d(localLOGD, this, "checkAACAudioFormat");
        int aacNum = 0;
        for (ListenerInfo info : mListenerInfosList) {
            if (info.mType == AUDIO_TYPE_AAC_LC) {
                aacNum++;
            }
        }
        if (up) {
            if (aacNum == 1) {
                startAACTransfer(true);
            }
        } else {
            if (aacNum == 0) {
                startAACTransfer(false);
            }
        }
    }

    /**
     * Does nothing when the encoder is already in the requested state. A new encoder takes the
     * source's sample rate and channel count before it starts.
     */
    private void startAACTransfer(boolean start) {
        MyLog.d(localLOGD, this, "startAACTransfer: start:" + start);
        if (start) {
            if (mTransferPCMToAACLC != null) {
                return ;
            }

            mTransferPCMToAACLC = new TransferPCMToAACLC(this);
            mTransferPCMToAACLC.setAudioInfo(mCameraAudioSource.getSampleRate(), mCameraAudioSource.getChannelNumbers());
            mTransferPCMToAACLC.startAACEncoder();
        } else {
            if (mTransferPCMToAACLC == null) {
                return ;
            }
            mTransferPCMToAACLC.stopAACEncoder();
            mTransferPCMToAACLC = null;
        }
    }

    /**
     * Single-slot handoff: pushAudioData fills mAudioData and notifies, and run waits while the
     * slot is empty, processes it, then clears it. Both methods synchronize on the thread object.
     */
    private static class AudioThread extends BaseThread {
        private byte[] mAudioData = null;
        private CameraAudioTransform mCameraAudioTransform = null;
        private AudioInfo mInfo = null;

        public AudioThread() {
            MyLog.d(localLOGD, this, "AudioThread");
        }

        public static AudioThread build(CameraAudioTransform cameraAudioTransform) {
            MyLog.d(localLOGD, null, "build");
            if (cameraAudioTransform == null) {
                return null;
            }

            AudioThread audioThread = new AudioThread();
            audioThread.mCameraAudioTransform = cameraAudioTransform;

            audioThread.setDaemon(true);
            audioThread.start();

            return audioThread;
        }

        public AudioInfo getAudioInfo() {
            MyLog.d(localLOGD, this, "getAudioInfo");
            return mInfo;
        }

        /**
         * Copies len bytes so the caller can reuse its array. The data is rejected when the slot
         * is full, info is null, or len is out of range; for example, len 320 with a 256-byte
         * array is refused. After an OutOfMemoryError the slot is left empty.
         */
        public synchronized void pushAudioData(byte[] dataOriginal, int len, AudioInfo audioInfo) {
            MyLog.d(localLOGD, this, "pushImageData");
            if (isInterrupted() || isUserAborted()) {
                return;
            }
            if (dataOriginal == null || dataOriginal.length <= 0 || len <= 0 || len > dataOriginal.length || audioInfo == null) {
                return ;
            }
            if (mAudioData != null) {
                return;
            }

            try {
                mAudioData = new byte[len];
                System.arraycopy(dataOriginal, 0, mAudioData, 0, len);
                mInfo = audioInfo;
                notify();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                mAudioData = null;
                mInfo = null;
            }
        }

        /**
         * Reads the transform's list directly, so it relies on run holding the transform's
         * monitor.
         */
        private boolean hasAudioType(int type) {
            MyLog.d(localLOGD, this, "hasAudioType: type=" + type);
            boolean hasType = false;

            int size = mCameraAudioTransform.mListenerInfosList.size();
            for (int i = 0; i < size; i++) {
                ListenerInfo info = mCameraAudioTransform.mListenerInfosList.get(i);
                if (info != null && info.mType == type) {
                    hasType = true;
                    break;
                }
            }
            return hasType;
        }

        /**
         * The mu-law conversion runs on this thread. A null result skips dispatch, and the same
         * converted array goes to every mu-law listener.
         */
        private void transferToMuLaw(byte[] audioData) {
            MyLog.d(localLOGD, this, "transferToMuLaw");
            byte[] muLawData = TransferPCMToMuLaw.transfer(audioData);
            if (muLawData == null ) {
                return ;
            }

            int size = mCameraAudioTransform.mListenerInfosList.size();
            for (int i = 0; i < size; i++) {
                ListenerInfo info = mCameraAudioTransform.mListenerInfosList.get(i);
                if (info != null && info.mType == AUDIO_TYPE_MU_LAW && info.mListener != null) {
                    info.mListener.onCameraAudioTransform(muLawData, mInfo);
                }
            }
        }

        /**
         * Only feeds the encoder; the encoded data arrives later through onTransferPCMToAACLC. If
         * no encoder exists, the buffer is not encoded.
         */
        private void transferToAACLC(byte[] audioData) {
            MyLog.d(localLOGD, this, "transferToAACLC");
            if (mCameraAudioTransform.mTransferPCMToAACLC != null) {
                mCameraAudioTransform.mTransferPCMToAACLC.transfer(audioData, true);
            }
        }

        /**
         * Holds the thread's own monitor for the whole loop and releases it only inside wait().
         * pushAudioData can therefore enter only while run is waiting, so the source's callback
         * blocks during a conversion.
         */
        @Override
        public synchronized void run() {
            MyLog.d(localLOGD, this, "Audio Thread Started");
            while (!isInterrupted() && !isUserAborted()) {
                if (mAudioData == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // Locking the transform keeps the list and the encoder from changing mid-dispatch.
                // Types are handled in order, mu-law first and then AAC.
                synchronized (mCameraAudioTransform) {
                    if (mCameraAudioTransform.mListenerInfosList.size() > 0) {
                        for (int i = 0; i < AUDIO_TYPE_COUNT; i++) {
                            if (hasAudioType(i)) {
                                switch (i) {
                                    case AUDIO_TYPE_MU_LAW:
                                        transferToMuLaw(mAudioData);
                                        break;
                                    case AUDIO_TYPE_AAC_LC:
                                        transferToAACLC(mAudioData);
                                        break;
                                }
                            }
                        }
                    }
                }
                // Clearing the slot is what lets pushAudioData accept the next buffer.
                mAudioData = null;
                mInfo = null;
            }
            MyLog.d(localLOGD, this, "Audio Thread Stopped");
        }

        /**
         * BaseThread hook overrides; all four are left empty.
         */
        @Override
        public void waitToFinishBefore() {

        }

        @Override
        public void enableUserAbortBefore() {

        }

        @Override
        public void waitToFinishAfter() {

        }

        @Override
        public void enableUserAbortAfter() {

        }
    }
}
