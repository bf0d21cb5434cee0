/*
 * Drives the app's main activity under Robolectric to check the screens and prompts around the
 * game: help, the support mail, store and launch links, banner and interstitial ads, toasts, the
 * permission popup, rating prompts and a pending purchase. Each test builds a fresh activity with
 * start(), clicks a view or dispatches an Action, then idles the main looper so posted fragment
 * transactions and UI work have run before it asserts. Tests share static state through
 * SaveManager (options and ratingGameCount), which winGame and several tests set directly. winGame
 * plays the engine itself instead of through the UI, so the rating and game-over tests can begin
 * from a won game.
 */
package app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.RateAppDialog;
import com.karmangames.spades.utils.SupportDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.game.HelpFragment;
import app.game.SaveManager;
import app.game.SpadesGame;
import app.game.YesNoInstallDialog;
import app.session.Online;
import purchase.PurchaseClient;
import purchase.PurchaseToken;

@RunWith(RobolectricTestRunner.class)
public class MainNavigatorTest {
    /** The chat screen's edit box, which toasts go under while the chat is open. */
    public static class ChatScreen extends Fragment {
        /**
         * Returns a bare EditText with the id the app looks for, full width (-1, MATCH_PARENT) and
         * wrap-content height (-2), so the toast test can read its position and height.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            EditText edit = new EditText(getActivity());
            edit.setId(R.id.edit_text);
            edit.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
            return edit;
        }
    }

    static MainActivity start() {
        // setup() takes the activity through create, start and resume; the idle then lets the menu
        // fragment and other posted startup work settle.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(MainActivity activity, Class<? extends Fragment> type, int button) {
        // Fails with a NullPointerException when no fragment of that type is shown, since
        // getView() is then called on null.
        Online.shown(activity, type).getView().findViewById(button).performClick();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static boolean showsMenu(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainMenuFragment;
    }

    static String nextStarted(MainActivity activity) {
        // Each call takes the next started intent off the shadow's queue, so two calls in a row
        // see two different launches.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    static void connect(MainActivity activity) {
        // Makes ConnectivityManager report a connected Wi-Fi network, which the rating tests set
        // up before winning.
        shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Plays one-hand games (final score 1, no nil) until seat 0's team wins one. */
    static void winGame(MainActivity activity) {
        SpadesGame game = activity.game;
        // A final score of 1 lets the first hand that scores end the game, and with nil off seat 0
        // never bids 0.
        SaveManager.options.finalScore = 1;
        SaveManager.options.nilEnabled = false;
        do {
            game.setupGame();
            for (int steps = 0; !game.isGameFinished(); steps++) {
                // Bounds each game at 10000 steps so an engine that stops advancing fails the test
                // instead of looping forever.
                assertTrue(steps < 10000);
                if (game.currentPlayer == 0 && game.state == 6) {
                    // Counts up from 1 to the first bid the rules allow, then confirms it for seat
                    // 0.
                    for (game.bids[0] = 1; !game.isBidAllowed(game.bids[0]); game.bids[0]++) { }
                    game.confirmBid();
                } else if (game.currentPlayer == 0 && game.state == 1) {
                    // Picks the lowest hand position whose card may legally be played.
                    int card = 0;
                    while (!game.canPlay(card)) card++;
                    game.playCard(card, false);
                } else if (game.state == 8) {
                    // State 8 is where a hand has ended and the game is not yet finished; nextHand
                    // deals the following one.
                    game.nextHand();
                } else {
                    // Any other state, including computer seats' turns, is advanced by ticking the
                    // engine 5000 at a time.
                    game.tick(5000);
                }
            }
        } while (!game.didWin());
    }

    @Test
    public void helpShowsRulesAndLinksAndBackReturnsToTheMenu() {
        MainActivity activity = start();
        activity.findViewById(R.id.button_help).performClick();
        idle();
        View help = Online.shown(activity, HelpFragment.class).getView();
        assertTrue(text(help.findViewById(R.id.text)).contains("spades \u2660 are trumps"));
        Spanned links = (Spanned) ((TextView) help.findViewById(R.id.links)).getText();
        URLSpan[] spans = links.getSpans(0, links.length(), URLSpan.class);
        // The links text holds its spans in order: the terms link first, the policy link second.
        assertEquals("http://publisher.example/terms.html", spans[0].getURL());
        assertEquals("http://publisher.example/policy.html", spans[1].getURL());

        // Back must pop the help fragment and bring the main menu back into the container.
        activity.onBackPressed();
        idle();
        assertNull(Online.shown(activity, HelpFragment.class));
        assertTrue(showsMenu(activity));
    }

