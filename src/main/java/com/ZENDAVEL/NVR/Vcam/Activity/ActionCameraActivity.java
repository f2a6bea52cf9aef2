/*
 * Runs a camera screen that streams to a network video recorder over HTTP through a bound
 * HttpClientService. Binding starts in initAfter. The wait dialog closes once the service connects
 * and the base class reports camera info and edge recording ready. Starting recording sends a
 * login request, and each asynchronous reply is parsed in a handle method that posts a result
 * message; doHandlerMessage then sends the next request, in the order login, channel list, add
 * channel, video push and optional audio push. A failed step stops recording with a message, while
 * push errors schedule delayed retries that stop, deinit and network changes cancel.
 */
package com.ZENDAVEL.NVR.Vcam.Activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ZENDAVEL.NVR.Vcam.Activity.Base.BaseCameraActivity;
import com.ZENDAVEL.NVR.Vcam.HttpClientThread.HttpPostThread;
import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.NVR.Vcam.Service.BaseHttpClientService;
import com.ZENDAVEL.NVR.Vcam.Service.HttpClientService;
import com.ZENDAVEL.common.Function.ActivityFunc;
import com.ZENDAVEL.common.Function.DeviceUuidFunc;
import com.ZENDAVEL.common.Function.DocumentFunc;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Callbacks from the service's post threads either parse a reply or post a handler message; the
 * next request in the chain is always sent from doHandlerMessage.
 */
public class ActionCameraActivity extends BaseCameraActivity implements HttpPostThread.OnHttpPostThreadListener
{
    private static final boolean localLOGD = false;

    /**
     * Message ids are numbered upward from the base class's MSG_USER. The three NOTIFY steps carry
     * a RESULT_ value in arg1 and, on failure, a string resource id in arg2.
     */
    private static final int MSG_HTTP_CLIENT_READY = MSG_USER;
    private static final int MSG_LOGIN_SERVER_NOTIFY = MSG_USER + 1;
    private static final int MSG_GET_SERVER_CHANNEL_LIST_NOTIFY = MSG_USER + 2;
    private static final int MSG_ADD_CHANNEL_TO_SERVER_NOTIFY = MSG_USER + 3;
    private static final int MSG_RETRY_TO_POST_VIDEO_NOTIFY = MSG_USER + 4;
    private static final int MSG_RETRY_TO_POST_AUDIO_NOTIFY = MSG_USER + 5;
    /**
     * Delay in milliseconds, 10 seconds, before a failed video or audio push is retried.
     */
    private static final int RETRY_TIMEOUT = 10000;

    /**
     * Also passed as the last argument of MSG_UPDATE_ANIMATION to set the record or microphone
     * indicator to failed or transferring.
     */
    private static final int RESULT_FAIL =  0;
    private static final int RESULT_SUCCEED =  1;
    /**
     * Extra buttons whose clicks onClick handles; their listeners are set again in
     * orientationChangedAfter.
     */
    private static final int ExtBtnIds[] = {R.id.IDIV_MICROPHONE};


    /**
     * One of three flags that must all be true before the wait dialog is dismissed.
     */
    private boolean mHttpClientReady = false;
    private HttpClientService mHttpClientService = null;
    /**
     * Session id from a passed login; it is handed to the service with the device UUID and cleared
     * by stopHttpClient.
     */
    private String mAuthSid = null;
    /**
     * Zero-based index into the server's channel list. -1 means no channel, which hides the
     * microphone button and leaves the channel out of the server label.
     */
    private int mChannelNum = -1;
    /**
     * Matched against each channel's vcam_uid so this device reuses its own channel. It starts
     * empty so comparisons made before initAfter do not fail.
     */
    private String mVcamUID = "";
    /**
     * Whether audio is being pushed. stopHttpClient clears it, but networkConnectivityChanged
     * keeps it so audio comes back after a reconnect.
     */
    private boolean mPushAudio = false;

    public void onClick(View v){
        super.onClick(v);
        if(v.getId() == R.id.IDIV_MICROPHONE) onClickMicrophone();
    }

    public boolean isFixMode(){
        MyLog.d(localLOGD, this, "isFixMode");
        return false;
    }

    public boolean initBefore(){
        MyLog.d(localLOGD, this, "initBefore");
        return true;
    }

