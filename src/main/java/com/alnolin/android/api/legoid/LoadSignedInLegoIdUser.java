/*
 * Fetches the signed-in user for the current session on request and reports it to an
 * ILegoIdGetSignedInUser observer. executeRequest starts a LegoHTTPGetHandler with this object as
 * its IAsyncCaller. The handler then calls back here on success, failure or cancellation, and each
 * callback is forwarded to the observer.
 */
package com.alnolin.android.api.legoid;

import android.content.Context;
import android.os.AsyncTask;

import com.alnolin.android.api.core.ConnectionErrors;
import com.alnolin.android.api.core.IAsyncCaller;
import com.alnolin.android.api.core.LegoHTTPGetHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadSignedInLegoIdUser implements IAsyncCaller {
    /**
     * Null until executeRequest runs, so cancelRequest before that does nothing.
     */
    private LegoHTTPGetHandler handler;
    private Context ctx;
    private ILegoIdGetSignedInUser observer;

    public LoadSignedInLegoIdUser(ILegoIdGetSignedInUser obs,Context context) {
        this.observer = obs;
        this.ctx = context;
        }

    @Override
    public void notifyCallerOnConnectionFailure(ConnectionErrors error, String errorMessage) {
        observer.onSignedInUserRequestFailed(error,errorMessage);
    }

    @Override
    public void cancelRequest() {
        // cancel(true) goes only to a pending or running task; finished tasks are left alone.
        if(handler != null && (handler.getStatus() == AsyncTask.Status.RUNNING || handler.getStatus() == AsyncTask.Status.PENDING)) {
            handler.cancel(true);
        }

    }

    @Override
    public void notifyCallerOnRequestCancelled() {
        observer.onSignedInUserRequestCancelled(true);
    }

    @Override
    public void notifyCallerOnPostExecute(String result) {
        // On a parse failure the values read so far are kept. Invalid JSON gives success false and
        // username "", while IsAuthenticated true with no UserName gives success true and username
        // "".
        Boolean success = false;
        String username = "";
        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(result);
            success = jsonobject.getBoolean("IsAuthenticated");
            username = jsonobject.get("UserName").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        observer.onSignedInUserRetrieved(new LegoIdUser(username, success));
    }

    @Override
    public void executeRequest() {
        // Each call creates a new handler and replaces the field, so only the latest request can
        // be cancelled.
        handler = new LegoHTTPGetHandler(this, ctx, LegoIdSettingsProvider.getEnvironmentSettings().LEGO_ID_GET_SIGNED_IN_USER(), new ArrayList<>());
        handler.execute();
    }
}
