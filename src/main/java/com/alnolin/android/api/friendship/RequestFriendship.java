/*
 * Sends one asynchronous POST that asks for a friendship with the member held in encryptedUserId.
 * executeRequest removes all double quotes from the id, sends it as "friendMemberId" to the
 * REQUEST_FRIENDSHIP endpoint through a new LegoHTTPPostHandler, and keeps that handler so that
 * cancelRequest can stop it. Completion, failure and cancellation come back through the notify
 * methods and go straight to the IRequestFriendship observer.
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

public class RequestFriendship implements IAsyncCaller{
	
	private IRequestFriendship 		observer;
	private LegoHTTPPostHandler 	handler;
	private Context 				context;
	private String 					encryptedUserId;
	
	
	public RequestFriendship(IRequestFriendship observer, Context context){
		this.context = context;
		this.observer = observer;
	}
	
	/**
	 * The userId argument goes into the same field that setEncryptedUserId writes.
	 */
	public RequestFriendship(IRequestFriendship observer, Context context, String userId){
		this.context = context;
		this.observer = observer;
		this.setEncryptedUserId(userId);
	}
	
	
	public void notifyCallerOnPostExecute(String result) {
		
		this.observer.onRequestFriendshipRequestComplete(result);
	}

	public void notifyCallerOnConnectionFailure(ConnectionErrors error, String errorCode) {
		
		this.observer.onRequestFriendshipRequestFailed(error, errorCode);
	}

	public void notifyCallerOnRequestCancelled() {
		
		this.observer.onRequestFriendshipRequestCancelled(true);
	}

	public void cancelRequest(){
		
		if (this.handler != null){
			this.handler.cancel(true);
		}
	}

	/**
	 * Throws NullPointerException if no id was given by the constructor or the setter; each call
	 * replaces the handler that cancelRequest uses.
	 */
	public void executeRequest() {
		
		// For example, "\"x1\"" becomes x1; quotes inside the id are removed as well.
		String encryptedUserIdNoQuotes = encryptedUserId.replace("\"", "");
		
		// Create variable for holding post variable information.
		List<NameValuePair> postVars = new ArrayList<NameValuePair>();
		postVars.add(new BasicNameValuePair("friendMemberId", encryptedUserIdNoQuotes));
				
		// Handler making the actual network call.
		this.handler = new LegoHTTPPostHandler(this, this.context, FriendshipSettingsProvider.getEnvironmentSettings().REQUEST_FRIENDSHIP() , postVars);
		this.handler.execute();		
	}
	
	public void setEncryptedUserId(String encryptedUserId) {
		this.encryptedUserId = encryptedUserId;
	}

}
