/*
 * Builds the About screen entirely in code. A header bar wraps a scrollable column that holds the
 * launcher icon with the app name and version, formatted body text, a column of link buttons and
 * two footer lines. Each clickable element delegates to a listener object built with the activity
 * and an integer selecting its action. The screen order of the buttons therefore comes from the
 * addView calls, not from those integers. The hardware menu key opens a popup with three dialog
 * entries.
 */
package com.zalverio.FP_sDraw.screens;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

import unnamed.AboutDialogTask;
import unnamed.AboutLinkListener;
import unnamed.AppSettings;
import unnamed.ClickHandler;
import unnamed.InsetsPaddingListener;
import unnamed.Logger;
import unnamed.MainMenuDialog;
import unnamed.MenuItemBuilder;
import unnamed.PopupMenuBuilder;
import unnamed.RippleLayout;
import unnamed.ScreenHeader;
import unnamed.Utils;

public class AboutActivity extends Activity
{
   public final static int defaultMode = 0;

   public int menuState = 0;

   public final void showPopupMenu(View view)
   {
      try
      {
         // Anchor offsets are half the view's size, e.g. a 1080×1920 view gives (540, 960).
         PopupMenuBuilder popupMenu = new PopupMenuBuilder(view.getWidth() / 2, view.getHeight() / 2, view);
         popupMenu.setTitle(R.string.menuAbout);
         popupMenu.iconRes = R.drawable.ic_about;

         MenuItemBuilder miClearScreen = popupMenu.addItem(R.string.aboutShowChangelog);
         miClearScreen.iconRes = R.drawable.ic_history;
         miClearScreen.action = new AboutDialogTask(AboutActivity.this, 0);

         MenuItemBuilder miShowOpenDialog = popupMenu.addItem(R.string.aboutCopyrightNote);
         miShowOpenDialog.iconRes = R.drawable.ic_about;
         miShowOpenDialog.action = new AboutDialogTask(AboutActivity.this, 1);

         MenuItemBuilder miShowSaveDialog = popupMenu.addItem(R.string.privacyPolicy);
         miShowSaveDialog.iconRes = R.drawable.ic_lock;
         miShowSaveDialog.action = new AboutDialogTask(AboutActivity.this, 2);
         popupMenu.show();
      }
      catch (Exception | OutOfMemoryError e)
      {
         Logger.error(e);
      }
   }

   /**
    * Consumes the menu key on both down and up, so the default dispatch never sees it. The popup
    * opens only on ACTION_UP, giving one popup per press, and every other key goes to the default
    * dispatch.
    */
   @Override
   public final boolean dispatchKeyEvent(KeyEvent event)
   {
      if (event.getKeyCode() == KeyEvent.KEYCODE_MENU)
      {
         if (event.getAction() == KeyEvent.ACTION_UP)
         {
            // Logging is wrapped on its own so that a failure inside it cannot stop the popup from
            // opening below.
            try
            {
               Log.d("my_sDraw", "TextInput.dispatchKeyEvent : Сработала KEYCODE_MENU");

               if (AppSettings.isDebug())
               {
                  Logger.log("TextInput.dispatchKeyEvent: Сработала KEYCODE_MENU");
               }
            }
            catch (Exception | OutOfMemoryError e)
            {
               Log.e("my_sDraw", "Error while LOG!!!");
               e.printStackTrace();
            }

            // The decor view spans the whole window, so the popup is anchored at the screen
            // centre.
            showPopupMenu(getWindow().getDecorView());
         }
         return true;
      }
      else
      {
         return super.dispatchKeyEvent(event);
      }
   }

   @Override
   public final void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      AppSettings.initialize(this);
      Utils.prepareActivity(this);

      LinearLayout.LayoutParams actionItemLayoutPrams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      actionItemLayoutPrams.setMargins(Utils.dp(5), Utils.dp(5), Utils.dp(5), Utils.dp(5));

      ScrollView scroll = new ScrollView(this);

      final LinearLayout linearLayout = new LinearLayout(this);
      linearLayout.setPadding(Utils.dp(15), Utils.dp(15), Utils.dp(15), Utils.dp(15));

      linearLayout.setOrientation(LinearLayout.VERTICAL);

