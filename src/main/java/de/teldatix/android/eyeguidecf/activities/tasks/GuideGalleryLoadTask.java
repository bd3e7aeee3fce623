package de.teldatix.android.eyeguidecf.activities.tasks;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import de.teldatix.android.eyeguidecf.adapters.GalleryImageAdapter;
import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;

/**
 * async task to load images into a gallery...the gallery and its container
 * have to be provided by child classes
 * 
 */
public abstract class GuideGalleryLoadTask extends
		AsyncTask<Favouritable, Void, String[]> {

	public abstract EyeGuideCFGallery getGallery();
	
	public abstract ViewGroup getContainer();

	@Override
	protected String[] doInBackground(Favouritable... params) {
		return loadGalleryItems(params);
	}

	@Override
	protected void onPostExecute(String[] result) {
		showGallery(result);
	}

	protected String[] loadGalleryItems(Favouritable... params) {
		// execute needs at least one non-null item. Any extra items are ignored.
		Favouritable guideObject = params[0];
		return SyncManager.getInstance().getPicFiles(guideObject.getId(),
				guideObject.getEntityClass());
	}

	/**
	 * shows the loaded images in the gallery or hides the gallery if there
	 * are none
	 * 
	 * @param result
	 *            the loaded image paths
	 */
	protected void showGallery(String[] result) {
		// A null result and an empty array are handled alike. A container that was never shown
		// stays hidden.
		if (result != null && result.length > 0) {
			getGallery().setAdapter(new GalleryImageAdapter(result));
			getGallery().setVisibility(View.VISIBLE);
			if(getContainer() != null) {
				getContainer().setVisibility(View.VISIBLE);
			}
		} else {
			getGallery().setVisibility(View.GONE);
		}
	}
}
