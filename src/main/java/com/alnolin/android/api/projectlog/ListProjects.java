/*
 * Runs the general project listing or search request as an HTTP POST and relays the outcome to an
 * IListProjects observer. It keeps five optional string parameters, each defaulting to empty,
 * covering paging, sorting and a search type with its search text. executeRequest turns only the
 * non-empty ones into form fields, picks the environment's endpoint and starts a
 * LegoHTTPPostHandler, to which this object is handed as IAsyncCaller. The notify methods forward
 * each result to the observer, and cancelRequest cancels the current handler if one exists.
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
 * ListProjects
 */
public class ListProjects implements IAsyncCaller
{
    private IListProjects observer;
    private String pageSize = "";
    private String pageNumber = "";
    private String sortfield = "";
    /**
     * searchtype and searchneedle are checked separately, so either one can be posted without the
     * other.
     */
    private String searchtype = "";
    /**
     * This text is sent as given under the key "searchneedle". A null is not skipped, since only
     * the empty string is filtered.
     */
    private String searchneedle = "";
    private Context ctx;
    /**
     * This is null until the first executeRequest and is replaced on each later call.
     * cancelRequest therefore reaches only the most recent request.
     */
    private LegoHTTPPostHandler handler;

    public ListProjects(IListProjects observer, Context ctx)
    {

        this.observer = observer;
        this.ctx = ctx;
    }

    public ListProjects(IListProjects observer, Context ctx, String pageSize, String pageNumber, String sortField, String searchType, String searchNeedle)
    {

        this.observer = observer;
        this.ctx = ctx;

        setPageSize(pageSize);
        setPageNumber(pageNumber);
        setSortfield(sortField);
        setSearchtype(searchType);
        setSearchneedle(searchNeedle);
    }

    @Override
    public void notifyCallerOnPostExecute(String data)
    {
        observer.onListProjectsRequestComplete(data);
    }

    @Override
    public void notifyCallerOnConnectionFailure(ConnectionErrors connectionError, String message)
    {
        observer.onListProjectsRequestFailed(connectionError, message);
    }

    @Override
    public void notifyCallerOnRequestCancelled()
    {
        // This callback always receives true.
        observer.onListProjectsRequestCancelled(true);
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
        // Fields are added as pageSize, pageNumber, sortfield, searchtype, searchneedle, each only
        // when it is not empty. For example, searchtype "tag" and searchneedle "car" with the rest
        // empty give searchtype=tag then searchneedle=car. With every value empty, the body is
        // empty.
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
        if (!"".equals(searchtype))
        {
            postVar.add(new BasicNameValuePair("searchtype", searchtype));
        }
        if (!"".equals(searchneedle))
        {
            postVar.add(new BasicNameValuePair("searchneedle", searchneedle));
        }

        // The settings are looked up when the request starts, not when the object is built.
        handler = new LegoHTTPPostHandler(this, ctx, ProjectlogSettingsProvider.getEnvironmentSettings().LIST_PROJECTS(), postVar);
        handler.execute();
    }

    /**
     * pageSize, The optional number of number of page size for the projects to be retrieved.
     *
     * @attributes pageSize
     * @see com.alnolin.android.api.projectlog.ListProjects
     */
    public void setPageSize(String pageSize)
    {
        this.pageSize = pageSize;
    }

    /**
     * pageNumber, The optional page number of the projects to be retrieved.
     *
     * @attributes pageNumber
     * @see com.alnolin.android.api.projectlog.ListProjects
     */
    public void setPageNumber(String pageNumber)
    {
        this.pageNumber = pageNumber;
    }

    /**
     * sortField, The optional sort field to use to sort the returned list of projects.
     *
     * @attributes sortField
     * @see com.alnolin.android.api.projectlog.ListProjects
     */
    public void setSortfield(String sortField)
    {
        this.sortfield = sortField;
    }

    /**
     * searchType, The optional type of search to perform.
     *
     * @attributes searchType
     * @see com.alnolin.android.api.projectlog.ListProjects
     */
    public void setSearchtype(String searchType)
    {
        this.searchtype = searchType;
    }

    /**
     * searchNeedle, The optional string to search by.
     *
     * @attributes searchNeedle
     * @see com.alnolin.android.api.projectlog.ListProjects
     */
    public void setSearchneedle(String searchNeedle)
    {
        this.searchneedle = searchNeedle;
    }

}
