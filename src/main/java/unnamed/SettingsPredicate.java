/*
 * Maps a fixed condition code to a yes/no check against AppSettings, read again on each isReady
 * call so the result follows setting changes.
 */
package unnamed;

public final class SettingsPredicate
		implements Validatable
{
   public final int condition;
   
   public SettingsPredicate(int condition) {
      this.condition = condition;
   }
   
    @Override
    public boolean isReady() {
    	
        // Codes 0 to 9 are always false, and 10 to 23 test grid mode, theme, debug and layout
        // options. Any other code, including negatives, tests for grid mode 4.
        switch (condition) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			return false;

		case 10:
			return AppSettings.getGridMode() == 5;

		case 11:
			return AppSettings.getTheme() == 0;

		case 12:
			return AppSettings.getTheme() == 1;

		case 13:
			return AppSettings.getTheme() == 2;

		case 14:
			return AppSettings.isDebug();

		case 15:
			return AppSettings.isDecodeAfterDrawEnabled();

		case 16:
			return AppSettings.isSquareCorners();

		case 17:
			return ((Integer) AppSettings.get(AppSettings.layoutModeKey())).intValue() == 2;

		case 18:
			return ((Integer) AppSettings.get(AppSettings.layoutModeKey())).intValue() == 1;

		case 19:
			return AppSettings.getGridMode() == 0;

		case 20:
			return ((Integer) AppSettings.get(AppSettings.layoutModeKey())).intValue() == 3;

		case 21:
			return AppSettings.getGridMode() == 1;

		case 22:
			return AppSettings.getGridMode() == 2;

		case 23:
			return AppSettings.getGridMode() == 3;

		default:
			return AppSettings.getGridMode() == 4;
        }
    }
}
