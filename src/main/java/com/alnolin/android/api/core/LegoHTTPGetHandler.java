/*
 * Runs a GET on a background thread. It appends the URL-encoded query vars to the request URL,
 * sends the cookies stored for the environment's domain, and reads a 200 response body into one
 * string. Failures are recorded in error and errorMessage rather than thrown. onPostExecute, on
 * the UI thread, then reports either that error or the body to the IAsyncCaller. If the task is
 * cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the caller hears only of the
 * cancellation. The stream and client fields exist so the finally block can release whatever was
 * opened.
 */
package com.alnolin.android.api.core;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 
 * Connection/Request-Provider for executing GET Request to the backend service.
 *
 */
public class LegoHTTPGetHandler extends AsyncTask <String, Boolean, String> {
	private IAsyncCaller req = null;
	
	private String requestUrl = null;
	private List<NameValuePair> urlGetVars = null;
	
	/**
	 * Null means success; it is set in doInBackground and read in onPostExecute to choose which
	 * callback runs.
	 */
	private ConnectionErrors error = null;
	private String errorMessage;
	
	private BufferedReader reader;
	private InputStream inStream;
	private StringBuilder builder;
	private HttpEntity entity;
	private HttpResponse httpResponse;
	private HttpClient httpClient;
	private HttpGet httpGet;
	private HttpParams httpParameters;

	
	public LegoHTTPGetHandler(IAsyncCaller request, Context c, String requestUrl, List<NameValuePair> urlGetVars){
		this.req = request;
		this.requestUrl = requestUrl;
		this.urlGetVars = urlGetVars;
		
		// Initialises cookie sync for this context before CookieManager is queried in
		// doInBackground.
		CookieSyncManager.createInstance(c);
		
	}

	@Override
	protected String doInBackground(String... params) {
		// Returned as-is when the response has no entity or a failure occurred, so onPostExecute
		// then receives an empty string.
		String retVal = "";
		String res = null;
		
		//create connectionUrl with Parameters
		if(!this.requestUrl.endsWith("?")){
			this.requestUrl += "?";
		}
		this.requestUrl += URLEncodedUtils.format(this.urlGetVars, "UTF-8");
		
		try {
			this.httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(this.httpParameters, CoreSettings.TIME_OUT_CONNECTION);
			HttpConnectionParams.setSoTimeout(this.httpParameters, CoreSettings.TIME_OUT_SOCKET);
			
			httpClient = new DefaultHttpClient(this.httpParameters);
			httpGet = new HttpGet(this.requestUrl);
			
			CookieManager cookieManager = CookieManager.getInstance();
			// Cookies set for the environment domain, not for requestUrl's host, are the ones sent
			// with the request.
			String cookie = cookieManager.getCookie(CoreSettingsProvider.getEnvironmentSettings().LEGO_DOMAIN_URL());
			
			httpGet.addHeader("cookie", cookie);			
			httpResponse = httpClient.execute(httpGet);
			
			// Any status other than 200, including other 2xx codes, is treated as a ResponseError
			// with the status line as the message.
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				entity = httpResponse.getEntity();
				if(entity != null){
					
					this.inStream = entity.getContent();
					
		            this.builder = new StringBuilder();
		            this.reader = new BufferedReader(new InputStreamReader(this.inStream), 8192);
		            String line = null;
		            
		            // readLine strips line breaks, so a multi-line body comes back joined into one
		            // line; cancellation is checked once per line.
		            while ((line = this.reader.readLine()) != null) {
		                if (!this.isCancelled()) {
		                	this.builder.append(line);
		                }else {
		                	// cancelled: drop what was read so far
		                	this.httpGet.abort();
		                	this.builder = new StringBuilder();
		                	break;
		                }
		            }
		            
		            res = this.builder.toString();
		            retVal = res;
		        }
			}else {
				this.error = ConnectionErrors.ResponseError;
				this.errorMessage = "ResponseCode: " + httpResponse.getStatusLine();
			}
	        
	        
		}catch(MalformedURLException e) {
			this.error = ConnectionErrors.HttpConnectionTimeout;
			this.errorMessage = "requested url malformed!";
    		e.printStackTrace();
        }catch (ClientProtocolException e) {
        	this.error = ConnectionErrors.ResponseError;
        	this.errorMessage = e.getMessage();
        }catch (SocketTimeoutException e) {
        	this.error = ConnectionErrors.SocketTimeout;
        	this.errorMessage = e.getMessage();
        }catch (ConnectTimeoutException e) {
        	this.error = ConnectionErrors.HttpConnectionTimeout;
        	this.errorMessage = e.getMessage();
        } catch (IOException e) {
			this.error = ConnectionErrors.ResponseError;
			this.errorMessage = e.getMessage();
		}finally {
            // Runs on success and failure alike, and nulling the fields lets a later run start
            // clean. An IOException from close is only printed and does not change error.
            try {
            	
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
            		// consumeContent finishes reading the entity so its connection can be
            		// released.
            		this.entity.consumeContent();
            		this.entity = null;
            	}
            	if(this.httpResponse != null) {
            		this.httpResponse = null;
            	}
            	if(this.httpClient != null) {
            		this.httpClient = null;
            	}
            	if(this.httpGet != null) {
            		this.httpGet = null;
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
	
	/**
	 * Called on the UI thread, in place of onPostExecute, once doInBackground returns after a
	 * cancel.
	 */
	@Override
    protected void onCancelled() {
         super.onCancelled();
         this.req.notifyCallerOnRequestCancelled();
    }

	@Override
	protected void onPostExecute(String result) {
		// Does nothing when no caller was given.
		if(this.req != null){
			if(this.error != null) {
				this.req.notifyCallerOnConnectionFailure(this.error, this.errorMessage);
			}else {
				this.req.notifyCallerOnPostExecute(result);
			}
		}
	}
	
	

}
