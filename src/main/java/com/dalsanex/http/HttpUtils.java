/*
 * Fetches text, bitmaps and files over HttpURLConnection GET requests, and posts forms through
 * Apache HttpClient. openHttpConnection resets ERROR_CODE to 0 and records any failure there.
 * getInputStream returns a stream only while ERROR_CODE is 0 and the response is 200, so a
 * connection must be opened before its stream is read. ERROR_CODE, retries and the last connection
 * in httpConn are instance fields shared by all calls.
 */
package com.dalsanex.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HTTP Utilities
 */
public class HttpUtils{	
	public final static String USER_AGENT = "Mozilla/5.0 (X11; U; Linux x86_64; pl-PL; rv:2.0) Gecko/20110307 Firefox/4.0";
	
	private final static int MAX_RETRIES = 5;
	
	public final static int ERROR_CONNECTING = 10;
	
	public final static int ERROR_NODATA = 11;
	
	public final static int ERROR_NOINTERNET = 12;
	
	/**
	 * Starts at a nonzero value, so getInputStream returns null until openHttpConnection has reset
	 * it.
	 */
	public int ERROR_CODE = 110;
	
	/**
	 * Counts the nested retries of getPage. The attempt that finds the count at the limit resets
	 * it to 0, so a page that always fails gets 6 attempts: the first call and 5 retries.
	 */
	int retries = 0;
	
	public boolean desktopUserAgent = false;
	
	public HttpUtils(boolean useDesktopUseAgent){
		desktopUserAgent = useDesktopUseAgent;
	}
	
	public HttpUtils(){
		
	}
	
	public String getPage(String URL){
		
		InputStream is = null;		
		String ret = null;
		try{
			Log.i("Anuj", "trying");
			is = getInputStream( openHttpConnection(URL) );
			ret = getTextFromStream(is);
			if(ret == null && retries<MAX_RETRIES){
				retries ++;
				try {
					Log.i("Anuj", "waiting for 400ms");
					// Waits 500 ms before the recursive retry; an interrupted sleep is only logged
					// and the retry still runs.
					Thread.sleep(500);
				} catch (Exception e){
					e.printStackTrace();
				}
				
				ret = getPage(URL);
			}
			else{
				retries = 0;
			}			
		}catch (IOException e) {
			e.printStackTrace();
		}		
		return ret;
	}
	
	public Bitmap getBitmap(String URL){
		InputStream is = null;
		Bitmap b = null;
		try{
			is = getInputStream( openHttpConnection(URL) );
			b = BitmapFactory.decodeStream(is);
		}catch(Exception e){
			e.printStackTrace();
		}
		catch (Error e) {
			e.printStackTrace();
		}
		finally{
			try{
				if(is != null){
					is.close();
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		return b;
	}
	
	public String getTextFromStream(InputStream is) throws IOException{
		StringBuilder  str = null;

		if(is != null){			
			try{
				// Reads line by line and ends every line with "\n", so "a\r\nb" becomes "a\nb\n".
				// A failure partway through keeps the text read so far, and the stream is closed
				// in every case.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				str = new StringBuilder();
				String line = null;
				while((line = reader.readLine()) != null){
					str.append(line + "\n");
				}
		
			} catch (Exception e) {
				// keep whatever was read so far
			} catch (Error e) {
				// keep whatever was read so far
			} finally {
				is.close();
			}			
		}		

		// A null stream gives null, not an empty string.
		return str != null?str.toString():null;
	}
	
	public void copy(String url, File f) throws FileNotFoundException, IOException{				
		copy(getInputStream(openHttpConnection(url)), f);
	}
	
	public void copy(InputStream input, File f) throws FileNotFoundException, IOException{
		// Creates the parent folders and the file before writing; the finally block closes both
		// the file and the caller's input stream.
		f.getParentFile().mkdirs();
		f.createNewFile();				
		OutputStream out = new FileOutputStream(f);
		try{
			copy(input, out);
		}finally{
			out.close();
			input.close();
		}
	}
	
	public void copy(InputStream input, OutputStream out) throws IOException{				
		// Copies in 4096-byte chunks until read returns -1, and closes neither stream.
		byte[] buffer = new byte[4096];
		int len = input.read(buffer);
		while (len != -1) {
			out.write(buffer, 0, len);
			len = input.read(buffer);			
		}
	}
	
	public String postData(String URL,HashMap<String, String> values) {	
		String ret = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(URL);            
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            
            // Each map entry becomes one form field; the list's initial capacity of 2 is only a
            // sizing hint.
            Iterator<String> iter = values.keySet().iterator();
            while(iter.hasNext()){
            	String key = iter.next();
                nameValuePairs.add(new BasicNameValuePair(key, values.get(key)));
            }            

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));            
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            // Returns the response body as text, or null if building or executing the request
            // throws.
            ret = EntityUtils.toString(response.getEntity());
            
        } catch (Exception e) {
            e.printStackTrace();
        } 		
		return ret;
	}
	
	public InputStream getInputStream(HttpURLConnection conn){
		InputStream in = null;
		// Skips the request when the preceding openHttpConnection failed.
		if(ERROR_CODE != 0){
			return in;
		}
		try {
		  	int response = conn.getResponseCode();
		  	// Any status other than 200 gives a null stream but leaves ERROR_CODE at 0; only an
		  	// IOException sets ERROR_NODATA.
		  	if(response == HttpURLConnection.HTTP_OK){
		  		in = conn.getInputStream();
		  	}		  	
	   } catch (IOException e) {
		   ERROR_CODE = ERROR_NODATA;
	   } 
	   return in;
	}	
	
	public void useDesktopUserAgent(boolean what){
		desktopUserAgent = what;
	}
	
	HttpURLConnection httpConn = null;
	public HttpURLConnection openHttpConnection(String mUrl) {			
		
		// Reset on every open, so each request starts with no error.
		ERROR_CODE = 0;
		try {
			URL url = new URL(mUrl);
	        try {
				httpConn = (HttpURLConnection) url.openConnection();
		        //set desktop user agent
		        if(desktopUserAgent){
		        	httpConn.setRequestProperty ( "User-Agent", USER_AGENT);
		        }
		        // Follows redirects and uses GET; the User-Agent header is set only in desktop
		        // mode.
		        httpConn.setInstanceFollowRedirects(true);
		        httpConn.setRequestMethod("GET");
		        httpConn.connect();	        
			} catch (IOException e) {
				e.printStackTrace();
				ERROR_CODE = ERROR_CONNECTING;
			}        
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			ERROR_CODE = ERROR_CONNECTING;
		}		
        // The connection also stays in httpConn so that cancelHttp can disconnect it.
        return httpConn;
	}	
	
	public void cancelHttp(){
		// Disconnects only the most recently opened connection, if there is one.
		if(httpConn != null){
			httpConn.disconnect();
		}
	}
	

}
