package com.alnolin.android.api.projectlog;

import android.content.Context;
import android.os.AsyncTask;

import com.alnolin.android.api.core.ConnectionErrors;
import com.alnolin.android.api.core.IAsyncCaller;
import com.alnolin.android.api.core.LegoHTTPGetHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * <h2>GetUserAvatar</h2>
 * <p>
 * Use this class if you want to retrieve the logged in user's avatar image
 * </p>
 */
public class GetUserAvatar implements IAsyncCaller {

	private LegoHTTPGetHandler handler;
	private IGetUserAvatar observer;
	private Context ctx;
	
	/**
	 * <h2>GetUserAvatar Constructor</h2>
	 * 
	 * @param observer : The obeserver that will be notified of: onUserAvatarRequestCancelled, onUserAvatarRetrieved and onUserAvatarRequestFailed
	 * @param context : The application context
	 */
	public GetUserAvatar(IGetUserAvatar observer, Context context) {
		this.observer = observer;
		this.ctx = context;
	}

	public void notifyCallerOnPostExecute(String result) {
		observer.onUserAvatarRetrieved(result);
	}

	public void notifyCallerOnConnectionFailure(ConnectionErrors error, String message) {
		// Only the error kind reaches the observer. The message is not passed on, because
		// IGetUserAvatar has no parameter for it.
		observer.onUserAvatarRequestFailed(error);
	}

	public void notifyCallerOnRequestCancelled() {
		observer.onUserAvatarRequestCancelled(true);
	}

	public void cancelRequest() {
		// Cancels only a handler that has not finished. A handler that has already finished is
		// left alone.
		if(this.handler != null && (this.handler.getStatus() == AsyncTask.Status.RUNNING || this.handler.getStatus() == AsyncTask.Status.PENDING))
			this.handler.cancel(true);
	}

	public void executeRequest() {
		// This is a GET with no parameters, so an empty raw list is passed to satisfy the
		// handler's constructor.
		List postVars = new ArrayList();
		this.handler = new LegoHTTPGetHandler(this, this.ctx, ProjectlogSettingsProvider.getEnvironmentSettings().GET_USER_AVATAR(), postVars);
		this.handler.execute(new String[0]);
	}
}
