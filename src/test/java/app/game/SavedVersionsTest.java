/*
 * Checks how MainActivity starts from older saves in its files directory. These are a legacy file
 * named Hearts, which writeHearts frames as an int 1, the block length and the block; a save held
 * only in the instant-app cookie; and a save old enough to bring up the what's-new dialog. start
 * builds the activity and then runs the main looper until it is idle.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.os.Looper;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.utils.WhatsNewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SavedVersionsTest {
    /** Robolectric's PackageManager has no instant-app cookie; this one keeps it in memory. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class CookieShadow extends ShadowApplicationPackageManager {
        /**
         * Static, so the second activity of a test sees the bytes the test put here after the
         * first activity was destroyed.
         */
        static byte[] cookie = new byte[0];

        @Implementation
        protected byte[] getInstantAppCookie() {
            return cookie;
        }

        @Implementation
        protected void clearInstantAppCookie() {
            cookie = new byte[0];
        }
    }

    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static void writeHearts(byte[] block) throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file("Hearts")))) {
            out.writeInt(1);
            out.writeInt(block.length);
            out.write(block);
        }
    }

    @Test
    public void theLegacySaveIsImportedOnceAndACorruptOneLeftInPlace() throws Exception {
        // A 100-byte block of zeros is not imported: the file stays and no player name is read.
        writeHearts(new byte[100]);
        start().pause().stop().destroy();
        assertTrue(file("Hearts").exists());
        assertNull(SaveManager.playerNames[1]);
        // Removes the first start's save, so the next start has only the legacy file to go on.
        file("s.dat").delete();

        // A name is written at offset 2 as a short length of 3 followed by its bytes; single
        // values at fixed offsets are what the assertions below expect back.
        byte[] block = new byte[1100];
        ByteBuffer data = ByteBuffer.wrap(block);
        data.position(2);
        data.putShort((short) 3).put("Ann".getBytes());
        data.putInt(164, 7);
        block[147] = 1;
        block[153] = 2;
        block[1001] = 2;
        writeHearts(block);
        MainActivity activity = start().get();
        assertEquals("Ann", SaveManager.playerNames[1]);
        assertEquals(1, SaveManager.deckStyle);
        assertEquals(2, SaveManager.ratingGameCount);
        assertEquals(2, SaveManager.options.topTrumps);
        assertEquals(7, activity.playerStats.gamesWon);
        // A successful import deletes the legacy file.
        assertFalse(file("Hearts").exists());
    }

    @Test
    @Config(shadows = CookieShadow.class)
    public void theInstantAppCookieIsReadWithoutAFileAndClearedAfterASave() throws Exception {
        ActivityController<MainActivity> first = start();
        SaveManager.ratingGameCount = 5;
        first.pause().stop().destroy();
        // The first run's save moves into the cookie and the file is removed, so the second start
        // can only get 5 from the cookie.
        CookieShadow.cookie = Files.readAllBytes(file("s.dat").toPath());
        file("s.dat").delete();

        ActivityController<MainActivity> second = start();
        assertEquals(5, SaveManager.ratingGameCount);
        SaveManager.ratingGameCount = 6;
        // Pausing saves again, now to the file, and the cookie is cleared.
        second.pause();
        assertEquals(0, CookieShadow.cookie.length);
    }

    @Test
    public void aSaveOlderThanTheVersionTableShowsWhatsNew() throws Exception {
        // The legacy import sets save version 22.
        writeHearts(new byte[1100]);
        MainActivity activity = start().get();
        // The what's-new dialog is shown on the start that imports the legacy save.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof WhatsNewDialog));
        assertTrue(activity.navigator.getWhatsNewText().startsWith("What's new\n\nVersion 1.89: minor improvements."));
    }
}
