/*
 * Requests the current user's project list as an HTTP POST and reports the result to an
 * IListMyProjects observer. The paging and sort values start as empty strings and are set by the
 * constructor or the setters. executeRequest turns the non-empty values into form fields and
 * starts a LegoHTTPPostHandler with this object as its IAsyncCaller. The notify callbacks relay
 * completion, failure or cancellation to the observer.
 */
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
 * ListMyProjects
 */
public class ListMyProjects implements IAsyncCaller
{
    private IListMyProjects observer;
    private String pageSize = "";
    private String pageNumber = "";
    /**
     * Both the field and its form key are spelled "sortfield", and it is set through setSortfield.
     * An empty value keeps the key out of the request.
     */
    private String sortfield = "";
    private Context ctx;
    /**
     * This is assigned only in executeRequest. cancelRequest checks it for null and affects only
     * the last handler created.
     */
    private LegoHTTPPostHandler handler;

    public ListMyProjects(IListMyProjects observer, Context ctx)
    {
        this.observer = observer;
        this.ctx = ctx;
    }

    public ListMyProjects(IListMyProjects observer, Context ctx, String pageSize, String pageNumber, String sortField)
    {
        this.observer = observer;
        this.ctx = ctx;

        setPageSize(pageSize);
        setPageNumber(pageNumber);
        setSortfield(sortField);
    }

    @Override
    public void notifyCallerOnPostExecute(String data)
    {
        observer.onListMyProjectsRequestComplete(data);
    }

    @Override
    public void notifyCallerOnConnectionFailure(ConnectionErrors connectionError, String message)
    {
        observer.onListMyProjectsRequestFailed(connectionError, message);
    }

    @Override
    public void notifyCallerOnRequestCancelled()
    {
        // The observer always receives true for a cancellation.
        observer.onListMyProjectsRequestCancelled(true);
    }

    @Override
    public void cancelRequest()
    {
        if (handler != null)
        {
            handler.cancel(true);
        }
    }


    @Override
    public void executeRequest()
    {
        // Fields are added as pageSize, pageNumber, sortfield, and an empty value skips its key.
        // pageSize "5", pageNumber "" and sortfield "date" give pageSize=5 then sortfield=date.
        List<NameValuePair> postVar = new ArrayList<NameValuePair>();

        if (!"".equals(pageSize))
        {
            postVar.add(new BasicNameValuePair("pageSize", pageSize));
        }
        if (!"".equals(pageNumber))
        {
            postVar.add(new BasicNameValuePair("pageNumber", pageNumber));
        }
        if (!"".equals(sortfield))
        {
            postVar.add(new BasicNameValuePair("sortfield", sortfield));
        }

        // The URL is resolved per call from the environment setting, so the same object can target
        // a different environment on a later call.
        handler = new LegoHTTPPostHandler(this, ctx, ProjectlogSettingsProvider.getEnvironmentSettings().LIST_MY_PROJECTS(), postVar);
        handler.execute();
    }

    /**
     * pageSize, the optional number of number of page size for the projects to be retrieved.
     *
     * @attributes pageSize
     * @see com.alnolin.android.api.projectlog.ListMyProjects
     */
    public void setPageSize(String pageSize)
    {
        this.pageSize = pageSize;
    }

    /**
     * pageNumber, The optional page number of the projects to be retrieved.
     *
     * @attributes pageNumber
     * @see com.alnolin.android.api.projectlog.ListMyProjects
     */
    public void setPageNumber(String pageNumber)
    {
        this.pageNumber = pageNumber;
    }

    /**
     * sortField, The optional sort field to use to sort the returned list of projects.
     *
     * @attributes sortfield
     * @see com.alnolin.android.api.projectlog.ListMyProjects
     */
    public void setSortfield(String sortField)
    {
        this.sortfield = sortField;
    }


}