    @Test
    public void supportOffersAnEmailWithTheVersionLine() {
        MainActivity activity = start();
        activity.findViewById(R.id.button_support).performClick();
        idle();
        tap(activity, SupportDialog.class, R.id.button_yes);
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The support action starts a chooser; the actual mail intent is carried inside it as
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // For a mailto URI the scheme-specific part is the bare address.
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Sent from Spades v.1.89"));
        assertNull(Online.shown(activity, SupportDialog.class));
    }

    @Test
    public void rateAndOtherGamesOpenTheStoreOrLaunchAnInstalledGame() {
        MainActivity activity = start();
        activity.findViewById(R.id.button_rate).performClick();
        assertEquals("market://details?id=com.karmangames.spades", nextStarted(activity));

        ViewGroup otherGames = activity.findViewById(R.id.other_games);
        // The first tile of the other-games row points at a game that is not installed, so it
        // opens its store page.
        otherGames.getChildAt(0).performClick();
        assertEquals("market://details?id=com.karmangames.canasta", nextStarted(activity));

        PackageInfo hearts = new PackageInfo();
        hearts.packageName = "com.karmangames.hearts";
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = hearts.packageName;
        launcher.activityInfo.name = "Main";
        // Installing the package and registering a launcher activity for it makes the fifth tile
        // launch that game instead of opening the store.
        shadowOf(activity.getPackageManager()).installPackage(hearts);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(hearts.packageName), launcher);
        otherGames.getChildAt(4).performClick();
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals("com.karmangames.hearts", launch.getComponent().getPackageName());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theBannerIsPlacedCachedAndReplacedOnceExpired() {
        MainActivity activity = start();
        activity.dispatch(Action.GAME);
        idle();
        BannerAdView banner = activity.navigator.adView;
        FrameLayout container = activity.findViewById(R.id.container);
        // The banner is added to the container as its second child, on top of the screen's
        // fragment view.
        assertSame(banner, container.getChildAt(1));
        assertEquals(banner.getAdSize().getHeight() * 2, activity.navigator.getAdBottom());

        int type = activity.navigator.adType;
        activity.dispatch(Action.HIDE_AD);
        // Hiding detaches the banner and the ad bottom drops to 0, so layouts no longer reserve
        // room for it.
        assertNull(banner.getParent());
        assertEquals(0, activity.navigator.getAdBottom());
        activity.dispatch(Action.DISPLAY_AD, type);
        idle();
        // Shown again soon after, the same cached view is reused rather than a new one built.
        assertSame(banner, activity.navigator.adView);

        activity.dispatch(Action.HIDE_AD);
        // After 61 minutes of clock time, the same DISPLAY_AD builds a new banner and the old one
        // is no longer in adCache.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        activity.dispatch(Action.DISPLAY_AD, type);
        idle();
        assertNotSame(banner, activity.navigator.adView);
        assertFalse(activity.navigator.adCache.containsValue(banner));
    }

    @Test
    public void theInterstitialShowsAndClosesUntilAdsAreBoughtOff() {
        MainActivity activity = start();
        activity.findViewById(R.id.button_buy).performClick();
        // Tapping the buy button leaves ads enabled, so the interstitial below is still shown.
        assertTrue(activity.billing.adsEnabled());
        activity.dispatch(Action.LOAD_INTERSTITIAL);
        activity.dispatch(Action.SHOW_INTERSTITIAL);
        idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(ad.isShowing());

        // Once ads are bought off, neither the interstitial nor the game screen's banner appears:
        // the latest dialog is still the old one and adView stays null.
        activity.billing.markPurchasedForTest();
        activity.dispatch(Action.SHOW_INTERSTITIAL);
        activity.dispatch(Action.GAME);
        idle();
        assertSame(ad, ShadowDialog.getLatestDialog());
        assertNull(activity.navigator.adView);
    }

