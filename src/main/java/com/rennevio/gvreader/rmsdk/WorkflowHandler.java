package com.rennevio.gvreader.rmsdk;

/**
 * Implemented by the consumer of DRMWorkflows
 * Tells the implementer about the result of the workflow
 */
public interface WorkflowHandler {
	/**
	 * DRMWorkflows calls onEnd, onError and onUrl while holding its own lock. onProgress is called
	 * without it, so it can arrive during a running workflow call.
	 */
	public static String DWS_DOWNLOAD = "DWS_DOWNLOAD";
	public static String DWS_WRITE_WITH_LICENSE = "DWS_WRITE_WITH_LICENSE";
	
	/**
	 * Tells when a workflow has been successfully completed
	 * @param workFlow
	 */
	public void onEnd(WorkflowEnum workFlow);
	
	/**
	 * When the fulfillment of the book is done properly, this is to know the path
	 * of the epub in the Storage to be read
	 * @param localUrl
	 */
	public void onFulfillEnd(String localUrl);
	
	/**
	 * Informs about the progress of a workflow
	 * @param workFlow
	 * @param status
	 * @param progress
	 */
	public void onProgress(WorkflowEnum workFlow, String status, double progress);
	
	/**
	 * Tells when there has been an error running a workflow
	 * @param workFlow
	 * @param status
	 */
	public void onError(WorkflowEnum workFlow, String status);
	
	/**
	 * Used to inform the user that an action must be performed manually
	 * @param workflow
	 * @param status
	 */
	public void onUrl(WorkflowEnum workflow, String status);
}
