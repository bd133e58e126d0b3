/*
 * Gives the production endpoint address for each ProjectLog call. Each method returns a fixed
 * HTTPS address whose path matches the DEV and QA classes. ProjectlogSettingsProvider hands out an
 * instance only when the core environment is LIVE.
 */
package com.alnolin.android.api.projectlog;

public class ProjectlogEnvironmentSettingsLIVE implements IProjectlogEnvironmentSettings
{

    /**
     * This is the only one of the three settings classes that uses HTTPS; the DEV and QA addresses
     * use plain HTTP.
     */
    public String GET_USER_AVATAR()
    {
        return "https://api.example/Mobile/ProjectLog/v1/GetUserAvatar.ashx";
    }

    public String SUBMIT_PROJECT()
    {
        return "https://api.example/Mobile/ProjectLog/v1/SubmitProject.ashx";
    }

    public String ADD_COMMENT_ON_PROJECT()
    {
        return "https://api.example/Mobile/ProjectLog/v1/AddCommentOnProject.ashx";
    }

    public String GET_PROJECT()
    {
        return "https://api.example/Mobile/ProjectLog/v1/GetProject.ashx";
    }

    public String GET_PROJECT_COMMENTS()
    {
        return "https://api.example/Mobile/ProjectLog/v1/GetCommentsOnProject.ashx";
    }

    /**
     * ListMyComments builds its request with this address when the environment is LIVE.
     */
    public String LIST_MY_COMMENTS()
    {
        return "https://api.example/Mobile/ProjectLog/v1/ListMyComments.ashx";
    }

    public String LIST_PROJECTS()
    {
        return "https://api.example/Mobile/ProjectLog/v1/ListProjects.ashx";
    }

    public String LIST_MY_PROJECTS()
    {
        return "https://api.example/Mobile/ProjectLog/v1/ListMyProjects.ashx";
    }

    public String LIKE_PROJECT()
    {
        return "https://api.example/Mobile/ProjectLog/v1/LikeProject.ashx";
    }

    /**
     * ListMyLikes posts its optional paging, sorting and friends filter fields here.
     */
    public String LIST_MY_LIKES()
    {
        return "https://api.example/Mobile/ProjectLog/v1/ListMyLikes.ashx";
    }

    /**
     * ListTags posts an empty form body to this address.
     */
    public String LIST_TAGS()
    {
        return "https://api.example/Mobile/ProjectLog/v1/ListTags.ashx";
    }
    
    public String UPDATE_PROJECT() {
    	return "https://api.example/Mobile/ProjectLog/v1/UpdateProject.ashx";
    }
    
    public String DELETE_PROJECT() {
    	return "https://api.example/Mobile/ProjectLog/v1/DeleteProject.ashx";
    }
    
    public String LIST_FRIENDS_PROJECTS() {
    	return "https://api.example/Mobile/ProjectLog/v1/ListFriendsProjects.ashx";
    }
    
    /**
     * A method added to the interface must also be added here and in the DEV and QA classes, or
     * those classes will not compile.
     */
    public String LIST_MODERATORS_LIKES() {
    	return "https://api.example/Mobile/ProjectLog/v1/ListModeratorsLikes.ashx";
    }
}
