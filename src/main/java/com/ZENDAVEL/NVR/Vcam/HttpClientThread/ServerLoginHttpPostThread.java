/*
 * Builds the login POST sent to authLogin.cgi, carrying the server account name and its password.
 * build only checks the server details through setServerInfo and keeps no request fields of its
 * own. getHttpEntity reads the inherited mServerUserName and mServerPassword each time it is
 * called.
 */
package com.ZENDAVEL.NVR.Vcam.HttpClientThread;

import android.util.Base64;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class ServerLoginHttpPostThread extends HttpPostThread {
    private static final String PATTERN = "/cgi-bin/authLogin.cgi";

    public ServerLoginHttpPostThread(int tagId, OnHttpPostThreadListener listener) {
        super(tagId, listener);
    }

    public static ServerLoginHttpPostThread build(int tagId, OnHttpPostThreadListener listener, String strServerHost, int iPort,
                                             String strServerUserName, String strServerPassword, boolean isUseSslConnection) {
        ServerLoginHttpPostThread thread = new ServerLoginHttpPostThread(tagId, listener);

        if (!thread.setServerInfo(strServerHost, iPort, strServerUserName, strServerPassword, isUseSslConnection))
            return null;

        return thread;
    }

    protected boolean isStreaming() {
        return false;
    }

    protected HttpEntity getHttpEntity() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("user", mServerUserName));
        // The password bytes, taken in the platform default charset, are Base64 encoded with the
        // URL-safe alphabet (- and _ instead of + and /) and no line breaks. Padding is kept, so
        // ab becomes YWI= and then YWI%3D after form encoding.
        params.add(new BasicNameValuePair("pwd",  Base64.encodeToString(mServerPassword.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)));
        params.add(new BasicNameValuePair("serviceKey", "1"));

        try {
            // Form-encodes user, pwd and serviceKey as UTF-8; null is returned if the encoding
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
