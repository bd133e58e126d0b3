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
 * <h2>ListFriendsProjects</h2>
 * <p>
 * Use this class if you want to return a list of projects from your friends
 * </p>
 */
public class ListFriendsProjects implements IAsyncCaller {

	private LegoHTTPPostHandler handler;
	/**
	 * These default to the empty string, which means "omit". A request built with the two-argument
	 * constructor posts no parameters at all.
	 */
	private String pageSize = "";
	private String pageNumber = "";
	private String sortfield = "";
	private Context context;
	private IListFriendsProjects observer;
	
	/**
	 * <h2>ListFriendsProjects Constructor</h2>
	 * 
	 * @param observer : The obeserver that will be notified of: onListFriendsProjectsRequestCancelled, onListFriendsProjectsRequestComplete and onListFriendsProjectsRequestFailed
	 * @param context : The application context
	 */
	public ListFriendsProjects(IListFriendsProjects observer, Context context) {
		this.context = context;
		this.observer = observer;
	}

	/**
	 * <h2>ListFriendsProjects Constructor</h2>
	 * 
	 * @param observer : The obeserver that will be notified of: onListFriendsProjectsRequestCancelled, onListFriendsProjectsRequestComplete and onListFriendsProjectsRequestFailed
	 * @param context : The application context
	 * @param pageSize : The size of the page.
	 * @param pageNumber : The number of the page.
	 * @param sortField : The sort method
	 */
	public ListFriendsProjects(IListFriendsProjects observer, Context context, String pageSize, String pageNumber,
									String sortField) {
		this.context = context;
		this.observer = observer;
		this.setPageNumber(pageNumber);
		this.setPageSize(pageSize);
		this.setSortfield(sortField);
	}

	public void notifyCallerOnPostExecute(String result) {
		observer.onListFriendsProjectsRequestComplete(result);
	}

	public void notifyCallerOnConnectionFailure(ConnectionErrors error,	String message) {
		observer.onListFriendsProjectsRequestFailed(error, message);
	}

	public void notifyCallerOnRequestCancelled() {
		observer.onListFriendsProjectsRequestCancelled(true);
	}

	public void cancelRequest() {
		if (this.handler != null) {
			this.handler.cancel(true);
		}
	}

	public void executeRequest() {
		List<NameValuePair> postVars = new ArrayList<NameValuePair>();
		// Each optional value is posted only when it is not exactly "". A null value is still
		// sent. For example, pageNumber "1" with pageSize "20" posts those two and no sortfield.
		if (!"".equals(this.pageNumber)) {
			postVars.add(new BasicNameValuePair("pageNumber", pageNumber));
		}
		if (!"".equals(this.pageSize)) {
			postVars.add(new BasicNameValuePair("pageSize", pageSize));
		}
		if (!"".equals(this.sortfield)) {
			// The posted key is "sortfield" in lower case, which must match what the server
			// expects.
			postVars.add(new BasicNameValuePair("sortfield", sortfield));
		}
		this.handler = new LegoHTTPPostHandler(this, this.context, ProjectlogSettingsProvider.getEnvironmentSettings().LIST_FRIENDS_PROJECTS(), postVars);
		// A new handler replaces the old one on every call, so only the latest request can be
		// cancelled.
		this.handler.execute();
	}

	/**
	 * Set the page size
	 * @param stepSize : The size of the page.
	 */
	public void setPageSize(String stepSize) {
		this.pageSize = stepSize;
	}
	
	/**
	 * Set the page number
	 * @param currentStep : The number of the page.
	 */
	public void setPageNumber(String currentStep) {
		this.pageNumber = currentStep;
	}

	/**
	 * Set the sort method
	 * @param sortField : The sort method
	 */
	public void setSortfield(String sortField) {
		this.sortfield = sortField;
	}
}
