/*
 * Uploads a list of files as one multipart/form-data POST on a background AsyncTask thread and
 * hands the response text or an error back to an IAsyncCaller. The constructor stores the request
 * data, and doInBackground builds the URL, streams each file as a part, then reads the body on
 * HTTP 200. Failures are recorded in the error and errorMessage fields rather than thrown. Those
 * fields are later read on the UI thread by onPostExecute or onCancelled, and a set error always
 * takes precedence over the result.
 */
package com.alnolin.android.api.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;

public class LegoHTTPPostMultipartHandler  extends AsyncTask<String, Boolean, String>{
	
	/**
	 * Callback target for the outcome; when null, the result is dropped silently.
	 */
	private IAsyncCaller req;
	private BufferedReader errorReader;
	private BufferedReader input;
	private BufferedOutputStream out = null;
	private List<NameValuePair> urlGetVars;
	private List<ProjectFile> projectFiles;
	private String requestUrl;
	private StringBuilder builder ;
	private HttpURLConnection myconnection;
	private FileInputStream uploadFileReader;
	/**
	 * Stays null on success; onPostExecute and onCancelled branch on it.
	 */
	private ConnectionErrors error;
	private String errorMessage;
	
	/**
	 * The cookie sync manager is created for this context before any background work reads cookies
	 * in doInBackground.
	 */
	public LegoHTTPPostMultipartHandler(IAsyncCaller request, Context context, String requestUrl, List<NameValuePair> urlGetVars, List<ProjectFile> projectFiles) {
		req = null;
		errorReader = null;
		input = null;
		out = null;
		this.urlGetVars = null;
		this.projectFiles = null;
		this.requestUrl = null;
		builder = null;
		myconnection = null;
		uploadFileReader = null;
		error = null;
		errorMessage = "";
		
		req = request;
		CookieSyncManager.createInstance(context);
		this.urlGetVars = urlGetVars;
		this.projectFiles = projectFiles;
		this.requestUrl = requestUrl;
	}

