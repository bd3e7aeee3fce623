package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.view.View;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.util.Config;

import java.io.File;

/**
 * Base holder: holds the row view and supports synchronous or cached async image binding.
 */
public abstract class BaseViewHolder {

    protected final View itemView;
    protected int viewType;
    private Boolean logoEnabled = null;
    protected Integer cachedColor = null;
    private Runnable pendingBind = null;

    protected BaseViewHolder(final View itemView, final int viewType) {
        this.itemView = itemView;
        this.viewType = viewType;
    }

    public final View getItemView() {
        return itemView;
    }

    /**
     * Checks if the logo support in lists is enabled.
     * Disabled if there is no config or no value.
     * @return enabled
     */
    protected final boolean isLogoEnabled() {
        // Read once per holder and cached; a missing config counts as disabled.
        if (logoEnabled == null) {
            Config config = EyeGuideCFApp.getInstance().getConfig();
            logoEnabled = config != null
                    && (Boolean) config.getBoolean("logoInListEnabled", false);
        }
        return logoEnabled;
    }

    /**
     * Cached on first use, so later changes to the setting do not reach existing holders.
     */
    protected int getIconColor() {
        if (cachedColor == null) {
            cachedColor = AppSettings.getPremiumListColor();
        }
        return cachedColor;
    }

    /**
     * Once the cache has loaded the file, load() runs with the same entity, unless a later request replaced it.
     */
    protected final void loadImage(final File file, final Entity entity) {
        final PendingBind bind = new PendingBind(this, entity);
        pendingBind = bind;
        EyeGuideCFApp.getInstance().getImageCache().loadAsync(file, bind);
    }

    /**
     * Drops the image load still pending for the entity this row showed before.
     */
    final void clearPendingImage() {
        pendingBind = null;
    }

    protected abstract void load(Entity entity);

    public abstract void bind(Entity entity);

    /**
     * Captures the entity bound at request time; only the latest request of the holder is applied.
     */
    private final class PendingBind implements Runnable {

        final Entity entity;
        final BaseViewHolder holder;

        public PendingBind(final BaseViewHolder holder, final Entity entity) {
            this.entity = entity;
            this.holder = holder;
        }

        @Override
        public void run() {
            if (holder.pendingBind != this) {
                return;
            }
            holder.load(entity);
        }

    }

}
