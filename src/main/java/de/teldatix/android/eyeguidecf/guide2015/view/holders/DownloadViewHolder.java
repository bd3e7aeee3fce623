/*
 * Binds a downloadable resource row: its name and a thumbnail resolved through StorageManager.
 * When the image is not ready, it is loaded through the holder's async path.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.resources.ExternalResource;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;

import java.io.File;

public final class DownloadViewHolder extends BaseViewHolder {

    final ImageView thumbnail;
    final TextView textView;

    public DownloadViewHolder(final View itemView) {
        super(itemView, 8);

        thumbnail = ViewUtils.findImageView(itemView,R.id.list_item_download_thumbnail);
        textView = ViewUtils.findTextView(itemView, R.id.list_item_download_text);

    }

    /**
     * Used both by bind and by the async load() callback, so both resolve the same file for a
     * given resource.
     */
    private File getThumbFile(final ExternalResource resource) {
        String thumb = resource.getThumbnail();
        return StorageManager.INSTANCE.getThumbnailFile(thumb);
    }

    @Override
    public void bind(final Entity entity) {
        ExternalResource resource = (ExternalResource) entity;
        File iconFile = getThumbFile(resource);
        textView.setText(resource.getName());
        // A null file hides the thumbnail. If the direct load returns false, the image cache loads
        // the file and calls load() with this resource.
        if (iconFile == null) {
            thumbnail.setVisibility(View.GONE);
        } else if (!ListItemViews.loadImage(iconFile, thumbnail)) {
            loadImage(iconFile, entity);
        }
    }

    @Override
    protected void load(final Entity entity) {
        ListItemViews.loadImage(getThumbFile((ExternalResource) entity), thumbnail);
    }

}
