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
 * <h2>AddCommentOnProject</h2>
 * <p>
 * Use this class if you want to add a comment for a project with a known Id
 * </p>
 */
public class AddCommentOnProject implements IAsyncCaller {

	private LegoHTTPPostHandler handler;
	private IAddCommentOnProject observer;
	private Context ctx;
	
	private String projectId;
	private String commentText;
	private String lcid;
	
	/**
	 * <h2>AddCommentOnProject Constructor</h2>
	 * 
	 * @param observer : The obeserver that will be notified of: onAddCommentOnProjectRequestCancelled, onAddCommentOnProjectRequestComplete, onAddCommentOnProjectRequestFailed
	 * @param context : The application context
	 */
	public AddCommentOnProject(IAddCommentOnProject observer, Context context) {
		this.observer = observer;
		this.ctx = context;
	}
	
	/**
	 * <h2>AddCommentOnProject Constructor</h2>
	 * 
	 * @param observer : The obeserver that will be notified of: onAddCommentOnProjectRequestCancelled, onAddCommentOnProjectRequestComplete, onAddCommentOnProjectRequestFailed
	 * @param context : The application context
	 * @param projectId : The id for the project we want to comment on
	 * @param commentText : The text for the comment we want to add to the project
	 * @param lcid : The lcid for the language code
	 */
	public AddCommentOnProject(IAddCommentOnProject observer, Context context,
									String projectId, String commentText, String lcid) {
		this.observer = observer;
		this.ctx = context;
		this.setProjectId(projectId);
		this.setCommentText(commentText);
		this.setLcid(lcid);
	}

	public void notifyCallerOnPostExecute(String result) {
		observer.onAddCommentOnProjectRequestComplete(result);
	}

	public void notifyCallerOnConnectionFailure(ConnectionErrors error, String message) {
		observer.onAddCommentOnProjectRequestFailed(error, message);
	}

	/**
	 * Always reports true, since this is only called on cancellation.
	 */
	public void notifyCallerOnRequestCancelled() {
		observer.onAddCommentOnProjectRequestCancelled(true);
	}

	/**
	 * Does nothing if executeRequest was never called. Otherwise it asks the handler to cancel and
	 * allows a running request to be interrupted.
	 */
	public void cancelRequest() {
		if (handler != null)
			handler.cancel(true);
	}

	public void executeRequest() {
		// All three fields are always sent, even when unset. With the two-argument constructor
		// they stay null, because the setters are private and only the full constructor calls
		// them.
		List<NameValuePair> postvars = new ArrayList<NameValuePair>();
		postvars.add(new BasicNameValuePair("projectId", projectId));
		postvars.add(new BasicNameValuePair("commentText", commentText));
		postvars.add(new BasicNameValuePair("lcid", lcid));
		// The endpoint address is read from the current environment settings each time a request
		// starts, so it follows whatever environment is active at that moment.
		this.handler = new LegoHTTPPostHandler(this, this.ctx, ProjectlogSettingsProvider.getEnvironmentSettings().ADD_COMMENT_ON_PROJECT(), postvars);
		// Starts the handler with no arguments. Each call replaces the stored handler, so
		// cancelRequest only reaches the most recent request.
		this.handler.execute(new String[0]);
	}
	
	private void setCommentText(String commentText) {
		this.commentText = commentText;
	}

	private void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	private void setLcid(String lcid) {
		this.lcid = lcid;
	}
}
