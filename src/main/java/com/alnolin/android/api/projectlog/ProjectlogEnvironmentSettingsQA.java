/*
 * Provides the QA environment's endpoint address for each ProjectLog operation as fixed strings.
 * The addresses use plain HTTP and a QA host, and the paths are the same as in the DEV and LIVE
 * classes. ProjectlogSettingsProvider creates an instance of this class when the core environment
 * is QA.
 */
package com.alnolin.android.api.projectlog;

public class ProjectlogEnvironmentSettingsQA implements
        IProjectlogEnvironmentSettings
{

    /**
     * The class holds no fields, so a fresh instance behaves the same as any other.
     */
    public String GET_USER_AVATAR()
    {
        return "http://api-qa.example/Mobile/ProjectLog/v1/GetUserAvatar.ashx";
    }

    public String SUBMIT_PROJECT()
    {
        return "http://api-qa.example/Mobile/ProjectLog/v1/SubmitProject.ashx";
    }

    public String ADD_COMMENT_ON_PROJECT()
    {
        return "http://api-qa.example/Mobile/ProjectLog/v1/AddCommentOnProject.ashx";
    }

    public String GET_PROJECT()
    {
        return "http://api-qa.example/Mobile/ProjectLog/v1/GetProject.ashx";
    }

    public String GET_PROJECT_COMMENTS()
    {
        return "http://api-qa.example/Mobile/ProjectLog/v1/GetCommentsOnProject.ashx";
    }

    public String LIST_MY_COMMENTS()
    {
        return "http://api-qa.example/Mobile/ProjectLog/v1/ListMyComments.ashx";
    }

    /**
     * ListProjects posts its paging, sort and search fields here in QA.
     */
    public String LIST_PROJECTS()
    {
        return "http://api-qa.example/Mobile/ProjectLog/v1/ListProjects.ashx";
    }

    /**
     * ListMyProjects sends its request here when the environment is QA.
     */
    public String LIST_MY_PROJECTS()
    {
        return "http://api-qa.example/Mobile/ProjectLog/v1/ListMyProjects.ashx";
    }

    public String LIKE_PROJECT()
    {
        return "http://api-qa.example/Mobile/ProjectLog/v1/LikeProject.ashx";
    }

    public String LIST_MY_LIKES()
    {
        return "http://api-qa.example/Mobile/ProjectLog/v1/ListMyLikes.ashx";
    }

    /**
     * This is the target for ListTags, which posts an empty parameter list.
     */
    public String LIST_TAGS()
    {
        return "http://api-qa.example/Mobile/ProjectLog/v1/ListTags.ashx";
    }
    
    public String UPDATE_PROJECT() {
    	return "http://api-qa.example/Mobile/ProjectLog/v1/UpdateProject.ashx";
    }
    
    public String DELETE_PROJECT() {
    	return "http://api-qa.example/Mobile/ProjectLog/v1/DeleteProject.ashx";
    }
    
    public String LIST_FRIENDS_PROJECTS() {
    	return "http://api-qa.example/Mobile/ProjectLog/v1/ListFriendsProjects.ashx";
    }
    
    /**
     * This and the three methods above follow the same path pattern as the other environments,
     * with only the host and scheme changed.
     */
    public String LIST_MODERATORS_LIKES() {
    	return "http://api-qa.example/Mobile/ProjectLog/v1/ListModeratorsLikes.ashx";
    }
}