    public boolean initAfter(){
        MyLog.d(localLOGD, this, "initAfter");
        mVcamUID = DeviceUuidFunc.getUUID(this);
        MyLog.d(localLOGD, this, "mVcamUID=" + mVcamUID);
        // The connection callback, not this call, makes the service usable; until it runs,
        // mHttpClientService stays null and startHttpClient returns false.
        Intent intent = new Intent(ActionCameraActivity.this, HttpClientService.class);
        bindService(intent, mHttpPushConnection, Context.BIND_AUTO_CREATE);
        return true;
    }

    public void deinitBefore(){
        MyLog.d(localLOGD, this, "deinitBefore");
        // Pending retries are cancelled first so none fires after the service is unbound.
        removeRetryMessage();
        // unbindService throws IllegalArgumentException when the connection is not bound; catching
        // it lets teardown go on.
        try{
            unbindService(mHttpPushConnection);
        }catch(IllegalArgumentException iae){iae.printStackTrace();}
    }

    public void deinitAfter(){
        MyLog.d(localLOGD, this, "deinitAfter");
    }

    public void initCameraBefore(){
        MyLog.d(localLOGD, this, "initCameraBefore");
    }

    public void initCameraAfter(){
        MyLog.d(localLOGD, this, "initCameraAfter");
    }

    public void deinitCameraBefore(){
        MyLog.d(localLOGD, this, "deinitCameraBefore");
    }

    public void deinitCameraAfter(){
        MyLog.d(localLOGD, this, "deinitCameraAfter");
    }

    public void orientationChangedAfter(boolean isPortrait){
        MyLog.d(localLOGD, this, "orientationChangedAfter");
        // Click and long-click listeners for the extra buttons are set again after every
        // orientation change.
        ActivityFunc.setViewsClickListener(this, ExtBtnIds);
        ActivityFunc.setViewsLongClickListener(this, ExtBtnIds);
    }

    public void resetAllItemsStatusAfter(){
        MyLog.d(localLOGD, this, "resetAllItemsStatusAfter");
        updateNVRServerIP();
        updateMicrophoneState();
    }

    public void recordingButtonStateChangedAfter(){
        MyLog.d(localLOGD, this, "recordingButtonStateChangedAfter");
        updateMicrophoneState();
    }

    public boolean startRecord(){
        MyLog.d(localLOGD, this, "startRecord");
        // Returns whether the login request was sent; whether login passed is known only later, in
        // handleLoginServer.
        return startHttpClient();
    }

    public boolean stopRecord(){
        MyLog.d(localLOGD, this, "startRecord");
        removeRetryMessage();
        stopHttpClient();
        return true;
    }

    public void networkConnectivityChanged(String ipAddr){
        MyLog.d(localLOGD, this, "networkConnectivityChanged: ipAddr=" + ipAddr);
        removeRetryMessage();
        // stopHttpClient resets mPushAudio to false, so its value is saved and restored. After the
        // restart, the add-channel success step sees it set and reopens audio.
        if(mRecording){
            boolean savePushAudio = mPushAudio;
            stopHttpClient();
            mPushAudio = savePushAudio;
        }
        // With no address the client stays stopped; it restarts only while recording.
        if(ipAddr == null) return;
        if(mRecording) startHttpClient();
    }