	@Override
	protected String doInBackground(String... params) {
		String retVal = "";
		try {
			// Below API level 8, HTTP keep-alive is switched off for the whole process through the
			// system property.
			if (Build.VERSION.SDK_INT < 8) {
				System.setProperty("http.keepAlive", "false");
			}

			// Multipart boundary: each part opens with "--delimiter", and the body closes with
			// "--delimiter--".
			String delimiter = "--delimiter";
				
			if(!this.requestUrl.endsWith("?"))
				this.requestUrl += "?";
	
			this.requestUrl += URLEncodedUtils.format(this.urlGetVars, "UTF-8");
			URL url = new URL(this.requestUrl);
			myconnection = (HttpURLConnection) url.openConnection();
			myconnection.setDoOutput(true);
			myconnection.setDoInput(true);
			myconnection.setUseCaches(false);
			// Chunked streaming sends the body as it is written instead of buffering every file to
			// learn a Content-Length.
			myconnection.setChunkedStreamingMode(4096);
			myconnection.setConnectTimeout(CoreSettings.TIME_OUT_CONNECTION);
			myconnection.setReadTimeout(CoreSettings.TIME_OUT_SOCKET);
			myconnection.setRequestMethod("POST");
			myconnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+delimiter);
			// Sends the cookies that CookieManager holds for the core domain, so the upload rides
			// on the existing session.
			myconnection.setRequestProperty("cookie", CookieManager.getInstance().getCookie(CoreSettingsProvider.getEnvironmentSettings().LEGO_DOMAIN_URL()));

			out = new BufferedOutputStream(
					new DataOutputStream(myconnection.getOutputStream()),8192);
			for(int i=0;i<this.projectFiles.size(); i++){
				ProjectFile file = this.projectFiles.get(i);
					
				// Parts are named by list position, so the first file is field "images0", the
				// second "images1".
				String msg = "--"+delimiter+
					"\r\n"+"Content-Disposition: form-data;name=\"images"+(i)+"\";filename=\""+file.getFilename()+"\""+
					"\r\n"+"Content-Type:"+file.getContenttype()+"\r\n"+
					"\r\n";
					
				out.write(msg.getBytes());
				uploadFileReader = new FileInputStream(file.getFiledata());
				int av = 4096;
				// Copy the file in chunks of at most 4096 bytes until nothing is left or the task is cancelled
				do {
					av = uploadFileReader.available();
					if(av >0){
						if(av>=4096){
							byte[] buffer = new byte[4096];
							uploadFileReader.read(buffer);
							out.write(buffer);
							out.flush();
						} else {
							byte[] buffer = new byte[av];
							uploadFileReader.read(buffer);
							out.write(buffer);
							out.flush();
						}
					}
						
					if(this.isCancelled()) {
						myconnection.disconnect();
						// Returning here still runs the finally block, which releases the streams
						// and the connection.
						return retVal;
					}
				} while(av >0);
				// Line break that ends this part's data before the next boundary.
				out.write("\r\n".getBytes());
			}
			
				
			if(uploadFileReader != null) {
				uploadFileReader.close();
				uploadFileReader = null;
			}

			out.write(("--"+delimiter+"--\r\n").getBytes());
			out.flush();
			if(out != null) {
				out.close();
			}
			// Calling getResponseCode completes the request; network failures from here on land in
			// the IOException handler.
			int responseCode = myconnection.getResponseCode();

			if(responseCode  == 200){
				if (myconnection.getInputStream() != null)
				{
					input = new BufferedReader(new InputStreamReader(myconnection.getInputStream()), 8192);
					builder = new StringBuilder();
					String tmp;
					while((tmp = input.readLine())!=null)
					{
						if (this.isCancelled())
						{
							// A cancel during reading throws away the partial text, so an empty
							// string is returned.
							builder = new StringBuilder();
							break;
						}
						builder.append(tmp);
					}
					if (input != null)
						input.close();
					retVal = builder.toString();
				}
			} 
			else 
			{
				error = ConnectionErrors.ResponseError;
				errorMessage = "ResponseCode: "+myconnection.getResponseCode()+" - Response Message: "+myconnection.getResponseMessage();
			}

		}  
		catch (MalformedURLException mue) { 
			error = ConnectionErrors.HttpConnectionTimeout;
			errorMessage = mue.getLocalizedMessage();
		} 
		catch (SocketTimeoutException ste) {
			error = ConnectionErrors.SocketTimeout;
			errorMessage = ste.getMessage();

		}
		catch (ConnectTimeoutException cte)
		{
			error = ConnectionErrors.HttpConnectionTimeout;
			errorMessage = cte.getMessage();
		}
		catch (IOException ioe) {
			
			// On an I/O failure the server's error body is drained if one exists; a cancel
			// mid-read disconnects and drops it.
			if (myconnection.getErrorStream() != null)
			{
				errorReader = new BufferedReader(new InputStreamReader(myconnection.getErrorStream()), 8192);
				builder = new StringBuilder();
				try
				{
				String tmp;
				while((tmp = errorReader.readLine())!=null)
				{
					if (this.isCancelled())
					{
						if (myconnection != null)
							myconnection.disconnect();
						builder = new StringBuilder();
						break;
					}
					builder.append(tmp);
				}
				}
				catch (IOException e)
				{
					error = ConnectionErrors.ResponseError;
					errorMessage = e.getMessage();
				}
				finally
				{
					try
					{
						if (errorReader != null)
							errorReader.close();
					}
					catch (IOException e){}
				}
			}
			// Always ends as ResponseError with the original exception's message, replacing
			// anything set while reading the error body.
			error = ConnectionErrors.ResponseError;
			errorMessage = ioe.getMessage();
			ioe.printStackTrace();
		} 
		finally 
		{
			// Runs on every exit path, including the cancel return, and nulls each resource so
			// none is closed twice.
			try 
			{
				if (uploadFileReader != null) {
					uploadFileReader.close();
					uploadFileReader = null;
				}
				if (out != null) {
					out.close();
					out = null;
				}
				if (builder != null)
					builder = null;
				if (input != null) {
					input.close();
					input = null;
				}
				if(myconnection != null)
				{
					myconnection.disconnect();
					myconnection = null;
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		return retVal;
	}
	
	/**
	 * AsyncTask calls this on the UI thread only when the task was not cancelled.
	 */
	@Override
	protected void onPostExecute(String result){
		
		if(req != null)
			if (error != null)
				req.notifyCallerOnConnectionFailure(error, errorMessage);
			else
				req.notifyCallerOnPostExecute(result);
	}
	
	/**
	 * Called instead of onPostExecute after cancel(); an error recorded before the cancel is still
	 * reported as a failure.
	 */
	@Override
	protected void onCancelled() 
	{
		super.onCancelled();
		if (req!=null)
			if (error != null)
				req.notifyCallerOnConnectionFailure(error, errorMessage);
			else
				req.notifyCallerOnRequestCancelled();
	}

}
