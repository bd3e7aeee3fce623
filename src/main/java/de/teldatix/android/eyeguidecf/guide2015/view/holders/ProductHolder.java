/*
 * Binds a product to a list row with an optional logo, the visible title and a subtitle/title info
 * line. The logo file falls back to the first "|"-separated image when no logo name is set. Both
 * bind and load go through the overridable instance logoFile, so subclasses can change the source
 * for both. A cache miss hands the file to the inherited loadImage. The row background takes the
 * icon color when the product has flag 4.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;

import java.io.File;

public class ProductHolder extends FavoritableViewHolder
{
  final ImageView logo;
  final TextView  title;
  final TextView  info;
  final View textContainer;
  Integer cachedIndex = null;
  private final View root;
  private final int wideInset;
  private final int narrowInset;

  public ProductHolder(View itemView)
  {
    super(itemView, 0);
    this.logo = ViewUtils.findImageView(itemView, R.id.list_item_product_logo);
    this.title = ViewUtils.findTextView(itemView, R.id.list_item_product_text);
    this.info = ViewUtils.findTextView(itemView, R.id.list_item_product_info);
    this.textContainer = ViewUtils.findView(itemView, R.id.list_item_product_text_container);

    root = itemView;

    final Resources res = itemView.getResources();
    // Fixed pixel insets from 10dp and 5dp, truncated by the int cast; at density 1.5 they are
    // 15px and 7px.
    wideInset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, res.getDisplayMetrics());
    narrowInset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, res.getDisplayMetrics());
  }

  /**
   * Images "p1.png|p2.png" with no logo name give "p1.png". With neither field set, the empty logo
   * value goes to getProductFile unchanged.
   */
  public static File logoFile(Product product)
  {
    String name = product.getLogo();
    if(TextUtils.isEmpty(name)) {
      String imgs = product.getImages();
      if(!TextUtils.isEmpty(imgs)) name = imgs.split("\\|")[0];
    }
    return StorageManager.INSTANCE.getProductFile(name);
  }

  protected File logoFile(Entity entity)
  {
    return logoFile((Product) entity);
  }

  @Override
  protected void load(Entity entity)
  {
    File logoFile = logoFile(entity);
    ListItemViews.loadImage(logoFile, this.logo);
  }

  @Override
  public void bind(Entity entity)
  {
    final Product product = (Product) entity;
    this.entity = product;
    final String title;
    String info;

    // Uses the overridable instance logoFile, as load() does.
    File imageFile = logoFile(entity);
    // No file hides the logo and pads the text evenly. Otherwise the narrow left inset sits next
    // to the image, which applyBitmap makes visible on success.
    if(imageFile == null) {
      logo.setVisibility(View.GONE);
      textContainer.setPadding(wideInset, 2, wideInset, 2);
    } else {
      textContainer.setPadding(narrowInset, 2, wideInset, 2);
      if(!ListItemViews.loadImage(imageFile, this.logo)) loadImage(imageFile, entity);
    }

    // Products with flag 4 get the icon color as background; all others reset to transparent.
    root.setBackgroundColor(product.hasFlag(4) ? getIconColor() : 0);

    if(!isReorderActive()) this.bindModeImage();

    this.title.setText(product.getVisibleTitle());

    // The row title uses getVisibleTitle, while the info line starts from getTitle.
    title = product.getTitle();
    info = title;
    // Subtitle "Red" and title "Shirt" give "Red - Shirt". A subtitle with no title gives "Red",
    // no subtitle leaves just the title, and empty text hides the line.
    if(!TextUtils.isEmpty(product.getVisibleSubtitle())) {
      if(!TextUtils.isEmpty(title)) {
        info = product.getVisibleSubtitle() + " - " + title;
      } else {
        info = product.getVisibleSubtitle();
      }
    }
    ListItemViews.bindText(info, this.info);
  }
}
