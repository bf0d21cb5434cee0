/*
 * Checks that launching shows the main menu in the container, and that the WhatsNewDialog welcome
 * appears on the first launch only. Both activities are built in one test, and the first is
 * destroyed before the second starts. So the missing welcome on the second launch can only come
 * from state the first launch left behind.
 */
package com.karmangames.spades;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.karmangames.spades.utils.WhatsNewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.navigation.MainMenuFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Looks through every fragment the manager holds, not just the container's, because the dialog
     * is added as a fragment of its own.
     */
    static boolean showsWelcome(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof WhatsNewDialog)
                return true;
        return false;
    }

    @Test
    public void startsToTheMenuWelcomingOnlyTheFirstTime() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainMenuFragment);
        assertTrue(showsWelcome(first.get()));
        first.pause().stop().destroy();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainMenuFragment);
        assertFalse(showsWelcome(second));
    }
}
