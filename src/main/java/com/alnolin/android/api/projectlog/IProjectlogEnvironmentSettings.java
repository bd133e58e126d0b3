/*
 * Supplies one string per request type; each request class fetches it through
 * ProjectlogSettingsProvider.getEnvironmentSettings() and hands it to its HTTP handler.
 */
package com.alnolin.android.api.projectlog;

public interface IProjectlogEnvironmentSettings {

	public String LIST_PROJECTS();

	public String GET_PROJECT();

	public String GET_PROJECT_COMMENTS();

	public String LIST_MY_PROJECTS();

	public String SUBMIT_PROJECT();

	public String DELETE_PROJECT();

	public String ADD_COMMENT_ON_PROJECT();

	public String LIKE_PROJECT();

	public String UPDATE_PROJECT();

	public String LIST_MODERATORS_LIKES();

	/**
	 * GetUserAvatar sends this through a get handler, not a post handler.
	 */
	public String GET_USER_AVATAR();

	public String LIST_TAGS();

	public String LIST_MY_COMMENTS();

	public String LIST_MY_LIKES();

	public String LIST_FRIENDS_PROJECTS();

}
