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
 * <h2>GetCommentsOnProject</h2>
 * <p>
 * Use this class if you want to retrieve comments for a project with a known Id
 * </p>
 */
public class GetCommentsOnProject implements IAsyncCaller {

	private LegoHTTPPostHandler handler;
	private IGetCommentsOnProject observer;
	private Context ctx;

	/**
	 * Unlike the paging fields this has no default. It stays null until set and is posted
	 * regardless.
	 */
	private String projectId;
	/**
	 * An empty string means "not set". pageNumber and pageSize are left out of the request while
	 * empty, so the server's defaults apply.
	 */
	private String pageNumber = "";
	private String pageSize = "";

	/**
	 * <h2>GetCommentsOnProject Constructor</h2>
	 * 
	 * @param observer : The obeserver that will be notified of: onGetCommentsOnProjectRequestCancelled, onGetCommentsOnProjectRequestComplete, onGetCommentsOnProjectRequestFailed
	 * @param context : The application context
	 */
	public GetCommentsOnProject(IGetCommentsOnProject observer, Context context) {
		this.observer = observer;
		this.ctx = context;
	}

	/**
	 * <h2>GetCommentsOnProject Constructor</h2>
	 * 
	 * @param observer : The obeserver that will be notified of: onGetCommentsOnProjectRequestCancelled, onGetCommentsOnProjectRequestComplete, onGetCommentsOnProjectRequestFailed
	 * @param context : The application context
	 * @param projectId : The id for the project owning the comments
	 * @param pageNumber : The page number
	 * @param pageSize : The page size
	 */
	public GetCommentsOnProject(IGetCommentsOnProject observer, Context context,
									String projectId, String pageNumber, String pageSize) {
		this.observer = observer;
		this.ctx = context;
		this.setProjectId(projectId);
		this.setPageNumber(pageNumber);
		this.setPageSize(pageSize);
	}

	public void notifyCallerOnPostExecute(String result) {
		observer.onGetCommentsOnProjectRequestComplete(result);
	}

	public void notifyCallerOnConnectionFailure(ConnectionErrors error, String message) {
		observer.onGetCommentsOnProjectRequestFailed(error, message);
	}

	public void notifyCallerOnRequestCancelled() {
		observer.onGetCommentsOnProjectRequestCancelled(true);
	}

	/**
	 * Cancels only the handler from the last executeRequest call.
	 */
	public void cancelRequest() {
		if (handler != null)
			handler.cancel(true);
	}

	public void executeRequest() {
		List<NameValuePair> postVars = new ArrayList<NameValuePair>();
		postVars.add(new BasicNameValuePair("projectId", projectId));
		// Only the exact empty string is skipped; null still gets posted. For example,
		// setPageNumber("2") with pageSize left at "" sends projectId and pageNumber=2 only.
		if (!"".equals(pageNumber)) {
			postVars.add(new BasicNameValuePair("pageNumber", pageNumber));
		}
		if(!"".equals(pageSize)){
			postVars.add(new BasicNameValuePair("pageSize", pageSize));
		}
		// Setters called after this point do not affect the request already built, because
		// postVars is copied into the handler here.
		this.handler = new LegoHTTPPostHandler(this, this.ctx, ProjectlogSettingsProvider.getEnvironmentSettings().GET_PROJECT_COMMENTS(), postVars);
		this.handler.execute(new String[0]);
	}
	
	/**
	 * Set the page number
	 * @param pageNumber : The page number
	 */
	public void setPageNumber(String pageNumber) {
		this.pageNumber = pageNumber;
	}
	
	/**
	 * Set the project id
	 * 
	 * @param projectId : The id for the project owning the comments
	 */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	
	/**
	 * Set the page size
	 * @param pageSize : The page size
	 */	
	public void setPageSize(String pageSize){
		this.pageSize = pageSize;
	}
}
