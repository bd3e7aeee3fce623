/*
 * Binds a theme entity into a list row with a logo, a name and a mode image. The mode image is
 * either a favorite toggle or a plain arrow. bind stores the entity, resolves the logo file
 * through StorageManager and loads it, and load repeats that lookup. Mode image handling is
 * skipped entirely while reordering.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;

import java.io.File;

public final class ThemeViewHolder extends FavoritableViewHolder {

    final ImageView logoView;
    final TextView titleView;

    public ThemeViewHolder(View itemView) {
        // 2 is the view type of this holder
        super(itemView, 2);

        this.logoView = ViewUtils.findImageView(itemView, R.id.list_item_theme_logo);
        this.titleView = ViewUtils.findTextView(itemView, R.id.list_item_theme_text);
    }

    /**
     * The logo name is passed on without an empty check; bind hides the logo view only when the
     * returned file is null.
     */
    private File getLogoFile(Theme t) {
        String logo = t.getLogo();
        return StorageManager.INSTANCE.getThemeFile(logo);
    }

    @Override
    protected void load(Entity e) {
        ListItemViews.loadImage(this.getLogoFile((Theme) e), this.logoView);
    }


    @Override
    public void bind(Entity e) {

        Theme t = (Theme) e;
        this.entity = t;


        File dir = this.getLogoFile(t);


        if (dir == null) {
            this.logoView.setVisibility(View.GONE);
        } else {

            // If the direct load reports false, the holder's loadImage is called with the file and
            // entity.
            if (!ListItemViews.loadImage(dir, this.logoView)) {
                loadImage(dir, e);
            }
        }

        this.titleView.setText(t.getName9());

        if (!isReorderActive()) {

            // Toggling needs both the theme's own favouritable flag and the app setting. The
            // holder then receives clicks on the mode image.
            if (t.isFavouritable() && AppSettings.isThemeFavoritesEnabled()) {
                this.showLogo = true;
                ListItemViews.bindIcon(getModeImage(), this.entity, this.showLogo);
                getModeImage().setOnClickListener(this);
                getModeImage().setClickable(true);
            } else {
                getModeImage().setImageResource(R.drawable.arrow_right);
                getModeImage().setOnClickListener(null);
                getModeImage().setClickable(false);
            }
        }
    }
}