      scroll.addView(linearLayout);

      ScreenHeader header = new ScreenHeader(this, getString(R.string.menuAbout), R.drawable.ic_about);
      header.setMenuAction(new AboutLinkListener(this, 7));

      // The header wraps the scroll view and returns the root that becomes the content view.
      LinearLayout rootView = header.wrapWithHeader(scroll);
      rootView.setBackgroundColor(MainMenuDialog.menuBackgroundColor);

      // Window inset listeners need API 20, so older versions keep the root's padding unchanged.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
      {
         rootView.setOnApplyWindowInsetsListener(new InsetsPaddingListener(0));
      }
      setContentView(rootView);

      // Views are still added after setContentView. This works because linearLayout already sits
      // inside the root's hierarchy, and everything is built before onCreate returns.
      final ImageView imageView = new ImageView(this);
      imageView.setImageResource(R.mipmap.ic_launcher);

      // ClickHandler receives the image view itself as well as the activity.
      final ImageView.OnClickListener imageSpyListener = new ClickHandler(this, imageView, 0);
      imageView.setOnClickListener(imageSpyListener);

      final TextView textViewTitle = new TextView(this);
      textViewTitle.setPadding(Utils.dp(15), 0, 0, 0);
      textViewTitle.setTextSize(18);
      textViewTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
      textViewTitle.setTextColor(MainMenuDialog.textColor);
      textViewTitle.setText(R.string.app_name);

      final TextView textViewVersion = new TextView(this);
      textViewVersion.setPadding(Utils.dp(15), 0, 0, 0);
      textViewVersion.setTextSize(14);
      textViewVersion.setTextColor(MainMenuDialog.iconColor);
      textViewVersion.setText("10.2");

      final LinearLayout verticalLayout = new LinearLayout(this);
      verticalLayout.setOrientation(LinearLayout.VERTICAL);
      verticalLayout.addView(textViewTitle);
      verticalLayout.addView(textViewVersion);

