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
 * <h2>DeleteProject</h2>
 * <p>
 * Use this class if you want to delete a project with a known Id
 * </p>
 */
public class DeleteProject implements IAsyncCaller {
	private LegoHTTPPostHandler handler;
	private IDeleteProject observer;
	private Context context;
	/**
	 * Starts as an empty string rather than null, so a request made without a project id sends an
	 * empty projectId value.
	 */
	private String projectId = "";
	
	/**
	 * <h2>DeleteProject Constructor</h2>
	 * 
	 * @param observer : The obeserver that will be notified of: onDeleteProjectRequestCancelled, onDeleteProjectRequestComplete, onDeleteProjectRequestFailed
	 * @param context : The application context
	 */
	public DeleteProject(IDeleteProject observer, Context context) {
		this.observer = observer;
		this.context = context;
	}
	
	/**
	 * <h2>DeleteProject Constructor</h2>
	 * 
	 * @param observer : The obeserver that will be notified of: onDeleteProjectRequestCancelled, onDeleteProjectRequestComplete, onDeleteProjectRequestFailed
	 * @param context : The application context
	 * @param projectId : The id for the project we want to delete
	 */
	public DeleteProject(IDeleteProject observer, Context context, String projectId) {
		this.observer = observer;
		this.context = context;
		this.setProjectId(projectId);
	}

	public void notifyCallerOnPostExecute(String result) {
		observer.onDeleteProjectRequestComplete(result);
	}

	public void notifyCallerOnConnectionFailure(ConnectionErrors error,
			String message) {
		observer.onDeleteProjectRequestFailed(error, message);
	}

	public void notifyCallerOnRequestCancelled() {
		observer.onDeleteProjectRequestCancelled(true);
	}

	/**
	 * Safe to call before executeRequest; it is ignored while no handler exists.
	 */
	public void cancelRequest() {
		if(this.handler != null){
			this.handler.cancel(true);
		}
	}

	public void executeRequest() {
		List<NameValuePair> postVars = new ArrayList<NameValuePair>();
		// projectId is the only value posted. It is sent even when empty, unlike the optional
		// fields in the list classes.
		postVars.add(new BasicNameValuePair("projectId", this.projectId));
		
		this.handler = new LegoHTTPPostHandler(this, this.context, ProjectlogSettingsProvider.getEnvironmentSettings().DELETE_PROJECT(), postVars);
		// Each call creates a new handler and overwrites the previous one, so cancelRequest
		// reaches only the latest request.
		this.handler.execute();
	}
	
	/**
	 * Set the project id
	 * 
	 * @param projectId : The id for the project we want to delete
	 */
	public void setProjectId(String projectId){
		this.projectId = projectId;
	}

}
