/*
 * Drives a real MainActivity under Robolectric on a fixed 360dp by 640dp xhdpi screen, so pixel
 * positions are the same on every run. Each test first opens the table from the menu. It then
 * touches the game view at coordinates taken from GameFragment's own layout methods, called by
 * reflection through at, or it clicks Android views. Time passes only through idle, which advances
 * the main looper's clock. waitFor polls between such idles, and ownTurn reports when seat 0 may
 * act with no card moving.
 */
package app.game;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.NewGameDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.navigation.MainMenuFragment;

/**
 * The table's jobs from the menu: touches go through the game view at the positions GameFragment
 * computes, and the frames run by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameFragmentTest {
    /**
     * Kept so continuesTheSavedGameAfterARestart can take the activity through pause, stop and
     * destroy and then build a new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SpadesGame game;

    @Before
    public void startApp() {
        // setup runs create, start and resume, so the menu's views exist once the looper has run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        game = activity.game;
        // Runs the work posted during start-up before any test clicks.
        idle(100);
        // The computer seats and the cards move at the fastest speeds.
        SaveManager.biddingSpeed = SaveManager.trickSpeed = SaveManager.animationSpeed = 100;
    }

    private void idle(int ms) {
        // idleFor moves the looper's clock forward by ms and runs every task that is due by then,
        // so computer turns and animations move on only through this method.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(View view) {
        view.performClick();
        // The 100 ms let the fragment transactions and dialogs that the click starts finish.
        idle(100);
    }

    private GameFragment table() {
        // Null while the menu shows; startGame and the restart test rely on this to tell whether
        // the table is open.
        return (GameFragment) activity.getSupportFragmentManager().findFragmentByTag("GAME");
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    // One of GameFragment's own position methods, private ones included.
    private int at(String name, Object... args) throws Exception {
        // Takes the first declared method with this name and argument count; boxed int and boolean
        // arguments are unboxed by invoke to fit primitive parameters.
        for (Method method : GameFragment.class.getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // The cast limits this to methods that return int; an exception thrown inside the
                // method arrives wrapped in an InvocationTargetException.
                return (Integer) method.invoke(table(), args);
            }
        throw new NoSuchMethodException(name);
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down and up both carry the current time, so a tap looks instant. The event goes straight
        // to the game view rather than through the window.
        activity.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // 20 ms lets the view's reaction run before the next event is sent.
        idle(20);
    }

    private void tap(int x, int y) {
        touch(ACTION_DOWN, x, y);
        touch(ACTION_UP, x, y);
    }

    private void tapKey(String x, String y) throws Exception {
        // +5 puts the touch just inside the top-left corner that the named X and Y methods give
        // for the key.
        tap(at(x) + 5, at(y) + 5);
    }

    private void tapTable() {
        // 360, 640 is the middle of the 720 by 1280 pixel screen (360dp and 640dp at 2 pixels per
        // dp). The tests tap here to go on from the received cards and the hand summary, and to
        // close the trick viewer.
        tap(360, 640);
    }

    private void waitFor(BooleanSupplier condition) {
        // At most 3000 rounds of 20 ms, so one minute of looper time, before the assertion below
        // fails instead of looping forever.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++)
            idle(20);
        // The condition is checked once more, so a state that is never reached fails here.
        assertTrue(condition.getAsBoolean());
    }

    // The own turn in one of these states, with the cards settled where GameFragment lays them out.
    private boolean ownTurn(int... states) {
        for (int state : states)
            if (game.state == state && game.currentPlayer == 0 && !table().isAnimating())
                return true;
        return false;
    }

    private void startGame() {
        click(activity.findViewById(R.id.button_new_game));
        assertNotNull(table());
    }

    // Takes the card at this hand position: a tap, or a drag above the hand.
    private void takeCard(int position, boolean drag) throws Exception {
        // Touches just inside the left edge and top of the card at this hand position.
        int x = at("handCardX", position) + 2, y = at("cardStartY", position) + 20;
        touch(ACTION_DOWN, x, y);
        // A 300-pixel move upward lifts the card off the hand, and the up event lands at the moved
        // point.
        if (drag)
            touch(ACTION_MOVE, x, y - 300);
        touch(ACTION_UP, x, drag ? y - 300 : y);
    }

    private int firstPlayable() {
        int position = 0;
        // Relies on at least one playable position in the own turn to play.
        while (!game.canPlay(position))
            position++;
        return position;
    }

    private void slideTo(int bid) {
        GameFragment table = table();
        // The knob's width is taken as its height. Bid b is tapped at back/2 plus b thirteenths of
        // the rest of the panel: with a 260-pixel panel and a 26-pixel knob, bid 5 lies 13 +
        // 5*234/13 = 103 pixels from the panel's left.
        int back = table.heightOf("bid_choice_back");
        // In LTR the slider runs from Nil at the left to 13 at the right.
        int x = table.bidPanelX() + back / 2 + bid * (table.bidPanelWidth() - back) / 13;
        tap(x, table.bidPanelY() + 5);
    }

    private void tapBidButton(int index) {
        // The tests tap index 4 and 6 to bid those numbers, and index 14 to confirm a preset bid.
        tap(table().bidButtonX(index) + 5, table().bidButtonY(index) + 5);
    }

    // Bids what the slider suggests and plays the first playable card each trick.
    private void playHand() throws Exception {
        // Runs until state 8, which the trick test reaches after the thirteenth trick. In state 6
        // the OK key accepts the slider's preset bid; in state 1 the first playable card is
        // tapped.
        while (game.state != 8) {
            waitFor(() -> game.state == 8 || ownTurn(1, 6));
            if (game.state == 6)
                tapKey("okButtonX", "okButtonY");
            else if (game.state == 1)
                takeCard(firstPlayable(), false);
        }
    }

    private static boolean contains(int[] cards, int card) {
        for (int c : cards)
            if (c == card)
                return true;
        return false;
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void newGameAsksFirstWhileAGameIsInProgress() {
        startGame();
        // The array itself is kept, so assertSame shows the dialog leaves the deal alone and
        // assertNotSame shows that yes deals again.
        int[] hand = game.hands[0];
        // Back leaves the game in progress, which is what makes the menu's new-game button ask
        // first.
        activity.onBackPressed();
        idle(100);
        click(activity.findViewById(R.id.button_new_game));
        NewGameDialog dialog = null;
        // The dialog is found by its type among all fragments.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof NewGameDialog)
                dialog = (NewGameDialog) fragment;
        assertNotNull(dialog);
        assertSame(hand, game.hands[0]);
        click(dialog.getView().findViewById(R.id.button_yes));
        assertNotNull(table());
        assertNotSame(hand, game.hands[0]);
        assertEquals(1, game.progress.handNumber);
    }

    @Test
    public void bidsWithTheSlider() throws Exception {
        startGame();
        waitFor(() -> ownTurn(6));
        slideTo(5);
        assertEquals(5, game.bids[0]);
        // The slider only presets the bid; hasBid stays false until the OK key.
        assertFalse(game.hasBid(0));
        tapKey("okButtonX", "okButtonY");
        assertTrue(game.hasBid(0));
        assertEquals(5, game.bids[0]);
    }

    @Test
    public void bidsWithButtonsConfirmingWhenAsked() throws Exception {
        SaveManager.sliderBidding = false;
        SaveManager.confirmBid = true;
        startGame();
        waitFor(() -> ownTurn(6));
        tapBidButton(4);
        assertEquals(4, game.bids[0]);
        assertFalse(game.hasBid(0));
        // With confirmation on, button 14 commits the bid that button 4 preset.
        tapBidButton(14);
        assertTrue(game.hasBid(0));
        // Without the confirmation a button bids at once; undo brings the own bid back.
        SaveManager.confirmBid = false;
        tapKey("undoButtonX", "undoButtonY");
        // Undo returns the turn to seat 0's bid, so the test waits for it before pressing again.
        waitFor(() -> ownTurn(6));
        assertFalse(game.hasBid(0));
        tapBidButton(6);
        assertTrue(game.hasBid(0));
        assertEquals(6, game.bids[0]);
    }

    @Test
    public void blindNilThroughThePopupPassesOneCardAtOnce() throws Exception {
        // Offers blind nil and passes a single card on it, so one tap finishes the pass.
        SaveManager.options.blindNilBets = 1;
        SaveManager.options.cardsPassedOnBlindNil = 1;
        startGame();
        // The popup's view is created after the fragment is added, so both are awaited before the
        // click.
        waitFor(() -> fragment("POPUP") != null && fragment("POPUP").getView() != null);
        assertFalse(game.isHandVisible());
        click(fragment("POPUP").getView().findViewById(R.id.button_blind_nil));
        assertNull(fragment("POPUP"));
        // The popup bids blind nil at once, with a bid of 0.
        assertTrue(game.hasBid(0) && game.blindNil[0]);
        assertEquals(0, game.bids[0]);
        waitFor(() -> ownTurn(4));
        int card = game.hands[0][0];
        takeCard(0, false);
        waitFor(() -> game.state == 5);
        // The card taken from the hand is found in seat 2's hand.
        assertTrue(contains(game.hands[2], card));
        // In state 5, passCards[0] holds the card coming back; the table tap puts it into the
        // hand, which has 13 cards again.
        int received = game.passCards[0][0];
        tapTable();
        assertEquals(13, game.hands[0].length);
        assertTrue(contains(game.hands[0], received));
    }

    @Test
    public void passesChosenCardsOnNilAndAcceptsTheOnesPassedBack() throws Exception {
        SaveManager.options.cardsPassed = 2;
        startGame();
        waitFor(() -> ownTurn(6));
        // The slider's leftmost place is Nil, so this bids 0.
        slideTo(0);
        tapKey("okButtonX", "okButtonY");
        assertTrue(game.hasBid(0));
        assertEquals(0, game.bids[0]);
        waitFor(() -> ownTurn(4));
        int card = game.hands[0][0];
        takeCard(0, false);
        // The chosen card is recorded in the first pass slot.
        assertEquals(card, game.passCards[0][0]);
        // A tap on a chosen card takes it back.
        waitFor(() -> !table().isAnimating());
        // A chosen card is drawn at cardX(0) and handBottomY; tapping it empties its slot to -1
        // and returns the card to the hand.
        tap(at("cardX", 0) + 5, at("handBottomY") + 5);
        assertEquals(-1, game.passCards[0][0]);
        assertTrue(contains(game.hands[0], card));
        for (int i = 0; i < 2; i++) {
            waitFor(() -> !table().isAnimating());
            takeCard(0, false);
        }
        // Cloned because passCards[0] is later filled with the cards passed back, as read at the
        // next clone.
        int[] passed = game.passCards[0].clone();
        waitFor(() -> !table().isAnimating());
        tapKey("passOkButtonX", "passOkButtonY");
        waitFor(() -> game.state == 5);
        assertTrue(contains(game.hands[2], passed[0]) && contains(game.hands[2], passed[1]));
        int[] received = game.passCards[0].clone();
        tapTable();
        assertEquals(13, game.hands[0].length);
        assertTrue(contains(game.hands[0], received[0]) && contains(game.hands[0], received[1]));
    }

    @Test
    public void playsEveryTrickByTapAndDragThenTheSummaryDealsTheNextHand() throws Exception {
        startGame();
        int[] played = new int[13];
        // trick grows only after an own card is played; a bid turn loops through continue.
        for (int trick = 0; trick < 13; ) {
            waitFor(() -> ownTurn(1, 6));
            if (game.state == 6) {
                tapKey("okButtonX", "okButtonY");
                continue;
            }
            // Tapping plays with tapToPlay on; without it the card has to be dragged.
            SaveManager.tapToPlay = trick % 2 == 0;
            int position = firstPlayable();
            // The card is read before it is played, since playing removes it from the hand.
            played[trick] = game.hands[0][position];
            takeCard(position, !SaveManager.tapToPlay);
            assertFalse(contains(game.hands[0], played[trick++]));
        }
        waitFor(() -> game.state == 8);
        // Each trick's first slot is expected to hold seat 0's card, whoever led it.
        for (int trick = 0; trick < 13; trick++)
            assertEquals(played[trick], game.tricks[trick][0]);
        tapTable();
        assertEquals(2, game.progress.handNumber);
        // Dealing the next hand clears the trick list.
        assertNull(game.tricks);
    }

    @Test
    public void theEndOfTheGameOffersANewGameOrTheMenu() throws Exception {
        // A final score of 10 ends a game after a few hands.
        SaveManager.options.finalScore = 10;
        startGame();
        // Plays two games: the first ending is answered yes, the second no.
        for (int answer : new int[]{R.id.button_yes, R.id.button_no}) {
            while (game.state != 12) {
                playHand();
                tapTable();
            }
            Fragment dialog = null;
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
                if (fragment instanceof YesNoInstallDialog)
                    dialog = fragment;
            // The end of the game shows a YesNoInstallDialog.
            assertNotNull(dialog);
            click(dialog.getView().findViewById(answer));
            // Yes deals a new game at hand 1 and keeps the table open.
            if (answer == R.id.button_yes)
                assertTrue(game.isGameInProgress() && game.progress.handNumber == 1 && table() != null);
        }
        // After no, the container shows the main menu.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainMenuFragment);
    }

    @Test
    public void continuesTheSavedGameAfterARestart() throws Exception {
        startGame();
        waitFor(() -> ownTurn(1, 6));
        int state = game.state;
        int[] hand = game.hands[0].clone();
        // Taking the activity all the way down makes it save, so the new activity can load the
        // game.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        game = activity.game;
        idle(100);
        // The game is continued only through the menu's continue button.
        click(activity.findViewById(R.id.button_continue));
        assertNotNull(table());
        assertEquals(state, game.state);
        assertArrayEquals(hand, game.hands[0]);
    }

    @Test
    public void undoTakesBackTheOwnCard() throws Exception {
        startGame();
        // Bids with the OK key until seat 0 is due to play a card.
        while (!ownTurn(1)) {
            waitFor(() -> ownTurn(1, 6));
            if (game.state == 6)
                tapKey("okButtonX", "okButtonY");
        }
        // firstPlayable gives the same position both times, because nothing changes between the
        // two calls.
        int card = game.hands[0][firstPlayable()];
        takeCard(firstPlayable(), false);
        assertFalse(contains(game.hands[0], card));
        tapKey("undoButtonX", "undoButtonY");
        assertTrue(contains(game.hands[0], card));
        assertTrue(game.state == 1 && game.currentPlayer == 0);
    }

    @Test
    public void trickViewerPagesWithItsArrows() throws Exception {
        startGame();
        // Plays until at least two tricks are recorded and seat 0 is to play again, so there is a
        // trick to step back to.
        while (game.tricks == null || game.tricks.length < 2 || !ownTurn(1)) {
            waitFor(() -> ownTurn(1, 6));
            if (game.state == 6)
                tapKey("okButtonX", "okButtonY");
            else if (game.tricks == null || game.tricks.length < 2)
                takeCard(firstPlayable(), false);
        }
        int last = game.tricks.length - 1;
        // The eye key opens the viewer at the last trick.
        tapKey("eyeButtonX", "eyeButtonY");
        assertEquals(last, table().trickViewIndex);
        // In LTR the key on the left goes back a trick and the one on the right forward.
        tap(at("trickLabelX", true) + 5, at("trickLabelY") + 5);
        assertEquals(last - 1, table().trickViewIndex);
        tap(at("trickLabelX", false) + 5, at("trickLabelY") + 5);
        assertEquals(last, table().trickViewIndex);
        tapTable();
        // -1 marks the viewer as closed after the table tap.
        assertEquals(-1, table().trickViewIndex);
    }

    // FileProvider keeps the file roots of the first app it served in a static map, and each test
    // has its own directories.
    private static void forgetFileRoots() throws Exception {
        // sCache is private, so it is read by reflection; the map is static, so get takes null.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void sharesTheTableAsAJpegThroughAChooser() throws Exception {
        // Cleared before and after, so neither this test nor the next one resolves a file against
        // another test's directories.
        forgetFileRoots();
        startGame();
        tapKey("shareButtonX", "shareButtonY");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is served through the FileProvider whose authority is the package name plus
        // .fileprovider.
        assertEquals(activity.getPackageName() + ".fileprovider", image.getAuthority());
        // The JPEG is written into the cache directory and is not empty.
        assertTrue(new File(activity.getCacheDir(), image.getLastPathSegment()).length() > 0);
        forgetFileRoots();
    }

    @Test
    public void backGoesToTheMenuWhereTheGameCanContinue() {
        startGame();
        // The table keeps the screen on, and going back to the menu turns that off.
        assertTrue(keepsScreenOn());
        activity.onBackPressed();
        idle(100);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainMenuFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_continue).getVisibility());
        assertFalse(keepsScreenOn());
    }

    // Instrumented, the table's System.currentTimeMillis follows the looper's clock.
    @Test
    @Config(instrumentedPackages = "app.game")
    public void keepsTheScreenOnUntilAMinuteWithoutTouches() {
        startGame();
        assertTrue(keepsScreenOn());
        // 61000 ms is just over a minute of looper time without a touch.
        idle(61000);
        assertFalse(keepsScreenOn());
        // Any touch turns the flag back on.
        tapTable();
        assertTrue(keepsScreenOn());
    }
}
