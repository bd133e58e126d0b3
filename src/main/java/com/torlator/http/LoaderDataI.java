package com.torlator.http;

import android.content.Context;
import android.net.Uri;

/**
 * Contract for data loaded through an HTTP request, with persisted query, cache check and
 * processing stages.
 */
public interface LoaderDataI {

    /**
     * This method queries persistent data.
     * 
     * @param context
     *            The app context.
     * @return Whether data was found or not.
     */
    public boolean query(Context context);

    /**
     * This method checks if the cache is ok or not.
     * 
     * @param context
     *            The app context.
     * @return Whether the cache is ok or not.
     */
    public boolean isCacheOk(Context context);

    /**
     * This method loads cached result data if it is available.
     * 
     * @param context
     *            The app context.
     * @return Whether result data was successfully loaded.
     */
    public boolean loadCachedResultData(Context context);

    /**
     * This method should check whether we should pre query or not.
     * 
     * @return Whether we should pre query or not.
     */
    public boolean shouldPreQuery();

    /**
     * This method should return whether the data loader has completed or not.
     * 
     * @return Whether data loader has completed or not.
     */
    public boolean isComplete();

    /**
     * This method should return whether the data request was successful.
     * 
     * @return Whether data loading was successful or not.
     */
    public boolean isSuccess();

    /**
     * This should process through the current data and prepare it for display.
     * 
     * @param context
     *            The app context.
     * @return Whether anything was processed.
     */
    public boolean processResponse(Context context);

    /**
     * This method makes sure any lingering data is cleared after the data has been delivered.
     * 
     * @param context
     *            The app context.
     */
    public void postDeliveryCleanup(Context context);

    /**
     * This method should get the persisted data provider URI as part of the data loader setup.
     * 
     * @return The persisted Data provider URI.
     */
    public Uri getContentUri();

    /**
     * Resets the data so that it can be runs again.
     */
    public void reset();

    /**
     * This returns the Bottlerocket http request.
     * 
     * @return The Bottlerocket http request.
     */
    public BRHttpRequest getHttpRequest();

    /**
     * Sets the Bottlerocket http request.
     * 
     * @param brHttpRequest
     *            The Bottlerocket http request.
     */
    public void setHttpRequest(BRHttpRequest brHttpRequest);

    /**
     * This returns the Bottlerocket http response.
     * 
     * @return The Bottlerocket http response.
     */
    public BRHttpResponse getHttpResponse();

    /**
     * This sets the Bottlerocket http response.
     * 
     * @param brHttpResponse
     *            The Bottlerocket http response.
     */
    public void setHttpResponse(BRHttpResponse brHttpResponse);

    /**
     * This method returns the target system's version of the result data.
     * 
     * @param targetSystemResultDataClass
     *            The Class of the target system's version of the result data.
     * @return The target system's version of the result data.
     */
    public <D> D getResultData(Class<D> targetSystemResultDataClass);

    /**
     * This method returns the loaders status.
     * 
     * @return The loaders status.
     */
    public LoaderStatus getStatus();

    /**
     * This method sets the loaders status.
     * 
     * @param status
     *            The status to set.
     */
    public void setStatus(LoaderStatus status);

    /**
     * This sets whether the loader has completed successfully or not.
     * 
     * @param success
     *            Whether the loader has completed successfully.
     */
    public void setSuccess(boolean success);

    /**
     * Latest transfer progress for the request, if any.
     */
    public BRHttpProgress getHttpProgress();

    public void setHttpProgress(BRHttpProgress httpProgress);

    /**
     * Returns a copy of this loader data.
     */
    public LoaderDataI clone();

}
