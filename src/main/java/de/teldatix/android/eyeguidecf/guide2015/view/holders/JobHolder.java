/*
 * Binds a job to a list row with a company logo, the job title and a line naming the employer.
 * bind first resolves the logo file through StorageManager, then tries the shared bitmap cache. On
 * a cache miss it hands the file to the inherited loadImage, and the overridden load later reads
 * the cache again for the same file. The text padding depends on whether a logo file exists, and
 * the mode icon is refreshed only outside reorder mode.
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
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;

import java.io.File;

public final class JobHolder extends FavoritableViewHolder
{
  final ImageView logo;
  final TextView  title;
  final TextView  info;
  final View textContainer;
  private final View root;
  /**
   * Both insets are fixed at construction as dp converted to pixels and truncated by the int cast;
   * at density 2.0, 10dp gives 20px and 5dp gives 10px.
   */
  private final int wideInset;
  private final int narrowInset;

  public JobHolder(View itemView)
  {
    super(itemView, 0);
    this.cachedColor = null;

    this.logo = ViewUtils.findImageView(itemView, R.id.list_item_job_logo);
    this.title = ViewUtils.findTextView(itemView, R.id.list_item_job_text);
    this.info = ViewUtils.findTextView(itemView, R.id.list_item_job_info);
    this.textContainer = ViewUtils.findView(itemView, R.id.list_item_job_text_container);

    root = itemView;

    final Resources res = itemView.getResources();
    wideInset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, res.getDisplayMetrics());
    narrowInset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, res.getDisplayMetrics());
  }

  /**
   * The result can be null, which bind treats as "no logo" and uses to hide the image.
   */
  public static File logoFile(Job job)
  {
    final String imageName = job.getLogo();
    return StorageManager.INSTANCE.getJobFile(imageName);
  }

  @Override protected void load(Entity entity)
  {
    File logoFile = logoFile((Job) entity);
    ListItemViews.loadImage(logoFile, logo);

  }

  @Override public void bind(Entity entity)
  {
    final Job job = (Job) entity;
    String info;
    this.entity = job;
    File logoFile = logoFile(job);
      // Without a logo the text gets the wide inset on both sides. With one, the narrow left inset
      // sits next to the image. The logo becomes visible again only when applyBitmap succeeds.
      if(logoFile == null) {
          logo.setVisibility(View.GONE);
          textContainer.setPadding(wideInset, 2, wideInset, 2);
      } else {
          textContainer.setPadding(narrowInset, 2, wideInset, 2);
          // A cache hit shows the bitmap immediately; otherwise the file and entity go to the
          // inherited loader.
          if(!ListItemViews.loadImage(logoFile, this.logo)) loadImage(logoFile, entity);
      }
      // Clears any background color to transparent (0) on every bind.
      root.setBackgroundColor(0);

    if(!isReorderActive()) this.bindModeImage();

    this.title.setText(job.getTitle());

    // Starts empty so a job without a company leaves info empty, and bindText then hides the info
    // view.
    info = "";

    final Exhibitor company = job.getCompany();
    if (company != null) {
      info = company.getCaption();
      // With name "Acme" and caption "Booth 4" this yields "Acme - Booth 4". An empty caption
      // yields just "Acme".
      if (TextUtils.isEmpty(info)) info = company.getName4();
      else info = company.getName4() + " - " + info;
      }

    ListItemViews.bindText(info,this.info);
  }
}
