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
 * Uploads a new project as a multipart POST made of text fields plus the given files.
 */
public class SubmitProject implements IAsyncCaller
{
    private ISubmitProject observer;
    private String title;
    private String description;
    private String tags;
    private String lcid;
    /**
     * The list is stored as given and passed straight to the multipart handler.
     */
    private List<ProjectFile> projectFiles;
    private Context ctx;
    private LegoHTTPPostMultipartHandler handler;

    public SubmitProject(ISubmitProject observer, Context ctx)
    {

        this.observer = observer;
        this.ctx = ctx;
    }

    /**
     * The context is set last, after the setters. Order does not matter here, because the setters
     * only store values.
     */
    public SubmitProject(ISubmitProject observer, Context ctx, String title, String description, String tags, String lcid, List<ProjectFile> images)
    {

        this.observer = observer;

        setTitle(title);
        setDescription(description);
        setTags(tags);
        setLcid(lcid);
        setImages(images);

        this.ctx = ctx;
    }

    public void notifyCallerOnPostExecute(String data)
    {
        observer.onProjectSubmitRequestComplete(data);
    }

    /**
     * Forwards the error type and details to the observer unchanged.
     */
    public void notifyCallerOnConnectionFailure(ConnectionErrors eType, String errorDetails)
    {
        observer.onProjectSubmitRequestFailed(eType, errorDetails);
    }

    @Override
    public void notifyCallerOnRequestCancelled()
    {
        observer.onProjectSubmitRequestCancelled(true);
    }

    /**
     * Skips a null handler, so it can be called before executeRequest.
     */
    @Override
    public void cancelRequest()
    {
        if (handler != null)
        {
            handler.cancel(true);
        }
    }

    /**
     * The endpoint is looked up on each call, so the active environment decides where the upload
     * goes.
     */
    public void executeRequest()
    {
        String url = ProjectlogSettingsProvider.getEnvironmentSettings().SUBMIT_PROJECT();

        // Fields are added in the order title, description, tags, lcid.
        List<NameValuePair> legoPostVar = new LinkedList<NameValuePair>();

        // Title, description and lcid are left out when they equal "". A null value is not equal
        // to "", so a null value still gets added.
        if (!"".equals(title))
        {
            legoPostVar.add(new BasicNameValuePair("title", title));
        }
        if (!"".equals(description))
        {
            legoPostVar.add(new BasicNameValuePair("description", description));
        }

        // Tags are always added, even when they are empty or null. This differs from the other
        // fields.
        legoPostVar.add(new BasicNameValuePair("tags", tags));

        if (!"".equals(lcid))
        {
            legoPostVar.add(new BasicNameValuePair("lcid", lcid));
        }
        // Each call replaces the stored handler, so cancelRequest only reaches the most recent
        // upload.
        handler = new LegoHTTPPostMultipartHandler(this, ctx, url, legoPostVar, projectFiles);

        if (handler != null)
            handler.execute();
    }


    /**
     * The optional title of the of the project to be created.
     *
     * @param title
     * @attributes title
     * @see com.alnolin.android.api.projectlog.SubmitProject
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * The optional description of the of the project to be created.
     *
     * @param description
     * @attributes description
     * @see com.alnolin.android.api.projectlog.SubmitProject
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * The optional tagged text for the project being created.
     *
     * @param tags
     * @attributes tags
     * @see com.alnolin.android.api.projectlog.SubmitProject
     */
    public void setTags(String tags)
    {
        this.tags = tags;
    }

    /**
     * The optional lcid for the project being created.
     *
     * @param lcid
     * @attributes lcid
     * @see com.alnolin.android.api.projectlog.SubmitProject
     */
    public void setLcid(String lcid)
    {
        this.lcid = lcid;
    }

    /**
     * The optional files for the project being created.
     *
     * @param projectFiles
     * @attributes projectFiles
     * @see com.alnolin.android.api.projectlog.SubmitProject
     */
    public void setImages(List<ProjectFile> projectFiles)
    {
        this.projectFiles = projectFiles;
    }

}
