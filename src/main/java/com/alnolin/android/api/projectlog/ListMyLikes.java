/*
 * Sends the "list my likes" request as an HTTP POST and relays its result to an IListMyLikes
 * observer. Four optional string filters are set through the constructor or the setters and turned
 * into form fields only when executeRequest runs. The handler it starts receives this object as
 * its IAsyncCaller, and each notify method forwards one outcome to the matching observer callback.
 * cancelRequest reaches only the most recently created handler.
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
 * ListMyLikes
 */
public class ListMyLikes implements IAsyncCaller
{
    private IListMyLikes observer;
    private String pageSize = "";
    private String pageNumber = "";
    /**
     * This value is posted under the lowercase key "sortfield", not "sortField".
     */
    private String sortField = "";
    /**
     * This is a string, not a boolean. It is posted as given, with no check of its value.
     */
    private String friendsOnly = "";
    private Context ctx;
    /**
     * This is null until executeRequest runs, so an early cancelRequest is a no-op. Each new
     * executeRequest overwrites it, and an earlier request can then no longer be cancelled through
     * this object.
     */
    private LegoHTTPPostHandler handler;

    public ListMyLikes(IListMyLikes observer, Context ctx)
    {
        this.observer = observer;
        this.ctx = ctx;
    }

    public ListMyLikes(IListMyLikes observer, Context ctx, String pageSize, String pageNumber, String sortField, String friendsOnly)
    {
        this.observer = observer;
        this.ctx = ctx;

        setPageSize(pageSize);
        setPageNumber(pageNumber);
        setSortField(sortField);
        setFriendsOnly(friendsOnly);
    }

    @Override
    public void notifyCallerOnPostExecute(String data)
    {
        observer.onListMyLikesRequestComplete(data);
    }

    @Override
    public void notifyCallerOnConnectionFailure(ConnectionErrors connectionError, String message)
    {
        observer.onListMyLikesRequestFailed(connectionError, message);
    }

    @Override
    public void notifyCallerOnRequestCancelled()
    {
        // The cancellation callback always receives true.
        observer.onListMyLikesRequestCancelled(true);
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

        // Fields go in the order pageSize, pageNumber, sortfield, friendsOnly, each only when it
        // is not the empty string. For example, pageSize "10" and friendsOnly "true" with the rest
        // left empty give pageSize=10 then friendsOnly=true.
        List<NameValuePair> postvars = new ArrayList<NameValuePair>();

        if (!"".equals(pageSize))
        {
            postvars.add(new BasicNameValuePair("pageSize", pageSize));
        }
        if (!"".equals(pageNumber))
        {
            postvars.add(new BasicNameValuePair("pageNumber", pageNumber));
        }
        if (!"".equals(sortField))
        {
            postvars.add(new BasicNameValuePair("sortfield", sortField));
        }
        if (!"".equals(friendsOnly))
        {
            postvars.add(new BasicNameValuePair("friendsOnly", friendsOnly));
        }

        // The endpoint comes from the environment in force at this moment, through a fresh
        // settings object.
        handler = new LegoHTTPPostHandler(this, ctx, ProjectlogSettingsProvider.getEnvironmentSettings().LIST_MY_LIKES(), postvars);
        handler.execute();
    }

    /**
     * pageSize , The optional number of page size for the projects to be retrieved.
     *
     * @attributes pageSize
     * @see com.alnolin.android.api.projectlog.ListMyLikes
     */
    public void setPageSize(String pageSize)
    {
        this.pageSize = pageSize;
    }

    /**
     * pageNumber, The optional page number of the projects to be retrieved.
     *
     * @attributes pageNumber
     * @see com.alnolin.android.api.projectlog.ListMyLikes
     */
    public void setPageNumber(String pageNumber)
    {
        this.pageNumber = pageNumber;
    }

    /**
     * sortField, The optional sort field to use to sort the returned list of projects.
     *
     * @attributes sortfield
     * @see com.alnolin.android.api.projectlog.ListMyLikes
     */
    public void setSortField(String sortField)
    {
        this.sortField = sortField;
    }

    /**
     * friendsOnly, The optional parameter to indicate that only friends projects should be retrieved.
     *
     * @attributes friendsOnly
     * @see com.alnolin.android.api.projectlog.ListMyLikes
     */
    public void setFriendsOnly(String friendsOnly)
    {
        this.friendsOnly = friendsOnly;
    }


}