    public void doHandlerMessage(Message message){
        switch(message.what){
            // Falls through on purpose, so readiness from any of the three sources re-checks
            // whether all three are ready.
            case MSG_HTTP_CLIENT_READY:
                mHttpClientReady = true;
            case MSG_CAMERA_INFO_READY:
            case MSG_EDGE_RECORDING_READY:
                if(mCameraInfoReady && mEdgeRecordingReady && mHttpClientReady) mWaitDialog.dismiss();
                break;
            case MSG_LOGIN_SERVER_NOTIFY:
            case MSG_GET_SERVER_CHANNEL_LIST_NOTIFY:
            case MSG_ADD_CHANNEL_TO_SERVER_NOTIFY:
                // On failure, arg2 holds the string id shown in the toast.
                if(message.arg1 == RESULT_FAIL){
                    onClickRecord();
                    Toast.makeText(this, message.arg2, Toast.LENGTH_LONG).show();
                }else{
                    if(message.what == MSG_LOGIN_SERVER_NOTIFY){
                        // Each success starts the next step; a failed start replaces arg2 and
                        // falls to the same handling as a failure.
                        if(!mHttpClientService.getServerChannelList()) message.arg2 = R.string.FailToGetServerChannelList;
                        else break;
                    }else if(message.what == MSG_GET_SERVER_CHANNEL_LIST_NOTIFY){
                        if(!mHttpClientService.addChannelToServer()) message.arg2 = R.string.FailToAddChannelToServer;
                        else break;
                    }else if(message.what == MSG_ADD_CHANNEL_TO_SERVER_NOTIFY){
                        Toast.makeText(this, "Succeed to add channel", Toast.LENGTH_SHORT).show();
                        // Once the channel is added, video pushing starts; only if that starts is
                        // the label updated and audio handled.
                        if(mHttpClientService.pushVideoToServer(mProfile.getVideoStreamingType(mFixMode), mCameraVideoTransform)){
                            updateNVRServerIP();
                            if(!mPushAudio) updateMicrophoneState();
                            else{
                                // Cleared first because onClickMicrophone starts audio only when
                                // mPushAudio is false; this reopens audio that was kept across a
                                // reconnect.
                                mPushAudio = false;
                                onClickMicrophone();
                            }
                            break;
                        }else message.arg2 = R.string.FailToPushVideoToServer;
                    }
                    // A step posted before the user stopped recording has nothing left to stop.
                    if(!mRecording) break;
                    onClickRecord();
                    Toast.makeText(this, message.arg2, Toast.LENGTH_LONG).show();
                }
                break;
            case MSG_RETRY_TO_POST_VIDEO_NOTIFY:
                // A video retry restarts the whole chain from login, and only while recording with
                // a network address.
                if(mRecording && mIPAddr != null) startHttpClient();
                break;
            case MSG_RETRY_TO_POST_AUDIO_NOTIFY:
                // Clearing mPushAudio makes onClickMicrophone take its start branch and try the
                // audio push again.
                if(mRecording && mPushAudio && mIPAddr != null){
                    mPushAudio = false;
                    onClickMicrophone();
                }
                break;
        }
    }

    public void onHttpPostStarted(int postId){ MyLog.d(localLOGD, this, "onHttpPostStarted: tagId=" + postId); }

    /**
     * Maps the post id to its indicator view: video pushes to the record button, audio pushes to
     * the microphone, and other ids are ignored. A finished post sets the indicator to failed.
     */
    public void onHttpPostFinished(int postId){
        MyLog.d(localLOGD, this, "onHttpPostFinished: tagId=" + postId);
        int viewId;
        switch(postId){
            case HttpClientService.HTTP_CLIENT_POST_MJPEG:    // video push
            case HttpClientService.HTTP_CLIENT_POST_H264:
                viewId = R.id.IDIV_RECORD;
                break;
            case HttpClientService.HTTP_CLIENT_POST_MU_LAW:    // audio push
            case HttpClientService.HTTP_CLIENT_POST_AAC_LC:
                viewId = R.id.IDIV_MICROPHONE;
                break;
            default: return;
        }
        sendMessage(MSG_UPDATE_ANIMATION, viewId, RESULT_FAIL);
    }

    /**
     * Uses the same mapping as onHttpPostFinished but sets the indicator to RESULT_SUCCEED.
     */
    public void onHttpPostTransferred(int postId){
        MyLog.d(localLOGD, this, "onHttpPostTransferred: tagId=" + postId);
        int viewId;
        switch(postId){
            case HttpClientService.HTTP_CLIENT_POST_MJPEG:    // video push
            case HttpClientService.HTTP_CLIENT_POST_H264:
                viewId = R.id.IDIV_RECORD;
                break;
            case HttpClientService.HTTP_CLIENT_POST_MU_LAW:    // audio push
            case HttpClientService.HTTP_CLIENT_POST_AAC_LC:
                viewId = R.id.IDIV_MICROPHONE;
                break;
            default: return;
        }
        sendMessage(MSG_UPDATE_ANIMATION, viewId, RESULT_SUCCEED);
    }

