package com.rennevio.gvreader.rmsdk;

/**
 * Implemented by a listener of the search progress
 * 
 * @see RMSDKRenderer#cancelSearch()
 */
public interface SearchListener {
	
	/**
	 * 
	 * @return True if the running search has to be cancelled
	 */
	public boolean cancel();
	
	/**
	 * 
	 * @param cancel True to cancel the running search
	 */
	public void setCancel(boolean cancel);
	/**
	 * 
	 * @param progress The search progress
	 */
	public void onSearchProgress(int progress);	
}
