/*
 * Sends one asynchronous POST that looks up a user by username. executeRequest puts the username
 * into a single "username" form field and starts a LegoHTTPPostHandler against the GET_USER_ID
 * endpoint. The handler then reports back through the three IAsyncCaller notify methods, and each
 * of them passes its arguments unchanged to the IGetUserId observer. The handler field is shared
 * by executeRequest and cancelRequest.
 */
package com.alnolin.android.api.friendship;

import android.content.Context;

import com.alnolin.android.api.core.ConnectionErrors;
import com.alnolin.android.api.core.IAsyncCaller;
import com.alnolin.android.api.core.LegoHTTPPostHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetUserId implements IAsyncCaller{
	
	private IGetUserId 				observer;
	private LegoHTTPPostHandler 	handler;
	private Context 				context;

	/**
	 * Starts empty, so executing before a username is set posts an empty value instead of
	 * throwing.
	 */
	private String 					username = "";
	
	public GetUserId(IGetUserId observer, Context context){
		this.observer	= observer;
		this.context	= context;
	}
	
	public GetUserId(IGetUserId observer, Context context, String username){
		this.observer	= observer;
		this.context	= context;	
		this.setUsername(username);
	}
	
	
	public void notifyCallerOnPostExecute(String result) {
		this.observer.onGetUserIdRequestComplete(result);		
	}

	public void notifyCallerOnConnectionFailure(ConnectionErrors error, String errorCode) {
		this.observer.onGetUserIdRequestFailed(error, errorCode);
	}

	public void notifyCallerOnRequestCancelled() {
		this.observer.onGetUserIdRequestCancelled(true);
	}

	/**
	 * Does nothing before the first executeRequest; after several executes, only the most recent
	 * handler can be cancelled.
	 */
	public void cancelRequest(){
		if (this.handler != null){
			this.handler.cancel(true);
		}
	}

	public void executeRequest(){
		// Create variable for holding post variable information.
		List<NameValuePair> postVars = new ArrayList<NameValuePair>();
		postVars.add(new BasicNameValuePair("username", this.username));
				
		// Handler making the actual network call.
		this.handler = new LegoHTTPPostHandler(this, this.context, FriendshipSettingsProvider.getEnvironmentSettings().GET_USER_ID() , postVars);
		this.handler.execute();		
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
