/*
 * Holds the static helpers the holders share for the mode icon, cached images and optional text
 * lines. iconResource maps an entity's flags to a drawable. bindIcon shows or hides an ImageView
 * from that choice. loadImage only consults the application's image cache, and applyBitmap sets
 * the view's visibility from the result. bindText hides a TextView when its text is empty.
 */
package de.teldatix.android.eyeguidecf.guide2015.view.holders;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;

import java.io.File;

final class ListItemViews
{
  /**
   * Flags are matched only as the exact values listed; any other value, including combinations not
   * named here, falls to the default branch. The Integer is unboxed by the switch, so a null flags
   * value throws a NullPointerException.
   */
  public static int iconResource(Favouritable entity, Integer flags, boolean hasRightArrow)
  {
    switch(flags) {
    case 18 :
      return R.drawable.list_note;
    case 4 :
      return R.drawable.list_fav_checked;
    case 20 :
      return R.drawable.list_fav_checked_note;
    case 36 :
      return R.drawable.list_fav_checked_picture;
    case 52 :
      return R.drawable.list_fav_checked_note_picture;
    // A Lecture gets the talk icon when talk reminders are enabled and the plain checked icon when
    // they are not. Any other entity gets the complete icon. Cases 24, 40 and 56 follow the same
    // three-way choice with note and picture variants.
    case 8:
      return entity instanceof Lecture ? SyncManager.getInstance().isTalkRemindersEnabled() ? R.drawable.list_talk_fav_complete : R.drawable.list_fav_checked : R.drawable.list_fav_complete;
    case 34 :
      return R.drawable.list_picture;
    case 50 :
      return R.drawable.list_note_picture;
    case 24:
      return entity instanceof Lecture ?SyncManager.getInstance().isTalkRemindersEnabled() ? R.drawable.list_talk_fav_complete_note : R.drawable.list_fav_checked_note : R.drawable.list_fav_complete_note;
    case 40:
      return entity instanceof Lecture ?SyncManager.getInstance().isTalkRemindersEnabled() ? R.drawable.list_talk_fav_complete_picture : R.drawable.list_fav_checked_picture : R.drawable.list_fav_complete_picture;
    case 56:
      return entity instanceof Lecture ?SyncManager.getInstance().isTalkRemindersEnabled() ? R.drawable.list_talk_fav_complete_note_picture : R.drawable.list_fav_checked_note_picture : R.drawable.list_fav_complete_note_picture;
    default:
      // Returns -1 when no arrow is wanted, which bindIcon treats as "hide the icon".
      return hasRightArrow ? R.drawable.fff : -1;
    }
  }

  public static int iconResource(Favouritable entity, boolean hasRightArrow)
  {
    return iconResource(entity, entity.getFlags(), hasRightArrow);
  }

  /**
   * Reads only from the cache; a miss returns false, and callers use that to start the inherited
   * loader.
   */
  public static boolean loadImage(File imageFile, ImageView logo)
  {
    return applyBitmap(EyeGuideCFApp.getInstance().getImageCache().getBitmap(imageFile), logo);
  }

  private static boolean applyBitmap(Bitmap bitmap, ImageView logo)
  {
    // A missing or recycled bitmap leaves the view empty and GONE, so no stale image stays
    // visible.
    if(bitmap == null || bitmap.isRecycled()) {
      logo.setImageBitmap(null);
      logo.setVisibility(View.GONE);
      return false;
    }
    logo.setImageBitmap(null);
    logo.setVisibility(View.VISIBLE);
    logo.setImageBitmap(bitmap);
    return true;
  }

  public static void bindIcon(ImageView modeImage, Favouritable entity, boolean hasRightArrow)
  {
    int iconRes = iconResource(entity, hasRightArrow);
    // Only a positive resource id is shown, so the -1 from the default branch hides the view.
    if(iconRes > 0) {
      modeImage.setVisibility(View.VISIBLE);
      modeImage.setImageResource(iconRes);
    } else modeImage.setVisibility(View.GONE);
  }

  public static void bindText(String text, TextView textView)
  {
    // Null and "" are both treated as empty by TextUtils.isEmpty, so either one hides the view.
    if(!TextUtils.isEmpty(text)) {
      textView.setText(text);
      textView.setVisibility(View.VISIBLE);
    } else textView.setVisibility(View.GONE);
  }
}
