package norvinia.net;

import norvinia.ArrayUtil;
import norvinia.FileUtil;
import norvinia.MyTimer;
import norvinia.StringUtil;
import norvinia.progress.ProgressState;
import norvinia.progress.ProgressThreadData;
import norvinia.ui.other.GUIUtil;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class NetUtil {
	/**
	 * Install the default socket factory for https://, checking certificates against the platform's default trust store
	 */
	public static void trustAllHttpsCertificates() {
        try {
			TrustManager[] trustManagers = new TrustManager[1];
            
            trustManagers[0] = new MyTrustManager();
            
    		// This replaces the JVM-wide default factory for every HttpsURLConnection created
    		// afterwards. Each certificate check is delegated to the platform's default trust
    		// manager.
    		final SSLContext sslContext = SSLContext.getInstance("SSL"); 
    		
    		sslContext.init(null, trustManagers, null); 
    		
    		final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory(); 
    		
    		HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory); 
		} catch (Exception e) {
			// Any setup failure surfaces unchecked.
			throw new RuntimeException(e); 
		}
    }
	
	/**
	 * Throws RuntimeException if max strengh AES cipher is not available
	 */
	public static void checkUnlimitedCipher() {
		try {
			final int maximumKeyLength = Cipher.getMaxAllowedKeyLength("AES");
			// 128 bits or less counts as the limited policy.
			if (maximumKeyLength <= 128) {
				throw new RuntimeException("maximumKeyLength <= 128 " + maximumKeyLength);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	private static class MyTrustManager implements TrustManager, X509TrustManager {
		private final X509TrustManager defaultTrustManager;

		MyTrustManager() throws GeneralSecurityException {
			final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the platform's default trust store. The first
			// X509TrustManager found is used.
			factory.init((KeyStore) null);
			X509TrustManager found = null;
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					found = (X509TrustManager) trustManager;
					break;
				}
			}
			if (found == null) {
				throw new GeneralSecurityException("No default X509TrustManager available");
			}
			defaultTrustManager = found;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return defaultTrustManager.getAcceptedIssuers();
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			defaultTrustManager.checkServerTrusted(certs, authType);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			defaultTrustManager.checkClientTrusted(certs, authType);
		}
	}
	
	private static JDialog jDialog; 
	
	private static ActionListener actionListener; 
	
	private static void removeTimerAndDialog() {
		if (jDialog != null) {
			jDialog.dispose();
			jDialog = null; 
		}
		
		if (actionListener != null) {
			MyTimer.removeActionListener(actionListener); 
		}
		actionListener = null; 
	}
	
	public static void openBrowserWithDialog(final String url) {
		boolean localDialogCreated = false; 
		
		if (NetUtil.jDialog == null) {
			Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
			if (activeWindow instanceof Frame) {
				final Frame frame = (Frame) activeWindow;
				
				NetUtil.jDialog = new JDialog(frame) {
					private static final long serialVersionUID = 3519454107167020418L;
					@Override
					public void dispose() {
						super.dispose();
						
						// The field is nulled before calling removeTimerAndDialog, so the nested
						// call skips dispose and does not recurse back into this override.
						NetUtil.jDialog = null;
						
						removeTimerAndDialog(); 
					}
				}; 
			} else {
				// Any active window that is not a Frame is cast to Dialog.
				final Dialog dialog = (Dialog) activeWindow;
				
				NetUtil.jDialog = new JDialog(dialog) {
					private static final long serialVersionUID = -5025589815908734974L;
					@Override
					public void dispose() {
						super.dispose();
						
						NetUtil.jDialog = null;
						
						removeTimerAndDialog(); 
					}
				}; 
			}
			
			NetUtil.jDialog.setTitle("Opening URL..."); 
			NetUtil.jDialog.getContentPane().add(new JLabel("Please wait while link is opened")); 
			NetUtil.jDialog.setResizable(false);
			NetUtil.jDialog.pack(); 
			NetUtil.jDialog.setModal(true); 
			
			GUIUtil.centerOnParent(NetUtil.jDialog);
			
			NetUtil.jDialog.addWindowFocusListener(new WindowAdapter() {
				@Override
				public void windowLostFocus(WindowEvent event) {
					// The dialog closes as soon as it loses focus, for example when the browser
					// window comes to the front.
					removeTimerAndDialog(); 
				}
			}); 
			
			localDialogCreated = true; 
		}
		
		if (NetUtil.actionListener == null) {
			// This also closes the dialog. The timer callback is moved onto the event thread
			// because dialog code must run there.
			NetUtil.actionListener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							removeTimerAndDialog(); 
						}
					}); 
				}
			};
			MyTimer.addActionListener(100, NetUtil.actionListener);
		}
		
		final boolean finalLocalDialogCreated = localDialogCreated; 
		// Only the call that created the dialog shows it. setVisible on a modal dialog blocks
		// until it closes, so it runs in its own event. The browse runnable queued after it still
		// runs while the dialog is up, because a modal dialog keeps dispatching events.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (NetUtil.jDialog != null && finalLocalDialogCreated) {
					NetUtil.jDialog.setVisible( true );
				}
			}
		});
		
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					if (!NetUtil.openBrowser(url) && NetUtil.jDialog != null) {
						NetUtil.jDialog.dispose();
						NetUtil.jDialog = null; 
					}
				} catch (Exception e) {
					if (NetUtil.jDialog != null) {
						NetUtil.jDialog.dispose();
						NetUtil.jDialog = null; 
					}
					
					throw new RuntimeException(e); 
				}
			}
		});
	}
	
	/** returns true if opened without error! */
	public static boolean openBrowser(String url) {
		URI uri;
		
		// A string naming an existing file is opened as a file: URI.
		if (FileUtil.exists(url)) {
			uri = new File(url).toURI(); 
		} else {
			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				try {
					// If parsing fails, the url is re-encoded and parsed once more. A second
					// failure throws, and url now holds the encoded form used in the error
					// message.
					url = encodeUrlMyVariant(url); 
					
					uri = new URI(url); 
				} catch (URISyntaxException e1) {
					throw new RuntimeException(e1); 
				}
			}
		}
		
		final Desktop desktop = Desktop.getDesktop();
		try {
			desktop.browse(uri);
			
			return true; 
		} catch (IOException e) {
			// Only this specific desktop failure is shown to the user and reported as false. Any
			// other IOException is rethrown.
			if (e != null && e.getMessage() != null && e.getMessage().startsWith("Failed to show URI")) {
				GUIUtil.showErrorMessage("Failed to show url \"" + decodeUrlToDisplayString(url) + "\"\n(\"" + url + "\")"); 
				
				return false; 
			} else {
				throw new RuntimeException(e); 
			}
		}
	}
	
	/**
	 * This function returns true if the URL is valid. 
	 * @param url The url string to test. 
	 * @return a boolean value; true if url is valid. 
	 */
	public static boolean isUrlValid(final String url) {
		try {
			if (url == null) {
				return false; 
			}
			
			// Only URI syntax is checked, so relative strings such as "abc" count as valid.
			new URI(url); 
			
			return true; 
		} catch (URISyntaxException e) {
			return false; 
		}
	}
	
	/**
	 * This function decodes the specified url so that the special characters are
	 * displayed natively. 
	 * 
	 * @param url The url to decode, encoded. 
	 * @return The url to display to the user. 
	 */
	public static String decodeUrlToDisplayString(String url) {
		if (url == null) {
			return null; 
		}
		
		if (url.startsWith(EMAIL_PROTOCOL)) {
			return decodeUrlPath(url.substring(EMAIL_PROTOCOL.length())); 
		} else if (url.startsWith(PHONE_PROTOCOL)) {
			return decodeUrlPath(url.substring(PHONE_PROTOCOL.length())); 
		}
		
		try {
			final URL u = new URL(url); 
			
			final String host = u.getHost(); 
			// The text before the host (scheme, "//", any user info) is kept as written, and only
			// the host is IDN-decoded; the port follows it.
			final int index = url.indexOf(host, u.getProtocol().length() + 1 + (url.startsWith("//", u.getProtocol().length() + 1) ? 2 : 0) + (u.getUserInfo() == null ? 0 : u.getUserInfo().length() + 1)); 
			if (index == -1) {
				throw new RuntimeException("indexOf == -1 " + host + " " + u); 
			}
			
			final String hostPrefix = url.substring(0, index); 
			
			String decoded = hostPrefix + decodeDomainNameFromIDN(host) + (u.getPort() == -1 ? "" : ":" + u.getPort()); 
			
			//Append decoded path, query and fragment. 
			final String path = u.getPath(); 
			if (path != null) {
				decoded += decodeUrlPath(path); 
			}
			
			final String query = u.getQuery(); 
			if (query != null) {
				decoded += "?" + decodeUrlFormData(query); 
			}
			
			final String fragment = u.getRef();
			if (fragment != null) {
				decoded += "#" + fragment; 
			}
			
			return decoded; 
		} catch (MalformedURLException e) {
			// A malformed url is returned with the parser message appended, not thrown.
			return url + " (INVALID!! " + e.getMessage() + ")"; 
		}
	}
	
	/**
	 * This function decodes domainName from IDN to human-readable format. 
	 * 
	 * @param domainName The domain name to decode into special letters. 
	 * @return a string of human-readable characters. 
	 */
	public static String decodeDomainNameFromIDN(final String domainName) {
		// String.split drops trailing empty labels, so "a.b." decodes to "a.b".
		String[] components = domainName.split("\\."); 
		
		//Decode each component
		String decodedDomainName = ""; 
		for (int i = 0; i < components.length; i += 1) {
			if (decodedDomainName.length() > 0) {
				decodedDomainName += "."; 
			}
			decodedDomainName += IDN.toUnicode(components[i]); 
		}
		
		return decodedDomainName; 
	}
	
	/**
	 * This function decodes formData into human-readable characters from url
	 * encoded format.
	 * 
	 * @param formData
	 *            The url encoded form data.
	 * @return A string of human-readable characters.
	 */
	public static String decodeUrlFormData(final String formData) {
		try {
			return URLDecoder.decode(formData, "UTF-8"); 
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e); 
		}
	}
	
	/**
	 * This function decodes path from encoded url to human-readable string.
	 * 
	 * @param path The url-encoded path string. 
	 * @return A human-readable string. 
	 */
	public static String decodeUrlPath(final String path) {
		try {
			return new URI(path).getPath();
		} catch (URISyntaxException e) {
			throw new RuntimeException(e); 
		}
	}
	
	private static enum Mode {
		PROTOCOL,
		DOMAIN,
		PATH,
		FORM
	} 
	
	public static final String EMAIL_PROTOCOL = "mailto:"; 
	
	public static final String PHONE_PROTOCOL = "tel:"; 
	
	/** Characters that are left unencoded in a url. */
	private static final String VALID_URL_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/@!$&'()*,;.?#=+";
	
	private static final String VALID_URL_ENCODE_CHARS = "ABCDEF0123456789abcdef"; 
	
	private static final int MAX_DOMAIN_NAME_LENGTH = 63;
	
	/**
	 * This function takes a url string and encodes it internally so that bad characters
	 * won't caue errors when opening the url.
	 * 
	 * @param url The url string to encode. 
	 * @return A string encoded url. 
	 */
	public static String encodeUrlMyVariant(final String url) {
		StringBuilder encoded = new StringBuilder(); 
		
		boolean domainAdded = false; 
		int domainStart = 0; 
		int colonIndex = url.indexOf(':');
		// A colon in the first 10 chars, as in "mailto:x" (index 6), marks a scheme. Otherwise the
		// whole string is treated as a path.
		Mode mode = (colonIndex != -1 && colonIndex < 10) ? Mode.PROTOCOL : Mode.PATH; 
		for (int i = 0; i < url.length(); i += 1) {
			char c = url.charAt(i);
			// Everything from the first '#' on, the fragment included, is copied unchanged.
			if (c == '#') {
				encoded.append(url.substring(i));
				break; 
			}
			
			//Leave valid URL encoded characters alone. 
			if ((mode == Mode.PATH || mode == Mode.FORM) && c == '%' && i + 2 < url.length() && VALID_URL_ENCODE_CHARS.contains(url.substring(i + 1, i + 2)) && VALID_URL_ENCODE_CHARS.contains(url.substring(i + 2, i + 3))) {
				encoded.append(url.substring(i, i + 3).toUpperCase());
				i += 2;
				continue;
			}
			
			// domainStart is a url index but is later used as an index into encoded. They match
			// because in PROTOCOL mode every char is either copied unchanged or throws.
			if (c == ':' && mode == Mode.PROTOCOL) {
				if (url.startsWith(PHONE_PROTOCOL)) {
					mode = Mode.PATH; 
				} else {
					mode = Mode.DOMAIN;
					domainStart = i;  
				}
			}
			
			// A later '/' or 63 emitted chars ends domain mode. A domain with non-URL chars is
			// converted to IDN ASCII at that point.
			if ((c == '/' || encoded.length() >= MAX_DOMAIN_NAME_LENGTH) && mode == Mode.DOMAIN) {
				if (domainStart == i - 1) {
					domainStart = i;  
				} else {
					if (domainAdded) {
						encoded = encodeDomainName(encoded, domainStart);  
						domainAdded = false;
					}
					
					mode = Mode.PATH;
				}
			}
			
			// The '?' itself is kept; every later char is form-encoded.
			if (c == '?' && (mode == Mode.PATH || mode == Mode.DOMAIN)) {
				encoded.append(c); 
				mode = Mode.FORM;
				continue; 
			}
			
			if (VALID_URL_CHARS.indexOf(c) != -1) {
				//Unreserved URI character! 
				encoded.append(c);
			} else {
				String encodedHere = ""; 
				// A surrogate pair is encoded as one character.
				String ch = "" + c; 
				if (i + 1 < url.length() && Character.isSurrogatePair(c, url.charAt(i + 1))) {
					ch += url.charAt(++i); 
				}
				switch (mode) {
				case DOMAIN:
					// Domain chars are appended raw and only marked. The whole domain is
					// IDN-converted at once when it ends.
					domainAdded = true;
					encodedHere = ch; 
					
					break;
				case PATH:
					// The slash is added and stripped again so only the escape of c remains; a
					// space gives "%20".
					encodedHere = encodeUrlPath("/" + ch).substring(1); 
					
					break; 
				case FORM:
					// Form encoding turns a space into "+" and 'é' into "%C3%A9".
					encodedHere = encodeUrlFormData(ch); 
					
					break; 
				default:
					if (mode == Mode.PROTOCOL) {
						throw new RuntimeException("Invalid char in protocol: '" + c + "' " + i + " \"" + url + "\" \"" + encoded); 
					} else {
						throw new RuntimeException("Unknown mode: " + mode + " \"" + url + "\" \"" + encoded); 
					}
				}
				
				encoded.append(encodedHere); 
			}
		}
		
		// This converts a domain still pending at the end, as in a url with no path.
		if (domainAdded) {
			encoded = encodeDomainName(encoded, domainStart);  
			domainAdded = false;
		}
		
		return encoded.toString(); 
	}

	private static StringBuilder encodeDomainName(StringBuilder encoded, int domainStart) {
		final String encodedStr = encoded.toString(); 
		
		// Everything up to and including domainStart is kept; the rest is converted with
		// IDN.toASCII.
		final String encodedBeforeDomain = encodedStr.substring(0, domainStart + 1); 
		final String domainEncoded = encodeDomainNameToIDN(encodedStr.substring(domainStart + 1)); 
		return new StringBuilder(encodedBeforeDomain + domainEncoded);
	}
	
	/**
	 * This function encodes a domain name to only US-ASCII characters by
	 * using the code known foras punycode. 
	 * 
	 * @param domainName The name to encode. 
	 * @return A punycode-encoded string of characters. 
	 */
	public static String encodeDomainNameToIDN(String domainName) {
		return IDN.toASCII(domainName); 
	}
	
	/**
	 * This function encodes the form data using url-encoding.
	 * 
	 * @param formData The form data. 
	 * @return A string representation of the encoded form data. 
	 */
	public static String encodeUrlFormData(String formData) {
		try {
			return URLEncoder.encode(formData, "UTF-8"); 
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e); 
		}
	}
	
	/**
	 * This function encodes a string in a form so that it can be put
	 * in a URL with properly encoded special characters.
	 * 
	 * @param path A string path. 
	 * @return A url-encoded path. 
	 */
	public static String encodeUrlPath(final String path) {
		if (path == null) {
			throw new NullPointerException("path == null"); 
		}
		
		// An empty path is rejected with a NullPointerException as well.
		if (path.isEmpty()) {
			throw new NullPointerException("path.isEmpty()"); 
		}
		
		try {
			return new URI(null, null, null, -1, path, null, null).toASCIIString(); 
		} catch (URISyntaxException e) {
			throw new RuntimeException(e); 
		}
	}
	
	/**
	 * This function decodes element of cookie header, given as url encoded string, into
	 * Unicode format. 
	 * 
	 * @param cookieElement The url-encoded element string. 
	 * @return An unicode string. 
	 */
	public static String decodeCookieElement(String cookieElement) {
		StringBuilder out = new StringBuilder(); 
		
		// Each escape consumes three chars and yields one byte, so a buffer of length * 4 can
		// never overflow.
		byte[] encodedToDecodeElement = new byte[cookieElement.length() * 4]; //Percent-decoded bytes waiting to be decoded as UTF-8. 
		int encodedCount = 0; 
		
		for (int i = 0; i < cookieElement.length(); i += 1) {
			final char c = cookieElement.charAt(i); 
			if (c == '%') {
				// A '%' needs two more chars after it; a trailing "%" or "%4" throws.
				if (i + 2 >= cookieElement.length()) {
					throw new RuntimeException("i + 2 >= cookieElement.length() " + i + "  " + cookieElement); 
				}
				
				final int indexFirst = ArrayUtil.indexOf(StringUtil.HEX, cookieElement.charAt(i + 1)); 
				final int indexSecond = ArrayUtil.indexOf(StringUtil.HEX, cookieElement.charAt(i + 2)); 
				
				// Worked example: with indexes 12 and 3 the sum is 195, minus 256 is -61, which is
				// the same byte 0xC3. The cast keeps only the low 8 bits, so the subtraction does
				// not change the stored byte.
				encodedToDecodeElement[encodedCount++] = (byte) (indexFirst * 16 + indexSecond - 256);

				i += 2;
			} else {
				// Pending percent bytes are flushed only when a literal char or the end is
				// reached, so a multi-byte UTF-8 sequence such as "%C3%A9" is decoded as one
				// character and not split into invalid halves.
				decodeCookieElementAppend(out, encodedToDecodeElement, encodedCount); 
				encodedCount = 0; 
				
				out.append(c); 
			}
		}
		
		decodeCookieElementAppend(out, encodedToDecodeElement, encodedCount); 
		
		return out.toString(); 
	}
	
	private static void decodeCookieElementAppend(StringBuilder out, byte[] encodedToDecodeElement, int encodedCount) {
		if (encodedCount == 0) {
			return; 
		}
		
		try {
			out.append(new String(encodedToDecodeElement, 0, encodedCount, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e); 
		} 
	}
	
	private static final String VALID_COOKIE_NAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!#$&'*+-.^_`|~"; 
	
	private static final String VALID_COOKIE_VALUE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!#$&'()*+-./:<=>?@[]^_`{|}~"; 

	/**
	 * This function encodes a cookie form into a format which can be put in cookie header. 
	 * 
	 * @param name The name of the cookie. 
	 * @return The name, encoded. 
	 */
	public static String encodeCookieName(String name) {
		return encodeCookieElement(name, VALID_COOKIE_NAME_CHARS);
	}
	
	/**
	 * This function encodes the cookie value into a format which can be put in cookie header. 
	 * 
	 * @param value The value of the cookie. 
	 * @return The value, encoded. 
	 */
	public static String encodeCookieValue(String value) {
		return encodeCookieElement(value, VALID_COOKIE_VALUE_CHARS);
	}
	
	/**
	 * This function takes a cookie element in Unicode format and encodes it
	 * so that it can be put in the Cookie header.
	 * 
	 * @param cookieElement The cookie element to encode. 
	 * @param validCharacters The array of characters that are valid to be put in a cookie header. 
	 * @return The element, encoded. 
	 */
	private static String encodeCookieElement(String cookieElement, String validCharacters) {
		StringBuilder encoded = new StringBuilder(); 
		for (int i = 0; i < cookieElement.length(); i += 1) {
			final char c = cookieElement.charAt(i);
			if (validCharacters.indexOf(c) != -1) {
				encoded.append(c); 
			} else {
				String encode = ""; 
				String ch = c + ""; 
				if (i + 1 < cookieElement.length() && Character.isSurrogatePair(c, cookieElement.charAt(i + 1))) {
					ch += cookieElement.charAt(++i); 
				}
				try {
					final byte[] utf8Bytes = ch.getBytes("UTF-8");
					for (int j = 0; j < utf8Bytes.length; j += 1) {
						// Negative bytes are shifted into 0..255 before hex output: 'é' is UTF-8
						// bytes -61 and -87, i.e. 195 and 169, giving "%C3%A9".
						encode += "%" + StringUtil.toHex(utf8Bytes[j] < 0 ? utf8Bytes[j] + 256 : utf8Bytes[j], 2);
					}
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e); 
				}
				encoded.append(encode);
			}
		}
		
		return encoded.toString(); 
	}
	
	/**
	 * This function decodes an html snipplet into raw Unicode by removing all
	 * spans, tables, divs, and all other html tags. 
	 * 
	 * @param value The html.
	 * @return The decoded html to unicode. 
	 */
	public static String decodeHtml(final String value) {
		try {
			HTMLDocument htmlDoc = new HTMLDocument(); 
			// The wrapper tags make the snippet parse as body content. The text is read from
			// offset 1 on.
			new HTMLEditorKit().read(new StringReader("<html><body>" + value), htmlDoc, 0);
			
			return htmlDoc.getText(1, htmlDoc.getLength()); 
		} catch (Exception e) {
			throw new RuntimeException(e); 
		}
	}

	/**
	 * This function downloads content from the URL specified.
	 * 
	 * @param url The address to download from. 
	 * @return A string with the content of the URL. 
	 */
	public static String downloadContentOf(String url) {
		HttpURLConnection urlConnection = null; 
		ProgressState progressState = null; 
		try {
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.connect(); 
			
			// The body is read as UTF-8, whatever the platform default charset.
			BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8)); 
			
			StringBuilder content = new StringBuilder(); 
			
			progressState = ProgressThreadData.createProgressState(); 
			if (progressState != null) {
				progressState.setName("Downloading content of " + url); 
				// The maximum is the byte length from the header, or 0 when it is unknown. The
				// current value counts chars, so the two agree only for single-byte text.
				progressState.setMaximum(Math.max(urlConnection.getContentLength(), 0)); 
				progressState.setUseUnits(true); 
			}
			
			final char[] buffer = new char[100000];
			while (true) {
				final int read = in.read(buffer); 
				
				if (read <= 0) {
					break; 
				}
				
				if (progressState != null) {
					progressState.setCurrent(progressState.getCurrent() + read);
				}
				
				content.append(new String(buffer, 0, read)); 
			}
			
			final String out = content.toString(); 
			
			in.close(); 
			
			return out; 
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			ProgressThreadData.disposeProgressState(progressState);
			
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	public static void downloadFile(String url, String fileName) {
		HttpURLConnection urlConnection = null; 
		ProgressState progressState = null; 
		try {
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.connect(); 
			
			progressState = ProgressThreadData.createProgressState(); 
			if (progressState != null) {
				progressState.setName("Downloading...");
				try {
					progressState.setMaximum(Math.max(urlConnection.getContentLength(), 0)); 
					progressState.setUseUnits(true); 
				} catch (NullPointerException e) {}
			}
			
			byte[] buff = new byte[100000]; 
			// An existing file is overwritten, not appended to.
			try (DataInputStream in = new DataInputStream(urlConnection.getInputStream()); 
					FileOutputStream out = new FileOutputStream(fileName, false)) {
				int read; 
				while (true) {
					read = in.read(buff, 0, buff.length); 
					
					if (read <= 0) {
						break; 
					}
					
					out.write(buff, 0, read);
					if (progressState != null) {
						progressState.setCurrent(progressState.getCurrent() + read);
					}
				}
				
				out.flush(); 
			}
		} catch (MalformedURLException e) {
			throw new RuntimeException(e); 
		} catch (IOException e) {
			throw new RuntimeException(e); 
		} finally {
			ProgressThreadData.disposeProgressState(progressState);
			
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
}
