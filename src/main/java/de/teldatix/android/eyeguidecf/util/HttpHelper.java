/*
 * Performs blocking HTTP GET and POST requests over HttpURLConnection and copies each response
 * body into a stream or string buffer. Every request starts in configureConnection, which turns
 * user info in the URL into a Basic Authorization header and sets 5-second connect and read
 * timeouts with caching off; the GET and POST openers add only the method and output flag.
 * readResponse is shared by both paths: it lets a 401 through, falls back to the error stream and
 * reports progress, and fetch and postBytes disconnect in a finally block. Two helpers check for
 * and fill $(USERNAME) and $(PASSWORD) placeholders in URLs.
 */
package de.teldatix.android.eyeguidecf.util;

import android.os.Build;
import android.util.Base64;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class HttpHelper {
    
	private static HttpURLConnection openGetConnection(String urlStr) throws IOException {
		return configureConnection(urlStr);
	}
	
	/**
	 * setDoOutput(true) is what lets postBytes call getOutputStream to send the request body.
	 */
	private static HttpURLConnection openPostConnection(String urlStr) throws IOException {
		HttpURLConnection connection = configureConnection(urlStr);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		return connection;
	}
	
	private static HttpURLConnection configureConnection(String urlStr) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(urlStr).openConnection();
		
        URI uri = URI.create(urlStr);
        
        String userInfo = uri.getUserInfo();
        
        if (userInfo != null) {
        	connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(userInfo.getBytes(), Base64.NO_WRAP)));
        }
        
		
		// Both timeouts are in milliseconds; a slower connect or read fails with an IOException
		// from the later calls.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		connection.setUseCaches(false);
		
		if (connection instanceof HttpsURLConnection
				&& (((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && (uri.getHost().equals("i.vendor.example") || uri.getHost().equals("apps.vendor.example"))) || !EyeGuideCFApp.getInstance().isSslCertificateCheckEnabled())) {

			HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;

			// Create a trust manager that does not validate certificate chains
			TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}

				@Override
				public void checkServerTrusted(X509Certificate[] certs, String authType) {
				}

				@Override
				public void checkClientTrusted(X509Certificate[] certs, String authType) {
				}
			} };

			try {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, trustAllCerts, new java.security.SecureRandom());

				httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
				httpsConnection.setHostnameVerifier(new HostnameVerifier() {
		            @Override
					public boolean verify(String arg0, SSLSession arg1) {
		                return true;
		            }
		        });				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return connection;
	}
	
	/**
	 * The whole body is collected in memory first and only then appended to buffer, decoded as
	 * UTF-8; the returned result carries the response code and the requested and final URLs.
	 */
	public static FetchResult fetchText(String urlStr, StringBuffer buffer, boolean followRedirects) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		FetchResult r = HttpHelper.fetch(urlStr, baos, null, followRedirects);
		buffer.append(baos.toString("UTF-8"));
		return r;
	}
	
	/**
	 * Always follows redirects and reports no progress.
	 */
	public static FetchResult fetchToStream(String urlStr, OutputStream target) throws IOException {
		return fetch(urlStr, target, null, true);
	}
	
    private static int readResponse(HttpURLConnection connection,
    		OutputStream target, OperationCallback<Integer> progressCallback)
    		throws IOException {
    	int responseCode;
    	try {
    		// getResponseCode can throw for some error replies; calling it again returns the code.
    		// Only 401 is allowed to continue so its body can still be read; any other code
    		// rethrows the first exception.
    		responseCode = connection.getResponseCode();
    	}
    	catch (IOException e) {
    		responseCode = connection.getResponseCode();
    		if (responseCode != 401) {
    			throw e;
    		}
    	}
    	
    	int total = connection.getContentLength();
    	
    	// progress is reported as bytes read so far out of the content length
    	if (progressCallback != null)
    		progressCallback.onOperationResult(1, 0, total);
    	
    	byte[] buffer = new byte[1024];
		int readBytes, totalBytes = 0;
		
		InputStream inputStream = null;
		try {
			// getInputStream throws for error status codes, so the error body is copied instead
			// and both cases write to the same target.
			inputStream = connection.getInputStream(); 
		} catch (IOException e1) {
			inputStream = connection.getErrorStream();
		}
		
		// With neither stream available nothing is written and only the code is returned.
		if(inputStream == null) {
			AppLog.log("response code was " + responseCode);
			return responseCode;
		}
		
		try {
			while ((readBytes = inputStream.read(buffer)) != -1) {
				target.write(buffer, 0, readBytes);
				if (progressCallback != null) {
					// The running count is kept only when a callback exists. Example: with the
					// 1024-byte buffer, a 2500-byte body usually reports 1024, 2048 and then 2500,
					// though a read can return fewer bytes.
					totalBytes += readBytes;
					progressCallback.onOperationResult(1, totalBytes, total);
				}
			}
		}
		finally {
			inputStream.close();
		}
		
		return responseCode;
    }
    
    public static FetchResult fetch(String urlStr, OutputStream target, OperationCallback<Integer> progressCallback, boolean followRedirects) throws IOException {
    	
		HttpURLConnection connection = openGetConnection(urlStr);
		
		try {
			// The requested URL is read before connecting; after the response, getURL reflects any
			// redirect that was followed, so the result holds both.
			URL url = connection.getURL();
			
			// Has to be set before readResponse makes the connection.
			connection.setInstanceFollowRedirects(followRedirects);
			
			int responseCode = readResponse(connection, target, progressCallback);
			
			return new FetchResult(responseCode, url, connection.getURL());
		}
		finally {
			connection.disconnect();
		}
    }
    
    public static int postBytes(String urlStr, byte[] content, String mimeType, StringBuffer outputBuffer) throws IOException {
		HttpURLConnection connection = openPostConnection(urlStr);
		
		try {
			if (mimeType != null) {
				connection.setRequestProperty("Content-Type", mimeType);
			}
			
			// Fixed-length streaming must be set before getOutputStream; the body is then sent
			// with a Content-Length of content.length and without being buffered.
			connection.setFixedLengthStreamingMode(content.length);
			
			connection.getOutputStream().write(content);
			
			ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
			
			// Either the response body or the error body is collected, then appended to
			// outputBuffer as UTF-8.
			int responseCode = readResponse(connection, output, null);
			
			outputBuffer.append(output.toString("UTF-8"));
			
			return responseCode; 
		}
		finally {
			connection.disconnect();
		}
    }
    
    public static int postText(String urlStr, String content, String mimeType, StringBuffer outputBuffer) throws IOException {
    	// The text is encoded as UTF-8 regardless of the charset named in mimeType.
    	return postBytes(urlStr, content.getBytes(Charset.forName("UTF-8")), mimeType, outputBuffer);
    }
    
    public static boolean hasCredentialPlaceholders(String urlStr) {
    	// Both placeholders must be present; a URL with only one of them returns false.
    	return urlStr.indexOf("$(USERNAME)") >= 0 && urlStr.indexOf("$(PASSWORD)") >= 0;    	
    }
    
    public static String substituteCredentials(String urlStr, String userName, String password) {
    	try {
    		// URL-encoding turns a space into + and & into %26 so the values fit in a query. The
    		// password is encoded first; if encoding throws, the exception is logged and any value
    		// not yet encoded is inserted raw.
    		password = URLEncoder.encode(password, "UTF-8");
    		userName = URLEncoder.encode(userName, "UTF-8");
    	}
        catch (Exception e) {
        	AppLog.log(e);
        }
        
        // Every occurrence of each placeholder is replaced, not just the first.
        return urlStr.replace("$(USERNAME)", userName).replace("$(PASSWORD)", password);
    }
}
