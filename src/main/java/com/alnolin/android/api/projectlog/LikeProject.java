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
 * <h2>LikeProject</h2>
 * <p>
 * Use this class if you want to like a project with a known Id
 * </p>
 */
public class LikeProject implements IAsyncCaller {

	private LegoHTTPPostHandler handler;
	private ILikeProject observer;
	private Context ctx;

	/**
	 * Stays null until it is set through the constructor or setProjectId, and is posted as is.
	 */
	private String projectId;

	/**
	 * <h2>LikeProject Constructor</h2>
	 * 
	 * @param observer : The obeserver that will be notified of: onLikeProjectRequestCancelled, onLikeProjectRequestComplete, onLikeProjectRequestFailed
	 * @param context : The application context
	 */
	public LikeProject(ILikeProject observer, Context context) {
		this.observer = observer;
		this.ctx = context;
	}
	
	/**
	 * <h2>LikeProject Constructor</h2>
	 * 
	 * @param observer : The obeserver that will be notified of: onLikeProjectRequestCancelled, onLikeProjectRequestComplete, onLikeProjectRequestFailed
	 * @param context : The application context
	 * @param projectId : The id for the project we want to like
	 */
	public LikeProject(ILikeProject observer, Context context, String projectId) {
		this.observer = observer;
		this.ctx = context;
		this.setProjectId(projectId);

	}

	public void notifyCallerOnPostExecute(String result) {
		observer.onLikeProjectRequestComplete(result);
	}

	public void notifyCallerOnConnectionFailure(ConnectionErrors error, String message) {
		observer.onLikeProjectRequestFailed(error, message);
	}

	public void notifyCallerOnRequestCancelled() {
		observer.onLikeProjectRequestCancelled(true);
	}

	/**
	 * Calling this before executeRequest is a no-op.
	 */
	public void cancelRequest() {
		if (handler != null)
			handler.cancel(true);
	}

	public void executeRequest() {
		List<NameValuePair> postVars = new ArrayList<NameValuePair>();
		// projectId is the single parameter and is always included, whatever its value.
		postVars.add(new BasicNameValuePair("projectId", projectId));
		// The endpoint is looked up when the request starts. Each call replaces the handler, so
		// cancelRequest cancels only the newest request.
		this.handler = new LegoHTTPPostHandler(this, this.ctx, ProjectlogSettingsProvider.getEnvironmentSettings().LIKE_PROJECT(), postVars);
		this.handler.execute(new String[0]);
	}

	/**
	 * Set the project id
	 * 
	 * @param projectId : The id for the project we want to like
	 */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
}
