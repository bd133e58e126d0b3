/*
 * Supplies the endpoint address of each ProjectLog service call for the DEV environment. Each
 * method returns a fixed string built from a DEV host over plain HTTP and a path shared with the
 * QA and LIVE classes. ProjectlogSettingsProvider returns an instance of this class for DEV and
 * for any unrecognised environment.
 */
package com.alnolin.android.api.projectlog;

public class ProjectlogEnvironmentSettingsDEV implements
		IProjectlogEnvironmentSettings {
	
	/**
	 * This class has no state, so each method returns the same string on every call.
	 */
	public String GET_USER_AVATAR() { 
		return "http://api-dev.example/Mobile/ProjectLog/v1/GetUserAvatar.ashx"; 
	}
	public String SUBMIT_PROJECT() {
		return "http://api-dev.example/Mobile/ProjectLog/v1/SubmitProject.ashx";
	}
	public String ADD_COMMENT_ON_PROJECT() {
		return "http://api-dev.example/Mobile/ProjectLog/v1/AddCommentOnProject.ashx";
	}
	public String GET_PROJECT() {
		return "http://api-dev.example/Mobile/ProjectLog/v1/GetProject.ashx";
	}
	public String GET_PROJECT_COMMENTS() {
		return "http://api-dev.example/Mobile/ProjectLog/v1/GetCommentsOnProject.ashx";
	}
	/**
	 * ListMyComments posts to this address when the environment is DEV or unrecognised.
	 */
	public String LIST_MY_COMMENTS() {
		return "http://api-dev.example/Mobile/ProjectLog/v1/ListMyComments.ashx";
	}
	public String LIST_PROJECTS() {
		return "http://api-dev.example/Mobile/ProjectLog/v1/ListProjects.ashx";
	}
	public String LIST_MY_PROJECTS() {
		return "http://api-dev.example/Mobile/ProjectLog/v1/ListMyProjects.ashx";
	}
	public String LIKE_PROJECT() {
		return "http://api-dev.example/Mobile/ProjectLog/v1/LikeProject.ashx";
	}
	public String LIST_MY_LIKES() {
		return "http://api-dev.example/Mobile/ProjectLog/v1/ListMyLikes.ashx";
	}
	/**
	 * ListTags uses this address, and sends an empty form body to it.
	 */
	public String LIST_TAGS() {
		return "http://api-dev.example/Mobile/ProjectLog/v1/ListTags.ashx";
	}
	public String UPDATE_PROJECT() {
		return "http://api-dev.example/Mobile/ProjectLog/v1/UpdateProject.ashx";
	}
	public String DELETE_PROJECT() {
		return "http://api-dev.example/Mobile/ProjectLog/v1/DeleteProject.ashx";
	}
	public String LIST_FRIENDS_PROJECTS() {
		return "http://api-dev.example/Mobile/ProjectLog/v1/ListFriendsProjects.ashx";
	}
	/**
	 * The same path exists in the QA and LIVE classes, so only the host and scheme differ between
	 * environments.
	 */
	public String LIST_MODERATORS_LIKES() {
		return "http://api-dev.example/Mobile/ProjectLog/v1/ListModeratorsLikes.ashx";
	}
}
