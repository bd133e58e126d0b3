/*
 * Sends the "list my comments" request as an HTTP POST and passes its outcome to an
 * IListMyComments observer. executeRequest builds the form fields from the two paging values and
 * looks up the endpoint for the current environment. It then starts a LegoHTTPPostHandler that is
 * given this object as its IAsyncCaller. The notify methods forward the success data, a connection
 * failure or a cancellation to the observer.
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
 * ListMyComments
 */
public class ListMyComments implements IAsyncCaller
{

    private IListMyComments observer;
    /**
     * An empty string means the field is left out of the request. A null set through a setter is
     * not filtered out, because "".equals(null) is false.
     */
    private String pageSize = "";
    private String pageNumber = "";
    private Context ctx;
    /**
     * Holds only the handler from the latest executeRequest. It is null before the first call, so
     * cancelRequest does nothing until then, and calling executeRequest again replaces it.
     */
    private LegoHTTPPostHandler handler;

    public ListMyComments(IListMyComments observer, Context ctx)
    {
        this.observer = observer;
        this.ctx = ctx;
    }

    public ListMyComments(IListMyComments observer, Context ctx, String pageSize, String pageNumber)
    {
        this.observer = observer;
        this.ctx = ctx;

        setPageSize(pageSize);
        setPageNumber(pageNumber);
    }

    public void notifyCallerOnPostExecute(String data)
    {
        observer.onListMyCommentsRequestComplete(data);
    }

    @Override
    public void notifyCallerOnConnectionFailure(ConnectionErrors connectionError, String message)
    {
        observer.onListMyCommentsRequestFailed(connectionError, message);
    }

    @Override
    public void notifyCallerOnRequestCancelled()
    {
        // The flag passed to the observer is always true here.
        observer.onListMyCommentsRequestCancelled(true);
    }

    @Override
    public void cancelRequest()
    {
        if (handler != null)
        {
            handler.cancel(true);
        }
    }

    public void executeRequest()
    {
        List<NameValuePair> postVars = new ArrayList<NameValuePair>();

        // pageNumber is added before pageSize. With pageSize "20" and pageNumber "2", the list is
        // pageNumber=2 then pageSize=20. With both left empty, the list is empty.
        if (!"".equals(pageNumber))
        {
            postVars.add(new BasicNameValuePair("pageNumber", pageNumber));
        }
        if (!"".equals(pageSize))
        {
            postVars.add(new BasicNameValuePair("pageSize", pageSize));
        }
        // The environment is read at execution time, not at construction, so a change to it
        // affects requests started later.
        handler = new LegoHTTPPostHandler(this, ctx, ProjectlogSettingsProvider.getEnvironmentSettings().LIST_MY_COMMENTS(), postVars);
        handler.execute();
    }


    /**
     * The optional number of page size for the comments to be retrieved.
     * @attributes pageSize
     * @see com.alnolin.android.api.projectlog.ListMyComments
     */
    public void setPageSize(String pageSize)
    {
        this.pageSize = pageSize;
    }

    /**
     * The optional page number of comments to be retrieved.
     * @attributes pageNumber
     * @see com.alnolin.android.api.projectlog.ListMyComments
     */
    public void setPageNumber(String pageNumber)
    {
        this.pageNumber = pageNumber;
    }
}
