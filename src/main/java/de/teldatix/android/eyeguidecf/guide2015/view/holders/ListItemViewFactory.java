/*
 * Maps each entity class shown in a list to one of fifteen view types, 0 to 14, and each type to a
 * layout, a view tag key and a holder class. Holders are kept on their row views as tags under the
 * type's key. A reused view therefore hands back its holder instead of building a new one and
 * looking up its child views again. getViewType, getLayoutRes, getTagKey and createHolder must
 * agree on the numbers, so a new type needs a case in each and a higher count.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.view.View;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.guide2015.brand.Brand;
import de.teldatix.android.eyeguidecf.guide2015.contact.Contact;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.SimpleEntity;
import de.teldatix.android.eyeguidecf.guide2015.entries.Entry;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.license.License;
import de.teldatix.android.eyeguidecf.guide2015.data.person.Person;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfo;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.resources.ExternalResource;
import de.teldatix.android.eyeguidecf.guide2015.data.model.search.SearchWord;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;

public class ListItemViewFactory extends AbstractListItemFactory {

    @Override
    public int getViewType(final Entity entity) {
        // The checks run in this order and the first match wins. An entity that is an instance of
        // several of these classes gets the earliest type: Vehicle is tested before Product, and
        // Contact before Person. The type numbers do not follow the check order.
        if (entity instanceof Exhibitor) {
            return 0;
        }
        if (entity instanceof SimpleEntity) {
            return 1;
        }
        if (entity instanceof Theme) {
            return 2;
        }
        if (entity instanceof Vehicle) {
            return 4;
        }
        if (entity instanceof Product) {
            return 3;
        }
        if (entity instanceof Lecture) {
            return 5;
        }
        if (entity instanceof Brand) {
            return 6;
        }
        if (entity instanceof SearchWord) {
            return 7;
        }
        if (entity instanceof Entry) {
            return 8;
        }
        if (entity instanceof Contact) {
            return 14;
        }
        if (entity instanceof Person) {
            return 9;
        }
        if (entity instanceof PressInfo) {
            return 10;
        }
        if (entity instanceof ExternalResource) {
            return 11;
        }
        if (entity instanceof Job) {
            return 12;
        }
        if (entity instanceof License) {
            return 13;
        }
        // -1 makes AbstractListItemFactory.getView throw for an entity that is not mapped.
        return -1;
    }

    /**
     * Called by getView for fresh and reused views alike; on a reused view the tag holds the
     * holder from earlier binds.
     */
    @Override
    protected BaseViewHolder createHolder(final int viewType,
                                          final View itemView) {
        BaseViewHolder item = null;
        // The tag key depends only on the type, so a view tagged for one type is not taken for
        // another unless both share a key.
        final int tagKey = getTagKey(viewType);
        final Object tag = itemView.getTag(tagKey);

        switch (viewType) {
            case 0:
                // Most cases accept the tag if it is an instance of the holder class. Otherwise a
                // new holder is made and stored under the key, replacing whatever was there.
                if (tag != null && tag instanceof CompanyViewHolder) {
                    item = (CompanyViewHolder) tag;
                } else {
                    item = new CompanyViewHolder(itemView);
                    itemView.setTag(tagKey, item);
                }
                break;
            case 1:
                if (tag != null && tag instanceof CategorySeparatorViewHolder) {
                    item = (CategorySeparatorViewHolder) tag;
                } else {
                    item = new CategorySeparatorViewHolder(itemView);
                    itemView.setTag(tagKey, item);
                }
                break;
            case 2:
                if (tag != null && tag instanceof ThemeViewHolder) {
                    item = (ThemeViewHolder) tag;
                } else {
                    item = new ThemeViewHolder(itemView);
                    itemView.setTag(tagKey, item);
                }
                break;
            case 3:
                // Types 3 and 4 share a layout but not a tag key. The exact class check here and
                // for type 4 accepts only a ProductHolder or an ImageViewHolder itself, not a
                // subclass.
                if (tag != null && tag.getClass() == ProductHolder.class) {
                    item = (ProductHolder) tag;
                } else {
                    item = new ProductHolder(itemView);
                    itemView.setTag(tagKey, item);
                }
                break;
            case 4:
                if (tag != null && tag.getClass() == ImageViewHolder.class) {
                    item = (ImageViewHolder) tag;
                } else {
                    item = new ImageViewHolder(itemView);
                    itemView.setTag(tagKey, item);
                }
                break;
            case 5:
                if (tag != null && tag instanceof TalkViewHolder) {
                    item = (TalkViewHolder) tag;
                } else {
                    item = new TalkViewHolder(itemView);
                    itemView.setTag(tagKey, item);
                }
                break;
            case 6:
                if (tag != null && tag instanceof BrandViewHolder) {
                    item = (BrandViewHolder) tag;
                } else {
                    item = new BrandViewHolder(itemView);
                    itemView.setTag(tagKey, item);
                }
                break;
            case 7:
                if (tag != null && tag instanceof SearchSuggestionHolder) {
                    item = (SearchSuggestionHolder) tag;
                } else {
                    item = new SearchSuggestionHolder(itemView);
                    itemView.setTag(tagKey, item);
                }
                break;
            case 8:
                if (tag != null && tag instanceof HtmlPageHolder) {
                    item = (HtmlPageHolder) tag;
                } else {
                    item = new HtmlPageHolder(itemView);
                    itemView.setTag(tagKey, item);
                }
                break;
            case 9:
                // Types 9 and 14 share both layout and tag key, so a view recycled between them
                // finds the other type's holder. The instanceof check decides whether that holder
                // is reused or replaced.
                if (tag != null && tag instanceof PersonHolder) {
                    item = (PersonHolder) tag;
                } else {
                    item = new PersonHolder(itemView);
                    itemView.setTag(tagKey, item);
                }
                break;
            case 10:
                if (tag != null && tag instanceof PressHolder) {
                    item = (PressHolder) tag;
                } else {
                    item = new PressHolder(itemView);
                    itemView.setTag(tagKey, item);
                }
                break;
            case 11:
                if (tag != null && tag instanceof DownloadViewHolder) {
                    item = (DownloadViewHolder) tag;
                } else {
                    item = new DownloadViewHolder(itemView);
                    itemView.setTag(tagKey, item);
                }
                break;
            case 12:
                if (tag != null && tag instanceof JobHolder) {
                    item = (JobHolder) tag;
                } else {
                    item = new JobHolder(itemView);
                    itemView.setTag(tagKey, item);
                }
                break;
            case 13:
                if (tag != null && tag instanceof LicenseHolder) {
                    item = (LicenseHolder) tag;
                } else {
                    item = new LicenseHolder(itemView);
                    itemView.setTag(tagKey, item);
                }
                break;
            case 14:
                if (tag != null && tag instanceof PersonCardHolder) {
                    item = (PersonCardHolder) tag;
                } else {
                    item = new PersonCardHolder(itemView);
                    itemView.setTag(tagKey, item);
                }
                break;
        }
        return item;
    }

    @Override
    public int getViewTypeCount() {
        // Counts the types 0 through 14 that getViewType returns.
        return 15;
    }

    @Override
    public int getLayoutRes(final int viewType) {
        // Several types share a layout: 3 and 4 use the product layout, and 9 and 14 use the
        // person layout. Any other value gives -1.
        switch (viewType) {
            case 0:
                return R.layout.list_item_company;
            case 1:
                return R.layout.list_item_catergory_separator;
            case 2:
                return R.layout.list_item_theme;
            case 3:
            case 4:
                return R.layout.list_item_product;
            case 5:
                return R.layout.list_item_talk;
            case 6:
                return R.layout.list_item_brand;
            case 7:
                return R.layout.list_item_search_suggestion;
            case 8:
                return R.layout.list_item_html_page;
            case 9:
            case 14:
                return R.layout.list_item_person;
            case 10:
                return R.layout.list_item_press_info;
            case 11:
                return R.layout.list_item_download;
            case 12:
                return R.layout.list_item_job;
            case 13:
                return R.layout.list_item_license;
            default:
                return -1;
        }
    }

    /**
     * The keys are resource ids, so each cached holder lives in its own tag slot on the view;
     * types 9 and 14 share one slot.
     */
    public int getTagKey(final int viewType) {
        switch (viewType) {
            case 0:
                return R.id.list_item_company_tag_id;
            case 1:
                return R.id.list_item_category_separator_tag_id;
            case 2:
                return R.id.list_item_theme_tag_id;
            case 3:
                return R.id.list_item_product_tag_id;
            case 4:
                return R.id.list_item_vehicle_tag_id;
            case 5:
                return R.id.list_item_talk_tag_id;
            case 6:
                return R.id.list_item_brand_tag_id;
            case 7:
                return R.id.list_item_search_suggestion_tag_id;
            case 8:
                return R.id.list_item_html_page_tag_id;
            case 9:
            case 14:
                return R.id.list_item_person_tag_id;
            case 10:
                return R.id.list_item_press_info_tag_id;
            case 11:
                return R.id.list_item_download_tag_id;
            case 12:
                return R.id.list_item_job_tag_id;
            case 13:
                return R.id.list_item_license_tag_id;
            default:
                return -1;
        }
    }

    @Override
    public boolean isSeparatorType(final int viewType) {
        // Only category separator rows, which are type 1, count as separators.
        return viewType == 1;
    }

}
