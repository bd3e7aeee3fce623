/*
 * Binds a press release to a list row with an optional logo, the title and a details line built
 * from date, subtitle and exhibitor name. The logo file falls back to the first of the
 * "|"-separated images when no logo name is set. A cached bitmap is shown at once; otherwise the
 * file goes to the inherited loadImage, and load reads the cache again. The mode icon is refreshed
 * last and only outside reorder mode.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfo;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.data.model.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;
import de.teldatix.android.eyeguidecf.util.AppUtils;

import java.io.File;

public final class PressHolder extends FavoritableViewHolder
{
  final ImageView logo;
  final TextView text;
  final TextView info;

  public PressHolder(View itemView)
  {
    super(itemView, 10);
    this.logo = ViewUtils.findImageView(itemView, R.id.list_item_press_info_logo);
    this.text = ViewUtils.findTextView(itemView, R.id.list_item_press_info_text);
    this.info = ViewUtils.findTextView(itemView, R.id.list_item_press_info_info);
  }

  /**
   * Date and subtitle give "date - subtitle". A date alone gives "date - exhibitor name" when the
   * firm id resolves to an exhibitor, or just the date otherwise. With no date the subtitle stays
   * as it is, and empty text hides the view.
   */
  void bindPressDetails(PressInfo press)
  {
    String date;
    if(press.getDate() != null) {
      date = AppUtils.formatDateOptionalTime(press.getDate(), true);
    } else date = "";

    String info = press.getSubtitle();

    if(!TextUtils.isEmpty(date) && !TextUtils.isEmpty(info)) {
      info = date + " - " + info;
    } else if(!TextUtils.isEmpty(date)) {
      String firmId = press.getFirmId();
      if(!TextUtils.isEmpty(firmId)) {
        Exhibitor exhibitor = EntityLoader.getExhibitor(firmId);
        if(exhibitor != null) date = date + " - " + exhibitor.getName();
      }
      info = date;
    }
    ListItemViews.bindText(info, this.info);
  }

  public static File pressLogoFile(PressInfo press)
  {
    String name = press.getLogo();
    // With no logo name, images "a.jpg|b.jpg" yield "a.jpg". The "|" is escaped because split
    // takes a regex. If both fields are empty, the original logo value is passed on unchanged.
    if(TextUtils.isEmpty(name)) {
      String images = press.getImages();
      if(!TextUtils.isEmpty(images)) name = images.split("\\|")[0];
    }
    return StorageManager.INSTANCE.getPressFile(name);
  }

  protected File logoFile(Entity entity)
    {
      return pressLogoFile((PressInfo) entity);
    }

  @Override
  protected void load(Entity entity)
  {
    ListItemViews.loadImage(logoFile(entity), this.logo);
  }

  @Override
  public void bind(Entity entity)
  {
    final PressInfo pressInfo = (PressInfo) entity;
    this.entity = pressInfo;
    File logoFile = logoFile(pressInfo);
    // Unlike the job and product rows, the text padding is not changed when the logo is missing.
    if(logoFile == null) {
      logo.setVisibility(View.GONE);
    } else if(!ListItemViews.loadImage(logoFile, this.logo)) loadImage(logoFile, entity);
    this.text.setText(pressInfo.getTitle());
    this.bindPressDetails(pressInfo);
    if(!isReorderActive()) this.bindModeImage();
  }
}
