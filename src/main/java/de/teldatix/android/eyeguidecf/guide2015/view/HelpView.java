/*
 * Inflates a favorites help layout into this RelativeLayout, then fills its texts and icons from
 * the "type" query parameter of a URI. The constructor inflates the layout and looks up every
 * child, so setHelpText can run right after it. setHelpText should run before the view turns
 * visible, because onVisibilityChanged reads the type and isCompanyOrTalk that it stores. For
 * companies and lectures, turning visible cross-fades the star-off group against the
 * completed-star group; the other types except bookmarks and downloads just reveal the completed
 * star and its arrow.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vdrk.rokatech.R;

public final class HelpView extends RelativeLayout {

  /**
   * Root returned by inflate; because a non-null root is passed and attached, this is the
   * container itself, normally this view.
   */
  private View helpView;
  private ImageView starOff, starOn, starCompleted, starOffArrow, starOnArrow;
  private TextView helpText1, helpText2;
  /**
   * Raw query value stored by setHelpText and checked again in onVisibilityChanged; null until
   * setHelpText runs or when the URI has no type.
   */
  String type;

  /**
   * Only ever set to true, so a later setHelpText with another type still runs the cross-fade.
   */
  private boolean isCompanyOrTalk = false;

  private AlphaAnimation fadeOut, fadeIn;

  public HelpView(Context context) {
    super(context);
    initViews(null, null);
  }

  /**
   * A null inflater falls back to the system inflater and a null container to this view, so the
   * constructor's call with two nulls inflates straight into this layout.
   */
  protected void initViews(LayoutInflater inflater, ViewGroup container) {
    if (inflater == null) {
      inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    if (container == null) {
      container = this;
    }

    helpView = inflater.inflate(R.layout.view_favorites_help, container);

    starOff = (ImageView) helpView.findViewById(R.id.fav_help_star_off);
    starOn = (ImageView) helpView.findViewById(R.id.fav_help_star_on);
    starCompleted = (ImageView) helpView.findViewById(R.id.fav_help_star_completed);
    starOffArrow = (ImageView) helpView.findViewById(R.id.fav_help_star_off_arrow);
    starOnArrow = (ImageView) helpView.findViewById(R.id.fav_help_star_on_arrow);
    helpText1 = (TextView) helpView.findViewById(R.id.fav_help_text_1);
    helpText2 = (TextView) helpView.findViewById(R.id.fav_help_text_2);

    // Both fades take 1000 ms after a 5000 ms start offset and repeat without end in REVERSE mode,
    // so while one group goes from opaque to clear the other goes from clear to opaque, and then
    // they swap back.
    fadeOut = new AlphaAnimation(1.0f, 0.0f);
    fadeOut.setRepeatMode(Animation.REVERSE);
    fadeOut.setRepeatCount(Animation.INFINITE);
    fadeIn = new AlphaAnimation(0.0f, 1.0f);
    fadeIn.setRepeatMode(Animation.REVERSE);
    fadeIn.setRepeatCount(Animation.INFINITE);
    fadeOut.setDuration(1000);
    fadeOut.setStartOffset(5000);
    fadeIn.setDuration(1000);
    fadeIn.setStartOffset(5000);

  }

  /**
   * A null uri throws NullPointerException. text1Id starts at the product text, so products and
   * companieswithproducts keep it, while an empty, missing or unknown type sets it to 0. text2Id
   * stays 0 except for companies and lectures. Bookmarks also swap in bookmark images and hide the
   * completed star and its arrow; downloads hide all five icons and center the first text.
   */
  public void setHelpText(Uri uri) {
    type = uri.getQueryParameter("type");

    int text1Id = R.string.no_favorites_product_text_long;
    int text2Id = 0;

    // Specific Favorites Type
    if (!TextUtils.isEmpty(type)) {
      if (type.equals("companies")) {
        text1Id = R.string.fav_help_company_1;
        text2Id = R.string.fav_help_company_2;

        isCompanyOrTalk = true;
      } else if (type.equals("lectures")) {
        text1Id = R.string.fav_help_talk_1;
        text2Id = R.string.fav_help_talk_2;

        isCompanyOrTalk = true;
        starCompleted.setImageResource(R.drawable.icon_star_round_reminder);
      } else if (type.equals("products")) {
        // keeps the default product text
      } else if (type.equals("companieswithproducts")) {
        // keeps the default product text
      } else if (type.equals("vehicles")) {
        text1Id = R.string.no_favorites_vehicle_text_long;
      } else if (type.equals("jobs")) {
        text1Id = R.string.no_favorites_job_text_long;
      } else if (type.equals("persons")) {
        text1Id = R.string.no_favorites_person_text_long;
      } else if (type.equals("licenses")) {
        text1Id = R.string.no_favorites_license_text_long;
      } else if (type.equals("bookmarks")) {
        starOff.setImageResource(R.drawable.bookmark_off);
        starOn.setImageResource(R.drawable.bookmark_on);
        starCompleted.setVisibility(View.GONE);
        starOnArrow.setVisibility(View.GONE);

        text1Id = R.string.no_favorites_bookmark_text_long;
      } else if (type.equals("brands")) {
        text1Id = R.string.no_favorites_brand_text_long;
      } else if (type.equals("infos")) {
        text1Id = R.string.no_favorites_info_text_long;
      } else if (type.equals("themes")) {
        text1Id = R.string.no_favorites_themes_text_long;
      } else if (type.equals("downloads")) {
        helpText1.setGravity(Gravity.CENTER);
        starOff.setVisibility(View.GONE);
        starOn.setVisibility(View.GONE);
        starOnArrow.setVisibility(View.GONE);
        starCompleted.setVisibility(View.GONE);
        starOffArrow.setVisibility(View.GONE);
        text1Id = R.string.no_favorites_downloads_text_long;
      } else {
        text1Id = 0;
      }
    } else {
      text1Id = 0;
    }

    // Set the texts
    if (text1Id > 0) {
      helpText1.setText(text1Id);
    }
    if (text2Id > 0) {
      helpText2.setText(text2Id);
    }

  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    if (visibility == View.VISIBLE) {
      // If special favorite list (company, talk) then show animation else show icon
      if (isCompanyOrTalk) {
        starOff.startAnimation(fadeOut);
        starOffArrow.startAnimation(fadeOut);
        helpText1.startAnimation(fadeOut);

        starOnArrow.startAnimation(fadeIn);
        starCompleted.startAnimation(fadeIn);
        helpText2.startAnimation(fadeIn);
      } else if (!"bookmarks".equals(type) && !"downloads".equals(type)) {
        starOnArrow.setVisibility(View.VISIBLE);
        starCompleted.setVisibility(View.VISIBLE);
      }
    }
  }
}
