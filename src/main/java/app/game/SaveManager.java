/*
 * Keeps the player's settings and the game in progress in static fields, and moves them to and
 * from one binary save. load reads "temp.dat" if it has bytes, and "s.dat" otherwise. If both give
 * nothing, on API 21 and newer it falls back to the instant-app cookie. It then parses the fields
 * in a fixed order, reading each later field only when the stored saveVersion is high enough, and
 * passes the same stream on to AccountLoader, GameSettings, the session and the game. save writes
 * the newest layout in the same order, stamped with getVersionCode. If load fails anywhere,
 * everything is reset and GameSaveLoader is tried.
 */
package app.game;

import android.os.Build;

import com.google.android.gms.instantapps.InstantApps;
import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.ColorGridAdapter;

import session.AccountLoader;
import session.UserAccount;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SaveManager {
   /**
    * Holds the bytes last loaded or written. save compares against them and skips writing when
    * nothing has changed.
    */
   private static byte[] saveData;
   /**
    * A new instance is created on every reset, so game.rules has to be pointed at it again each
    * time.
    */
   public static CardSettings options;
   /**
    * Set at the end of load even when loading fails. Until then save does nothing, so defaults
    * cannot overwrite a file that has not been read yet.
    */
   private static boolean loaded;
   public static int saveVersion;
   private final MainActivity activity;
   public static int teamColor;
   public static int opponentColor;
   public static int deckStyle;
   public static int animationSpeed;
   public static int biddingSpeed;
   public static int ratingGameCount;
   public static int hintMode;
   public static int soundVolume;
   public static int talkVolume;
   public static int backgroundColor;
   public static int trickSpeed;
   public static boolean dimUnplayable;
   public static boolean reverseHand;
   public static boolean showStatusBar;
   public static boolean keepSystemBars;
   public static boolean tapToPlay;
   public static boolean vibrate;
   public static int[] avatars;
   public static String[] playerNames;
   public static boolean showBags;
   public static boolean sliderBidding;
   public static boolean confirmBid;

   /**
    * Registers itself on the activity and fills in defaults. It loads only when a game object
    * exists to receive the rules and the saved state.
    */
   public SaveManager(MainActivity activity) {
      this.activity = activity;
      activity.saveManager = this;
      reset();
      if (activity.game != null) {
         activity.game.rules = options;
         load();
      }
   }

   private boolean isLollipopOrNewer() {
      return Build.VERSION.SDK_INT >= 21;
   }

   /**
    * A count of -1, which writeIntArray writes for null, returns null. Counts above 2,000,000 are
    * treated as a corrupt save.
    */
   public static int[] readIntArray(DataInputStream s) throws Exception {
      int count = s.readInt();
      if (count < 0)
         return null;
      if (count > 2000000) {
         throw new Exception("Wrong save");
      }
      int[] result = new int[count];
      for (int i = 0; i < count; i++)
         result[i] = s.readInt();
      return result;
   }

   public static int[] readByteArray(DataInputStream s) throws IOException {
      // The count is one signed byte, so there are at most 127 entries; a negative count returns
      // null.
      int count = s.readByte();
      if (count < 0)
         return null;
      int[] result = new int[count];
      for (int i = 0; i < count; i++)
         result[i] = s.readByte();
      return result;
   }

   public static void writeIntArray(DataOutputStream s, int[] list) throws IOException {
      if (list == null) {
         s.writeInt(-1);
      } else {
         s.writeInt(list.length);
         for (int item : list)
            s.writeInt(item);
      }
   }

   public String getPlayerName(int index) {
      // A null or empty name falls back to the default name at the same index in the PlayerNames
      // resource.
      if (playerNames[index] == null || playerNames[index].length() == 0) {
         return activity.getResources().getStringArray(R.array.PlayerNames)[index];
      }
      return playerNames[index];
   }

   public void load() {
      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         synchronized (this) {
            String filename = null;
            // Makes at most two passes. "s.dat" is tried only if "temp.dat" could not be opened or
            // was empty. save deletes "temp.dat" only after writing "s.dat", so a leftover
            // "temp.dat" holds the bytes of a save that stopped before that point.
            for (boolean retry = true; retry && (filename == null || filename.equals("temp.dat")); ) {
               try {
                  if (filename == null) {
                     filename = "temp.dat";
                  } else {
                     filename = "s.dat";
                  }
                  FileInputStream inStream = activity.openFileInput(filename);
                  byte[] buffer = new byte[4096];
                  for (boolean done = false; !done; ) {
                     int count = inStream.read(buffer);
                     if (count <= 0) {
                        done = true;
                     } else {
                        // Once any bytes have arrived, no second file is tried, so the two files
                        // are never mixed.
                        retry = false;
                        output.write(buffer, 0, count);
                     }
                  }
                  inStream.close();
               } catch (Exception ignored) {
                  // Continue retry loop
               }
            }
         }
         saveData = output.toByteArray();
         if (isLollipopOrNewer()) {
            // Only an empty result from the files falls back to the cookie. A null or too-short
            // cookie makes the reads below throw, which leads to the reset path.
            if (saveData.length == 0) {
               saveData = InstantApps.getPackageManagerCompat(activity).getInstantAppCookie();
            }
         }
         DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(saveData));
         saveVersion = dataStream.readInt();
         ratingGameCount = dataStream.readInt();
         backgroundColor = dataStream.readInt();
         deckStyle = dataStream.readInt();
         animationSpeed = dataStream.readInt();
         trickSpeed = dataStream.readInt();
         biddingSpeed = dataStream.readInt();
         hintMode = dataStream.readInt();
         // Each field added after the first layout is gated on saveVersion so that older saves
         // still parse. For example, a version-40 save reads soundVolume and talkVolume but not
         // the two colors or vibrate. Later it discards one boolean and reads accountFlags.
         if (saveVersion >= 45) {
            teamColor = dataStream.readInt();
            opponentColor = dataStream.readInt();
         }
         if (saveVersion >= 32) {
            soundVolume = dataStream.readInt();
            // In saves older than version 36, a stored 100 is replaced by 20, the value reset
            // uses.
            if (soundVolume == 100 && saveVersion < 36) {
               soundVolume = 20;
            }
            if (saveVersion >= 36) {
               talkVolume = dataStream.readInt();
            }
         }
         if (saveVersion >= 43) {
            vibrate = dataStream.readBoolean();
         }
         showStatusBar = dataStream.readBoolean();
         if (saveVersion >= 85) {
            keepSystemBars = dataStream.readBoolean();
         }
         dimUnplayable = dataStream.readBoolean();
         reverseHand = dataStream.readBoolean();
         tapToPlay = dataStream.readBoolean();
         avatars = readIntArray(dataStream);
         // Saves before version 39 stored avatar numbers 3 lower, e.g. a stored 4 becomes 7.
         if (saveVersion < 39) {
            for (int i = 0; i < 4; i++)
               avatars[i] += 3;
         }
         for (int i = 0; i < playerNames.length; i++)
            playerNames[i] = dataStream.readUTF();
         options.readFrom(dataStream);
         if (saveVersion >= 55) {
            showBags = dataStream.readBoolean();
         } else {
            showBags = false;
         }
         if (saveVersion >= 26) {
            sliderBidding = dataStream.readBoolean();
         }
         if (saveVersion >= 28) {
            confirmBid = dataStream.readBoolean();
         }
         // Saves from version 36 to 42 hold one extra boolean here, which is read and dropped to
         // keep the stream aligned.
         if (saveVersion >= 36 && saveVersion < 43) {
            dataStream.readBoolean();
         }
         if (saveVersion >= 39 && saveVersion < 80) {
            UserAccount.accountFlags = dataStream.readInt();
         }
         if (saveVersion >= 29 && saveVersion < 36) {
            options.allowBagsOverflow = dataStream.readBoolean();
         }
         // These readers share the stream and must consume exactly what their save counterparts
         // wrote, in the same order.
         AccountLoader.read(dataStream);
         GameSettings.load(activity, dataStream);
         activity.session.loadState(dataStream);
         activity.game.loadState(dataStream);
         dataStream.close();
      } catch (Exception e) {
         // Defaults are restored before GameSaveLoader is tried, and again if that fails too.
         reset();
         activity.game.state = 0;
         GameSettings.reset(activity);
         try {
            GameSaveLoader.load(activity);
         } catch (Exception backupError) {
            reset();
            activity.game.state = 0;
            GameSettings.reset(activity);
         }
      }
      loaded = true;
   }

   public void save() {
      if (!loaded)
         return;
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         // The writes mirror load's read order for the newest layout. Any new field needs a
         // matching read in load at the same position, gated on saveVersion.
         out.writeInt(getVersionCode());
         out.writeInt(ratingGameCount);
         out.writeInt(backgroundColor);
         out.writeInt(deckStyle);
         out.writeInt(animationSpeed);
         out.writeInt(trickSpeed);
         out.writeInt(biddingSpeed);
         out.writeInt(hintMode);
         out.writeInt(teamColor);
         out.writeInt(opponentColor);
         out.writeInt(soundVolume);
         out.writeInt(talkVolume);
         out.writeBoolean(vibrate);
         out.writeBoolean(showStatusBar);
         out.writeBoolean(keepSystemBars);
         out.writeBoolean(dimUnplayable);
         out.writeBoolean(reverseHand);
         out.writeBoolean(tapToPlay);
         writeIntArray(out, avatars);
         for (int i = 0; i < playerNames.length; i++) {
            String name = playerNames[i];
            if (name == null)
               name = "";
            out.writeUTF(name);
         }
         options.writeTo(out);
         out.writeBoolean(showBags);
         out.writeBoolean(sliderBidding);
         out.writeBoolean(confirmBid);
         GameSettings.save(activity, out);
         activity.session.saveState(out);
         activity.game.saveState(out);
         out.close();
         byte[] data = byteStream.toByteArray();
         // Synchronizes on the same monitor as load's file reading, so that one instance never
         // reads and writes the files at the same time.
         synchronized (this) {
            if (saveData != null && Arrays.equals(saveData, data))
               return;
            // "temp.dat" is written first and deleted last, so load finds it first whenever a save
            // stops before the delete.
            FileOutputStream fileOut = activity.openFileOutput("temp.dat", 0);
            try { fileOut.write(data); } finally { fileOut.close(); }
            fileOut = activity.openFileOutput("s.dat", 0);
            try { fileOut.write(data); } finally { fileOut.close(); }
            activity.getFileStreamPath("temp.dat").delete();
            // Kept only once both files hold the bytes, so a failed write is tried again next time.
            saveData = data;
         }
         if (isLollipopOrNewer()) {
            // The cookie is cleared once the files hold the data; load reads the cookie only when
            // the files give nothing.
            InstantApps.getPackageManagerCompat(activity).setInstantAppCookie(null);
         }
      } catch (Exception e) {
         // Silently fail on serialization errors
      }
   }

   public void reset() {
      saveVersion = -1;
      ratingGameCount = 0;
      backgroundColor = ColorGridAdapter.colors[0];
      teamColor = 0;
      opponentColor = 2;
      deckStyle = 0;
      animationSpeed = 70;
      trickSpeed = 50;
      biddingSpeed = 100;
      hintMode = 0;
      soundVolume = 20;
      talkVolume = 100;
      dimUnplayable = true;
      reverseHand = false;
      showStatusBar = true;
      tapToPlay = true;
      vibrate = true;
      avatars = new int[] { 0, 7, 8, 5 };
      playerNames = new String[4];
      showBags = true;
      sliderBidding = true;
      confirmBid = false;
      options = new CardSettings();
      if (activity.game != null) {
         activity.game.rules = options;
      }
   }

   public int getVersionCode() {
      try {
         if (Build.VERSION.SDK_INT >= 28) {
            // The cast applies before the remainder, so the long code is cut to an int first, and
            // only its last four decimal digits are kept.
            return (int)activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode() % 10000;
         }
         return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode % 10000;
      } catch (Exception e) {
         // With the two-entry table in GameConstants, this returns the table's first value, 89.
         if (GameConstants.versionTable.length >= 2) {
            return GameConstants.versionTable[GameConstants.versionTable.length - 2];
         }
         return 1;
      }
   }
}
