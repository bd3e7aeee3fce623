package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.adapter.ItemTouchListener;
import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;

/**
 * Base for rows whose mode image can show a favourite toggle, a plain arrow, or a reorder handle.
 */
public abstract class FavoritableViewHolder extends BaseViewHolder implements View.OnClickListener {


    protected final ImageView modeImage;
    protected Favouritable entity;
    protected boolean showLogo;
    private boolean favoritesActive;
    private ItemTouchListener reorderCallback;

    protected FavoritableViewHolder(final View itemView, final int viewType) {
        super(itemView, viewType);
        // The mode image is optional; subclasses that use getModeImage() unguarded need it in
        // their layout.
        View modeView = itemView.findViewById(R.id.static_ui_element_list_item_mode_image);
        if (modeView != null) {
            if (!(modeView instanceof ImageView)) {
                throw new RuntimeException("static_ui_element_listitem_mode_image must be an image view");
            }
            modeImage = (ImageView) modeView;
        } else {
            modeImage = null;
        }

        reorderCallback = null;
    }

    protected final boolean isReorderActive() {
        return favoritesActive;
    }

    protected final ImageView getModeImage() {
        return modeImage;
    }

    /**
     * Returns false if there is no mode image or reordering is already on. The touch listener
     * forwards only ACTION_DOWN and returns false, so other handlers still see the event.
     */
    public boolean enableReorder(final ItemTouchListener listener) {
        if (modeImage == null || favoritesActive) {
            return false;
        }
        reorderCallback = listener;

        modeImage.setVisibility(View.VISIBLE);
        modeImage.setImageResource(R.drawable.ic_fav_reorder);
        modeImage.setOnClickListener(null);
        modeImage.setClickable(false);
        modeImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    listener.onItemTouch(getItemView(), event);
                }
                return false;
            }
        });
        favoritesActive = true;
        return true;
    }

    public boolean disableReorder() {
        favoritesActive = false;
        if (modeImage != null) {
            modeImage.setOnTouchListener(null);
        }
        return false;
    }

    /**
     * Checks if the favorites support in lists is enabled.
     * Disabled if not configured.
     * @return enabled
     */
    boolean isFavoritesEnabled() {
        return EyeGuideCFApp.getInstance().getConfig()
                .getBoolean("favoritesInListEnabled", false);
    }

    /**
     * Requires entity to be set first; bind() in subclasses assigns it before calling this.
     */
    protected void bindModeImage() {
        showLogo = isFavoritesEnabled() && entity.isFavouritable();

        // Non-favouritable entities get a static, non-clickable arrow.
        if (!isModeImageEnabled() || !entity.isFavouritable()) {
            getModeImage().setImageResource(R.drawable.arrow_right);
            getModeImage().setOnClickListener(null);
            getModeImage().setClickable(false);
            getModeImage().setVisibility(View.VISIBLE);
        } else {
            ListItemViews.bindIcon(getModeImage(), entity, showLogo);
            getModeImage().setOnClickListener(this);
            getModeImage().setClickable(true);
        }
    }

    /**
     * Sets the mode image to the icon resolved for the given entity and custom icon.
     *
     * @param entity The entity the icon is resolved for.
     * @param customIcon The custom icon passed on to the icon resolution.
     */
    protected void setModeIcon(final Favouritable entity, final Integer customIcon) {
        int iconRes = ListItemViews.iconResource(entity, customIcon, showLogo);
        getModeImage().setImageResource(iconRes);
    }

    /**
     * Handles clicks on the mode image of a favouritable entity and updates its icon.
     */
    @Override
    public void onClick(final View v) {
        // Only clicks on the mode image are handled; the icon is refreshed from the stored
        // favourite icon.
        if (v.equals(getModeImage())) {
            if (entity.isFavouritable()) {
                Integer customIcon = SyncManager.getInstance().updateFavourite(entity);
                setModeIcon(entity, customIcon);
            }
        }
    }

    /**
     * Whether the mode image shows the favorite icon. The default implementation always enables it;
     * otherwise an arrow is shown.
     *
     * @return whether the favorite mode icon is used
     * @see #isFavoritesEnabled()
     */
    protected boolean isModeImageEnabled() {
        return true;
    }

}
