/*
 * Gives the DEV environment's friends-service endpoint URLs, each method returning one fixed
 * address. FriendshipSettingsProvider returns this class when CoreSettings.ENVIRONMENT is DEV, and
 * also for any value it does not recognise.
 */
package com.alnolin.android.api.friendship;

public class FriendshipEnvironmentSettingsDEV implements IFriendshipEnvironmentSettings {

    /**
     * GetListOfAcceptedFriendships posts an empty form to this address.
     */
    @Override
    public String GET_LIST_OF_ACCEPTED_FRIENDSHIPS() { 
    	return "http://services.dev.example/Mobile/Friends/v1/GetListOfAcceptedFriendships.ashx";
    }
	@Override
	public String GET_LIST_OF_PENDING_FRIENDSHIPS() {
		return "http://services.dev.example/Mobile/Friends/v1/GetListOfPendingFriendships.ashx";
	}
    @Override
    public String GET_LIST_OF_REQUESTED_FRIENDSHIPS() {
    	return "http://services.dev.example/Mobile/Friends/v1/GetListOfRequestedFriendships.ashx";
    }
    @Override
    public String GET_USER_ID() {
    	return "http://services.dev.example/Mobile/Friends/v1/GetUserId.ashx";
    }
    /**
     * AcceptRequestedFriendship posts its friendMemberId field here.
     */
    @Override
    public String ACCEPT_REQUESTED_FRIENDSHIP() {
    	return "http://services.dev.example/Mobile/Friends/v1/AcceptRequestedFriendship.ashx";
    }
    @Override
    public String REQUEST_FRIENDSHIP() {
    	return "http://services.dev.example/Mobile/Friends/v1/RequestFriendship.ashx";
    }
    @Override
    public String REMOVE_FRIENDSHIP() {
    	return "http://services.dev.example/Mobile/Friends/v1/RemoveFriendship.ashx";
    }
	
}
