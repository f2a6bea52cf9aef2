/*
 * Serves as both the X509TrustManager and the hostname verifier for an HttpsURLConnection, and
 * passes its decision from one to the other through verifyStatus. setConnectionInfo installs the
 * verifier and an SSLContext built on this object. During the handshake, checkServerTrusted
 * collects the leaf certificate's CN and subjectAltNames into commonNameList. It then sets
 * verifyStatus using the system trust managers or the per-server white list kept through
 * CertificateHelper, and the verifier reads that status when it checks the hostname. When
 * keepCertificate is set and serverId is not empty, the leaf certificate is saved for that server
 * and the chain counts as white-listed. The fields are overwritten on each handshake, so one
 * instance holds the state of one connection at a time.
 */
package com.lanmetro.util;

import android.content.Context;
import android.util.Log;

import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.cerificate.SslCertification;
import com.lanmetro.debugtools.DebugLog;

import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.GeneralName;

public class HttpRequestSSLUtil implements X509TrustManager {

    /* Ssl certificate state */
    public static final int STATE_VERIFY_NONE = 0;
    /**
     * In STATE_VERIFY_NONE every chain and every host is accepted. CERTIFICATE_VALID means the
     * system trusted the chain and the hostname must match a collected name. WHITE_LIST means the
     * leaf's public key matched the stored entry, or was just stored, and any hostname is
     * accepted. FAIL rejects the host.
     */
    public static final int STATE_VERIFY_CERTIFICATE_VALID = 1;
    public static final int STATE_VERIFY_WHITE_LIST = 2;
    public static final int STATE_VERIFY_FAIL = 3;

    /* SSL Connection Status */
    public static final int STATE_RESULT_OK = 1;
    public static final int STATE_RESULT_ERROR = 2;
    public static final int STATE_NETWORK_DISCONNECTED = 3;
    public static final int STATE_CONNECTION_TIMEOUT = 4;
    public static final int STATE_UNEXPECTED_EXCEPTION = 8;

    /* Http connection initial */
    public static final String DEFAULT_COMMANDSSL = "https://127.0.0.1/";
    public static final int DEFAULT_TIMEOUT = 6000;

    /**
     * Starts at FAIL, so the verifier rejects every host until a handshake runs checkServerTrusted
     * or setVerifierState changes the status.
     */
    private int verifyStatus = STATE_VERIFY_FAIL;
    private TrustManager[] trustManager;

    /* Connection's Informaion */
    private boolean keepCertificate = false;
    private String serverId = "";
    /**
     * Each key and its value are the same name, so the map works as a set of the names taken from
     * the last leaf certificate seen.
     */
    private HashMap<String, String> commonNameList = new HashMap<String, String>();
    private Context context;

    public HttpRequestSSLUtil(Context context, String serverId, boolean keepCertificate) {
        // A null context leaves the field null, and it is passed on unchanged to
        // CertificateHelper.
        if (context != null) this.context = context;
        this.keepCertificate = keepCertificate;
        this.serverId = serverId;
    }

    public HttpRequestSSLUtil(Context context) {
        this(context, "", false);
    }

    public HttpRequestSSLUtil(Context context, String serverId) {
        this(context, serverId, false);
    }