    @Test
    public void toastsSitAboveTheTableOrUnderTheOpenChat() {
        MainActivity activity = start();
        activity.dispatch(Action.SHOW_TOAST, R.string.WelcomeText);
        Toast toast = ShadowToast.getLatestToast();
        assertTrue(text(toast.getView().findViewById(R.id.text)).contains("Spades \u2660 are"));
        // With no chat open the toast sits at the bottom centre, above the table.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, toast.getGravity());

        Fragment chat = new ChatScreen();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, chat, "CHAT").commitNow();
        // Idling 100 ms of looper time lets the chat view be laid out so its window position and
        // height are real.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.dispatchText(Action.SHOW_TOAST, "hi");
        toast = ShadowToast.getLatestToast();
        assertEquals("hi", text(toast.getView().findViewById(R.id.text)));
        View edit = chat.getView();
        int[] location = new int[2];
        edit.getLocationInWindow(location);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, toast.getGravity());
        // The toast is anchored at the top with its offset just below the edit box: its window y
        // plus its height.
        assertEquals(location[1] + edit.getHeight(), toast.getYOffset());
    }

    @Test
    public void theNeedPermissionPopupOpensTheSettingsAndHides() {
        MainActivity activity = start();
        activity.dispatch(Action.SHOW_NEED_PERMISSION);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.settings_link).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings link opens the app's own details page in system settings and dismisses the
        // popup.
        assertEquals("package:com.karmangames.spades", settings.getDataString());
        assertFalse(popup.isShowing());

        activity.dispatch(Action.SHOW_NEED_PERMISSION);
        // Left alone, the popup is hidden within 3 seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(popup.isShowing());
    }

    @Test
    public void aWinWithANetworkAsksOnceForARatingInsteadOfTheNewGame() {
        MainActivity activity = start();
        connect(activity);
        winGame(activity);
        // Setting the count just before NEW_GAME makes this win the one that triggers the rating
        // prompt.
        SaveManager.ratingGameCount = 3;
        activity.dispatch(Action.NEW_GAME);
        idle();
        // The prompt sets the count to -1 and no new game starts yet; the dialog stands in for it.
        assertEquals(-1, SaveManager.ratingGameCount);
        assertFalse(activity.game.isGameInProgress());
        // Rating goes to the store, then on to the new game the dialog stood in for.
        tap(activity, RateAppDialog.class, R.id.button_yes);
        assertEquals("market://details?id=com.karmangames.spades", nextStarted(activity));
        assertTrue(activity.game.isGameInProgress());

        // At -1 the next win starts a game at once.
        winGame(activity);
        activity.dispatch(Action.NEW_GAME);
        assertEquals(-1, SaveManager.ratingGameCount);
        assertTrue(activity.game.isGameInProgress());
    }

    @Test
    public void theOnlineAfterGameFlowAsksForARatingAfterThreeGames() {
        MainActivity activity = start();
        connect(activity);
        winGame(activity);
        // After a win, ONLINE_MENU_AFTER_GAME with a count of 2 also brings up the rating dialog
        // and sets the count to -1.
        SaveManager.ratingGameCount = 2;
        activity.dispatch(Action.ONLINE_MENU_AFTER_GAME);
        idle();
        assertEquals(-1, SaveManager.ratingGameCount);
        tap(activity, RateAppDialog.class, R.id.button_no);
        // Declining starts nothing and leaves no game running.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.game.isGameInProgress());
    }

    @Test
    public void aPendingPurchaseTakesTheFirstTapOnceAndTheTapThenCounts() {
        MainActivity activity = start();
        winGame(activity);
        // handNumber is set to 100 on the won game before the game-over dialog is shown.
        activity.game.progress.handNumber = 100;
        PurchaseClient client = PurchaseClient.get(activity);
        client.setPendingPurchaseForTest(new PurchaseToken());
        // Records the launch count first, since start-up may already have launched purchase flows.
        int launches = client.launches;
        activity.dispatch(Action.DIALOG_GAME_OVER);
        idle();
        tap(activity, YesNoInstallDialog.class, R.id.button_no);
        idle();
        // Tapping No with a pending purchase launches exactly one purchase flow and still returns
        // to the main menu.
        assertEquals(launches + 1, client.launches);
        assertTrue(showsMenu(activity));
    }
}
