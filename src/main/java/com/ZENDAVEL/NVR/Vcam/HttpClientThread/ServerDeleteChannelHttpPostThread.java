/*
 * Builds the POST that tells the camera configuration CGI to remove one channel slot of a virtual
 * camera. build checks the server details through setServerInfo, then stores the session id,
 * virtual camera uid and channel number. getHttpEntity sends these with act set to remove_vcam.
 * Besides those fields, the body carries a fixed _dc value and an empty admin_password.
 */
package com.ZENDAVEL.NVR.Vcam.HttpClientThread;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class ServerDeleteChannelHttpPostThread extends HttpPostThread {
    private static final String PATTERN = "/cgi-bin/surveillance/apis/camera_configuration.cgi";

    private String mAuthSid = "", mVcamUid = "";
    /**
     * The slot to remove, sent as cam_index; it stays 0 if build is not used, which would send
     * cam_index=0.
     */
    private int mChannelNum = 0;

    public ServerDeleteChannelHttpPostThread(int tagId, OnHttpPostThreadListener listener) {
        super(tagId, listener);
    }

    public static ServerDeleteChannelHttpPostThread build(int tagId, OnHttpPostThreadListener listener, String strServerHost, int iPort,
                                                    String strServerUserName, String strServerPassword, boolean isUseSslConnection, String strAuthSID, String strVcamUID,
                                                    int iChannelNum) {
        ServerDeleteChannelHttpPostThread thread = new ServerDeleteChannelHttpPostThread(tagId, listener);

        // On rejected server info build returns null, and the sid, uid and channel fields are
        // never set.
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
        params.add(new BasicNameValuePair("act", "remove_vcam"));
        params.add(new BasicNameValuePair("admin_password", ""));
        // String.valueOf passes the number through as is: channel 12 is sent as cam_index=12, and
        // -1 as cam_index=-1.
        params.add(new BasicNameValuePair("cam_index", String.valueOf(mChannelNum)));
        params.add(new BasicNameValuePair("vcam_uid", mVcamUid));

        try {
            // Encodes the pairs in list order as UTF-8 form data; if encoding fails, the trace is
            // printed and null is returned.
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
