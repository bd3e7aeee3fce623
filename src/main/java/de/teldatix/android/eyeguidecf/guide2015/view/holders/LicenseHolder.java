/*
 * Binds a license to a list row with a logo, the license name and an optional info line. The logo
 * file comes from StorageManager's license storage. A cached bitmap is shown at once; otherwise
 * the file goes to the inherited loadImage, and load later reads the cache again. Padding is
 * narrow on the left only when a logo file exists.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.guide2015.license.License;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;

import java.io.File;

public final class LicenseHolder extends FavoritableViewHolder
{
  final ImageView logo;
  final TextView  title;
  final TextView  info;
  final View textContainer;
  private final View root;
  private final int wideInset;
  private final int narrowInset;

  public LicenseHolder(View itemView)
  {
    super(itemView, 0);
    this.cachedColor = null;

    this.logo = ViewUtils.findImageView(itemView, R.id.list_item_license_logo);
    this.title = ViewUtils.findTextView(itemView, R.id.list_item_license_text);
    this.info = ViewUtils.findTextView(itemView, R.id.list_item_license_info);
    this.textContainer = ViewUtils.findView(itemView, R.id.list_item_license_text_container);

    root = itemView;

    final Resources res = itemView.getResources();
    // 10dp and 5dp are converted to whole pixels once; at density 3.0 they become 30px and 15px.
    wideInset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, res.getDisplayMetrics());
    narrowInset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, res.getDisplayMetrics());
  }

  public static File logoFile(License license)
  {
    final String imageName = license.getLogo();
    // Can return null, which bind uses to hide the logo and widen the left padding.
    return StorageManager.INSTANCE.getLicenseFile(imageName);
  }

  @Override protected void load(Entity entity)
  {
    File logoFile = logoFile((License) entity);
    ListItemViews.loadImage(logoFile, logo);

  }

  @Override public void bind(Entity entity)
  {
    final License license = (License) entity;
   this.entity = license;
    File logoFile = logoFile(license);
      // A null file hides the logo and pads the text evenly. Otherwise the narrow left inset
      // leaves room for the image.
      if(logoFile == null) {
          logo.setVisibility(View.GONE);
          textContainer.setPadding(wideInset, 2, wideInset, 2);
      } else {
          textContainer.setPadding(narrowInset, 2, wideInset, 2);
          // On a cache miss the inherited loader receives the file and entity. Visibility is
          // restored by applyBitmap once a bitmap is available.
          if(!ListItemViews.loadImage(logoFile, this.logo)) loadImage(logoFile, entity);
      }
      // Resets the row background to transparent on every bind.
      root.setBackgroundColor(0);

    if(!isReorderActive()) this.bindModeImage();
    this.title.setText(license.getName());
    // An empty or null info string hides the info view instead of leaving a blank line.
    ListItemViews.bindText(license.getInfo(),this.info);
  }
}
