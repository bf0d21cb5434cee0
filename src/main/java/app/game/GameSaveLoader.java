/*
 * Reads the legacy save file "Hearts" from app storage into a byte buffer and copies values at
 * fixed offsets into SaveManager's static settings, its card rules object and the activity's
 * player statistics. The bytes from offset 1050 on go to the game's own state loader, and the file
 * is deleted last. The static buffer is shared with readIntAt and readStringAt, so load must fill
 * it before either helper is used.
 */
package app.game;

import com.karmangames.spades.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Converts the legacy "Hearts" save into the static SaveManager options and GameSettings.
 */
public abstract class GameSaveLoader {
    /**
     * Holds only the bytes of the last block read by load; both readers index into it.
     */
    static byte[] data;

    /**
     * Reads a big-endian int from the 4 bytes at offset; a null buffer or an offset too close to
     * the end throws inside the try, so the result is 0.
     */
    public static int readIntAt(int offset) {
        try {
            return new DataInputStream(new ByteArrayInputStream(data, offset, 4)).readInt();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * readUTF takes a 2-byte length and then modified UTF-8 from a 47-byte window, so a string
     * needing more than 45 bytes fails and yields an empty string.
     */
    public static String readStringAt(int offset) {
        try {
            return new DataInputStream(new ByteArrayInputStream(data, offset, 47)).readUTF();
        } catch (Exception e) {
            return "";
        }
    }

    // Reads the old save file at fixed byte offsets, then deletes it
    public static void load(MainActivity mainActivity) throws IOException {
        data = null;
        FileInputStream fileStream = mainActivity.openFileInput("Hearts");
        DataInputStream dataInputStream = new DataInputStream(fileStream);
        try {
            // The file is a block count followed by length-prefixed blocks; each block replaces
            // the buffer, so only the last one is decoded.
            int blockCount = dataInputStream.readInt();
            for (int block = 0; block < blockCount; block++) {
                data = new byte[dataInputStream.readInt()];
                dataInputStream.readFully(data);
            }
        } finally {
            dataInputStream.close();
            fileStream.close();
        }
        SaveManager.saveVersion = 22;
        // Names fill slots 1 to 3 from offsets 2, 49 and 96, leaving slot 0 unchanged.
        for (int player = 0; player < 3; player++)
            SaveManager.playerNames[player + 1] = readStringAt((player * 47) + 2);
        SaveManager.backgroundColor = readIntAt(143);
        // A stored 0 becomes style 2 and a stored 1 becomes style 1.
        SaveManager.deckStyle = 2 - data[147];
        for (int player = 0; player < 3; player++)
            SaveManager.avatars[player + 1] = data[player + 149];
        // Bytes are signed, so stored values 100 to 127 all map to -1.
        SaveManager.ratingGameCount = data[153] >= 100 ? -1 : data[153];
        // Stored 0 gives (1 % 3) * 100 / 2 = 50, stored 1 gives 100, stored 2 gives 0.
        SaveManager.trickSpeed = (((data[155] + 1) % 3) * 100) / 2;
        CardSettings gameRules = SaveManager.options;
        gameRules.gameMode = data[1000];
        gameRules.topTrumps = data[1001];
        gameRules.bagsOption = data[1006];
        // A stored 0 means enabled, here and in byte 1007.
        gameRules.nilEnabled = data[1002] == 0;
        gameRules.blindNilBets = data[1003];
        byte passOption = data[1004];
        // For example, a stored 2 gives cardsPassed 0 and cardsPassedOnBlindNil 2, while a stored
        // 1 gives 1 and 2.
        gameRules.cardsPassed = passOption == 1 ? 1 : 0;
        gameRules.cardsPassedOnBlindNil = passOption == 1 ? 2 : passOption;
        gameRules.leadingSpades = data[1005];
        SaveManager.dimUnplayable = data[1007] == 0;
        GameSettings playerStats = mainActivity.playerStats;
        playerStats.gamesStarted = readIntAt(156);
        playerStats.gamesFinished = readIntAt(160);
        playerStats.gamesWon = readIntAt(164);
        playerStats.scoreDifference = readIntAt(168);
        playerStats.handsPlayed = readIntAt(172);
        playerStats.bestResult = new int[]{data[320], data[321]};
        playerStats.worstResult = new int[]{data[328], data[329]};
        // Each per-player array uses a 4-byte stride, so player 3 of nilBids reads bytes 188 to
        // 191, just before nilsMade begins at 192.
        for (int player = 0; player < 4; player++) {
            playerStats.nilBids[player] = readIntAt((player * 4) + 176);
            playerStats.nilsMade[player] = readIntAt((player * 4) + 192);
            playerStats.bidTotals[player] = readIntAt((player * 4) + 208);
            playerStats.trickTotals[player] = readIntAt((player * 4) + 224);
            playerStats.bidsMade[player] = readIntAt((player * 4) + 240);
            playerStats.bidsHelped[player] = readIntAt((player * 4) + 256);
            playerStats.bagTotals[player] = readIntAt((player * 4) + 272);
            playerStats.blindNils[player] = readIntAt((player * 4) + 288);
            playerStats.blindsMade[player] = readIntAt((player * 4) + 304);
        }
        mainActivity.game.loadState(new DataInputStream(new ByteArrayInputStream(data, 1050, data.length - 1050)));
        // Runs only after every read succeeded; any exception above leaves the old file in place.
        mainActivity.deleteFile("Hearts");
    }
}
