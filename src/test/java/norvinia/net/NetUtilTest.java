/*
 * Covers URL, form data, IDN and cookie encoding, HTML-to-text decoding, HTTP downloads from a
 * local HttpServer with known and unknown lengths, and HTTPS trust through a generated key store.
 * The download test also checks progress reporting on the current thread. main serves as the entry
 * point of a child JVM whose default charset is ISO-8859-1, to check that downloaded text is
 * decoded as UTF-8.
 */
package norvinia.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import norvinia.progress.ProgressState;
import norvinia.progress.ProgressThreadData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class NetUtilTest {

	@Test
	void urlsAndCookiesAreEncodedAndDecoded() {
		// The host becomes its punycode form, path spaces become %20 and query spaces become +,
		// and non-ASCII characters become UTF-8 percent sequences. The already encoded %2f is kept
		// but upper-cased, and the fragment is left alone.
		assertEquals("http://xn--bcher-kva.example/a%20b/x%2Fy/%C3%BC?q=a+b&x=%C3%A9#frag",
				NetUtil.encodeUrlMyVariant("http://bücher.example/a b/x%2fy/ü?q=a b&x=é#frag"));
		// Brackets and the backtick are percent-encoded in both the path and the query.
		assertEquals("http://h/a%5B1%5D%60?q=%5B%60", NetUtil.encodeUrlMyVariant("http://h/a[1]`?q=[`"));
		assertEquals("/a%20b/%C3%BC", NetUtil.encodeUrlPath("/a b/ü"));
		assertEquals("/a b/ü", NetUtil.decodeUrlPath("/a%20b/%C3%BC"));
		// Form data uses + for a space and also encodes &.
		assertEquals("a+b%26%C3%A9", NetUtil.encodeUrlFormData("a b&é"));
		assertEquals("a b&é", NetUtil.decodeUrlFormData("a+b%26%C3%A9"));
		assertEquals("xn--bcher-kva.example", NetUtil.encodeDomainNameToIDN("bücher.example"));
		assertEquals("bücher.example", NetUtil.decodeDomainNameFromIDN("xn--bcher-kva.example"));

		// Display decoding reverses the encoding: the punycode host becomes Unicode, and %20 and +
		// both become spaces. The next two lines show that a port is kept and that plain URLs pass
		// through unchanged.
		assertEquals("http://bücher.example/a b?q=a b#f", NetUtil.decodeUrlToDisplayString("http://xn--bcher-kva.example/a%20b?q=a+b#f"));
		assertEquals("http://localhost:8080/a b", NetUtil.decodeUrlToDisplayString("http://localhost:8080/a%20b"));
		assertEquals("http://h/x", NetUtil.decodeUrlToDisplayString("http://h/x"));

		assertTrue(NetUtil.isUrlValid("http://localhost/a%20b"));
		// A raw space makes a URL invalid; only the encoded form passes.
		assertFalse(NetUtil.isUrlValid("http://localhost/a b"));

		String name = NetUtil.encodeCookieName("a b;é");
		String value = NetUtil.encodeCookieValue("x=é, y");
		assertEquals("a%20b%3B%C3%A9", name);
		// A cookie value keeps = but encodes the comma and the space.
		assertEquals("x=%C3%A9%2C%20y", value);
		assertEquals("a b;é", NetUtil.decodeCookieElement(name));
		assertEquals("x=é, y", NetUtil.decodeCookieElement(value));
	}

	@Test
	void htmlIsDecodedToPlainText() {
		// Tags are dropped, entities are decoded, and each closing paragraph ends its text with a
		// newline.
		assertEquals("Tom & Jerry\n2 < 3\n", NetUtil.decodeHtml("<p>Tom &amp; <b>Jerry</b></p><p>2 &lt; 3</p>"));
	}

	@Test
	void downloadsReportProgressAndAcceptUnknownLength(@TempDir Path dir) throws Exception {
		byte[] body = "line one\nline two\n".getBytes(StandardCharsets.US_ASCII);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/fixed", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/utf8", exchange -> {
			byte[] utf8 = "Grüße €".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, utf8.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(utf8);
			}
		});
		server.createContext("/chunked", exchange -> {
			// With HttpServer a response length of 0 means chunked transfer with no length header,
			// which exercises the unknown-length path.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			String text = new String(body, StandardCharsets.US_ASCII);
			assertEquals(text, NetUtil.downloadContentOf(base + "/fixed"));
			NetUtil.downloadFile(base + "/fixed", dir.resolve("fixed").toString());
			assertArrayEquals(body, Files.readAllBytes(dir.resolve("fixed")));
			// in a JVM whose default charset is ISO-8859-1
			Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=ISO-8859-1",
					"-cp", System.getProperty("java.class.path"), NetUtilTest.class.getName(), base + "/utf8").start();
			assertEquals("Grüße €", new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

			List<String> heard = new CopyOnWriteArrayList<>();
			// An interval of 0 makes every progress update fire an event, so even this short
			// download is heard; the field is static and stays set for the JVM.
			ProgressThreadData.updateInterval = 0;
			// The listener is registered for the current thread, and both downloads run on this
			// thread.
			ProgressThreadData.addProgressActionListenerForCurrentThread(e -> heard.add(e.getProgressThreadData().getProgressStateString()));
			assertEquals(text, NetUtil.downloadContentOf(base + "/chunked"));
			NetUtil.downloadFile(base + "/chunked", dir.resolve("chunked").toString());
			assertArrayEquals(body, Files.readAllBytes(dir.resolve("chunked")));
			assertTrue(heard.stream().anyMatch(s -> s.startsWith("Downloading content of " + base + "/chunked ")), heard::toString);
			assertTrue(heard.stream().anyMatch(s -> s.startsWith("Downloading... ")), heard::toString);

			// A new state is the only one left: no download state stays behind.
			ProgressState probe = ProgressThreadData.createProgressState();
			probe.setName("probe");
			probe.setCurrent(1);
			String after = ProgressThreadData.getCurrentProgressThreadData().getProgressStateString();
			ProgressThreadData.disposeProgressState(probe);
			// The probe's string comes first, so no download state is left open on the thread.
			assertTrue(after.startsWith("probe "), after);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Prints the content of the URL given as the first argument as UTF-8 bytes, for the child JVM
	 * started above.
	 */
	public static void main(String[] args) throws Exception {
		System.out.write(NetUtil.downloadContentOf(args[0]).getBytes(StandardCharsets.UTF_8));
		System.out.flush();
	}

	@Test
	void httpsIsCheckedAgainstTheTrustStore(@TempDir Path dir) throws Exception {
		String store = dir.resolve("keys.p12").toString();
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keyalg", "EC", "-alias", "x", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-keystore", store,
				"-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File(store), "secret".toCharArray()), "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// The server only presents its key, so no trust managers are given.
		context.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/x", exchange -> {
			exchange.sendResponseHeaders(200, 5);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("hello".getBytes(StandardCharsets.US_ASCII));
			}
		});
		server.start();
		try {
			String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/x";
			// the default trust store does not hold the key
			NetUtil.trustAllHttpsCertificates();
			// The failure surfaces as a RuntimeException whose cause is the handshake exception.
			assertInstanceOf(SSLHandshakeException.class, assertThrows(RuntimeException.class, () -> NetUtil.downloadContentOf(url)).getCause());
			// After the key store is named as trust store, trustAllHttpsCertificates is called
			// again, and the same download now succeeds. These properties stay set for the rest of
			// the JVM.
			System.setProperty("javax.net.ssl.trustStore", store);
			System.setProperty("javax.net.ssl.trustStorePassword", "secret");
			NetUtil.trustAllHttpsCertificates();
			assertEquals("hello", NetUtil.downloadContentOf(url));
		} finally {
			server.stop(0);
		}
		// No assertion follows, so this passes as long as the call does not throw.
		NetUtil.checkUnlimitedCipher();
	}
}
