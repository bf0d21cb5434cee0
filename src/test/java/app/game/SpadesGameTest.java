package app.game;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.fragment.app.Fragment;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.utils.CanvasDrawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.navigation.Action;
import app.navigation.BaseScreen;

/**
 * The rules and the scoring of the engine the app creates, on fixed deals whose tricks don't
 * depend on how the computer seats play.
 */
@RunWith(RobolectricTestRunner.class)
public class SpadesGameTest {
    // Seat 0 holds every spade and leads: it takes all 13 tricks.
    private static final int[][] SWEEP = {range(0, 12), range(13, 25), range(26, 38), range(39, 51)};
    // Seat 0 holds 2 to 5 of hearts and clubs and 2 to 6 of diamonds: it takes no trick.
    private static final int[][] DUCK = deal(join(range(13, 16), range(26, 29), range(39, 43)));

    private MainActivity activity;
    private SpadesGame game;
    private CardSettings rules;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        game = activity.game;
        rules = SaveManager.options;
    }

    private static int[] range(int from, int to) {
        int[] cards = new int[to - from + 1];
        for (int i = 0; i < cards.length; i++)
            cards[i] = from + i;
        return cards;
    }

    private static int[] join(int[]... parts) {
        int[] cards = new int[0];
        for (int[] part : parts) {
            cards = Arrays.copyOf(cards, cards.length + part.length);
            System.arraycopy(part, 0, cards, cards.length - part.length, part.length);
        }
        return cards;
    }

    // Seat 0 gets these cards, the other seats the rest in turn.
    private static int[][] deal(int[] own) {
        int[][] hands = {own, new int[0], new int[0], new int[0]};
        int[] rest = range(0, 51);
        for (int card : own)
            rest[card] = -1;
        int seat = 0;
        for (int card : rest)
            if (card >= 0)
                hands[1 + seat % 3] = join(hands[1 + seat++ % 3], new int[]{card});
        return hands;
    }

    // A new game under the current rules whose first hand seat 0 bids first and leads.
    private void start(int[][] hands) {
        do game.setupGame();
        while (game.currentPlayer != 0);
        for (int seat = 0; seat < 4; seat++)
            game.hands[seat] = hands[seat].clone();
    }

    private void bid(int bid) {
        game.bids[0] = bid;
        game.confirmBid();
        assertTrue(game.hasBid(0));
    }

    // What BidPanelFragment does for a blind nil.
    private void bidBlindNil() {
        game.bids[0] = 0;
        game.blindNil[0] = true;
        game.state = 6;
        game.advanceTurn();
    }

    private void bidAllowing(int... bids) {
        boolean[] allowed = new boolean[14];
        for (int bid : bids)
            allowed[bid] = true;
        for (int bid = 0; bid <= 13; bid++)
            assertEquals("bid " + bid, allowed[bid], game.isBidAllowed(bid));
    }

    // The computer seats move; seat 0 plays its first legal card.
    private void playUntil(int state) {
        for (int i = 0; i < 2000 && game.state != state; i++) {
            if (game.state == 1 && game.currentPlayer == 0) {
                int position = 0;
                while (!game.canPlay(position))
                    position++;
                game.playCard(position, false);
            } else if (game.state == 11 && state != 11) {
                game.continueAfterTakesRest();
            } else {
                game.tick(10000);
            }
        }
        assertEquals(state, game.state);
    }

    // The texts the table screen draws, in order.
    private List<String> tableTexts() {
        activity.dispatch(Action.GAME);
        shadowOf(getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(BaseScreen.screenWidth, BaseScreen.screenHeight, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        activity.gameView.current.drawBackground(new CanvasDrawer(canvas, activity.renderer.paint));
        return texts;
    }

    private int nilPoints(int seat) {
        return game.bids[seat] == 0 ? (game.tricksTaken[seat] == 0 ? 1 : -1) * rules.nilScore : 0;
    }

    @Test
    public void eachBagsOptionScoresTheOvertricks() {
        // Points per bag and per ten bags, by option: -100 and -110 per ten, -10, -1, 0 and +1 per bag.
        int[] perBag = {1, 1, -10, -1, 0, 1}, perTen = {-100, -110, 0, 0, 0, 0};
        for (int option = 0; option < 6; option++) {
            rules.bagsOption = option;
            start(SWEEP);
            bid(1);
            playUntil(8);
            int teamBid = 1 + game.effectiveBid(2), bags = 13 - teamBid;
            assertTrue(bags >= 10);
            assertEquals(10 * teamBid, game.bidScore(0));
            assertEquals(bags, game.bags(0));
            assertEquals(10 * teamBid + nilPoints(2) + bags * perBag[option] + perTen[option], game.scores[0]);
            // The opponents took nothing: their contract is set.
            int theirBid = game.effectiveBid(1) + game.effectiveBid(3);
            assertEquals(-10 * theirBid + nilPoints(1) + nilPoints(3), game.scores[1]);
            // The table's hand summary shows the same penalty and hand score.
            List<String> texts = tableTexts();
            if (perTen[option] != 0)
                assertEquals(perTen[option] + "", texts.get(texts.indexOf("Penalty") + 1));
            assertEquals(String.format("%+d", game.scores[0]), texts.get(texts.indexOf("Hand score") + 1));
        }
    }

    @Test
    public void nilAndBlindNilAreMadeAndSet() {
        rules.blindNilBets = 1;
        rules.nilScore = 50;
        // Nil made and set, then blind nil (twice the nil score) made and set.
        int[][][] deals = {DUCK, SWEEP, DUCK, SWEEP};
        int[] expected = {50, -50, 100, -100};
        for (int i = 0; i < 4; i++) {
            start(deals[i]);
            assertEquals(10, game.state);
            if (i < 2) {
                game.state = 6;
                bid(0);
            } else {
                bidBlindNil();
            }
            playUntil(8);
            assertEquals(expected[i] + nilPoints(2), game.nilScore(0));
        }
        // A nil bidder's tricks count for the partner's bid, or only as bags.
        rules.nilTricksCount = false;
        start(SWEEP);
        game.state = 6;
        bid(0);
        playUntil(8);
        assertEquals(0, game.teamTricks(0));
        assertEquals(13, game.bags(0));
        assertEquals(-10 * game.effectiveBid(2), game.bidScore(0));
    }

    @Test
    public void tenForTwoHundredAndTheMinimumBid() {
        rules.tenFor200 = true;
        start(SWEEP);
        bid(10);
        playUntil(8);
        int teamBid = 10 + game.effectiveBid(2);
        assertEquals(20 * teamBid, game.bidScore(0));
        // A team bids at least 4: no nil for seat 0, and the partner makes up the rest.
        rules.tenFor200 = false;
        rules.minimumBid = true;
        start(SWEEP);
        assertFalse(game.isBidAllowed(0));
        bid(1);
        playUntil(1);
        assertTrue(game.bids[2] >= 3);
        // With "nil still available" seat 0 may bid nil, and the partner then bids 4 or more.
        rules.nilBidAdjustsPartnersBid = true;
        start(SWEEP);
        bid(0);
        playUntil(1);
        assertTrue(game.bids[2] >= 4);
    }

    @Test
    public void eachModeLimitsTheBids() {
        // Mirrors: the number of spades held, so nil for the seats without one.
        rules.gameMode = CardSettings.MODE_MIRRORS;
        start(SWEEP);
        bidAllowing(13);
        bid(13);
        playUntil(8);
        assertArrayEquals(new int[]{13, 0, 0, 0}, game.bids);
        assertArrayEquals(new int[]{130 + 100, 200}, game.scores);
        // Whiz: the number of spades or nil.
        rules.gameMode = CardSettings.MODE_WHIZ;
        start(SWEEP);
        bidAllowing(0, 13);
        // Suicide: one partner bids nil and the other at least 4.
        rules.gameMode = 1;
        start(SWEEP);
        bidAllowing(0, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13);
        bid(5);
        playUntil(1);
        assertEquals(0, game.bids[2]);
        assertTrue(game.bids[1] == 0 ? game.bids[3] >= 4 : game.bids[1] >= 4 && game.bids[3] == 0);
    }

    @Test
    public void topTrumpsBeatTheAceOfSpadesInTheirOrder() {
        // Highest first, by option: the big joker (26, for 2 of clubs), the little joker (13, for
        // 2 of hearts), 2 of diamonds (39), 2 of spades (0); with option 0 the Ace of spades.
        int[][] trumps = {{12}, {26, 13}, {26, 13, 39, 0}, {39, 0}, {26, 13, 0}, {0}};
        rules.leadingSpades = 1;
        for (int option = 0; option < 6; option++) {
            rules.topTrumps = option;
            // Seat 0 holds these trumps and low hearts; the Ace of spades is elsewhere unless it is the top.
            int[] own = join(trumps[option], Arrays.copyOf(range(14, 25), 13 - trumps[option].length));
            start(deal(own));
            assertEquals(option == 1 || option == 2 || option == 4, game.hasJokers());
            game.onPassChanged();
            // The hand holds them lowest first, at its start with the other spades.
            int n = trumps[option].length;
            for (int i = 0; i < n; i++)
                assertEquals(trumps[option][n - 1 - i], game.hands[0][i]);
            bid(3);
            playUntil(1);
            // Seat 0 leads its highest card each trick and wins it.
            for (int card : trumps[option]) {
                assertEquals(card, game.hands[0][--n]);
                game.playCard(n, false);
                playUntil(3);
                assertEquals(0, game.currentPlayer);
                playUntil(1);
            }
        }
    }

    @Test
    public void aSeatThatCannotLoseATrickTakesTheRest() {
        start(SWEEP);
        bid(13);
        playUntil(1);
        rules.takeTheRest = true;
        start(SWEEP);
        bid(13);
        playUntil(11);
        assertEquals(0, game.currentPlayer);
        assertTrue(String.join(" ", tableTexts()).contains("Taking the rest of the tricks: You"));
        game.continueAfterTakesRest();
        assertEquals(8, game.state);
        assertEquals(13, game.tricksTaken[0]);
        assertEquals(13, game.tricks.length);
    }

    @Test
    public void theGameEndsAtTheFinalScore() {
        rules.finalScore = 200;
        rules.tenFor200 = true;
        start(SWEEP);
        bid(10);
        playUntil(8);
        assertTrue(game.isGameFinished() && game.didWin());
        game.nextHand();
        shadowOf(getMainLooper()).idle();
        assertEquals(12, game.state);
        boolean dialog = false;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            dialog |= fragment instanceof YesNoInstallDialog;
        assertTrue(dialog);
        assertFalse(game.isGameInProgress());
    }
}
