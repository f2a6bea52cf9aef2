/*
 * Builds the POST that asks the camera configuration CGI to turn off recording for one channel of
 * a virtual camera. build validates the server details through setServerInfo. Only on success does
 * it store the session id, virtual camera uid and channel number. getHttpEntity then sends those
 * three values, plus the fixed act and _dc fields, as a UTF-8 form body.
 */
package com.ZENDAVEL.NVR.Vcam.HttpClientThread;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class ServerDisableChannelHttpPostThread extends HttpPostThread {
    private static final String PATTERN = "/cgi-bin/surveillance/apis/camera_configuration.cgi";
    private String mAuthSid = "", mVcamUid = "";
    /**
     * The channel whose recording is disabled, sent as cam_index in decimal; it stays 0 when build
     * is not used.
     */
    private int mChannelNum = 0;

    public ServerDisableChannelHttpPostThread(int tagId, OnHttpPostThreadListener listener) {
        super(tagId, listener);
    }

    public static ServerDisableChannelHttpPostThread build(int tagId, OnHttpPostThreadListener listener, String strServerHost, int iPort,
                                                    String strServerUserName, String strServerPassword, boolean isUseSslConnection, String strAuthSID, String strVcamUID,
                                                    int iChannelNum) {
        ServerDisableChannelHttpPostThread thread = new ServerDisableChannelHttpPostThread(tagId, listener);

        // Returns null before any request field is stored when setServerInfo rejects the server
        // details.
        if (!thread.setServerInfo(strServerHost, iPort, strServerUserName, strServerPassword, isUseSslConnection))
            return null;

        thread.mAuthSid = strAuthSID;
        thread.mVcamUid = strVcamUID;
        thread.mChannelNum = iChannelNum;

        return thread;
    }

    protected boolean isStreaming() {
        return false;
    }

    protected HttpEntity getHttpEntity() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("sid", mAuthSid));
        params.add(new BasicNameValuePair("_dc", "0.1505627146668045"));
        // Only this action name picks disabling; the endpoint path is the same one the add, list
        // and delete requests use.
        params.add(new BasicNameValuePair("act", "disable_vcam_rec"));
        params.add(new BasicNameValuePair("cam_index", String.valueOf(mChannelNum)));
        params.add(new BasicNameValuePair("vcam_uid", mVcamUid));

        try {
            // On an encoding failure the trace is printed and null is returned instead of an
            // entity.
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

    protected InputStream getInputStream() {
        return null;
    }
}
