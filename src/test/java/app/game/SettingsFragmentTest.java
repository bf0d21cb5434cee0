/*
 * Opens the Settings screen from the menu of a newly built MainActivity and checks that its
 * controls change the saved settings and what the app does with them. The controls checked are the
 * status bar, sound volume, player names, rule rows by game mode, vibration, the score colours and
 * the hand's card order. openSettings destroys any earlier activity first, so a second call checks
 * what survives a restart. Spinners run in real selection mode, so their listeners fire as they
 * would on a device.
 */
package app.game;

import static android.os.Looper.getMainLooper;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import app.navigation.Action;
import app.navigation.MainMenuFragment;
import sound.SoundEffects;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Spinners tell their listener of a selection on the next layout, as on a device, rather than
     * at once inside setSelection as Robolectric does by default.
     */
    @Before
    public void realSpinners() {
        // A system property, so the @After method must clear it to keep it from reaching tests
        // that run later in the same JVM.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void fakeSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Starts (or restarts) the app and opens Settings from the menu. */
    private void openSettings() {
        // Taking the old activity down lets it save before the new one loads.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        click(R.id.button_settings);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
    }

    private static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Picks an entry as the spinner's list does; the listener hears of it on the next layout. */
    private Spinner select(int id, int position) {
        Spinner spinner = activity.findViewById(id);
        spinner.setSelection(position);
        // The idle runs the layout pass that delivers the selection to the spinner's listener.
        idle();
        return spinner;
    }

    private int rowVisibility(int spinnerId) {
        // The row is the spinner's parent view; hiding a row sets the parent's visibility, not the
        // spinner's.
        return ((View) activity.findViewById(spinnerId).getParent()).getVisibility();
    }

    private boolean fullScreen() {
        return (activity.getWindow().getAttributes().flags & FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void aSpinnerASliderAndANameAreKeptAcrossARestartAndInEffect() throws Exception {
        openSettings();
        assertTrue(!fullScreen());
        click(R.id.visuals_title);
        // Entry 1 of the status bar spinner turns full screen on.
        select(R.id.statusbar_spinner, 1);
        assertTrue(fullScreen());
        click(R.id.volume_title);
        View volume = activity.findViewById(R.id.sound_volume);
        SeekBar seekBar = volume.findViewById(R.id.seekbar);
        // A key press moves the bar as a user would, so its listener is told the change came from
        // the user.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int kept = seekBar.getProgress();
        assertTrue(kept > 20);
        // The label beside the bar shows the same number.
        assertEquals("" + kept, ((TextView) volume.findViewById(R.id.seekbar_value)).getText().toString());
        ((EditText) activity.findViewById(R.id.editName1)).setText(" Ann ");
        // The name was typed with spaces around it and is read back trimmed; leaving with back
        // keeps it.
        activity.onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainMenuFragment);

        openSettings();
        assertTrue(fullScreen());
        assertEquals("Ann", activity.saveManager.getPlayerName(1));
        // The menu's click sound played at the kept volume.
        Field pool = SoundEffects.class.getDeclaredField("pool");
        pool.setAccessible(true);
        // pool is private, so it is read by reflection. The first click playback carries the kept
        // volume divided by 100, e.g. 30 gives 0.3.
        assertEquals(kept / 100f, shadowOf((SoundPool) pool.get(activity.sound)).getResourcePlaybacks(R.raw.click).get(0).leftVolume, 0.001f);
        assertEquals(1, ((Spinner) activity.findViewById(R.id.statusbar_spinner)).getSelectedItemPosition());
        assertEquals(kept, ((SeekBar) activity.findViewById(R.id.sound_volume).findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void theGameModeHidesRulesRowsAndDefaultRulesBringThemBack() {
        openSettings();
        click(R.id.rules_title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rules_notice).getVisibility());
        // The final score binds the game from its next deal, as the notice says.
        select(R.id.final_score_spinner, 0);
        // The new rules take effect at once, while the target of the game in progress stays at
        // 500.
        assertEquals(200, activity.game.rules.finalScore);
        assertEquals(500, activity.game.targetScore);
        assertTrue(((TextView) activity.findViewById(R.id.rules_notice)).getText().toString().contains("final score applies from the next hand"));
        // The spinner position used here is the mode constant itself.
        select(R.id.game_mode_spinner, CardSettings.MODE_MIRRORS);
        assertEquals(CardSettings.MODE_MIRRORS, activity.game.rules.gameMode);

        // The rules are kept and bind the game in progress, and the screen opens with the mirrors rows.
        openSettings();
        assertEquals(CardSettings.MODE_MIRRORS, activity.game.rules.gameMode);
        click(R.id.rules_title);
        // Mirrors hides the minimum bid, nil and blind nil rows but keeps the nil score row.
        assertEquals(View.GONE, rowVisibility(R.id.min_bid_spinner));
        assertEquals(View.GONE, rowVisibility(R.id.nil_spinner));
        assertEquals(View.GONE, rowVisibility(R.id.blind_nil_spinner));
        assertEquals(View.VISIBLE, rowVisibility(R.id.nil_score_spinner));
        assertEquals(activity.getString(R.string.HintMirrors), ((TextView) activity.findViewById(R.id.game_mode_hint)).getText().toString());

        // Default rules set the mode back to normal at spinner position 0 and hide the mode hint.
        click(R.id.button_default_rules);
        assertEquals(CardSettings.MODE_NORMAL, activity.game.rules.gameMode);
        assertEquals(0, ((Spinner) activity.findViewById(R.id.game_mode_spinner)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, rowVisibility(R.id.min_bid_spinner));
        assertEquals(View.VISIBLE, rowVisibility(R.id.nil_spinner));
        assertEquals(View.GONE, activity.findViewById(R.id.game_mode_hint).getVisibility());
    }

    @Test
    public void theOwnTurnBuzzesOnlyWithVibrationOn() {
        // Entry 0 buzzes for 40 ms when the own turn comes and entry 1 does not; each round starts
        // a new activity.
        for (int position = 1; position >= 0; position--) {
            openSettings();
            click(R.id.visuals_title);
            select(R.id.vibration_spinner, position);
            ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
            // Reset, so a buzz from an earlier round does not count.
            vibrator.reset();
            activity.dispatch(Action.NEW_GAME);
            // 30 seconds of looper time let the deal and the computer seats reach seat 0's turn.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertEquals(0, activity.game.currentPlayer);
            assertEquals(position == 0, vibrator.getMilliseconds() == 40);
        }
    }

    @Test
    public void theScoreColoursMoveApartWhenTheyClash() {
        openSettings();
        click(R.id.visuals_title);
        // Their colour starts red (2); picking red for us moves theirs on to green (0).
        select(R.id.our_score_spinner, 2);
        assertEquals(2, SaveManager.teamColor);
        assertEquals(0, SaveManager.opponentColor);
        assertEquals(0, ((Spinner) activity.findViewById(R.id.their_score_spinner)).getSelectedItemPosition());
        // Choosing red for them while ours is red moves ours on to green.
        select(R.id.their_score_spinner, 2);
        assertEquals(0, SaveManager.teamColor);
        assertEquals(0, ((Spinner) activity.findViewById(R.id.our_score_spinner)).getSelectedItemPosition());
    }

    @Test
    public void theHandShowsTheCardOrderItsLabelNames() throws Exception {
        // handIndex is private to GameFragment, so it is called by reflection.
        Method handIndex = GameFragment.class.getDeclaredMethod("handIndex", int.class);
        handIndex.setAccessible(true);
        // Entries: 0 Descending, 1 Ascending.
        for (int position = 1; position >= 0; position--) {
            openSettings();
            click(R.id.visuals_title);
            select(R.id.cards_order_spinner, position);
            // The new game is dispatched directly instead of through the menu.
            activity.dispatch(Action.NEW_GAME);
            idle();
            Object table = activity.getSupportFragmentManager().findFragmentByTag("GAME");
            int[] hand = activity.game.hands[0];
            // Slot i is drawn at the i-th place from the left; within a suit the rank is card % 13.
            for (int i = 1; i < hand.length; i++) {
                // handIndex maps a drawn slot to an index into hands[0].
                int left = hand[(Integer) handIndex.invoke(table, i - 1)], right = hand[(Integer) handIndex.invoke(table, i)];
                // Neighbours from different suits are skipped; only the rank order within a suit
                // is checked.
                if (left / 13 == right / 13)
                    assertEquals(position == 1, left % 13 < right % 13);
            }
        }
    }
}
