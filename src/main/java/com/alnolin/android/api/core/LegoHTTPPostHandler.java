/*
 * Sends the given name-value pairs as a UTF-8 URL-encoded form POST on a background thread, with
 * the cookies stored for the environment's domain attached, and reads a 200 response body into one
 * string. Errors are stored in error and errorMessage instead of thrown. onPostExecute, on the UI
 * thread, passes either the error or the body to the IAsyncCaller, and a cancelled task reports
 * through onCancelled instead. Timeouts come from CoreSettings as they are when the task runs.
 */
package com.alnolin.android.api.core;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 
 * Connection/Request-Provider for executing POST Request to the backend service.
 *
 */
public class LegoHTTPPostHandler extends AsyncTask <String, Boolean, String> {
	private IAsyncCaller req= null;
	
	private String requestUrl = null;
	private List<NameValuePair> urlPostVars= null;
	
	/**
	 * Null means success; it chooses between the failure and result callbacks in onPostExecute.
	 */
	private ConnectionErrors error;
	private String errorMessage;
	
	private HttpResponse response;
	private HttpEntity entity;
	private ByteArrayOutputStream outstream;
	private InputStream inStream;
	private BufferedReader reader;
	private HttpClient httpClient;
	private HttpPost httpPost;
	private UrlEncodedFormEntity formdata;
	private StringBuilder builder;
	private HttpParams httpParameters;
	
	
	
	public LegoHTTPPostHandler(IAsyncCaller request, Context c, String requestUrl, List<NameValuePair> postVars){
		this.req = request;
		this.requestUrl = requestUrl;
		this.urlPostVars = postVars;
		
		
		// Initialises cookie sync for this context ahead of the CookieManager lookup in
		// doInBackground.
		CookieSyncManager.createInstance(c);
	}

	@Override
	protected String doInBackground(String... params) {
		// Returned unchanged when the status is not 200, the entity is null or an exception
		// occurred.
		String retVal = "";
		
		this.httpParameters = new BasicHttpParams();
		// With both set to the default 60000, connecting and each wait for data may take up to 60
		// seconds before the matching timeout exception.
		HttpConnectionParams.setConnectionTimeout(this.httpParameters, CoreSettings.TIME_OUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(this.httpParameters, CoreSettings.TIME_OUT_SOCKET);
		
		this.httpClient = new DefaultHttpClient(this.httpParameters);
		
		try {
			this.httpPost = new HttpPost(this.requestUrl);
			
			CookieManager cookieManager = CookieManager.getInstance();
			// The cookie is read for the environment domain, whatever host requestUrl points to.
			String cookie = cookieManager.getCookie(CoreSettingsProvider.getEnvironmentSettings().LEGO_DOMAIN_URL());
			
			this.httpPost.addHeader("cookie", cookie);
			
			// Encodes the pairs as UTF-8, for example challengeId=7 and completionTime=12:30
			// become challengeId=7&completionTime=12%3A30.
			this.formdata = new UrlEncodedFormEntity(this.urlPostVars, "UTF-8");
			
			this.httpPost.setEntity(this.formdata);
			
			this.response = this.httpClient.execute(this.httpPost);
		
			// Only 200 counts as success; any other status, for example 201 or 500, is stored as a
			// ResponseError with the status line as the message.
			if (this.response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				this.entity = this.response.getEntity();
		
				if(entity != null){
					this.inStream = entity.getContent();
					
					this.builder = new StringBuilder();
					this.reader = new BufferedReader(new InputStreamReader(this.inStream), 8192); //0x2000
					
					
					String line = null;
					String res = null;
					
					// readLine drops line breaks, so the body is returned as one joined line;
					// cancellation is checked before each line is appended.
					do {
						line = reader.readLine();
	                    if (line != null) {
	                        if (!this.isCancelled()) {
	                        	this.builder.append(line);
	                        } else {
	                        	// cancelled: keep what was read so far
	                        	this.httpPost.abort();
	                        	break;
	                        }
	                    }
	                } while (line != null);

		            
		            // After a cancel this holds the lines read so far, but AsyncTask then calls
		            // onCancelled rather than onPostExecute, so the caller never receives it.
		            res = this.builder.toString();
		            retVal = res;
                }
            } else {
            	this.error = ConnectionErrors.ResponseError;
            	this.errorMessage = "ResponseCode: " + this.response.getStatusLine();
            }
	            
        } catch(MalformedURLException e) {
        	this.error = ConnectionErrors.HttpConnectionTimeout;
			this.errorMessage = "requested url malformed!";
    		e.printStackTrace();
        } catch (SocketTimeoutException e) {
        	this.error = ConnectionErrors.SocketTimeout;
			this.errorMessage = e.getMessage();
        } catch (ConnectTimeoutException e) {
        	this.error = ConnectionErrors.HttpConnectionTimeout;
			this.errorMessage = e.getMessage();
        } catch (IOException e) {
        	this.error = ConnectionErrors.ResponseError;
			this.errorMessage = e.getMessage();
        } finally {
            // Runs on every outcome. Closing or consuming may throw IOException, which is printed
            // and leaves error as it was, and nulling the fields drops references to the finished
            // request.
            try {
            	if(this.outstream != null) {
            		this.outstream.close();
            		this.outstream = null;
            	}
            	if(this.reader != null) {
            		this.reader.close();
            		this.reader = null;
            	}
            	if(this.inStream != null) {
            		this.inStream.close();
            		this.inStream = null;
            	}
            	if(this.builder != null) {
            		this.builder = null;
            	}
            	if(this.entity != null) {
            		// Finishes reading the entity so the underlying connection can be released.
            		this.entity.consumeContent();
            		this.entity = null;
            	}
            	if(this.response != null) {
            		this.response = null;
            	}
            	if(this.httpClient != null) {
            		this.httpClient = null;
            	}
            	if(this.httpPost != null) {
            		this.httpPost = null;
            	}
            	if(this.httpParameters != null) {
            		this.httpParameters = null;
            	}
            } catch (IOException e) {
                e.printStackTrace();
            }
       }
       return retVal;
	}
	
	@Override
    protected void onCancelled() {
         super.onCancelled();
         
         // Callbacks are skipped when the handler was built without a caller.
         if(this.req != null){
        	 this.req.notifyCallerOnRequestCancelled();
         }
    }

	@Override
	protected void onPostExecute(String result) {
		if(this.req != null){
			if(error != null) {
				this.req.notifyCallerOnConnectionFailure(error, this.errorMessage);
			}else {
				this.req.notifyCallerOnPostExecute(result);
			}
		}
	}
	
	

}
