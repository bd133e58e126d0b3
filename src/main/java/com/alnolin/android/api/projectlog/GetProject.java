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
 * <h2>GetProject</h2>
 * <p>
 * Use this class if you want to retrieve a specific project
 * </p>
 */
public class GetProject implements IAsyncCaller {

	private LegoHTTPPostHandler handler;
	private IGetProject observer;
	private Context ctx;

	private String projectId;
	/**
	 * An empty string marks each of these options as unset, so it is not sent.
	 */
	private String sort = "";
	private String searchType = "";
	private String searchNeedle = "";

	/**
	 * <h2>GetProject Constructor</h2>
	 * 
	 * @param observer : The obeserver that will be notified of: onGetProjectRequestCancelled, onGetProjectRequestComplete, onGetProjectRequestFailed
	 * @param context : The application context
	 */
	public GetProject(IGetProject observer, Context context) {
		this.observer = observer;
		this.ctx = context;
	}

	/**
	 * <h2>GetProject Constructor</h2>
	 * 
	 * @param observer : The obeserver that will be notified of: onGetProjectRequestCancelled, onGetProjectRequestComplete, onGetProjectRequestFailed
	 * @param context : The application context
	 * @param projectId : The id for the project we want to retrieve
	 * @param sort : The sort option
	 * @param searchType : The search type
	 * @param searchNeedle : The search needle
	 */
	public GetProject(IGetProject observer, Context context,
									String projectId, String sort, String searchType, String searchNeedle) {
		this.observer = observer;
		this.ctx = context;
		this.setProjectId(projectId);
		// Setter order does not matter here; each setter assigns an independent field.
		this.setSearchType(searchType);
		this.setSort(sort);
		this.setSearchNeedle(searchNeedle);
	}

	public void notifyCallerOnPostExecute(String result) {
		observer.onGetProjectRequestComplete(result);
	}

	public void notifyCallerOnConnectionFailure(ConnectionErrors error, String message) {
		observer.onGetProjectRequestFailed(error, message);
	}

	public void notifyCallerOnRequestCancelled() {
		observer.onGetProjectRequestCancelled(true);
	}

	public void cancelRequest() {
		if (handler != null)
			handler.cancel(true);
	}

	public void executeRequest() {
		List<NameValuePair> postVars = new ArrayList<NameValuePair>();
		// projectId is always posted, even if it is null. sort, searchType and searchNeedle are
		// added only when they are not the empty string. For example, sort "date" with the others
		// empty posts just projectId and sort.
		postVars.add(new BasicNameValuePair("projectId", projectId));
		if (!"".equals(sort)) {
			postVars.add(new BasicNameValuePair("sort", sort));
		}
		if (!"".equals(searchType)) {
			postVars.add(new BasicNameValuePair("searchType", searchType));
		}
		if (!"".equals(searchNeedle)) {
			postVars.add(new BasicNameValuePair("searchNeedle", searchNeedle));
		}
		// The field values are captured into postVars at this point, so later setter calls apply
		// only to the next executeRequest.
		this.handler = new LegoHTTPPostHandler(this, this.ctx, ProjectlogSettingsProvider.getEnvironmentSettings().GET_PROJECT(), postVars);
		this.handler.execute(new String[0]);
	}

	/**
	 * Set the sort option
	 * @param sort : The sort option
	 */
	public void setSort(String sort) {
		this.sort = sort;
	}
	
	/**
	 * Set the project id
	 * 
	 * @param projectId : The id for the project we want to retrieve
	 */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/**
	 * Set the search type
	 * @param searchType : The search type
	 */
	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}

	/**
	 * Set the search needle
	 * @param searchNeedle : The search needle
	 */
	public void setSearchNeedle(String searchNeedle) {
		this.searchNeedle = searchNeedle;
	}
}
