/*
 * Dialog button handler whose action is fixed by kind at construction. Kind 0 hands off to
 * Utils.openMarketPage. Any other kind first stores false under the rate prompt key, then opens a
 * market: details URI with an ACTION_VIEW intent.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class DialogClickListener3 implements DialogInterface.OnClickListener {
	public final int kind;
	public final Context context;

	public DialogClickListener3(final int kind, final Context context) {
		this.kind = kind;
		this.context = context;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int which) {
		switch (this.kind) {
			case 0:
				Utils.openMarketPage(this.context);
				break;
			default:
				AppSettings.save(5, AppSettings.ratePromptKey(), false);
				//open the app's Google Play page
				try {
					final Intent intent = new Intent("android.intent.action.VIEW");
					intent.setData(Uri.parse("market://details?id=com.zalverio.FP_sDraw"));
					this.context.startActivity(intent);
				}
				catch (final Exception | OutOfMemoryError e) {
					Logger.error(e);
				}
		}
	}
}
