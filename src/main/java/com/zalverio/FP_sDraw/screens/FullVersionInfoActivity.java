/*
 * Builds the screen describing the paid version in code. A scroll view holds an icon with a
 * headline, explanatory text, a highlighted list of benefits and a store button. A header bar then
 * wraps it, and the result is set as content last. Text sizes and colours come from
 * MainMenuDialog's static values, as on the About screen. The buy button's click goes to a
 * ClickAction built with the activity and an integer.
 */
package com.zalverio.FP_sDraw.screens;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

import unnamed.ClickAction;
import unnamed.AppSettings;
import unnamed.InsetsPaddingListener;
import unnamed.MainMenuDialog;
import unnamed.RippleLayout;
import unnamed.ScreenHeader;
import unnamed.Utils;

public class FullVersionInfoActivity extends Activity
{
   public final static int defaultMode = 0;

   @Override
   public final void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      AppSettings.initialize(this);
      Utils.prepareActivity(this);

      final ScrollView scrollView = new ScrollView(this);

      final LinearLayout mainLayout = new LinearLayout(this);
      mainLayout.setPadding(Utils.dp(15), Utils.dp(15), Utils.dp(15), Utils.dp(15));
      mainLayout.setOrientation(LinearLayout.VERTICAL);
      scrollView.addView(mainLayout);

      final ImageView imageView = new ImageView(this);
      imageView.setImageResource(R.mipmap.ic_launcher);

      final TextView textViewHeader = new TextView(this);
      textViewHeader.setPadding(Utils.dp(15), 0, 0, 0);
      textViewHeader.setTextSize(MainMenuDialog.titleTextSize);
      textViewHeader.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
      textViewHeader.setTextColor(MainMenuDialog.textColor);
      textViewHeader.setText(R.string.fp_sdraw_quick_convenient_adfree);

      LinearLayout horizontalLayout = new LinearLayout(this);
      horizontalLayout.setPadding(0, 0, 0, Utils.dp(15));
      horizontalLayout.setGravity(Gravity.CENTER_VERTICAL);
      horizontalLayout.addView(imageView, new LinearLayout.LayoutParams(Utils.dp(60), Utils.dp(60), 0));
      // MATCH_PARENT width with weight 1 lets the headline take the space beside the 60 dp icon
      // and wrap within it. CENTER_VERTICAL aligns the pair on the icon's middle.
      horizontalLayout.addView(textViewHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

      mainLayout.addView(horizontalLayout);

      final TextView textViewFullVersionText = new TextView(this);
      textViewFullVersionText.setPadding(0, Utils.dp(15), 0, Utils.dp(15));
      textViewFullVersionText.setTextSize(MainMenuDialog.mediumTextSize);
      textViewFullVersionText.setTextColor(MainMenuDialog.textColor);
      textViewFullVersionText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
      textViewFullVersionText.setText(R.string.fullVersionInfoText);

      mainLayout.addView(textViewFullVersionText);

      final TextView textViewBenefits = new TextView(this);
      textViewBenefits.setPadding(Utils.dp(15), Utils.dp(10), Utils.dp(15), Utils.dp(12));
      textViewBenefits.setTextSize(MainMenuDialog.mediumTextSize);
      textViewBenefits.setTextColor(MainMenuDialog.textColor);
      textViewBenefits.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
      // Alpha 20 of 255 white is about 8% opacity, a light band behind the list on the dark menu
      // background.
      textViewBenefits.setBackgroundColor(Color.argb(20, 255, 255, 255));
      // 6 is passed as the format argument of the benefits string resource, and formatText
      // processes the resulting text.
      textViewBenefits.setText(Utils.formatText(getString(R.string.fullVersionBenefitsList, 6)));
      mainLayout.addView(textViewBenefits);

      final RippleLayout buyButton = new RippleLayout(this);
      buyButton.setVisibility(View.GONE);
      buyButton.setText(R.string.buy_pro);
      // Alpha 200 of 255 makes the button background about 78% opaque.
      buyButton.setBackgroundColor(Color.argb(200, 50, 105, 80));
      buyButton.setImage(R.drawable.ic_google_play);
      buyButton.setOnClickListener(new ClickAction(this, 6));
      buyButton.setVisibility(View.VISIBLE);

      final LinearLayout horizontalLayout2 = new LinearLayout(this);
      horizontalLayout2.setPadding(Utils.dp(15), Utils.dp(20), Utils.dp(15), Utils.dp(15));
      horizontalLayout2.setGravity(Gravity.CENTER);
      horizontalLayout2.addView(buyButton);
      mainLayout.addView(horizontalLayout2);

      // No menu action is attached to this header, unlike the About screen's.
      ScreenHeader header = new ScreenHeader(this, getString(R.string.title_pro_info), R.drawable.ic_buy);

      LinearLayout rootView = header.wrapWithHeader(scrollView);
      rootView.setBackgroundColor(MainMenuDialog.menuBackgroundColor);

      // Same API 20 guard as the About screen, but this listener is built with 1 instead of 0.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
      {
         rootView.setOnApplyWindowInsetsListener(new InsetsPaddingListener(1));
      }
      // Content is set only after the whole tree is built.
      setContentView(rootView);
   }
}
