/*
 * Asks the friends service to accept a pending friend request from one user and relays the outcome
 * to an IAcceptRequestedFriendship observer. executeRequest posts the cleaned id through
 * LegoHTTPPostHandler and passes this object as the IAsyncCaller, so completion, failure and
 * cancellation come back through the notifyCaller methods.
 */
package com.alnolin.android.api.friendship;

import android.content.Context;

import com.alnolin.android.api.core.ConnectionErrors;
import com.alnolin.android.api.core.IAsyncCaller;
import com.alnolin.android.api.core.LegoHTTPPostHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AcceptRequestedFriendship implements IAsyncCaller {

    // Properties
    private String encryptedUserId;
    private Context context;
    private IAcceptRequestedFriendship observer;
    private LegoHTTPPostHandler handler;

    // Constructors
    public AcceptRequestedFriendship(IAcceptRequestedFriendship observer, Context context) {
        this.observer = observer;
        this.context = context;
    }

    /**
     * Sets the id up front; the two-argument constructor requires setEncryptedUserId before
     * executeRequest.
     */
    public AcceptRequestedFriendship(IAcceptRequestedFriendship observer, Context context, String encryptedUserId)
    {
        this.observer = observer;
        this.context = context;
        setEncryptedUserId(encryptedUserId);
    }
    // Interface Events
    @Override
    public void notifyCallerOnPostExecute(String result) {
        observer.onAcceptRequestedFriendshipRequestComplete(result);
    }

    @Override
    public void notifyCallerOnConnectionFailure(ConnectionErrors error, String errorMessage)
    {
        observer.onAcceptRequestedFriendshipRequestFailed(error, errorMessage);
    }

    @Override
    public void notifyCallerOnRequestCancelled()
    {
        observer.onAcceptRequestedFriendshipRequestCancelled(true);
    }
    /**
     * Before executeRequest there is no handler, so this does nothing.
     */
    @Override
    public void cancelRequest()
    {
        if (handler != null)
            handler.cancel(true);
    }

    @Override
    public void executeRequest() {
        // Double quotes are removed, e.g. "\"abc\"" is sent as abc; a null id throws
        // NullPointerException here.
        String friendMemberId = this.encryptedUserId.replace("\"", "");
        List<NameValuePair> postVars = new ArrayList<NameValuePair>();

        postVars.add(new BasicNameValuePair("friendMemberId", friendMemberId));

        // Each call builds a new handler, and cancelRequest affects only the latest one.
        handler = new LegoHTTPPostHandler(this, context, FriendshipSettingsProvider.getEnvironmentSettings().ACCEPT_REQUESTED_FRIENDSHIP(), postVars);
        handler.execute();
    }
    // Getters and Setters
    public void setEncryptedUserId(String encryptedId)
    {
        this.encryptedUserId = encryptedId;
    }

}