    /**
     * Request errors post a failure to the step handler with its message. Push errors instead
     * schedule a retry after RETRY_TIMEOUT, only while recording, and for audio only while audio
     * is on.
     */
    public void onHttpPostErrorHandle(int postId, Object result){
        MyLog.d(localLOGD, this, "onHttpPostErrorHandle: tagId=" + postId);
        switch(postId){
        case HttpClientService.HTTP_CLIENT_LOGIN_SERVER:    // login
            sendMessage(MSG_LOGIN_SERVER_NOTIFY, RESULT_FAIL, R.string.FailToLoginServer);
            break;
        case HttpClientService.HTTP_CLIENT_GET_SERVER_CHANNEL_LIST:    // channel list
            sendMessage(MSG_GET_SERVER_CHANNEL_LIST_NOTIFY, RESULT_FAIL, R.string.FailToGetServerChannelList);
            break;
        case HttpClientService.HTTP_CLIENT_ADD_CHANNEL_TO_SERVER:    // add channel
            sendMessage(MSG_ADD_CHANNEL_TO_SERVER_NOTIFY, RESULT_FAIL, R.string.FailToAddChannelToServer);
            break;
        case HttpClientService.HTTP_CLIENT_POST_MJPEG:
        case HttpClientService.HTTP_CLIENT_POST_H264:
            if(mRecording && mMsgHandler != null) mMsgHandler.sendEmptyMessageDelayed(MSG_RETRY_TO_POST_VIDEO_NOTIFY, RETRY_TIMEOUT);
            break;
        case HttpClientService.HTTP_CLIENT_POST_MU_LAW:
        case HttpClientService.HTTP_CLIENT_POST_AAC_LC:
            if(mRecording && mPushAudio && mMsgHandler != null) mMsgHandler.sendEmptyMessageDelayed(MSG_RETRY_TO_POST_AUDIO_NOTIFY, RETRY_TIMEOUT);
            break;
        }
    }

    /**
     * Only the three request steps have replies to parse; responses to other post ids are ignored.
     */
    public void onHttpPostResponse(int postId, HttpResponse response){
        MyLog.d(localLOGD, this, "onHttpPostResponse: tagId=" + postId);
        switch(postId){
        case HttpClientService.HTTP_CLIENT_LOGIN_SERVER:
            handleLoginServer(response);
            break;
        case HttpClientService.HTTP_CLIENT_GET_SERVER_CHANNEL_LIST:
            handleGetServerChannelList(response);
            break;
        case HttpClientService.HTTP_CLIENT_ADD_CHANNEL_TO_SERVER:
            handleAddChannelToServer(response);
            break;
        }
    }

