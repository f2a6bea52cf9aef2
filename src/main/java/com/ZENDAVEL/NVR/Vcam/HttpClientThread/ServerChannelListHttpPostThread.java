/*
 * Builds the POST that asks the camera configuration CGI for the list of empty channels of one
 * virtual camera, identified by a session id and a virtual camera uid. build checks the server
 * details through setServerInfo before storing both values. getHttpEntity then turns them into a
 * four-field form body.
 */
package com.ZENDAVEL.NVR.Vcam.HttpClientThread;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class ServerChannelListHttpPostThread extends HttpPostThread {
    private static final String PATTERN = "/cgi-bin/surveillance/apis/camera_configuration.cgi";

    private String mAuthSid = "", mVcamUid = "";

    public ServerChannelListHttpPostThread(int tagId, OnHttpPostThreadListener listener) {
        super(tagId, listener);
    }

    public static ServerChannelListHttpPostThread build(int tagId, OnHttpPostThreadListener listener, String strServerHost, int iPort,
                                                    String strServerUserName, String strServerPassword, boolean isUseSslConnection, String strAuthSID, String strVcamUID) {
        ServerChannelListHttpPostThread thread = new ServerChannelListHttpPostThread(tagId, listener);

        // Returns null without storing the sid or uid when setServerInfo rejects the server
        // details.
        if (!thread.setServerInfo(strServerHost, iPort, strServerUserName, strServerPassword, isUseSslConnection))
            return null;

        thread.mAuthSid = strAuthSID;
        thread.mVcamUid = strVcamUID;

        return thread;
    }

    protected boolean isStreaming() {
        return false;
    }

    protected HttpEntity getHttpEntity() {
        // The body holds only sid, _dc, act and vcam_uid, in that order; an empty uid is still
        // sent, as vcam_uid with no value.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("sid", mAuthSid));
        params.add(new BasicNameValuePair("_dc", "0.1505627146668045"));
        params.add(new BasicNameValuePair("act", "get_empty_ch_list"));
        params.add(new BasicNameValuePair("vcam_uid", mVcamUid));

        try {
            // Encodes as UTF-8 form data, printing the trace and returning null if the encoding
            // fails.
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
