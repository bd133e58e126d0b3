package com.alnolin.android.api.projectlog;

import android.content.Context;

import com.alnolin.android.api.core.ConnectionErrors;
import com.alnolin.android.api.core.IAsyncCaller;
import com.alnolin.android.api.core.LegoHTTPPostHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * <h2>ListModeratorsLikes</h2>
 * <p>
 * Use this class if you want to return a list of projects moderators like
 * </p>
 */
public class ListModeratorsLikes implements IAsyncCaller {
	
	/**
	 * These have no default and stay null unless set. Both are always posted, because
	 * executeRequest adds them unconditionally.
	 */
	private String from;
	private String to;
	private LegoHTTPPostHandler handler;
	private IListModeratorsLikes observer;
	private Context context;

	/**
	 * <h2>ListModeratorsLikes Constructor</h2>
	 * 
	 * @param observer : The obeserver that will be notified of: onListModeratorsLikesRequestCancelled, onListModeratorsLikesRequestComplete, onListModeratorsLikesRequestFailed
	 * @param context : The application context
	 */
	public ListModeratorsLikes(IListModeratorsLikes observer, Context context) {
		this.observer = observer;
		this.context = context;
	}

	/**
	 * <h2>ListModeratorsLikes Constructor</h2>
	 * 
	 * @param observer : The obeserver that will be notified of: onListModeratorsLikesRequestCancelled, onListModeratorsLikesRequestComplete, onListModeratorsLikesRequestFailed
	 * @param context : The application context
	 * @param fromTime : The start time
	 * @param toTime : The end time
	 */	
	public ListModeratorsLikes(IListModeratorsLikes observer, Context context,
										String fromTime, String toTime) {
		this.observer = observer;
		this.context = context;
		this.setFrom(fromTime);
		this.setTo(toTime);
	}

	public void notifyCallerOnPostExecute(String result) {
		this.observer.onListModeratorsLikesRequestComplete(result);
	}

	public void notifyCallerOnConnectionFailure(ConnectionErrors error,	String message) {
		this.observer.onListModeratorsLikesRequestFailed(error, message);
	}

	public void notifyCallerOnRequestCancelled() {
		this.observer.onListModeratorsLikesRequestCancelled(true);
	}

	/**
	 * Cancels only the most recent handler, and is ignored before any request has been made.
	 */
	public void cancelRequest() {
		if(this.handler != null){
			this.handler.cancel(true);
		}
	}

	public void executeRequest() {
		List<NameValuePair> postVars = new ArrayList<NameValuePair>();
		// from and to are passed through as strings with no parsing or range check, so the caller
		// must supply them in the format the server accepts.
		postVars.add(new BasicNameValuePair("from", from));
		postVars.add(new BasicNameValuePair("to", to));
		// The endpoint comes from the environment settings when the request starts. Later setFrom
		// or setTo calls affect only the next request.
		this.handler = new LegoHTTPPostHandler(this, this.context, ProjectlogSettingsProvider.getEnvironmentSettings().LIST_MODERATORS_LIKES(), postVars);
		this.handler.execute();
	}
	
	/**
	 * Set the start time
	 * @param from : The start time
	 */
	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Set the end time
	 * @param to : The end time
	 */	
	public void setTo(String to) {
		this.to = to;
	}
}
