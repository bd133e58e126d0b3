/*
 * Posts the "list tags" request with no form fields and forwards the outcome to an IListTags
 * observer. executeRequest starts a LegoHTTPPostHandler that has this object as its caller, and
 * the three notify methods relay completion, failure or cancellation. cancelRequest affects only
 * the handler from the last executeRequest.
 */
package com.alnolin.android.api.projectlog;

import android.content.Context;

import com.alnolin.android.api.core.ConnectionErrors;
import com.alnolin.android.api.core.IAsyncCaller;
import com.alnolin.android.api.core.LegoHTTPPostHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * ListTags
 */
public class ListTags implements IAsyncCaller
{
    private IListTags observer;
    private Context context;
    /**
     * This is null until executeRequest runs, so an earlier cancelRequest does nothing.
     */
    private LegoHTTPPostHandler handler;

    public ListTags(IListTags observer, Context ctx)
    {
        this.observer = observer;
        this.context = ctx;
    }

    @Override
    public void notifyCallerOnPostExecute(String data)
    {
        observer.onListTagsRequestComplete(data);
    }

    @Override
    public void notifyCallerOnConnectionFailure(ConnectionErrors connectionError, String message)
    {
        observer.onListTagsRequestFailed(connectionError, message);
    }

    @Override
    public void notifyCallerOnRequestCancelled()
    {
        observer.onListTagsRequestCancelled(true);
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
        // A new, empty parameter list is passed, because this request takes no input.
        handler = new LegoHTTPPostHandler(this, context, ProjectlogSettingsProvider.getEnvironmentSettings().LIST_TAGS(), new ArrayList<NameValuePair>());
        handler.execute();
    }
}
