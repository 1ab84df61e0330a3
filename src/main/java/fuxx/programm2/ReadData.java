/*
 * Static HTTP helpers for talking to the app's server. getFullUrl appends the device serial as an
 * "id" parameter and prefixes relative paths with the saved server address plus "fmobile/". The
 * GET, form POST and multipart upload methods open an HttpURLConnection on that URL and return the
 * response body as text. No method throws: each failure comes back as a string starting with
 * "Error: ", so callers must check the returned text.
 */
package fuxx.programm2;

import com.crashlytics.android.Crashlytics;

import fuxx.library.DeviceInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

public class ReadData {
	static URL getFullUrl(String url) {
		// Example: "list.php" becomes "list.php?id=<serial>", while "list.php?a=1" becomes
		// "list.php?a=1&id=<serial>".
		char firstSeparator = (url.indexOf('?') >= 0) ? '&' : '?';
		String r = url + firstSeparator + "id=" + DeviceInfo.getSerialNumber();
		// Any URL not starting with "http" is treated as relative; if the stored address gives no
		// valid scheme, URL parsing fails below and null is returned.
		if (!r.startsWith("http"))
			r = clsSettings.getServerAddress() + "fmobile/" + r;
		URL fullUrl = null;
		try {
			// The assembled URL is recorded in Crashlytics as "lastUrl" before parsing, so a later
			// crash report shows the last address tried, even a malformed one.
			Crashlytics.setString("lastUrl", r);
			fullUrl = new URL(r);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return fullUrl;
	}
	
	/**
	 * Reads line by line and ends each line with "\n", using the platform default charset. On an
	 * IOException "Error: " and its message are returned instead of the text read so far.
	 */
	private static String generateString(InputStream stream){ 
		BufferedReader buffer = new BufferedReader(new InputStreamReader(stream));
		 String cur;
		 StringBuilder sb = new StringBuilder();
		 try {
			 while ((cur = buffer.readLine()) != null){
				 sb.append(cur + "\n");
			 }
			 stream.close();
			 buffer.close();
		 } catch(IOException e) { e.printStackTrace(); return "Error: " + e.getMessage(); }
		 return sb.toString(); 
	}
	
	public static String getUrlData(String url){
		HttpURLConnection con = null;
		try {
			URL u = getFullUrl(url);
			// A null URL means getFullUrl could not parse the address.
			if (u == null)
			return "Error: kein Server eingestellt";
			con = (HttpURLConnection) u.openConnection();
			// Connecting and reading each give up after 10 seconds; a timeout ends as an
			// IOException and so as an "Error: " string.
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setRequestMethod("GET");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.connect();
			// getInputStream throws IOException for HTTP error statuses, so 4xx and 5xx replies
			// also return "Error: " plus the message.
			return generateString(con.getInputStream());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return "Error: " + e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			return "Error: " + e.getMessage();
		} finally {
			// Runs on every path, including the early return and the error returns.
			if (con != null)
				con.disconnect();
		}
	}
	
	public static String postData(String url, String postData) {
		HttpURLConnection con = null;
		try {
			URL u = getFullUrl(url);
			if (u == null)
				return "Error: kein Server eingestellt";
			con = (HttpURLConnection) u.openConnection();
			con.setReadTimeout(10000);
			con.setConnectTimeout(10000);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.connect();
			// The body is encoded with the platform default charset; the caller must pass it
			// already form-encoded to match the Content-Type header.
			byte[] buffers = postData.getBytes();
			OutputStream os = con.getOutputStream();
			os.write(buffers, 0, buffers.length);
			// Closing the output stream completes the request body before the response is read.
			os.close();
			return generateString(con.getInputStream());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return "Error: " + e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			return "Error: " + e.getMessage();
		} finally {
			if (con != null)
				con.disconnect();
		}
	}
	
	/**
	 * Uploads an app-private file, found by photoName, as a single multipart/form-data part named
	 * "uploadedfile", with "*****" as the boundary.
	 */
	public static String postFile(String url, String photoName, String contentType) {
	    HttpURLConnection con = null;
	    FileInputStream fsIn = null;
		try {
			String boundary = "*****";
			URL u = getFullUrl(url);
			if (u == null)
				return "Error: kein Server eingestellt";
		    con = (HttpURLConnection) u.openConnection();
	        con.setRequestProperty("connection", "Keep-Alive");
	        con.setRequestMethod("POST");
	        con.setUseCaches(false);
	        con.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);
	        con.setDoInput(true);
	        con.setDoOutput(true);
	        
	        // Part headers give photoName as the file name and the caller's content type, ending
	        // with the blank line that separates headers from the file bytes.
	        String headerTemplate = "Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" +
	        	photoName + "\"\r\nContent-Type: " + contentType + "\r\n\r\n";
	
	        final int bufferSize = 1024 * 1024;
	        DataOutputStream os = new DataOutputStream(con.getOutputStream());
	   	   	os.writeBytes("--" + boundary + "\r\n");
	       	os.writeBytes(headerTemplate);

	       	// photoName also names a file in the app's private storage, opened through the
	       	// application context.
	       	fsIn = FuxxApp.getContext().openFileInput(photoName);
	       	// Example: a 2.5 MiB file is read as 1 MiB, 1 MiB, then 0.5 MiB; once available()
	       	// reaches 0, read is asked for 0 bytes, returns 0 and ends the loop.
	       	int b = Math.min(fsIn.available(), bufferSize);
	       	byte[] buffer = new byte[b];
	       	int bytesRead = fsIn.read(buffer, 0, b);
	       	while (bytesRead > 0) {
	       		os.write(buffer, 0, b);
	       		b = Math.min(fsIn.available(), bufferSize);
	       		bytesRead = fsIn.read(buffer, 0, b);
	       	}
	       	fsIn.close();
	       
	       	// The closing delimiter is CRLF, then the boundary with a trailing "--" to mark the
	       	// end of the multipart body.
	       	os.writeBytes("\r\n--" + boundary + "--\r\n");
	       	os.flush();
	       	os.close();
	       	return generateString(con.getInputStream());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return "Error: " + e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			return "Error: " + e.getMessage();
		} finally {
			// Closes the file if an exception left it open; closing an already closed
			// FileInputStream has no effect.
			if (fsIn != null) try { fsIn.close(); } catch (IOException e) {}
			if (con != null)
				con.disconnect();
		}
    }
}
