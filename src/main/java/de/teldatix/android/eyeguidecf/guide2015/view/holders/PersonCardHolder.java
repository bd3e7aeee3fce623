/*
 * Binds a contact to a card row showing the display name, a circular photo fetched by Glide and a
 * position/company line. Glide starts the image request directly in bind, so load is left empty.
 * Circular cropping is switched off before each request and switched back on only when Glide
 * reports the image as ready. Hidden contacts get the icon color as the row background.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.guide2015.contact.Contact;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;
import de.teldatix.android.eyeguidecf.views.CircleImageView;

final class PersonCardHolder extends BaseViewHolder
{
  private final TextView titleText;
  private final TextView infoText;
  private final CircleImageView logo;
  private Contact person;

  public PersonCardHolder(View itemView)
  {
    // The 14 is passed to the base holder unchanged.
    super(itemView, 14);
    this.titleText = ViewUtils.findTextView(itemView, R.id.list_item_person_text);
    this.infoText = ViewUtils.findTextView(itemView, R.id.list_item_person_info);
    this.logo = ViewUtils.findCircleImageView(itemView, R.id.list_item_person_logo);
    this.person = null;
  }

  @Override
  public void bind(Entity anEntity)
  {
    this.person = (Contact) anEntity;
    String info;
    this.titleText.setText(this.person.getDisplayName());

  /* the circular transformation is only enabled once the image is ready */
  logo.setDisableCircularTransformation(true);
  // Returning false from both callbacks leaves Glide's default handling in place, so Glide itself
  // sets the loaded drawable on the view. A failed load never re-enables the crop, so the
  // placeholder stays uncropped.
  Glide.with(logo)
          .load(person.getImage())
          .apply(new RequestOptions().placeholder(R.drawable.person))
          .listener(new RequestListener<Drawable>()
                       {
                         @Override
                         public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                         {
                           logo.setDisableCircularTransformation(false);
                           return false;
                         }

                         @Override
                         public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                         {
                           return false;
                         }
                       }
          )
          .into(logo);

    // Position "CTO" and company "Acme" give "CTO - Acme". An empty position falls back to the
    // company alone, and if both are empty bindText hides the line.
    info = this.person.getPosition();
    if(!TextUtils.isEmpty(info)) {
      if(!TextUtils.isEmpty(this.person.getCompany())) info = info + " - " + this.person.getCompany();
    } else info = this.person.getCompany();

    // Hidden contacts are tinted with the icon color; every other contact resets to transparent.
    this.itemView.setBackgroundColor(this.person.hidden ? this.getIconColor() : 0);

    ListItemViews.bindText(info,this.infoText);
  }

  /**
   * bind starts the Glide request itself, so this hook does nothing.
   */
  @Override protected void load(Entity entity)
  {

  }
}
