/*
 * Handles the about screen's link buttons; the index fixed at construction picks the action on
 * each click. Index 0 shares the app, index 7 opens the activity's popup menu, and the others open
 * an external page with an ACTION_VIEW intent. The Telegram link is pinned to an installed
 * Telegram app when one is found. Failures are logged, and only the Telegram case also shows its
 * link to the user.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.zalverio.FP_sDraw.screens.AboutActivity;

public final class AboutLinkListener implements View.OnClickListener
{
	/**
	 * Action codes: 0 shares, 1 to 6 and 8 open fixed links, 7 shows a popup, and any other value
	 * opens the store page.
	 */
	public final int index;
	public final AboutActivity activity;

	public AboutLinkListener(AboutActivity activity, int index)
	{
		this.index = index;
		this.activity = activity;
	}

	public final void onClick(View view)
	{
		switch(index)
		{
			case 0:
				Utils.shareApp(activity);
				break;

			case 1:
				try
				{
					// The intent is built unpinned first and gets a package only when one of the
					// two Telegram apps is found below.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/examplepaint"));
					boolean telegramInstalled = false;
					try
					{
						// getPackageInfo throws NameNotFoundException for an absent package, so
						// the next line runs only when the app is installed.
						activity.getPackageManager().getPackageInfo("org.telegram.messenger", 0);
						telegramInstalled = true;
					}
					catch(PackageManager.NameNotFoundException e)
					{
						// not installed
					}
					if(telegramInstalled)
					{
						Logger.log("Detected: org.telegram.messenger");
						intent.setPackage("org.telegram.messenger");
					}
					else
					{
						// This flag starts true and is cleared by the exception, so the web build
						// is checked only when the main app is missing.
						boolean webInstalled = true;
						try
						{
							activity.getPackageManager().getPackageInfo("org.telegram.messenger.web", 0);
						}
						catch(PackageManager.NameNotFoundException e)
						{
							webInstalled = false;
						}
						if(webInstalled)
						{
							Logger.log("Detected: org.telegram.messenger.web");
							intent.setPackage("org.telegram.messenger.web");
						}
						else
						{
							// With neither package found, the intent stays unpinned and the system
							// resolves the https link to whatever handler it picks.
							Logger.log("No telegram installed");
						}
					}
					activity.startActivity(intent);
				}
				catch(Exception e)
				{
					Logger.error(e);
					// If starting the activity fails, for example with no handler for the intent,
					// the raw link is shown through Logger.showMessage instead.
					Logger.showMessage(activity, "https://t.me/examplepaint");
				}
				break;

			case 2:
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://www.instagram.com/examplepaint"));
					activity.startActivity(intent);
				}
				catch(Exception | OutOfMemoryError e)
				{
					// The remaining link cases also catch OutOfMemoryError, but they only log the
					// error and show nothing to the user.
					Logger.error(e);
				}
				break;

			case 3:
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://www.tiktok.com/@examplepaint"));
					activity.startActivity(intent);
				}
				catch(Exception | OutOfMemoryError e)
				{
					Logger.error(e);
				}
				break;

			case 4:
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://www.youtube.com/@examplepaint"));
					activity.startActivity(intent);
				}
				catch(Exception | OutOfMemoryError e)
				{
					Logger.error(e);
				}
				break;

			case 5:
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://discord.gg/ExampleInvite"));
					activity.startActivity(intent);
				}
				catch(Exception | OutOfMemoryError e)
				{
					Logger.error(e);
				}
				break;

			case 6:
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://www.reddit.com/r/ExamplePaint/"));
					activity.startActivity(intent);
				}
				catch(Exception | OutOfMemoryError e)
				{
					Logger.error(e);
				}
				break;

			case 7:
				// Passes the clicked view to showPopupMenu rather than starting an intent.
				activity.showPopupMenu(view);
				break;

			case 8:
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://examplepaint.ru.uptodown.com/android"));
					activity.startActivity(intent);
				}
				catch(Exception | OutOfMemoryError e)
				{
					Logger.error(e);
				}
				break;

			// Any other index opens the store details page for com.zalverio.FP_sDraw.
			default:
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.zalverio.FP_sDraw"));
					activity.startActivity(intent);
				}
				catch(Exception | OutOfMemoryError e)
				{
					Logger.error(e);
				}
			break;
		}
	}
}
