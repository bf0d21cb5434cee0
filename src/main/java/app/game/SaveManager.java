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

/**
 * Settings and game state are persisted as one DataOutputStream blob. The fields are static, so
 * every instance shares them.
 */
public class SaveManager {
   private static byte[] saveData;
   public static CardSettings options;
   private static boolean loaded;
   public static int saveVersion;
   private final MainActivity activity;
   public static int bidMode;
   public static int bidLimit;
   public static int gameMode;
   public static int targetScore;
   public static int startingScore;
   public static int minScore;
   public static int dealMode;
   public static int playerCount;
   public static int lastRound;
   public static int dealerIndex;
   public static int speedSetting;
   public static boolean soundOn;
   public static boolean hintsOn;
   public static boolean showTips;
   public static boolean animations;
   public static boolean autoPlay;
   public static boolean fastMode;
   public static int[] handSizes;
   public static String[] playerNames;
   public static boolean chatOn;
   public static boolean nilAllowed;
   public static boolean tutorialDone;

   /**
    * Registers itself and resets to defaults. It loads only when gameScreenHost exists, because
    * load and reset write into it.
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
    * A negative count decodes as null, matching the -1 that writeIntArray writes. A count over
    * 2,000,000 is treated as a corrupt save, so no huge array is allocated.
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
      // The count is a signed byte, so at most 127 entries, and a negative count yields null.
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

   /**
    * A null or empty stored name falls back to the default name for that seat. The index must be
    * valid for both arrays.
    */
   public String getPlayerName(int index) {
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
            // Tries temp.dat, then s.dat. Reading any bytes clears retry, so a non-empty temp.dat
            // wins. The loop always ends after s.dat because the filename no longer equals
            // temp.dat.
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
         // If both files gave nothing, on API 21+ the instant app cookie becomes the save source.
         if (isLollipopOrNewer()) {
            if (saveData.length == 0) {
               saveData = InstantApps.getPackageManagerCompat(activity).getInstantAppCookie();
            }
         }
         DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(saveData));
         // Reads must follow save()'s write order exactly. Version-gated fields are read only from
         // saves that contained them; otherwise they keep their current values.
         saveVersion = dataStream.readInt();
         minScore = dataStream.readInt();
         dealerIndex = dataStream.readInt();
         gameMode = dataStream.readInt();
         targetScore = dataStream.readInt();
         speedSetting = dataStream.readInt();
         startingScore = dataStream.readInt();
         dealMode = dataStream.readInt();
         if (saveVersion >= 45) {
            bidMode = dataStream.readInt();
            bidLimit = dataStream.readInt();
         }
         if (saveVersion >= 32) {
            playerCount = dataStream.readInt();
            // Saves from versions 32 to 35 stored 100 here, which is remapped to 20.
            if (playerCount == 100 && saveVersion < 36) {
               playerCount = 20;
            }
            if (saveVersion >= 36) {
               lastRound = dataStream.readInt();
            }
         }
         if (saveVersion >= 43) {
            fastMode = dataStream.readBoolean();
         }
         showTips = dataStream.readBoolean();
         if (saveVersion >= 85) {
            animations = dataStream.readBoolean();
         }
         soundOn = dataStream.readBoolean();
         hintsOn = dataStream.readBoolean();
         autoPlay = dataStream.readBoolean();
         handSizes = readIntArray(dataStream);
         // Saves before version 39 stored avatar numbers 3 lower, e.g. a stored 4 becomes 7.
         if (saveVersion < 39) {
            for (int i = 0; i < 4; i++)
               handSizes[i] += 3;
         }
         for (int i = 0; i < playerNames.length; i++)
            playerNames[i] = dataStream.readUTF();
         options.readFrom(dataStream);
         if (saveVersion >= 55) {
            chatOn = dataStream.readBoolean();
         } else {
            chatOn = false;
         }
         if (saveVersion >= 26) {
            nilAllowed = dataStream.readBoolean();
         }
         if (saveVersion >= 28) {
            tutorialDone = dataStream.readBoolean();
         }
         // Versions 36 to 42 wrote an extra boolean here. It is read and discarded to keep the
         // stream aligned.
         if (saveVersion >= 36 && saveVersion < 43) {
            dataStream.readBoolean();
         }
         // Only versions 39 to 79 stored account flags at this point.
         if (saveVersion >= 39 && saveVersion < 80) {
            UserAccount.accountFlags = dataStream.readInt();
         }
         if (saveVersion >= 29 && saveVersion < 36) {
            options.allowBagsOverflow = dataStream.readBoolean();
         }
         AccountLoader.read(dataStream);
         GameSettings.load(activity, dataStream);
         activity.session.loadState(dataStream);
         activity.game.loadState(dataStream);
         dataStream.close();
      } catch (Exception e) {
         // Any read failure, such as a truncated stream, resets to defaults and tries the backup.
         // If that fails too, the defaults are applied again.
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
      // Set even after a failure, so later saves can overwrite the unreadable data.
      loaded = true;
   }

   public void save() {
      // Skipped until load has run, so defaults never overwrite a save that hasn't been read yet.
      if (!loaded)
         return;
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         // Writes the current version, so the next load takes every gated branch. Every field
         // added here must be read back at the same position in load.
         out.writeInt(getVersionCode());
         out.writeInt(minScore);
         out.writeInt(dealerIndex);
         out.writeInt(gameMode);
         out.writeInt(targetScore);
         out.writeInt(speedSetting);
         out.writeInt(startingScore);
         out.writeInt(dealMode);
         out.writeInt(bidMode);
         out.writeInt(bidLimit);
         out.writeInt(playerCount);
         out.writeInt(lastRound);
         out.writeBoolean(fastMode);
         out.writeBoolean(showTips);
         out.writeBoolean(animations);
         out.writeBoolean(soundOn);
         out.writeBoolean(hintsOn);
         out.writeBoolean(autoPlay);
         writeIntArray(out, handSizes);
         for (int i = 0; i < playerNames.length; i++) {
            String name = playerNames[i];
            if (name == null)
               name = "";
            out.writeUTF(name);
         }
         options.writeTo(out);
         out.writeBoolean(chatOn);
         out.writeBoolean(nilAllowed);
         out.writeBoolean(tutorialDone);
         GameSettings.save(activity, out);
         activity.session.saveState(out);
         activity.game.saveState(out);
         out.close();
         byte[] data = byteStream.toByteArray();
         synchronized (this) {
            // Identical bytes skip the disk writes.
            if (saveData != null && Arrays.equals(saveData, data))
               return;
            // temp.dat is written before s.dat and deleted last. If the process stops in between,
            // load reads temp.dat first and finds complete data.
            FileOutputStream fileOut = activity.openFileOutput("temp.dat", 0);
            try { fileOut.write(data); } finally { fileOut.close(); }
            fileOut = activity.openFileOutput("s.dat", 0);
            try { fileOut.write(data); } finally { fileOut.close(); }
            activity.getFileStreamPath("temp.dat").delete();
            // Kept only once both files hold the bytes, so a failed write is tried again next time.
            saveData = data;
         }
         if (isLollipopOrNewer()) {
            // The cookie is cleared after a file save, so load uses it only when no file data
            // exists.
            InstantApps.getPackageManagerCompat(activity).setInstantAppCookie(null);
         }
      } catch (Exception e) {
         // Silently fail on serialization errors
      }
   }

   public void reset() {
      saveVersion = -1;
      minScore = 0;
      dealerIndex = ColorGridAdapter.colors[0];
      bidMode = 0;
      bidLimit = 2;
      gameMode = 0;
      targetScore = 70;
      speedSetting = 50;
      startingScore = 100;
      dealMode = 0;
      playerCount = 20;
      lastRound = 100;
      soundOn = true;
      hintsOn = false;
      showTips = true;
      autoPlay = true;
      fastMode = true;
      handSizes = new int[] { 0, 7, 8, 5 };
      playerNames = new String[4];
      chatOn = true;
      nilAllowed = true;
      tutorialDone = false;
      options = new CardSettings();
      if (activity.game != null) {
         activity.game.rules = options;
      }
   }

   /**
    * Only the last four digits of the version code are kept, e.g. 1234089 gives 4089. The gates in
    * load compare against this value.
    */
   public int getVersionCode() {
      try {
         if (Build.VERSION.SDK_INT >= 28) {
            // API 28+ reads the long version code. Older versions use the int versionCode.
            return (int)activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode() % 10000;
         }
         return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode % 10000;
      } catch (Exception e) {
         if (GameConstants.versionTable.length >= 2) {
            return GameConstants.versionTable[GameConstants.versionTable.length - 2];
         }
         return 1;
      }
   }
}
