/*
 * Holds one shared EdgeEffectHelper, built with 15 on API 11 and above and with 14 below that.
 */
package unnamed;

import android.os.Build;

public abstract class SdkConfig
{
	public static unnamed.EdgeEffectHelper config = Build.VERSION.SDK_INT >= 11
	? new unnamed.EdgeEffectHelper(15)
	: new unnamed.EdgeEffectHelper(14);
}
