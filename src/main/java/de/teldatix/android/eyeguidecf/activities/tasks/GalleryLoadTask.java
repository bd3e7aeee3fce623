/*
 * Loads the picture file paths of one exhibitor in the background and, back on the UI thread,
 * fills the subclass's gallery with them. Only the first exhibitor passed to execute is used.
 */
package de.teldatix.android.eyeguidecf.activities.tasks;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import de.teldatix.android.eyeguidecf.adapters.GalleryImageAdapter;
import de.teldatix.android.eyeguidecf.data.model.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;

public abstract class GalleryLoadTask extends AsyncTask<Exhibitor, Void, String[]> {

	public abstract EyeGuideCFGallery getGallery();
	
	public abstract ViewGroup getContainer();

	@Override
	protected String[] doInBackground(Exhibitor... params) {
		return loadGalleryItems(params);
	}

	@Override
	protected void onPostExecute(String[] result) {
		showGallery(result);
	}

	protected String[] loadGalleryItems(Exhibitor... params) {
		Exhibitor exhibitor = params[0];
		return SyncManager.getInstance().getPicFiles(exhibitor.getId(),
				exhibitor.getCategory().getEntityClass());
	}

	protected void showGallery(String[] result) {
		// With no pictures the gallery is hidden but the container keeps its visibility; with
		// pictures the container, which may be null, is shown too.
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
