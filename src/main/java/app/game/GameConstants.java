/*
 * Static lookup tables read across the app: store labels, a device-maker check, a fallback version
 * pair, screen widths, chat template string ids and the package names of other games.
 */
package app.game;

import android.os.Build;

import com.karmangames.spades.R;

import app.navigation.AppConstants;

public abstract class GameConstants extends AppConstants {
   public static final String[] storeNames = new String[] { "Unknown", "Google Play", "Samsung Apps", "Amazon" };
   public static final boolean notAmazonStore = !Build.MANUFACTURER.equals("Amazon");
   /**
    * SaveManager.getVersionCode falls back to the second-to-last entry of this table when the
    * package version cannot be read.
    */
   public static final int[] versionTable = new int[] { 89, R.string.MinorImprovements };
   public static final int[] screenSizes = new int[] { 480, 720, 1080 };
   public static final int[] chatStringIds = new int[] { R.string.SuggestPlayAgain, R.string.ChatTemplateDelay, R.string.ChatTemplateSwitchOffVoice };
   public static final String[] gamePackages = new String[] { "com.karmangames.canasta", "com.karmangames.solitaire", "com.karmangames.spider", "com.karmangames.freecell", "com.karmangames.hearts", "com.karmangames.euchre", "com.karmangames.pinochle" };
}