    private ServiceConnection mHttpPushConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            MyLog.d(localLOGD, this, "onServiceConnected");
            // The binder is cast to the service's local binder; the ready message is sent only
            // when a service is obtained.
            BaseHttpClientService.LocalBinder binder = (BaseHttpClientService.LocalBinder) service;
            mHttpClientService = (HttpClientService) binder.getService();
            if(mHttpClientService == null) return;
            mMsgHandler.sendEmptyMessage(MSG_HTTP_CLIENT_READY);
        }
        public void onServiceDisconnected(ComponentName arg0)
        {
            MyLog.d(localLOGD, this, "onServiceDisconnected");
            // After a disconnect, startHttpClient returns false until the service connects again.
            mHttpClientService = null;
        }
    };

    /**
     * Needs a bound service and a non-empty local address. The listener is registered only after
     * the client starts, and if the login request cannot be sent the client is torn down again.
     */
    private boolean startHttpClient(){
        MyLog.d(localLOGD, this, "startHttpClient");
        if(mHttpClientService == null || mIPAddr == null || mIPAddr.length() <= 0) return false;
        if(!mHttpClientService.startHttpClient(mProfile.getNVRServerIPAddr(), mProfile.getNVRServerPortNum(), mProfile.getNVRServerUserName(), mProfile.getNVRServerPassword(), false)) return false;
        mHttpClientService.setOnHttpPostThreadListener(this);
        if(!mHttpClientService.loginServer()){
            stopHttpClient();
            return false;
        }
        return true;
    }

    private void stopHttpClient(){
        MyLog.d(localLOGD, this, "stopHttpClient");
        // The indicators are reset before the null check, so the screen updates even without a
        // service.
        sendMessage(MSG_UPDATE_ANIMATION, R.id.IDIV_RECORD, RESULT_FAIL);
        sendMessage(MSG_UPDATE_ANIMATION, R.id.IDIV_MICROPHONE, RESULT_FAIL);

        if(mHttpClientService == null) return;
        // The listener is cleared before the client stops, so this activity is no longer
        // registered for its post callbacks.
        mHttpClientService.setOnHttpPostThreadListener(null);
        mHttpClientService.stopHttpClient();
        mHttpClientService.disableChannelFromServer();
        // Session, channel and audio state are reset so the next start begins at login; the label
        // then shows the server address without a channel.
        mAuthSid = null;
        mChannelNum = -1;
        mPushAudio = false;
        updateNVRServerIP();
    }

    private void updateNVRServerIP(){
        MyLog.d(localLOGD, this, "updateNVRServerIP");
        TextView textView = (TextView) findViewById(R.id.IDTV_NVR_SERVER_IP_ADDRESS);
        if(textView == null) return;
        // For example, mChannelNum 0 shows the address followed by " - CH 1", and -1 shows the
        // address alone.
        textView.setText(mProfile.getNVRServerIPAddr() + ((mChannelNum < 0)? "": " - CH " + String.valueOf(mChannelNum+1)));
        textView.setVisibility(View.VISIBLE);
    }

    private void updateMicrophoneState(){ updateMicrophoneState(mRecording, mPushAudio); }

    private void updateMicrophoneState(boolean inRecording, boolean isPushAudio){
        MyLog.d(localLOGD, this, "updateMicrophoneState");
        ImageView imageView = (ImageView) findViewById(R.id.IDIV_MICROPHONE);
        if(imageView == null) return;
        imageView.setImageResource(isPushAudio? R.drawable.btn_mic_start_record: R.drawable.btn_mic_stop_record);
        // The button shows only while recording with a channel assigned.
        imageView.setVisibility((!inRecording || mChannelNum < 0)? View.INVISIBLE: View.VISIBLE);
    }

    private void removeRetryMessage(){
        MyLog.d(localLOGD, this, "removeRetryMessage");
        if(mMsgHandler != null){
            mMsgHandler.removeMessages(MSG_RETRY_TO_POST_VIDEO_NOTIFY);
            mMsgHandler.removeMessages(MSG_RETRY_TO_POST_AUDIO_NOTIFY);
        }
    }

    /**
     * Toggles audio. If audio is off and the push starts, audio is marked on. Otherwise, whether
     * audio was on or the start failed, the push is stopped, marked off and its indicator set to
     * failed.
     */
    private void onClickMicrophone(){
        MyLog.d(localLOGD, this, "onClickMicrophone");
        if((!mPushAudio && mHttpClientService.pushAudioToServer(mProfile.getVideoStreamingType(mFixMode), mCameraAudioTransform))) mPushAudio = true;
        else{
            mHttpClientService.stopToPushAudioToServer(mProfile.getVideoStreamingType(mFixMode));
            mPushAudio = false;
            sendMessage(MSG_UPDATE_ANIMATION, R.id.IDIV_MICROPHONE, RESULT_FAIL);
        }
        updateMicrophoneState();
    }

    /**
     * Parses the login reply as XML and reads authPassed from the first QDocRoot element. A passed
     * login stores authSid and gives it to the service with the device UUID. Any other value
     * reports a user name or password failure, and a read or parse error reports a login failure.
     */
    private void handleLoginServer(HttpResponse response){
        MyLog.d(localLOGD, this, "handleLoginServer");
        HttpEntity hEntity = response.getEntity();
        try {
            // Read content
            String responseString = EntityUtils.toString(hEntity, "UTF-8");
            MyLog.d(localLOGD, this, "responseString=" + responseString);
            Document document = DocumentFunc.createFromXML(responseString);
            NodeList nodeList = document.getElementsByTagName("QDocRoot");
            String text = DocumentFunc.getValue((Element)nodeList.item(0), "authPassed");
            MyLog.d(localLOGD, this, "authPassed=" + text);
            if("1".compareToIgnoreCase(text) == 0){  // authPassed=1 means the login passed
                mAuthSid = DocumentFunc.getValue((Element)nodeList.item(0), "authSid");
                MyLog.d(localLOGD, this, "authSid=" + mAuthSid);
                mHttpClientService.setHandshakeInfo(mAuthSid, mVcamUID);
                sendMessage(MSG_LOGIN_SERVER_NOTIFY, RESULT_SUCCEED);
                return;
            }
            sendMessage(MSG_LOGIN_SERVER_NOTIFY, RESULT_FAIL, R.string.FailToUserNameOrPassword);
            return;
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        sendMessage(MSG_LOGIN_SERVER_NOTIFY, RESULT_FAIL, R.string.FailToLoginServer);
    }

    private void handleGetServerChannelList(HttpResponse response){
        MyLog.d(localLOGD, this, "handleGetServerChannelList");
        HttpEntity hEntity = response.getEntity();
        try {
            // Read content
            String responseString = EntityUtils.toString(hEntity, "UTF-8");
            MyLog.d(localLOGD, this, "responseString=" + responseString);
            JSONObject vcamObject = new JSONObject(responseString);
            // A false success flag, a missing or empty channel array, or a JSON error all end in
            // FailToGetServerChannelList.
            if(vcamObject.getBoolean("success")){
                String serverName = vcamObject.getString("server_name");
                // A non-empty server name is saved to the profile and committed.
                if(serverName != null && serverName.length() > 0){
                    mProfile.setNVRServerName(serverName);
                    mProfile.commit();
                }
                JSONArray channelArray = vcamObject.getJSONArray("channels");
                if(channelArray != null && channelArray.length() > 0){
                    int channelCount = channelArray.length();
                    int availableNum = -1;
                    int sameUUIDNum = -1;
                    // A channel whose vcam_uid matches this device wins and ends the scan; until
                    // then the first unassigned channel is kept. Example: channels [assigned,
                    // other uid], [unassigned, other uid], [assigned, this uid] set availableNum
                    // to 1 at i=1 and sameUUIDNum to 2 at i=2, so mChannelNum becomes 2 and the
                    // label shows CH 3.
                    for(int i = 0; i < channelCount; i++){
                        JSONObject channelObject = channelArray.getJSONObject(i);
                        if(mVcamUID.compareToIgnoreCase(channelObject.getString("vcam_uid")) == 0){
                            sameUUIDNum = i;
                            break;
                        }
                        if(availableNum >= 0) continue;
                        if(!channelObject.getBoolean("assigned"))availableNum = i;
                    }
                    if(availableNum < 0 && sameUUIDNum < 0){    // No available number & No same UUID
                        sendMessage(MSG_GET_SERVER_CHANNEL_LIST_NOTIFY, RESULT_FAIL, R.string.NoAvailableChannel);
                        return;
                    }
                    mChannelNum = (sameUUIDNum < 0)? availableNum: sameUUIDNum; // Use available number or same UUID
                    MyLog.d(localLOGD, this, "mChannelNum=" + mChannelNum);
                    // Channel info goes to the service before the success message leads to
                    // addChannelToServer.
                    mHttpClientService.setChannelInfo(mChannelNum, mProfile.getNVRServerChannelName(), mProfile.getWebServerUserName(), mProfile.getWebServerPassword(), mProfile.getVideoStreamingType(mFixMode));
                    sendMessage(MSG_GET_SERVER_CHANNEL_LIST_NOTIFY, RESULT_SUCCEED);
                    return;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(MSG_GET_SERVER_CHANNEL_LIST_NOTIFY, RESULT_FAIL, R.string.FailToGetServerChannelList);
    }

    /**
     * Succeeds only when the JSON reply has success true; any other reply or a read or parse error
     * reports an add-channel failure.
     */
    private void handleAddChannelToServer(HttpResponse response){
        MyLog.d(localLOGD, this, "handleAddChannelToServer");
        HttpEntity hEntity = response.getEntity();
        try {
            // Read content
            String responseString = EntityUtils.toString(hEntity, "UTF-8");
            MyLog.d(localLOGD, this, "responseString=" + responseString);
            JSONObject vcamObject = new JSONObject(responseString);
            if(vcamObject.getBoolean("success")){
                sendMessage(MSG_ADD_CHANNEL_TO_SERVER_NOTIFY, RESULT_SUCCEED);
                return;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(MSG_ADD_CHANNEL_TO_SERVER_NOTIFY, RESULT_FAIL, R.string.FailToAddChannelToServer);
    }
}
