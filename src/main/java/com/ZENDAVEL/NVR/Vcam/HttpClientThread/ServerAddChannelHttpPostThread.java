/*
 * Builds the form-encoded POST that asks the camera configuration CGI to store settings for one
 * virtual camera channel. The static build first hands the server details to setServerInfo. Only
 * if that succeeds does it copy the session id, virtual camera uid, channel slot, channel name,
 * camera account, password and recording format into fields. getHttpEntity later reads those
 * fields to assemble the body, so build must run before the request is sent. Callers must check
 * build for a null result.
 */
package com.ZENDAVEL.NVR.Vcam.HttpClientThread;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class ServerAddChannelHttpPostThread extends HttpPostThread {
    private static final String PATTERN = "/cgi-bin/surveillance/apis/camera_configuration.cgi";

    /**
     * build copies the request values into these fields; a thread made with the public constructor
     * alone keeps the empty strings and sends them as empty form values.
     */
    private String mAuthSid = "", mVcamUid = "", mChannelName = "", mUserName = "", mPassword = "";
    /**
     * The channel slot and recording format are sent as decimal strings, and stay 0 when build is
     * not used.
     */
    private int mChannelNum = 0, mVideoFormat = 0;

    public ServerAddChannelHttpPostThread(int tagId, OnHttpPostThreadListener listener) {
        super(tagId, listener);
    }

    public static ServerAddChannelHttpPostThread build(int tagId, OnHttpPostThreadListener listener, String strServerHost, int iPort,
                                                    String strServerUserName, String strServerPassword, boolean isUseSslConnection, String strAuthSID, String strVcamUID,
                                                    int iChannelNum, String strChannelName, String strUserName, String strPassword, int iVideoFormat) {
        ServerAddChannelHttpPostThread thread = new ServerAddChannelHttpPostThread(tagId, listener);

        // Stops before any request field is filled when setServerInfo reports failure.
        if (!thread.setServerInfo(strServerHost, iPort, strServerUserName, strServerPassword, isUseSslConnection))
            return null;

        thread.mAuthSid = strAuthSID;
        thread.mVcamUid = strVcamUID;
        thread.mChannelNum = iChannelNum;
        thread.mChannelName = strChannelName;
        thread.mUserName = strUserName;
        thread.mPassword = strPassword;
        thread.mVideoFormat = iVideoFormat;

        return thread;
    }

    protected boolean isStreaming() {
        return false;
    }

    protected HttpEntity getHttpEntity() {
        // Pairs are encoded in list order, so channel 3 named Front Door puts cam_index=3 before
        // name=Front+Door in the body.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("sid", mAuthSid));
        params.add(new BasicNameValuePair("_dc", "0.1505627146668045"));
        params.add(new BasicNameValuePair("account", mUserName));
        params.add(new BasicNameValuePair("act", "set_vcam_settings"));
        params.add(new BasicNameValuePair("admin_password", ""));
        params.add(new BasicNameValuePair("cam_index", String.valueOf(mChannelNum)));
        params.add(new BasicNameValuePair("enable_recording", "1"));
        params.add(new BasicNameValuePair("guest_password", ""));
        params.add(new BasicNameValuePair("http_video_url", "/video.cgi"));
        // The camera address, ports and URL paths are fixed here rather than taken from build, so
        // every channel added this way gets the same values; only sid, account, cam_index, name,
        // password, vcam_uid and recfmt vary per call.
        params.add(new BasicNameValuePair("ip", "127.0.0.1"));
        params.add(new BasicNameValuePair("model", "0005000000000005"));
        params.add(new BasicNameValuePair("name", mChannelName));
        params.add(new BasicNameValuePair("password", mPassword));
        params.add(new BasicNameValuePair("port", "80"));
        params.add(new BasicNameValuePair("rtsp_port", "554"));
        params.add(new BasicNameValuePair("rtsp_wanport", "554"));
        params.add(new BasicNameValuePair("wan_ip", ""));
        params.add(new BasicNameValuePair("wan_port", "80"));
        params.add(new BasicNameValuePair("vcam_uid", mVcamUid));
        params.add(new BasicNameValuePair("recfmt", String.valueOf(mVideoFormat)));

        try {
            // Percent-encodes each name and value as UTF-8; on an encoding failure the stack trace
            // is printed and null is returned instead of an entity.
            return new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        return null;
    }

    protected String getUrlPath() {
        return PATTERN;
    }

    protected String getContentType() {
        return "text/html";
    }

    /**
     * Supplies no input stream; the request data is in the entity from getHttpEntity.
     */
    protected InputStream getInputStream() {
        return null;
    }
}
