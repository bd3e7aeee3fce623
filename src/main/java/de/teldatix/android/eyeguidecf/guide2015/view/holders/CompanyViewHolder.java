/*
 * Binds an exhibitor row: a badge, and a logo whose padding depends on whether a logo is shown. It
 * also sets premium background colours, the favourite or fixed mode icon, an info line, and a row
 * of segment icons driven by a bit mask. Each branch sets both states of the views it touches,
 * because the list rebinds the same view to other exhibitors when it recycles rows. A logo image
 * that is not ready is requested through the async path in BaseViewHolder, which calls load() back
 * with the same exhibitor.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.guide2015.data.model.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;

import java.io.File;

public final class CompanyViewHolder extends FavoritableViewHolder {

    final TextView nameText;
    final TextView infoText;
    final LinearLayout segmentsContainer;
    final View nameContainer;
    final ImageView logoIcon;
    final ImageView navImage;
    final ImageView badgeIcon;

    private final int iconPadding;
    private final int smallPadding;
    /**
     * Icon resources for the mode image and the nav image. A value of 0 or less means none, and
     * the shorter constructors pass -1.
     */
    int iconRes;
    int secondaryIconRes;

    public CompanyViewHolder(final View itemView, final int iconRes,
                             final int secondaryIconRes) {
        super(itemView, 0);

        badgeIcon = ViewUtils.findImageView(itemView, R.id.list_item_company_badge_icon);
        logoIcon = ViewUtils.findImageView(itemView, R.id.list_item_company_logo);
        navImage = ViewUtils.findImageView(itemView, R.id.list_item_nav_image);
        nameText = ViewUtils.findTextView(itemView, R.id.list_item_company_text);
        nameContainer = ViewUtils.findView(itemView, R.id.list_item_company_text_container);
        infoText = ViewUtils.findTextView(itemView, R.id.list_item_company_info);
        segmentsContainer = ViewUtils.findLinearLayout(itemView, R.id.list_item_company_segments_container);


        setIcons(iconRes, secondaryIconRes);

        Resources resources = itemView.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The paddings are converted from dp to pixels once. At density 2.0, for example, the 10
        // dp and 5 dp values become 20 and 10 pixels, and the cast drops any fraction.
        iconPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        smallPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
    }

    public void setIcons(final int iconRes,
                         final int secondaryIconRes) {
        this.iconRes = iconRes;
        this.secondaryIconRes = secondaryIconRes;
    }

    public CompanyViewHolder(final View itemView, final int icon) {
        this(itemView, icon, -1);
    }

    public CompanyViewHolder(final View itemView) {
        this(itemView, -1);
    }

    /**
     * Returns the mode image view, not the badgeIcon field.
     */
    public final ImageView getBadgeIcon() {
        return getModeImage();
    }

    public final ImageView getNavImage() {
        return navImage;
    }

    private File getLogoFile(final Exhibitor company) {
        String logo = company.getListIcon();
        // The list icon is preferred. Without one, the general logo is used only when logo support
        // in lists is enabled; otherwise there is no file and the logo is hidden.
        if (TextUtils.isEmpty(logo) && !isLogoEnabled()) {
            return null;
        }
        if (TextUtils.isEmpty(logo)) {
            logo = company.getLogo();
        }
        return StorageManager.INSTANCE.getLogoFile(logo);
    }

    @Override
    protected void load(final Entity entity) {
        ListItemViews.loadImage(getLogoFile((Exhibitor) entity), logoIcon);
    }

    @Override
    public void bind(final Entity entity) {

        final Exhibitor company = (Exhibitor) entity;
        this.entity = company;
        // set badge icon visibility
        if (company.hasFlag(1)) {
            badgeIcon.setVisibility(View.VISIBLE);
        } else {
            badgeIcon.setVisibility(View.GONE);
        }

        File iconFile = getLogoFile(company);
        // Without a logo, the name gets the wide padding on both sides. With one, the name's left
        // padding shrinks and the logo sits before it.
        if (iconFile == null) {
            logoIcon.setVisibility(View.GONE);
            nameContainer.setPadding(iconPadding, 2, iconPadding, 2);
        } else {
            if (company.hasFlag(1)) {
                logoIcon.setPadding(smallPadding, 2, smallPadding, 2);
            } else {
                logoIcon.setPadding(iconPadding, 2, smallPadding, 2);
            }
            nameContainer.setPadding(smallPadding, 2, iconPadding, 2);
            if (!ListItemViews.loadImage(iconFile, logoIcon)) {
                loadImage(iconFile, company);
            }
        }

        // Flag 4 paints the row in the premium list colour, and the logo background turns white
        // only when the premium highlight is text only. Both are reset to 0 otherwise, so a
        // recycled row loses the colour.
        if (company.hasFlag(4)) {
            int color;
            if (company.hasFlag(4)) {
                color = getIconColor();
            } else {
                color = 0;
            }
            if (AppSettings.isPremiumHighlightTextOnly() && company.hasFlag(4)) {
                logoIcon.setBackgroundColor(0xFFFFFFFF);
            } else {
                logoIcon.setBackgroundColor(0);
            }
            itemView.setBackgroundColor(color);

        } else {
            logoIcon.setBackgroundColor(0);
            itemView.setBackgroundColor(0);
        }

        if (!isReorderActive()) {
            // A positive iconRes replaces the favourite toggle with a fixed icon, and the nav
            // image appears only with a positive secondary icon.
            if (iconRes > 0) {
                getModeImage().setImageResource(iconRes);
                if (secondaryIconRes > 0) {
                    navImage.setImageResource(secondaryIconRes);
                    navImage.setVisibility(View.VISIBLE);
                } else {
                    navImage.setVisibility(View.GONE);
                }
            } else {
                bindModeImage();
            }
        }

        nameText.setText(company.getName4());
        // Flag 2 with a parent shows a cross-reference to the parent's name. INVISIBLE rather than
        // GONE keeps the line's space when there is nothing to show.
        if (company.hasFlag(2) && company.hasParent()) {
            Exhibitor parent = EntityLoader.getExhibitor(company.getParentId());
            if (null != parent) {
                infoText.setText(getItemView().getContext().getString(
                        R.string.cross_ref_see)
                        + " " + parent.getName4());
                infoText.setVisibility(View.VISIBLE);
            } else {
                infoText.setVisibility(View.INVISIBLE);
            }
        } else {
            String info = company.getInfo();
            if (!TextUtils.isEmpty(info)) {
                infoText.setText(info);
                infoText.setVisibility(View.VISIBLE);
            } else {
                infoText.setVisibility(View.INVISIBLE);
            }
        }

        Integer segments = company.getSegments();
        // Each bit of segments, lowest first, toggles one child. With 5 (binary 101) and three
        // children, the first and third show and the second is gone. Bits past the last child are
        // ignored.
        if (segments != 0) {
            // set segments, one bit per child
            int nbChild = segmentsContainer.getChildCount();
            boolean condition;
            for (int i = 0; i < nbChild; i++) {
                condition = (segments & 1) != 0;
                ((ImageView) segmentsContainer.getChildAt(i)).setVisibility(condition ? View.VISIBLE : View.GONE);
                segments = segments >> 1;
            }
            segmentsContainer.setVisibility(View.VISIBLE);
        } else {
            segmentsContainer.setVisibility(View.GONE);
        }
    }

}
