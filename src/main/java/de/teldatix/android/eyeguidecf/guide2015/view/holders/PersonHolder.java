/*
 * Binds a person to a list row with a circular logo, the display name and a position/company line.
 * The logo file comes from StorageManager. A cached bitmap is shown at once; otherwise the file
 * goes to the inherited loadImage, and load reads the cache again later. A person without an image
 * file shows the person drawable uncropped. The mode icon is enabled only when person favorites
 * are enabled in AppSettings.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.guide2015.data.person.Person;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;
import de.teldatix.android.eyeguidecf.views.CircleImageView;

import java.io.File;

public final class PersonHolder extends FavoritableViewHolder
{
  final TextView title;
  final TextView info;
  final CircleImageView logo;

  public PersonHolder(View itemView)
  {
    super(itemView, 9);

    this.title = ViewUtils.findTextView(itemView, R.id.list_item_person_text);
    this.info = ViewUtils.findTextView(itemView, R.id.list_item_person_info);
    this.logo = ViewUtils.findCircleImageView(itemView, R.id.list_item_person_logo);
  }

  File logoFile(Person person)
  {
    final String imageName = person.getImage();
    return StorageManager.INSTANCE.getPersonFile(imageName);
  }

  /**
   * Ties the mode icon to an app setting rather than to the entity.
   */
  @Override
  protected boolean isModeImageEnabled()
  {
    return AppSettings.isPersonFavoritesEnabled();
  }

  @Override
  public void bind(Entity item)
  {
    final Person person = (Person) item;
    this.entity = person;
    File logoFile = logoFile(person);
    // Re-enabled on each bind so a view recycled from a person without a photo still crops the
    // next photo.
    logo.setDisableCircularTransformation(false);
    if(logoFile == null) {
      // The placeholder drawable is shown without the circular crop.
      logo.setDisableCircularTransformation(true);
      logo.setImageResource(R.drawable.person);
    } else if(!ListItemViews.loadImage(logoFile, this.logo)) loadImage(logoFile, item);

    if(!isReorderActive()) this.bindModeImage();

    this.title.setText(person.getDisplayName());

    String infoText;
    infoText = person.getPosition();
    // Position "Editor" and company "Acme" yield "Editor - Acme". With no position only the
    // company is used, and empty text hides the view.
    if(!TextUtils.isEmpty(infoText)) {
      if(!TextUtils.isEmpty(person.getCompany())) infoText = infoText + " - " + person.getCompany();
    } else infoText = person.getCompany();
    ListItemViews.bindText(infoText, info);
  }


  @Override
  protected void load(Entity entity)
  {
    ListItemViews.loadImage(logoFile((Person) entity), logo);
  }
}
