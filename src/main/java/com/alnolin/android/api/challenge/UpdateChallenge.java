/*
 * Sends a POST with a challenge id and completion time to the update-challenge endpoint and passes
 * the outcome to an IUpdateChallenge observer. executeRequest builds the form fields and starts a
 * LegoHTTPPostHandler. That handler later calls one of the three notifyCaller methods on the UI
 * thread, and each one forwards to the matching observer method. cancelRequest only has an effect
 * once executeRequest has created the handler.
 */
package com.alnolin.android.api.challenge;

import android.content.Context;

import com.alnolin.android.api.core.ConnectionErrors;
import com.alnolin.android.api.core.IAsyncCaller;
import com.alnolin.android.api.core.LegoHTTPPostHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * @description: Update a completed challenge with completion time
 */
public class UpdateChallenge implements IAsyncCaller {

	private IUpdateChallenge observer = null;
	/**
	 * Set only by executeRequest and null until then, which is why cancelRequest checks it.
	 */
	private LegoHTTPPostHandler handler = null;
	
	private String challengeId = null;
	private String completionTime = null;
	private Context context = null;

	
	/**
	 * @param observer Finished Callback
	 * @param context Application-Context
	 */
	public UpdateChallenge(IUpdateChallenge observer, Context context) {
		// Leaves challengeId and completionTime null; the setters are private, so these values can
		// only come through the four-argument constructor.
		this.observer = observer;
		this.context = context;
	}
	
	/**
	 * @param observer Finished Callback
	 * @param context Application-Context
	 * @param challengeId id of the challenge
	 * @param completionTime completion time of the challenge
	 */
	public UpdateChallenge(IUpdateChallenge observer, Context context, String challengeId, String completionTime) {
		this.observer = observer;
		this.context = context;

		this.setChallengeId(challengeId);
		this.setCompletionTime(completionTime);
	}
	
	
	@Override
	public void notifyCallerOnPostExecute(String jsonResult) {
		this.observer.onUpdateChallengeRequestComplete(jsonResult);
	}

	@Override
	public void notifyCallerOnConnectionFailure(ConnectionErrors reason, String message) {
		this.observer.onUpdateChallengeRequestFailed(reason, message);
		
	}

	@Override
	public void notifyCallerOnRequestCancelled() {
		// Passes a constant true; the POST handler calls this from its onCancelled.
		this.observer.onUpdateChallengeRequestCancelled(true);
	}

	@Override
	public void cancelRequest() {
		if(this.handler != null) {
			this.handler.cancel(true);
		}
	}

	@Override
	public void executeRequest() {
		//add postVars
		List<NameValuePair> postVars = new ArrayList<NameValuePair>();
		postVars.add(new BasicNameValuePair("challengeId", this.challengeId));
		postVars.add(new BasicNameValuePair("completionTime", this.completionTime));
		
		//send request
		this.handler = new LegoHTTPPostHandler(this, this.context , ChallengeSettingsProvider.getEnvironmentSettings().UPDATE_CHALLENGE(), postVars);
		this.handler.execute();
		
	}


	/**
	 * @param challengeId the challengeId to set
	 */
	private void setChallengeId(String challengeId) {
		this.challengeId = challengeId;
	}


	/**
	 * @param completionTime the completionTime to set
	 */
	private void setCompletionTime(String completionTime) {
		this.completionTime = completionTime;
	}
	
	
	
}