      final LinearLayout horizontalLayout = new LinearLayout(this);
      horizontalLayout.setPadding(0, 0, 0, Utils.dp(15));
      horizontalLayout.setGravity(Gravity.CENTER);
      // Icon fixed at 60 dp square with weight 0, and the text column wraps its content. CENTER
      // gravity centres the pair in both directions.
      horizontalLayout.addView(imageView, new LinearLayout.LayoutParams(Utils.dp(60), Utils.dp(60), 0));
      horizontalLayout.addView(verticalLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

      linearLayout.addView(horizontalLayout);

      final TextView textViewText = new TextView(this);
      textViewText.setPadding(0, Utils.dp(15), 0, Utils.dp(15));
      textViewText.setTextSize(14);
      textViewText.setTextColor(MainMenuDialog.textColor);
      textViewText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
      // getText rather than getString keeps any styled spans of the resource text before
      // formatText processes it.
      textViewText.setText(Utils.formatText(getText(R.string.aboutText)));
      linearLayout.addView(textViewText);

      // Shared by every link button, giving each a 5 dp margin on all sides.
      final LinearLayout.LayoutParams linksLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      linksLayoutParams.setMargins(Utils.dp(5), Utils.dp(5), Utils.dp(5), Utils.dp(5));

      // Each link button is a RippleLayout with a label, an icon and an AboutLinkListener. The
      // integer passed to the listener, not the button's position on screen, selects what the
      // click does.
      RippleLayout itemTelegram = new RippleLayout(this);
      itemTelegram.setOnClickListener(new AboutLinkListener(this, 1));
      itemTelegram.setText(R.string.telegram_page);
      itemTelegram.setImage(R.drawable.ic_telegram);
      itemTelegram.setGravity(Gravity.CENTER);

      RippleLayout itemInstagram = new RippleLayout(this);
      itemInstagram.setText("Instagram");
      itemInstagram.setImage(R.drawable.ic_instagram);
      itemInstagram.setOnClickListener(new AboutLinkListener(this, 2));

      RippleLayout itemTiktok = new RippleLayout(this);
      itemTiktok.setText("TikTok");
      itemTiktok.setImage(R.drawable.ic_tiktok);
      itemTiktok.setOnClickListener(new AboutLinkListener(this, 3));

      RippleLayout itemYouTube = new RippleLayout(this);
      itemYouTube.setText("YouTube");
      itemYouTube.setImage(R.drawable.ic_youtube);
      itemYouTube.setOnClickListener(new AboutLinkListener(this, 4));

      RippleLayout itemDiscord = new RippleLayout(this);
      itemDiscord.setText("Discord");
      itemDiscord.setImage(R.drawable.ic_discord);
      itemDiscord.setOnClickListener(new AboutLinkListener(this, 5));

      RippleLayout itemReddit = new RippleLayout(this);
      itemReddit.setText("Reddit");
      itemReddit.setImage(R.drawable.ic_reddit);
      itemReddit.setOnClickListener(new AboutLinkListener(this, 6));

      RippleLayout itemUpToDown = new RippleLayout(this);
      itemUpToDown.setText(R.string.uptodown_page);
      itemUpToDown.setImage(R.drawable.ic_uptodown);
      itemUpToDown.setOnClickListener(new AboutLinkListener(this, 8));

      RippleLayout itemGooglePlay = new RippleLayout(this);
      itemGooglePlay.setText(R.string.google_play_page);
      itemGooglePlay.setImage(R.drawable.ic_google_play);
      itemGooglePlay.setOnClickListener(new AboutLinkListener(this, 9));

      RippleLayout itemGooglePlayProject = new RippleLayout(this);
      // Reuses the store label with a suffix, so a label "X" becomes "X (Pro)".
      itemGooglePlayProject.setText(getString(R.string.google_play_page) + " (Pro)");
      itemGooglePlayProject.setImage(R.drawable.ic_google_play);
      itemGooglePlayProject.setOnClickListener(new AboutLinkListener(this, 0));

      // Full width with content height. When innerLayout is added to linearLayout, these params
      // are converted to that parent's LinearLayout params, keeping the width and height.
      AbsListView.LayoutParams wrapMatch = new AbsListView.LayoutParams
            (
                  AbsListView.LayoutParams.MATCH_PARENT,
                  AbsListView.LayoutParams.WRAP_CONTENT
            );

      LinearLayout innerLayout = new LinearLayout(this);
      innerLayout.setLayoutParams(wrapMatch);
      innerLayout.setBackgroundColor(MainMenuDialog.menuBackgroundColor);
      innerLayout.setGravity(Gravity.CENTER);
      innerLayout.setOrientation(LinearLayout.VERTICAL);
      // Buttons stack vertically in exactly this addView order, each with the shared 5 dp margins.
      innerLayout.addView(itemGooglePlay, linksLayoutParams);
      innerLayout.addView(itemGooglePlayProject, linksLayoutParams);
      innerLayout.addView(itemUpToDown, linksLayoutParams);
      innerLayout.addView(itemTelegram, linksLayoutParams);
      innerLayout.addView(itemTiktok, linksLayoutParams);
      innerLayout.addView(itemInstagram, linksLayoutParams);
      innerLayout.addView(itemYouTube, linksLayoutParams);
      innerLayout.addView(itemDiscord, linksLayoutParams);
      innerLayout.addView(itemReddit, linksLayoutParams);

      linearLayout.addView(innerLayout);

      final TextView textViewDeveloper = new TextView(this);
      textViewDeveloper.setPadding(0, Utils.dp(35), 0, Utils.dp(15));
      textViewDeveloper.setTextSize(12);
      textViewDeveloper.setTextColor(MainMenuDialog.textColor);
      textViewDeveloper.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
      textViewDeveloper.setText(R.string.developer);
      linearLayout.addView(textViewDeveloper);

      final TextView textViewRights = new TextView(this);
      textViewRights.setPadding(0, Utils.dp(15), 0, Utils.dp(15));
      textViewRights.setTextSize(12);
      // RIGHT gravity aligns the text inside the view, and the embedded newline splits it over two
      // right-aligned lines.
      textViewRights.setGravity(Gravity.RIGHT);
      textViewRights.setTextColor(MainMenuDialog.iconColor);
      textViewRights.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
      textViewRights.setText("\u00a9 Example Studio, 2012-2026\nMade in Ukraine");
      linearLayout.addView(textViewRights);
   }

}