    private boolean isValidHostName(String hostName) {
        // Returns false when no names have been collected, for example before any handshake.
        if (commonNameList == null || commonNameList.size() == 0 || hostName == null)
            return false;
        hostName = hostName.toLowerCase();

        Set<String> set = commonNameList.keySet();
        String commonName = "";
        String mapKey = "";
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            mapKey = iterator.next();
            commonName = commonNameList.get(mapKey);
            if (commonName.equalsIgnoreCase(hostName)) {
                return true;
            }
            // Example: "*.example.com" gives the suffix ".example.com", which matches
            // "nas.example.com" but not "example.com" or "badexample.com".
            if (commonName.startsWith("*.")) {
                // keep the leading dot so the wildcard only matches whole labels
                String domainName = commonName.substring(commonName.indexOf(".")).toLowerCase();
                if (hostName.endsWith(domainName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setConnectionInfo(HttpsURLConnection urlConnection) {
        if (urlConnection != null) {
            urlConnection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {

                    // Runs after the handshake, so it reads the status that checkServerTrusted has
                    // just set for this connection.
                    if (STATE_VERIFY_WHITE_LIST == verifyStatus || STATE_VERIFY_NONE == verifyStatus) {
                        return true;
                    } else if (STATE_VERIFY_CERTIFICATE_VALID == verifyStatus) {
                        if (isValidHostName(hostname)) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        // Built on the first call and reused on later calls.
        if (trustManager == null)
            trustManager = new TrustManager[]{this};
        SSLContext sslContext = null;
        try {
            // Install this class as the trust manager
            sslContext = SSLContext.getInstance("TLS");
            // A null key manager array means the client offers no certificate of its own.
            sslContext.init(null, trustManager, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            DebugLog.log(e);
        } catch (KeyManagementException e) {
            DebugLog.log(e);
        }
        if (urlConnection != null)
            // Create an ssl socket factory with our trust manager
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
    }

    /**
     * Client certificates are not checked; the call is only logged.
     *
     * @param chain    - the peer certificate chain
     * @param authType - the authentication type based on the client certificate
     * @see X509TrustManager#checkClientTrusted(X509Certificate[], String)
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        DebugLog.log(" checkClientTrusted() called");

    }

    /**
     * Checks the server chain with the system's trust managers and falls back to the certificate
     * white list stored for this server.
     *
     * @param chain    - the peer certificate chain
     * @param authType - the key exchange algorithm used
     * @throws IllegalArgumentException - if the chain is null or empty
     * @throws CertificateException     - if the certificate chain is not trusted by this TrustManager.
     * @see X509TrustManager#checkServerTrusted(X509Certificate[], String)
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // In this state nothing is stored or parsed, and the chain is accepted as it is.
        if (STATE_VERIFY_NONE == verifyStatus)
            return;

        if (chain == null) {
            verifyStatus = STATE_VERIFY_FAIL;
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }

        /* insert certificate into db when certificated is for the first connection */
        if (keepCertificate && serverId != null && !serverId.isEmpty()) {
            // Only the leaf certificate is stored, and each field is saved as its toString text.
            // That is why checkChain compares public keys in the same text form. The status set
            // here can still change in the steps below.
            SslCertification certification = new SslCertification();
            certification.setServerUid(serverId);
            certification.setIssuerDN(chain[0].getIssuerDN().toString());
            certification.setNotAfter(chain[0].getNotAfter().toString());
            certification.setNotBefore(chain[0].getNotBefore().toString());
            certification.setPublicKey(chain[0].getPublicKey().toString());
            certification.setSubjectDN(chain[0].getSubjectDN().toString());
            CertificateHelper.addCertification(serverId, certification, context);
            verifyStatus = STATE_VERIFY_WHITE_LIST;
        }

        /* parse the certificate's common name from subjectDN */
        if (commonNameList != null)
            commonNameList.clear();
        else
            commonNameList = new HashMap<String, String>();
        // Example: the subject DN "CN=nas.example.com, O=Org" gives "nas.example.com". With no
        // comma after it, the rest of the string is taken. Only the first "CN=" is used.
        String strSubjectDN = chain[0].getSubjectDN().toString();
        if (strSubjectDN != null && !strSubjectDN.isEmpty()) {
            int commonIndexBegin = strSubjectDN.indexOf("CN=");
            if (commonIndexBegin >= 0) {
                String strCommonName = strSubjectDN.substring(commonIndexBegin + 3);
                int commonIndexEnd = strCommonName.indexOf(",");
                if (commonIndexEnd >= 0) {
                    strCommonName = strCommonName.substring(0, commonIndexEnd);
                }

                commonNameList.put(strCommonName, strCommonName);
            }

        }

        List<String> subjectAlternativeNames = getSubjectAlternativeNames(chain[0]);

        // A subjectAltName equal to the CN, or to an earlier name, is kept only once.
        for (int i = 0; subjectAlternativeNames != null && i < subjectAlternativeNames.size(); i++) {
            if (commonNameList.get(subjectAlternativeNames.get(i)) == null)
                commonNameList.put(subjectAlternativeNames.get(i), subjectAlternativeNames.get(i));
        }

        if (chain.length <= 0) {
            verifyStatus = STATE_VERIFY_FAIL;
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }

        // try to check trust state with default system's X509TrustManager
        try {
            // Passing a null KeyStore loads the platform's default trusted CAs. Every manager
            // returned must accept the chain, and the cast expects each one to be an
            // X509TrustManager.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init((KeyStore) null);

            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
            }
        } catch (CertificateException ce) {
            // if it has exception with cert for default system's X509TrustManaager check, try to check if it has
            // inserted into white list
            if (!checkChain(chain)) {
                // When the system rejects the chain but the leaf's public key matches the stored
                // one, the handshake goes on as WHITE_LIST with no hostname check. Otherwise the
                // exception is wrapped and thrown again, and the handshake fails.
                verifyStatus = STATE_VERIFY_FAIL;
                DebugLog.log(ce);
                throw new CertificateException(ce);
            } else
                verifyStatus = STATE_VERIFY_WHITE_LIST;
            return;
        } catch (Exception e) {
            // Other failures, such as a missing X509 algorithm, also set FAIL and end the
            // handshake with a CertificateException.
            verifyStatus = STATE_VERIFY_FAIL;
            DebugLog.log(e);
            throw new CertificateException(e);
        }

        // Reached only when the system trusted the chain. With keepCertificate, the status stays
        // WHITE_LIST from the storage step. Otherwise a matching stored key still gives
        // WHITE_LIST, and only a chain with no stored match gets CERTIFICATE_VALID and so needs
        // the hostname check.
        if (keepCertificate == false) {
            if (checkChain(chain))
                verifyStatus = STATE_VERIFY_WHITE_LIST;
            else
                verifyStatus = STATE_VERIFY_CERTIFICATE_VALID;
        }

    }

    /**
     * To affect a connection, this must be called before its handshake, because checkServerTrusted
     * reads and then replaces verifyStatus. Only STATE_VERIFY_NONE stops that replacement.
     */
    public void setVerifierState(int state) {
        verifyStatus = state;
    }

    /**
     * Returns true if the certificate stored for this server in the white list has the public key
     * of the chain's first certificate.
     *
     * @param chain the peer certificate chain
     * @return true if the chain's certificate is the one in the white list
     */
    private boolean checkChain(X509Certificate[] chain) {
        SslCertification certification = null;

        // Returns false when nothing is stored for serverId. It compares the toString text of the
        // two keys, in the same form checkServerTrusted stores.
        if ((certification = CertificateHelper.getCertification(serverId, context)) != null
                && chain[0].getPublicKey().toString().equals(certification.getPublicKey()))
            return true;

        return false;
    }

    /**
     * Returns the subjectAltNames of an X509Certificate.
     *
     * @param cert X509Cert
     * @return a List of subjectAltNames
     */
    private List<String> getSubjectAlternativeNames(X509Certificate cert) {
        List<String> subjectAltNames = new ArrayList<String>();
        try {
            Collection<List<?>> list = cert.getSubjectAlternativeNames();
            // A certificate without the extension returns an empty list. Otherwise each entry is a
            // two-element list: the Integer type first, then the value.
            if (list == null)
                return Collections.emptyList();
            for (List<?> entry : list) {
                Integer type = (Integer) entry.get(0);
                // only otherName (0) and dNSName (2) entries are accepted
                if (type != GeneralName.otherName && type != GeneralName.dNSName) {
                    Log.d("SSL", "SubjectAltName of invalid type found: " + cert);
                    continue;
                }
                ASN1InputStream decoder = null;
                try {
                    // A byte[] value holds DER encoding and is decoded down to its UTF8String. A
                    // String value, which is how the platform gives dNSName, is used as it is.
                    if (entry.toArray()[1] instanceof byte[]) {
                        decoder = new ASN1InputStream((byte[]) entry.toArray()[1]);
                        Object encoded = decoder.readObject();
                        // the platform's certificate gives the whole GeneralName: [0] { type-id, [0] { value } }
                        encoded = ((DERTaggedObject) encoded).getObject();
                        encoded = ((DERSequence) encoded).getObjectAt(1);
                        encoded = ((DERTaggedObject) encoded).getObject();
                        // A value of any other ASN.1 type throws ClassCastException. It is caught
                        // below, so that name is skipped and the other entries are still
                        // processed.
                        String subjectAlt = ((DERUTF8String) encoded).getString();
                        subjectAltNames.add(subjectAlt);
                    } else if (entry.toArray()[1] instanceof String) {
                        subjectAltNames.add((String) entry.toArray()[1]);
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.d("SSL", "Error decoding subjectAltName" + e.getLocalizedMessage());
                } catch (Exception e) {
                    Log.d("SSL", "Error decoding subjectAltName" + e.getLocalizedMessage());
                }
            }
        } catch (CertificateParsingException e) {
            Log.d("SSL", "Error parsing SubjectAltName in certificate: " + cert + "\r\nerror:" + e.getLocalizedMessage());
        }
        // Names that failed to decode are left out. If the whole extension fails to parse, the
        // list returned is empty.
        return subjectAltNames;
    }

    /**
     * Return an array of certificate authority certificates which are trusted for authenticating peers.
     *
     * @return null
     * @see X509TrustManager#getAcceptedIssuers()
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
