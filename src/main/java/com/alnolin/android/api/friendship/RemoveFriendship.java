/*
 * Sends one asynchronous POST that removes the friendship with the member whose id is held in
 * encryptedUserId. executeRequest strips quotes from the id and posts it as "friendMemberId" to
 * the REMOVE_FRIENDSHIP endpoint through a LegoHTTPPostHandler. That handler reports back through
 * the notify methods, which forward to the IRemoveFriendship observer. cancelRequest reaches the
 * request through the same handler field.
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

public class RemoveFriendship implements IAsyncCaller{
	
	private IRemoveFriendship 			observer;
	private LegoHTTPPostHandler 	handler;
	private Context 				context;
	private String 					encryptedUserId;
		
	public RemoveFriendship(IRemoveFriendship observer, Context context){
		this.observer	= observer;
		this.context	= context;
	}
	
	public RemoveFriendship(IRemoveFriendship observer, Context context, String encryptedUserId){
		this.observer	= observer;
		this.context	= context;	
		this.setEncryptedUserId(encryptedUserId);
	}
	
	
	public void notifyCallerOnPostExecute(String result) {
		this.observer.onRemoveFriendshipRequestComplete(result);		
	}

	public void notifyCallerOnConnectionFailure(ConnectionErrors error, String errorCode) {
		this.observer.onRemoveFriendshipRequestFailed(error, errorCode);
	}

	public void notifyCallerOnRequestCancelled() {
		this.observer.onRemoveFriendshipRequestCancelled(true);
	}

	public void cancelRequest(){
		if (this.handler != null){
			this.handler.cancel(true);
		}
	}

	/**
	 * A non-null id must be set first, through the three-argument constructor or the setter;
	 * otherwise replace throws NullPointerException.
	 */
	public void executeRequest(){
		
		// Removes every double quote anywhere in the id, so an id given as "\"abc\"" is posted as
		// abc.
		String encryptedUserIdNoQuotes = encryptedUserId.replace("\"", "");
		
		// Create variable for holding post variable information.
		List<NameValuePair> postVars = new ArrayList<NameValuePair>();
		postVars.add(new BasicNameValuePair("friendMemberId", encryptedUserIdNoQuotes));
				
		// Handler making the actual network call.
		this.handler = new LegoHTTPPostHandler(this, this.context, FriendshipSettingsProvider.getEnvironmentSettings().REMOVE_FRIENDSHIP(), postVars);
		this.handler.execute();		
	}
	
	public void setEncryptedUserId(String encryptedUserId) {
		this.encryptedUserId = encryptedUserId;
	}

}
