/*
 * Endpoint addresses for friendship requests; GetUserId, RemoveFriendship and RequestFriendship
 * each post to one of these.
 */
package com.alnolin.android.api.friendship;

public interface IFriendshipEnvironmentSettings {

	String GET_USER_ID();
	String GET_LIST_OF_PENDING_FRIENDSHIPS();
	String GET_LIST_OF_ACCEPTED_FRIENDSHIPS();
	String GET_LIST_OF_REQUESTED_FRIENDSHIPS();
	String ACCEPT_REQUESTED_FRIENDSHIP();
	String REMOVE_FRIENDSHIP();
	String REQUEST_FRIENDSHIP();
}
