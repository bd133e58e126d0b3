package com.alnolin.android.api.projectlog;

import android.content.Context;

import com.alnolin.android.api.core.ConnectionErrors;
import com.alnolin.android.api.core.IAsyncCaller;
import com.alnolin.android.api.core.LegoHTTPPostMultipartHandler;
import com.alnolin.android.api.core.ProjectFile;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Class used to Update a project.
 */
public class UpdateProject implements IAsyncCaller
{
	private IUpdateProject observer;

	private LegoHTTPPostMultipartHandler handler;
	private List<ProjectFile> projectFiles;
	private Context ctx;
	private String title, description, tags, lcid, projectId;

	/**
	 * Constructor for all information regarding the update API.
	 * @param caller 		which implements the IUpdateProject.
	 * @param projectId 	the id of the project to update.
	 * @param title 		the new title.
	 * @param descr 		the new project description.
	 * @param tags 			the new project tags.
	 * @param lcid 			the new language LCID.
	 * @param images 		the new list of images.
	 * @param ctx 			the context passed to the request handler.
	 */
	public UpdateProject(IUpdateProject caller, Context ctx, String projectId, String title, String descr, 
			String tags, String lcid, List<ProjectFile> images)
	{
		this.observer = caller;

		setTitle(title);
		setDescription(descr);
		setTags(tags);
		setLcid(lcid);
		setImages(images);
		setProjectId(projectId);

		this.ctx = ctx;
	}
	
	/**
	 * Constructor for half of the information regarding the update API.
	 * @param caller 		which implements the IUpdateProject.
	 * @param ctx 			the context passed to the request handler.
	 */
	public UpdateProject (IUpdateProject caller, Context ctx)
	{
		// This constructor leaves every field null; each setter should be called before
		// executeRequest, or the null values are sent as they are.
		this.observer = caller;
		this.ctx = ctx;
	}

	/**
	 * Notifies the caller if successful.
	 */
	@Override
	public void notifyCallerOnPostExecute(String result)
	{
		observer.onUpdateProjectRequestComplete(result);
	}

	/**
	 * Notifies the caller if a failure occurred.
	 */
	@Override
	public void notifyCallerOnConnectionFailure(ConnectionErrors errorType, String message)
	{
		observer.onUpdateProjectRequestFailed(errorType, message);
	}

	/**
	 * Notifies the caller if the task was cancelled.
	 */
	@Override
	public void notifyCallerOnRequestCancelled()
	{
		// Cancellation is always reported with true.
		observer.onUpdateProjectRequestCancelled(true);
	}

	/**
	 * Cancels the update request.
	 */
	@Override
	public void cancelRequest()
	{
		// Before executeRequest has run there is no handler, so cancelling is then a no-op.
		if(handler != null)
		{
			handler.cancel(true);
		}
	}

	/**
	 * Executes the update API.
	 */
	@Override
	public void executeRequest()
	{
		// The request is rebuilt from the current fields on every call, so setters used after
		// construction take effect on the next execute.
		String url = ProjectlogSettingsProvider.getEnvironmentSettings().UPDATE_PROJECT();

		List<NameValuePair> requestParams = new LinkedList<NameValuePair>();

		// Empty strings are left out so the server keeps the old value; a null field is not empty
		// and is still sent as a parameter.
		if (!"".equals(projectId))
			requestParams.add(new BasicNameValuePair("projectId", projectId));

		if (!"".equals(title))
			requestParams.add(new BasicNameValuePair("title", title));

		if (!"".equals(description))
			requestParams.add(new BasicNameValuePair("description", description));

		// Tags are always sent, even when empty, so an empty string here is passed on as a value.
		requestParams.add(new BasicNameValuePair("tags", tags));

		if (!"".equals(lcid))
			requestParams.add(new BasicNameValuePair("lcid", lcid));

		//Creates the instance of the AsyncTask.
		handler = new LegoHTTPPostMultipartHandler(this, ctx, url, requestParams, projectFiles);

		//Executes the AsyncTask only when the handler is not null.
		if (handler != null)
		{
			handler.execute();
		}
	}

	/**
	 * Set the new title.
	 * @param title - the new title
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Set the new description.
	 * @param descr - the new description.
	 */
	public void setDescription(String descr)
	{
		this.description = descr;
	}

	/**
	 * Set the new tags.
	 * @param tags - the new tags.
	 */
	public void setTags(String tags)
	{
		this.tags = tags;
	}

	/**
	 * Set the new LCID.
	 * @param lcid - the new LCID.
	 */
	public void setLcid(String lcid)
	{
		this.lcid = lcid;
	}

	/**
	 * Set the new images.
	 * @param projectFiles - the new images.
	 */
	public void setImages(List<ProjectFile> projectFiles)
	{
		this.projectFiles = projectFiles;
	}

	/**
	 * Set the ID of the project to update.
	 * @param projectId - the ID of the project to update.
	 */
	public void setProjectId(String projectId)
	{
		this.projectId = projectId;
	}
}
