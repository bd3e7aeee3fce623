package de.teldatix.android.eyeguidecf.content;

import java.util.List;

/**
 * Common interface for content callbacks.
 */
public interface ContentCallback {

	/**
	 * Defined for events from content downloading and updating.
	 *
	 */
	public static enum UpdateStage { 
		
		/**
		 *  Initializing.
		 */
		INIT,
		
		/**
		 *  Downloading data. 
		 */
		DOWNLOAD, 
		
		/**
		 * Updating content.
		 */
		UPDATE 
	}

	/**
	 * Callback that is told when init is done and also receives throwables.
	 */
	public interface ThrowableCallback extends ContentCallback {
		
		void onInitDone();
		
		void onThrowable(Throwable t);
		
	}

	/**
	 * Callback that is told when an update is done and receives exceptions.
	 */
	public interface ErrorCallback extends ContentCallback {
		
		void onUpdateDone();
		
		void onError(Exception e);
		
	}
	
	/**
	 * Callback for a boolean result, plus handling of a failed preload.
	 */
	public interface BooleanCallback extends ContentCallback {
		
		void onResult(Boolean success); 
		
		void handlePreloadFailure(Exception e);
		
	}
	
	/**
	 * Receives the packs parsed from a feed URL, or the error that stopped it.
	 */
	public interface FeedCallback extends ContentCallback {

		void onFeedLoaded(String feedUrl, List<PackInfo> items);
		
		void onFeedError(Exception e);
		
	}
	
	/**
	 * Callback for download progress. 
	 *
	 * @param pi - the pack being processed
	 * @param stage - the current stage
	 * @param loaded
	 * @param length
	 */
	void onProgress(PackInfo pi, UpdateStage stage, int loaded, int length);
	/**
	 * Polled during long operations so they can stop early.
	 */
	boolean isCancelled();

}
