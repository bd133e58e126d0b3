/*
 * Fetches the current user's pending friendships and forwards the raw response, a failure or a
 * cancellation to an IGetListOfPendingFriendships observer. executeRequest passes this object to
 * LegoHTTPPostHandler as the IAsyncCaller, so the handler's outcome comes back through the
 * notifyCaller methods.
 */
package com.alnolin.android.api.friendship;

import android.content.Context;

import com.alnolin.android.api.core.ConnectionErrors;
import com.alnolin.android.api.core.IAsyncCaller;
import com.alnolin.android.api.core.LegoHTTPPostHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class GetListOfPendingFriendships implements IAsyncCaller {

    // Class Members
    private Context context;
    private IGetListOfPendingFriendships observer;
    private LegoHTTPPostHandler handler;

    // Constructor
    public GetListOfPendingFriendships(IGetListOfPendingFriendships observer, Context context)
    {
        this.context = context;
        this.observer = observer;
    }

    // Event Methods
    @Override
    public void notifyCallerOnPostExecute(String result)
    {
        observer.onGetListOfPendingFriendshipsRequestComplete(result);
    }

    @Override
    public void notifyCallerOnConnectionFailure(ConnectionErrors error, String errorMessage)
    {
        observer.onGetListOfPendingFriendshipsRequestFailed(error, errorMessage);
    }

    @Override
    public void notifyCallerOnRequestCancelled()
    {
        observer.onGetListOfPendingFriendshipsRequestCancelled(true);
    }
    @Override
    public void cancelRequest()
    {
        // Before executeRequest there is no handler, so this does nothing.
        if (handler != null)
            handler.cancel(true);
    }

    @Override
    public void executeRequest() {
        // No form fields are sent, and each call replaces the handler that cancelRequest will
        // target.
        handler = new LegoHTTPPostHandler(this, context, FriendshipSettingsProvider.getEnvironmentSettings().GET_LIST_OF_PENDING_FRIENDSHIPS(), new ArrayList<NameValuePair>());
        handler.execute();
    }
}
