/*
 * Binds a brand row: the logo file the brand names, its name and display name, and, outside
 * reorder mode, the favourite mode image inherited from FavoritableViewHolder.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.guide2015.brand.Brand;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;

import java.io.File;

public final class BrandViewHolder extends FavoritableViewHolder {

    final ImageView logoView;
    final TextView textView;
    final TextView infoView;

    public BrandViewHolder(final View itemView) {
        super(itemView, 0);

        logoView = ViewUtils.findImageView(itemView, R.id.list_item_brand_logo);
        textView = ViewUtils.findTextView(itemView, R.id.list_item_brand_text);
        infoView = ViewUtils.findTextView(itemView, R.id.list_item_brand_info);

    }

    private File getLogoFile(final Brand brand) {
        String logo = brand.getLogo();
        return StorageManager.INSTANCE.getBrandFile(logo);
    }

    @Override
    protected void load(final Entity entity) {
        // Called back from the image cache after an async request; it resolves the file again from
        // the entity captured when the request was made.
        ListItemViews.loadImage(getLogoFile((Brand) entity), logoView);
    }

    @Override
    public void bind(final Entity entity) {
        Brand brand = (Brand) entity;
        this.entity = brand;
        File iconFile = getLogoFile(brand);
        // A null file hides the logo. If the direct load returns false, the image cache is asked
        // to load the file, and load() tries again later.
        if (iconFile == null) {
            logoView.setVisibility(View.GONE);
        } else if (!ListItemViews.loadImage(iconFile, logoView)) {
            loadImage(iconFile, entity);
        }

        // In reorder mode the mode image shows the reorder handle, so it is left alone.
        if (!isReorderActive()) {
            bindModeImage();
        }

        textView.setText(brand.getName3());
        ListItemViews.bindText(brand.getDisplayName(), infoView);
    }
}
