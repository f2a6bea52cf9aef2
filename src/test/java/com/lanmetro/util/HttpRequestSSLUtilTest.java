/*
 * Checks how HttpRequestSSLUtil decides to trust an HTTPS server. startServer runs a loopback
 * HttpsServer on a free port with the key and chain from server.p12, and open() builds a
 * connection that the util then configures. Trust comes from three sources that the tests combine.
 * One is the system trust store, which trust() sets through javax.net.ssl properties and
 * stopServer clears. Another is the public keys kept per server id in the certificate database.
 * The last is a flag that keeps the certificate a server presents. Host names are checked apart
 * from trust by the connection's verifier, which the util can turn off.
 */
package com.lanmetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanmetro.sqldatabase.SQLiteDatabaseManager;
import com.lanmetro.sqldatabase.SSLCertificateDatabase;
import com.lanmetro.sqldatabase.SSLCertificateDatabaseManager;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A caller connects over HTTPS with HttpRequestSSLUtil to a loopback server whose certificate
 * (CN nas.example.com, DNS camera.local and *.vcam.example.com) is signed by a test CA that the
 * system does not trust unless a test says so. ssl/server.p12 (key and chain) and ssl/trust.p12 (the CA)
 * were made with keytool: EC P-256, valid 2000 to 2147, store password vcamtest. ssl/othername.p12 holds
 * a self-signed certificate (openssl, EC P-256, to 2126) whose only host name is the UPN otherName
 * upn.example.test, as a trusted entry with the same password.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestSSLUtilTest {
	private static final char[] PASSWORD = "vcamtest".toCharArray();
	private final Context mApp = RuntimeEnvironment.getApplication();
	private HttpsServer mServer;
	private String mServerKey;

	@Before
	public void startServer() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(getClass().getResourceAsStream("/ssl/server.p12"), PASSWORD);
		// The database rows hold a key as its toString() text, so the test keeps the server's key
		// in the same form to write it into rows later.
		mServerKey = keys.getCertificate(keys.aliases().nextElement()).getPublicKey().toString();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		// No trust managers on the server side: it asks for no client certificate.
		tls.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which open() reads back.
		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		mServer.createContext("/", exchange -> {
			// A length of -1 sends no body, so the client gets only the status 200.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		mServer.start();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
		// Clears trustStore, trustStorePassword and trustStoreType, so one test's trust() does not
		// carry over into the next test.
		for (String key : new String[] {"", "Password", "Type"})
			System.clearProperty("javax.net.ssl.trustStore" + key);
	}

	private HttpsURLConnection open(HttpRequestSSLUtil ssl) throws IOException {
		URL url = new URL("https://127.0.0.1:" + mServer.getAddress().getPort() + "/");
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		// Stops the JDK from reusing a kept-alive connection, so every get() makes its own TLS
		// handshake and trust check.
		connection.setRequestProperty("Connection", "close");
		// Must run before the connection connects, since the socket factory and host name verifier
		// are taken at connect time.
		ssl.setConnectionInfo(connection);
		return connection;
	}

	private int get(HttpRequestSSLUtil ssl) throws IOException {
		HttpsURLConnection connection = open(ssl);
		try {
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	private int keptRows(String serverId) {
		SSLCertificateDatabaseManager store = new SSLCertificateDatabaseManager(mApp,
				SQLiteDatabaseManager.DATABASENAME_CERTIFICATE, null, SQLiteDatabaseManager.DATABASEVERSION_CERTIFICATE);
		Cursor cursor = store.query(serverId);
		try {
			if (cursor.moveToFirst()) {
				assertTrue(cursor.getString(cursor.getColumnIndexOrThrow("subject_dn")).contains("CN=nas.example.com"));
				// time_used must be a four-digit year, month and day, then hours, minutes and
				// seconds.
				assertTrue(cursor.getString(cursor.getColumnIndexOrThrow("time_used")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
			}
			// Counts every row for the id, so keeping the same server twice would show 2.
			return cursor.getCount();
		} finally {
			cursor.close();
			store.close();
		}
	}

	@Test
	public void keptCertificatePassesNextTime() throws Exception {
		// Kept in an earlier run: the row is in cert_db, and nothing of it is in this process's memory.
		SSLCertificateDatabaseManager store = new SSLCertificateDatabaseManager(mApp,
				SQLiteDatabaseManager.DATABASENAME_CERTIFICATE, null, SQLiteDatabaseManager.DATABASEVERSION_CERTIFICATE);
		ContentValues row = new ContentValues();
		row.put(SSLCertificateDatabase.COLUMNNAME_SERVER_UID, "nas0");
		row.put(SSLCertificateDatabase.COLUMNNAME_SERVER_SUBJECTDN, "CN=nas.example.com");
		row.put(SSLCertificateDatabase.COLUMNNAME_SERVER_KEY, mServerKey);
		// nas0 exists only as a database row, so its success can come only from the kept key, not
		// from the system store or from memory.
		store.insert(row);
		// Kept for the server's earlier certificate; it now presents another one.
		row.put(SSLCertificateDatabase.COLUMNNAME_SERVER_UID, "nas3");
		KeyStore other = KeyStore.getInstance("PKCS12");
		other.load(getClass().getResourceAsStream("/ssl/othername.p12"), PASSWORD);
		// nas3 keeps the key of the othername certificate, so the server's current certificate no
		// longer matches what was kept for that id.
		row.put(SSLCertificateDatabase.COLUMNNAME_SERVER_KEY, other.getCertificate("othername").getPublicKey().toString());
		store.insert(row);
		store.close();
		assertEquals(200, get(new HttpRequestSSLUtil(mApp, "nas0")));

		try {
			get(new HttpRequestSSLUtil(mApp, "nas1"));
			fail("a certificate the system does not trust was accepted");
		} catch (IOException expected) {
		}
		assertEquals(200, get(new HttpRequestSSLUtil(mApp, "nas1", true)));
		// A second keep of the same server still leaves one row, as keptRows checks next.
		assertEquals(200, get(new HttpRequestSSLUtil(mApp, "nas1", true)));
		assertEquals(1, keptRows("nas1"));

		// Without the flag, nas1 now passes through the row kept above.
		assertEquals(200, get(new HttpRequestSSLUtil(mApp, "nas1")));
		try {
			get(new HttpRequestSSLUtil(mApp, "nas2"));
			fail("a certificate kept for another server was accepted");
		} catch (IOException expected) {
		}
		try {
			get(new HttpRequestSSLUtil(mApp, "nas3"));
			fail("a certificate other than the kept one was accepted");
		} catch (IOException expected) {
		}
	}

	@Test
	public void trustedChainMustNameTheHost() throws Exception {
		trust("/ssl/trust.p12");
		HttpRequestSSLUtil ssl = new HttpRequestSSLUtil(mApp);
		HttpsURLConnection connection = open(ssl);
		try {
			connection.getResponseCode();
			fail("127.0.0.1 is not a name in the certificate");
		} catch (IOException expected) {
			// trust.p12 makes the chain trusted, so this failure comes from the host name check,
			// not from trust.
			assertTrue(expected.getMessage(), expected.getMessage().contains("hostname"));
		}
		HostnameVerifier verifier = connection.getHostnameVerifier();
		// Host names match without regard to case.
		assertTrue(verifier.verify("NAS.example.com", null));
		assertTrue(verifier.verify("camera.local", null));
		// The wildcard stands for exactly one extra label: cam1 matches, while the bare domain and
		// "xvcam", which lacks the dot, do not.
		assertTrue(verifier.verify("cam1.vcam.example.com", null));
		assertFalse(verifier.verify("vcam.example.com", null));
		assertFalse(verifier.verify("xvcam.example.com", null));
		assertFalse(verifier.verify("example.com", null));

		// Changes the state behind the same verifier object, so the verifier already fetched above
		// now accepts any host.
		ssl.setVerifierState(HttpRequestSSLUtil.STATE_VERIFY_NONE);
		assertTrue(verifier.verify("127.0.0.1", null));
		assertEquals(200, get(ssl));

		// A name given only as an otherName subject alternative name (a UPN) matches too.
		KeyStore upn = trust("/ssl/othername.p12");
		ssl = new HttpRequestSSLUtil(mApp);
		verifier = open(ssl).getHostnameVerifier();
		// No handshake here: the chain is given to checkServerTrusted directly, and the verifier
		// taken before the call then matches against the names of that chain.
		ssl.checkServerTrusted(new X509Certificate[] {(X509Certificate) upn.getCertificate("othername")}, "ECDHE_ECDSA");
		assertTrue(verifier.verify("upn.example.test", null));
		assertFalse(verifier.verify("example.test", null));
	}

	/** Makes the system trust the certificates of the store at resource, and returns that store. */
	private KeyStore trust(String resource) throws Exception {
		// getResource(...).getPath() gives a usable file path only while the resource is a plain
		// file on disk, not an entry inside a jar.
		System.setProperty("javax.net.ssl.trustStore", getClass().getResource(resource).getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(getClass().getResourceAsStream(resource), PASSWORD);
		return store;
	}
}
