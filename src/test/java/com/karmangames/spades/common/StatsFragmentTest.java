/*
 * Tests the statistics screen against a game that the test plays through SpadesGame. playGame
 * drives the game and keeps its own totals, openStats taps the menu's stats button, and row reads
 * the StatsView table by its label. The stats_rules and stats_all radio buttons switch the shown
 * set, which GameSettings.viewIndex records as 1 and 2. start() must run first, since every helper
 * works on the activity it builds.
 */
package com.karmangames.spades.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.ClearStatsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.game.GameSettings;
import app.game.SaveManager;
import app.game.SpadesGame;

@RunWith(RobolectricTestRunner.class)
public class StatsFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    // Plays a game without nils: seat 0 takes the engine's suggested bid and its first legal card,
    // and undoes its first card twice. From the second hand the final score is 1, so the rule
    // stats restart with that hand and the game ends. totals gets bids, tricks and bids made.
    private int playGame(int[][] totals) {
        SpadesGame game = activity.game;
        SaveManager.options.nilEnabled = false;
        game.setupGame();
        for (int hands = 1; ; hands++) {
            int undos = hands == 1 ? 2 : 0;
            // When seat 0 is to act, states 6 and 7 are answered with a bid and state 1 with a
            // card. Any other state, other seats' turns included, moves on through tick until
            // state 8 ends the hand.
            while (game.state != 8) {
                if (game.currentPlayer == 0 && (game.state == 6 || game.state == 7)) {
                    game.assignBidDefault();
                    game.confirmBid();
                } else if (game.currentPlayer == 0 && game.state == 1) {
                    int card = 0;
                    while (!game.canPlay(card)) card++;
                    game.playCard(card, false);
                    // undos is decremented after the check, so in hand 1 it runs 2, 1, 0. The
                    // first two plays are undone, and seat 0 plays its first legal card a third
                    // time.
                    if (undos-- > 0) game.undo();
                } else {
                    game.tick(1000);
                }
            }
            for (int seat = 0; seat < 4; seat++) {
                totals[0][seat] += game.bids[seat];
                totals[1][seat] += game.tricksTaken[seat];
                // A bid counts as made only when the team's bidScore is positive and the seat took
                // at least its bid.
                if (game.bidScore(seat % 2) > 0 && game.tricksTaken[seat] >= game.bids[seat]) totals[2][seat]++;
            }
            if (game.isGameFinished()) return hands;
            SaveManager.options.finalScore = 1;
            game.nextHand();
        }
    }

    private StatsFragment openStats() {
        activity.findViewById(R.id.button_stats).performClick();
        idle();
        // The stats screen replaces what the container shows, so the cast fails if the tap opened
        // anything else.
        return (StatsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void click(Fragment screen, int id) {
        screen.getView().findViewById(id).performClick();
        idle();
    }

    // The row of the table on the screen that starts with this label.
    private String[] row(StatsFragment screen, int label) {
        // Compares against the label's string resolved through the activity. The method returns
        // null when the shown set has no such row, which is what the rules set gives for UndoUsed.
        for (String[] row : ((StatsView) screen.getView().findViewById(R.id.stats)).rows)
            if (row.length > 0 && row[0].equals(activity.getString(label))) return row;
        return null;
    }

    @Test
    public void playedGameShowsInEachSet() {
        start();
        int[][] totals = new int[3][4];
        int hands = playGame(totals);
        SpadesGame game = activity.game;
        StatsFragment screen = openStats();
        assertEquals("1", row(screen, R.string.GamesStarted)[1]);
        assertEquals("100%", row(screen, R.string.GamesFinished)[1]);
        assertEquals(game.didWin() ? "100%" : "0%", row(screen, R.string.GamesWon)[1]);
        assertEquals(game.scores[0] + " : " + game.scores[1], row(screen, R.string.BestResult)[1]);
        assertEquals("" + hands, row(screen, R.string.HandsPlayed)[1]);
        // Two undos in one hand count once.
        assertEquals(100 / hands + "%", row(screen, R.string.UndoUsed)[1]);
        for (int seat = 0; seat < 4; seat++) {
            // The averages are parsed from the shown text and may be up to 0.1 off the exact
            // quotient.
            assertEquals(totals[0][seat] / (double) hands, Double.parseDouble(row(screen, R.string.AverageBid)[seat + 1]), 0.1);
            assertEquals(totals[1][seat] / (double) hands, Double.parseDouble(row(screen, R.string.AverageTricks)[seat + 1]), 0.1);
            // Bids made is an integer percentage of hands: one bid made in 2 hands gives 1 * 100 /
            // 2, shown as 50%.
            assertEquals(totals[2][seat] * 100 / hands + "%", row(screen, R.string.BidsMade)[seat + 1]);
        }

        click(screen, R.id.stats_rules);
        assertEquals(1, GameSettings.viewIndex);
        assertEquals("1", row(screen, R.string.GamesStarted)[1]);
        assertEquals("100%", row(screen, R.string.GamesFinished)[1]);
        // The rules set shows one hand fewer than the player set, because the first hand is left
        // out of it.
        assertEquals("" + (hands - 1), row(screen, R.string.HandsPlayed)[1]);
        assertNull(row(screen, R.string.UndoUsed));

        click(screen, R.id.stats_all);
        assertEquals(2, GameSettings.viewIndex);
        assertEquals("" + hands, row(screen, R.string.HandsPlayed)[1]);
    }

    @Test
    public void sharesAndClearsTheShownSetAndARestartKeepsTheStats() {
        start();
        int hands = playGame(new int[3][4]);
        StatsFragment screen = openStats();
        click(screen, R.id.button_share);
        // The share goes out wrapped in a chooser, so its text and attached stream are read from
        // the intent stored under EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.ShareStats)));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        click(screen, R.id.stats_rules);
        click(screen, R.id.button_clear);
        // The confirmation is its own fragment, so it is found among all of the manager's
        // fragments and answered with its yes button.
        for (Fragment dialog : activity.getSupportFragmentManager().getFragments())
            if (dialog instanceof ClearStatsDialog) click(dialog, R.id.button_yes);
        assertEquals("0", row(screen, R.string.GamesStarted)[1]);
        assertEquals("0", row(screen, R.string.HandsPlayed)[1]);

        // After the restart, the player and all sets still count every hand, while the rules set
        // stays at zero with its button still checked. So clearing touched only the shown set, and
        // the chosen set outlives the activity.
        controller.pause().stop().destroy();
        start();
        assertEquals(hands, activity.playerStats.handsPlayed);
        assertEquals(hands, activity.allStats.handsPlayed);
        screen = openStats();
        assertTrue(((RadioButton) screen.getView().findViewById(R.id.stats_rules)).isChecked());
        assertEquals("0", row(screen, R.string.HandsPlayed)[1]);
    }

    // With real text measuring on a phone, "These players" takes two lines.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theSetLabelsShowWhole() {
        start();
        // NATIVE graphics and phone-sized qualifiers give real text layout; each button's bottom
        // must stay within the height of the row of sets.
        View sets = openStats().getView().findViewById(R.id.stats_sets);
        for (int id : new int[]{R.id.stats_player, R.id.stats_rules, R.id.stats_all})
            assertTrue(sets.findViewById(id).getBottom() <= sets.getHeight());
    }
}
