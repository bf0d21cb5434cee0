/*
 * Routes UI actions for the game activity to screens, dialogs, toasts, ads and outside intents.
 * Callers post an Action with an optional parameter through postAction, which either runs it at
 * once on the main thread or queues it as a Message on uiHandler, and handleAction maps each
 * action to its effect. Screens live in the activity's container view: a replace first removes
 * everything already in the container, a push adds on top, and a removal decides whether the game
 * fragment's onResume is called by hand. Dialogs pass through dialogStack, banner ads are sized
 * and reused through adCache, and release tears down the ads, the interstitial manager, the shared
 * image file and any queued messages.
 */
package app.navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdSize;
import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.common.StatsFragment;
import com.karmangames.spades.common.StatsView;
import com.karmangames.spades.utils.AvatarChooserDialog;
import com.karmangames.spades.utils.BaseFragment;
import com.karmangames.spades.utils.ClearStatsDialog;
import com.karmangames.spades.utils.ColorPickerDialog;
import com.karmangames.spades.utils.NewGameDialog;
import com.karmangames.spades.utils.RateAppDialog;
import com.karmangames.spades.utils.SupportDialog;
import com.karmangames.spades.utils.TextFormatter;
import com.karmangames.spades.utils.ToastContextWrapper;
import com.karmangames.spades.utils.WhatsNewDialog;

import session.UserAccount;

import app.game.GameConstants;
import app.game.GameFragment;
import app.game.HelpFragment;
import app.game.ImageCache;
import app.game.SaveManager;
import app.game.SettingsFragment;
import app.game.SpadesGame;
import app.game.YesNoInstallDialog;

import app.online.AchievementsFragment;
import app.online.AdminMessageDialog;
import app.online.AvatarChangeListener;
import app.online.BanPlayerDialog;
import app.online.ChatFragment;
import app.online.ChatTemplatesFragment;
import app.online.ConnectingDialog;
import app.online.CouldNotConnectDialog;
import app.online.DeleteAccountDialog;
import app.online.DisconnectedDialog;
import app.online.EditProfileFragment;
import app.online.FindFriendsFragment;
import app.online.FriendlyGamesFragment;
import app.online.FriendsFragment;
import app.online.InvitationDialog;
import app.online.LeaderboardFragment;
import app.online.LeaveGameDialog;
import app.online.LoginFragment;
import app.online.MessageDialog;
import app.online.OnlineMenuFragment;
import app.online.OthersLeftDialog;
import app.online.PhotoUploadFragment;
import app.online.PlayerActionDialog;
import app.online.RatedLobbyFragment;
import app.online.RatedRoomsFragment;
import app.online.RatedRulesDialog;
import app.online.RatingExplanationDialog;
import app.online.RoomListFragment;
import app.online.RoomLobbyFragment;
import app.online.SearchResultFragment;
import app.online.SitOutDialog;
import app.online.TakeSeatDialog;
import app.online.UpdateVersionDialog;
import app.online.UserMenuFragment;
import app.online.UserPhotoFragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import sfs2x.client.entities.Room;
import sfs2x.client.entities.invitation.Invitation;

/**
 * Acts as a global layout listener only to post UPDATE_POPUP, so the game popup can be placed
 * again after a layout pass.
 */
public class MainNavigator implements ViewTreeObserver.OnGlobalLayoutListener {
    public MainActivity activity;
    public Typeface typeface;
    /**
     * Text size found by applyTypeface for the first seekbar value view it sizes; 0 means not yet
     * measured, and the loop there then runs once and caches it.
     */
    private int measuredTextSize = 0;
    /**
     * Minimum width, in pixels, that fits the text "100" at measuredTextSize; used for seekbar
     * value views whose parent is not the progress view.
     */
    private int plainNumberWidth = 0;
    /**
     * Minimum width, in pixels, that fits a whole-number percent string in the current locale at
     * measuredTextSize; used when the parent view's id is progress.
     */
    private int percentWidth = 0;
    public BannerAdView adView;
    /**
     * Banners keyed by AdSize, so switching between sizes can reuse a banner that has already
     * loaded; entries are destroyed in bulk once more than five are held.
     */
    public HashMap adCache;
    /**
     * Type of the banner now shown, or -1 when none is; displayBannerAd compares it with the
     * requested type to decide whether to rebuild the banner.
     */
    int adType = -1;
    private InterstitialAdManager interstitialManager;
    private PopupWindow permissionPopup;
    private Toast toast;
    /**
     * Set in postAction while a ROOM_CHANGES action with parameter 0 waits to be handled, and
     * cleared by notifyRoomChanged(0), so a burst of such posts runs only once.
     */
    private boolean roomUpdatePending;
    public UiHandler uiHandler;
    /**
     * Dialogs handed to enqueueDialog, newest last; every read and write is done while holding
     * this list's own lock.
     */
    private final ArrayList dialogStack;

    private class UiHandler extends Handler {
        private UiHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.what carries the Action ordinal set by postAction or showNeedPermission, so
            // values() maps it back; msg.obj is the parameter, which may be null.
            Action action = Action.values()[msg.what];
            MainNavigator.dispatchMessage(MainNavigator.this, action, msg.obj);
        }
    }

    public MainNavigator(MainActivity owner) {
        activity = owner;
        interstitialManager = new InterstitialAdManager(owner);

        try {
            // Loads the custom font from the assets folder; any failure, such as a missing asset,
            // falls back to the platform bold typeface, so typeface is never left null here.
            typeface = Typeface.createFromAsset(owner.getAssets(), "font.ttf");

        } catch (Exception e) {
            typeface = Typeface.DEFAULT_BOLD;
        }

        // Bound to the main looper, so a message queued from any thread is handled on the UI
        // thread, where fragment transactions and view changes must run.
        uiHandler = new UiHandler(Looper.getMainLooper());
        dialogStack = new ArrayList();
    }

    private void handleAction(Action action, Object param) {
        // Once the activity is closing, every action is dropped, including ones already queued on
        // uiHandler.
        if (activity.closing) return;

        // Actions that read intParam get 0 when the parameter is null or not an Integer; for
        // example, SEND_EMAIL with a null parameter sends with help set to false.
        int intParam = 0;
        if (param != null && param instanceof Integer) {
            intParam = (Integer) param;
        }

        try {
            switch (action) {
                case SHOW_TOAST:
                {
                    // SHOW_TOAST accepts either a string resource id, which is formatted by
                    // showToastResource, or a literal String.
                    if (param instanceof Integer) {
                        showToastResource(intParam);

                    } else {
                        showToast((String) param);
                    }
                }
                break;

                case REMOVE_CONNECTING:
                {
                    removeFragmentByTag("CONNECTING");
                }
                break;

                case CONNECTING:
                {
                    // Adds the connecting dialog only if no fragment tagged CONNECTING exists, so
                    // repeated CONNECTING posts do not stack copies; REMOVE_CONNECTING and several
                    // other cases remove it by the same tag.
                    Fragment f = activity.getSupportFragmentManager().findFragmentByTag("CONNECTING");

                    if (f == null) {
                        pushScreenWithTag(new ConnectingDialog(), "CONNECTING");
                    }
                }
                break;

                case UPDATE_POPUP:
                {
                    updatePopupLayout();
                }
                break;

                case CHOOSE_AVATARS:
                {
                    pushScreen(new AvatarChooserDialog(intParam));
                }
                break;

                case SET_FLAG_KEEP_SCREEN_ON:
                {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                break;

                case REMOVE_FLAG_KEEP_SCREEN_ON:
                {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                break;

                case REMOVE_POPUP:
                {
                    removePopup();
                }
                break;

                case SET_POPUP:
                {
                    showPopup(intParam);
                }
                break;

                case SHOW_NEED_PERMISSION:
                {
                    showNeedPermission();
                }
                break;

                case HIDE_NEED_PERMISSION:
                {
                    hideNeedPermission();
                }
                break;

                case PICK_COLOR:
                {
                    pushScreen(new ColorPickerDialog());
                }
                break;

                case NEW_GAME:
                {
                    startNewGame();
                }
                break;

                case RATE:
                {
                    rateApp();
                }
                break;

                case SHARE:
                {
                    shareBitmap((Bitmap) param);
                }
                break;

                case SEND_EMAIL:
                {
                    sendEmail(intParam != 0);
                }
                break;

                case OTHER_GAME:
                {
                    openOtherGame(intParam);
                }
                break;

                case BUY:
                {
                    activity.billing.purchase();
                }
                break;

                case SETTINGS:
                {
                    // Settings replaces everything in the container, unlike HELP and most other
                    // actions here, which push a screen on top of the current one.
                    replaceScreen(new SettingsFragment(), "Settings");
                }
                break;

                case HELP:
                {
                    pushScreen(new HelpFragment());
                }
                break;

                case STATS:
                {
                    showScreen(new StatsFragment());
                }
                break;

                case ONLINE:
                {
                    // A logged-in session goes straight to the online menu; otherwise an
                    // auto-login is tried, and only when tryAutoLogin returns false is the login
                    // screen pushed. When it returns true, nothing is shown here.
                    if (activity.session.isLoggedIn()) {
                        postAction(Action.ONLINE_MENU, null);

                    } else if (!activity.session.tryAutoLogin()) {
                        pushScreenWithTag(new LoginFragment(), "LOGIN SCREEN");
                    }
                }
                break;

                case GAME:
                {
                    // Open dialogs are dismissed before the game replaces the container, so none
                    // of them is left over the table.
                    dismissDialogs();
                    replaceScreen(new GameFragment(), "GAME");
                }
                break;

                case MENU:
                {
                    showMenu();
                }
                break;

                case SHOW_INTERSTITIAL:
                {
                    showInterstitial();
                }
                break;

                case LOAD_INTERSTITIAL:
                {
                    loadInterstitial();
                }
                break;

                case HIDE_AD:
                {
                    hideAd();
                }
                break;

                case DISPLAY_AD:
                {
                    displayBannerAd(intParam);
                }
                break;

                case REMOVE_DIALOGS:
                {
                    dismissDialogs();
                }
                break;

                case FRIENDLY_GAMES:
                {
                    // Inside a game room this only returns to the table, and only while a game is
                    // being played; outside one, the friendly games list is requested before its
                    // screen is pushed.
                    if (activity.session.isInGameRoom()) {
                        if (activity.game.playing) {
                            handleAction(Action.GAME, null);
                        }
                    } else {
                        activity.session.requestFriendlyGames();
                        pushScreen(new FriendlyGamesFragment());
                    }
                }
                break;

                case LEADERBOARD:
                {
                    activity.session.requestLeaderboard(-1);
                    pushScreenWithTag(new LeaderboardFragment(), "LEADERBOARD");
                }
                break;

                case RATED_ROOMS_CHOICE:
                {
                    removeFragmentByTag("CONNECTING");
                    pushScreen(new RatedRoomsFragment());
                }
                break;

                case START_RATED_GAME:
                {
                    activity.session.startRatedGame();
                }
                break;

                case ONLINE_MENU:
                {
                    showScreen(new OnlineMenuFragment());

                    // A Boolean true parameter also shows the update dialog after the menu,
                    // passing false to it; null, false or a parameter of another type shows the
                    // menu alone.
                    if (param != null && param instanceof Boolean) {
                        if ((Boolean) param) {
                            handleAction(Action.DIALOG_UPDATE_VERSION, false);
                        }
                    }
                }
                break;

                case ONLINE_MENU_AFTER_GAME:
                {
                    showAfterGameFlow();
                }
                break;

                case SWITCH_TO_PAINT_FROM_RUNNER:
                {
                    // Stops the game view's runner and its drawing, then flags the current screen
                    // for a redraw so the next frame is painted by the normal path.
                    activity.gameView.setWillNotDraw(true);
                    activity.gameView.setDrawingCacheEnabled(false);
                    activity.gameView.stopRunner();

                    BaseScreen current = activity.gameView.current;
                    if (current != null) {
                        current.needsRedraw = true;
                    }
                }
                break;

                case ACHIEVEMENTS:
                {
                    pushScreen(new AchievementsFragment());
                }
                break;

                case CHAT:
                {
                    // Chat needs session.isAllowed(2). A profile below minGamesForChat may chat
                    // only inside a game room: with a minimum of 10 and 3 games played, in a lobby
                    // the text is formatted with 10 and 3 and shown in place of the chat.
                    if (activity.session.isAllowed(2)) {
                        if ((activity.session.profile.gamesPlayed < activity.session.profile.minGamesForChat)
                                && ((activity.session.room == null) || !activity.session.room.isGame())) {
                            activity.dispatchText(Action.DIALOG_SHOW_TEXT, String.format(activity.getString(R.string.CantChatInPublic), activity.session.profile.minGamesForChat, activity.session.profile.gamesPlayed));

                        } else {
                            openChat(intParam);
                        }
                    }
                }
                break;

                case CHAT_TEMPLATES:
                {
                    pushScreen(new ChatTemplatesFragment());
                }
                break;

                case FRIENDS:
                {
                    pushScreen(new FriendsFragment(true));
                }
                break;

                case BLACK_LIST:
                {
                    pushScreen(new FriendsFragment(false));
                }
                break;

                case FIND_FRIENDS:
                {
                    pushScreen(new FindFriendsFragment());
                }
                break;

                case SEARCH_RESULT:
                {
                    removeFragmentByTag("CONNECTING");

                    // The parameter must be a List; an empty result shows a message dialog in
                    // place of an empty result screen.
                    List results = (List) param;
                    if (results.size() == 0) {
                        showDialogFragment(new MessageDialog(activity.getString(R.string.NobodyFound)));

                    } else {
                        pushScreen(new SearchResultFragment(results));
                    }
                }
                break;

                case SIGN_OUT:
                {
                    activity.session.signOut();
                    handleAction(Action.MENU, null);
                }
                break;

                case SHOW_ROOM:
                {
                    // If the lobby for the session's current room is already shown it is refreshed
                    // in place; otherwise a new lobby replaces the container. Both branches read
                    // session.room, so the action expects a current room.
                    RoomLobbyFragment rl = (RoomLobbyFragment)
                            activity.getSupportFragmentManager().findFragmentByTag("ROOM_LOBBY");

                    if ((rl != null)
                            && (rl.room.getId() == activity.session.room.getId())) {
                        rl.refreshRoom(activity.session.room.getId());

                    } else {
                        replaceScreen(new RoomLobbyFragment(activity.session.room), "ROOM_LOBBY");
                    }
                }
                break;

                case ROOM_DETAILS:
                {
                    // Any chat is removed before the room details are pushed. The parameter is
                    // either a Room or an Invitation, and the lobby is pushed only when the
                    // constructor leaves a non-null room.
                    removeFragmentByTag("CHAT");

                    RoomLobbyFragment roomLobby;
                    if (param instanceof Room) {
                        roomLobby = new RoomLobbyFragment((Room) param);
                    } else {
                        roomLobby = new RoomLobbyFragment((Invitation) param, activity, true);
                    }
                    if (roomLobby.room != null) {
                        pushScreenWithTag(roomLobby, "ROOM_LOBBY");
                    }
                }
                break;

                case EDIT_NAME_AND_PASSWORD:
                {
                    pushScreen(new EditProfileFragment());
                }
                break;

                case USER_MENU:
                {
                    pushScreen(new UserMenuFragment(intParam));
                }
                break;

                case USER_PHOTO:
                {
                    // A byte array parameter is passed to the photo screen as is; any other
                    // parameter is read through intParam.
                    if (param instanceof byte[]) {
                        pushScreen(new UserPhotoFragment((byte[]) param));
                    } else {
                        pushScreen(new UserPhotoFragment(intParam));
                    }
                }
                break;

                case INVITATION:
                {
                    showDialogFragment(new InvitationDialog((Invitation) param));
                }
                break;

                case RATED_LOBBY:
                {
                    // The rated lobby is shown only when the current room's group id is exactly
                    // "Rated_Games"; for any other group this action does nothing.
                    if
                            (activity.session.room.getGroupId().equals("Rated_Games")) {

                        showScreen(new RatedLobbyFragment());
                    }
                }
                break;

                case PLAYER_CHANGES:
                {
                    notifyPlayerChanged(intParam);
                }
                break;

                case ROOM_CHANGES:
                {
                    notifyRoomChanged(intParam);
                }
                break;

                case UPDATE_CHAT:
                {
                    if (param instanceof String) {
                        ChatFragment.updateWithText(activity, (String) param);
                    } else {
                        ChatFragment.update(activity, intParam);
                    }
                }
                break;

                case UPDATE_LEADERBOARD:
                {
                    LeaderboardFragment.refresh(activity);
                }
                break;

                case DIALOG_ASK_NEW_GAME:
                {
                    // A game in progress gets a confirmation dialog first; otherwise NEW_GAME runs
                    // at once with the same integer parameter.
                    if (activity.game.isGameInProgress()) {
                        showDialogFragment(new NewGameDialog());
                    } else {
                        handleAction(Action.NEW_GAME, intParam);
                    }
                }
                break;

                case DIALOG_SUPPORT:
                {
                    showDialogFragment(new SupportDialog());
                }
                break;

                case DIALOG_CLEAR_STATS:
                {
                    showDialogFragment(new ClearStatsDialog());
                }
                break;

                case DIALOG_GAME_OVER:
                {
                    // Dismissing first empties dialogStack, so the game over dialog cannot be
                    // dropped as a repeat of the dialog on top.
                    dismissDialogs();

                    showDialogFragment(new YesNoInstallDialog());
                }
                break;

                case DIALOG_LEAVE_GAME:
                {
                    showDialogFragment(new LeaveGameDialog());
                }
                break;

                case DIALOG_TAKE_SEAT:
                {
                    showDialogFragment(new TakeSeatDialog(intParam));
                }
                break;

                case DIALOG_KICK_PLAYER:
                {
                    showDialogFragment(new PlayerActionDialog(intParam, 1));
                }
                break;

                case DIALOG_BLOCK_PHOTO:
                {
                    showDialogFragment(new PlayerActionDialog(intParam, 0));
                }
                break;

                case DIALOG_BAN_PLAYER:
                {
                    showDialogFragment(new BanPlayerDialog(intParam));
                }
                break;

                case DIALOG_ADMIN_DELETE_PLAYER:
                {
                    showDialogFragment(new PlayerActionDialog(intParam, 2));
                }
                break;

                case DIALOG_ADMIN_MESSAGE:
                {
                    showDialogFragment(new AdminMessageDialog(intParam));
                }
                break;

                case DIALOG_SHOW_TEXT:
                {
                    removeFragmentByTag("CONNECTING");
                    showDialogFragment(new MessageDialog((String) param));
                }
                break;

                case DIALOG_ERROR:
                {
                    removeFragmentByTag("CONNECTING");
                    // With no session and no login screen present, the login screen is pushed
                    // before the error dialog is shown, so the user is left on a screen that can
                    // sign in again.
                    if (!activity.session.isLoggedIn() && (activity.getSupportFragmentManager().findFragmentByTag("LOGIN SCREEN") == null)) {
                        pushScreenWithTag(new LoginFragment(), "LOGIN SCREEN");
                    }
                    showDialogFragment(new MessageDialog((String) param));
                }
                break;

                case DIALOG_DELETE_ACCOUNT:
                {
                    showDialogFragment(new DeleteAccountDialog((UserAccount) param));
                }
                break;

                case DIALOG_SIT_OUT:
                {
                    showDialogFragment(new SitOutDialog());
                }
                break;

                case DIALOG_DISCONNECTED_FROM_SERVER:
                {
                    // This dialog and the ones that follow all dismiss every open dialog first, so
                    // each one is shown alone.
                    dismissDialogs();

                    showDialogFragment(new DisconnectedDialog(intParam));
                }
                break;

                case DIALOG_COULD_NOT_CONNECT:
                {
                    dismissDialogs();

                    showDialogFragment(new CouldNotConnectDialog());
                }
                break;

                case DIALOG_RATING_EXPLANATION:
                {
                    dismissDialogs();

                    showDialogFragment(new RatingExplanationDialog());
                }
                break;

                case DIALOG_RATED_RULES:
                {
                    dismissDialogs();

                    removeFragmentByTag("CONNECTING");

                    showDialogFragment(new RatedRulesDialog((Room) param));
                }
                break;

                case DIALOG_OTHERS_HAS_LEFT:
                {
                    dismissDialogs();

                    showDialogFragment(new OthersLeftDialog());
                }
                break;

                case DIALOG_UPDATE_VERSION:
                {
                    dismissDialogs();

                    showDialogFragment(new UpdateVersionDialog((Boolean) param));
                }
                break;
            }

        } catch (Throwable t) {
        }
    }

    public void applyBackground() {
        View backgroundView = activity.findViewById(R.id.container);

        // The container's background is rebuilt as a gradient from the saved background color each
        // time this is called.
        setViewBackground(backgroundView, ImageCache.createGradient(SaveManager.backgroundColor));
    }

    public static void setViewAlpha(View v, float alpha) {
        v.setAlpha(alpha);
    }

    public static void setViewBackground(View v, Drawable d) {
        v.setBackground(d);
    }

    private void sendEmail(boolean help) {
        try {
            // The footer stays empty if the version lookup throws; in that case neither intent
            // gets any EXTRA_TEXT.
            String message = "";
            try {
                message = "\n\n\n\n----------------\n" + "Sent from " + activity.getString(R.string.app_name) + " v." + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName + " running on " + Build.MODEL + " (" + Build.FINGERPRINT + ")";
            } catch (Exception e) {
            }

            String defaultAddress = "support@mail.example";
            Uri uri = Uri.fromParts("mailto", defaultAddress, null);
            // ACTION_SENDTO with a mailto Uri limits the chooser to mail apps; if no activity is
            // found, a plain-text ACTION_SEND with the address in EXTRA_EMAIL is tried instead.
            // Any other failure is caught and dropped.
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            if (message.length() > 0) {
                intent.putExtra(Intent.EXTRA_TEXT, message);
            }

            addNewTaskFlags(intent);
            try {
                activity.startActivity(Intent.createChooser(intent, "Send e-mail"));

            } catch (ActivityNotFoundException e) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{defaultAddress});
                if (message.length() > 0) {
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                }

                addNewTaskFlags(intent);
                activity.startActivity(Intent.createChooser(intent, null));
            }

        } catch (Exception e) {
        }
    }

    private void openMarketPage(String appId) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the store page through the market scheme; if no app handles that scheme, the
            // exception is caught and nothing happens.
            intent.setData(Uri.parse(getMarketUrlPrefix() + appId));

            addNewTaskFlags(intent);
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    private String getMarketUrlPrefix() {
        return "market://details?id=";
    }

    private boolean isPackageInstalled(String packagename) {
        try {
            // getPackageInfo throws when the package is not installed, which this method turns
            // into false.
            activity.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    private void openOtherGame(int id) {
        // id indexes GameConstants.gamePackages; an index out of range throws here, before any
        // intent is built, and the exception ends up in handleAction's catch.
        String packageName = GameConstants.gamePackages[id];
        if (!isPackageInstalled(packageName)) {
            openMarketPage(packageName);

        } else {
            try {
                // getLaunchIntentForPackage returns null for a package with no launcher activity;
                // the flag call then throws and the catch opens the package's store page instead.
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                addNewTaskFlags(intent);
                activity.startActivity(intent);

            } catch (Exception ex) {
                openMarketPage(packageName);
            }
        }
    }

    private void rateApp() {
        openMarketPage(activity.getPackageName());
    }

    /**
     * Removes a fragment, then looks at what is left in the container to decide whether to keep
     * the click filter and whether to resume the game fragment by hand.
     */
    public void removeFragmentAndResumeGame(Fragment childFragment) {
        FragmentManager mngr = activity.getSupportFragmentManager();
        FragmentTransaction trans = mngr.beginTransaction();
        trans.remove(childFragment);
        trans.commit();

        // The commit above runs later, so the removed fragment may still be in this list; it is
        // skipped by identity in the loop below.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        boolean game = false;
        // onlyGameOrPopup stays true only while every other fragment in the container is the game
        // itself or tagged "POPUP". The game's onResume is then called by hand, and only in that
        // case.
        boolean onlyGameOrPopup = true;
        // The click filter goes with the last pushed screen.
        boolean pushed = false;

        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null) {
                    if (f == childFragment) {
                        continue;
                    }

                    // Only fragments placed in the container count; dialogs and child fragments
                    // have other ids and do not affect either decision.
                    if (f.getId() == R.id.container) {
                        // Any BaseFragment left in the container keeps the click filter up; if
                        // there is none, it is hidden.
                        pushed |= f instanceof BaseFragment;
                        if (f instanceof GameFragment) {
                            game = true;
                        }

                        else if ((f.getTag() == null) || (f.getTag().compareTo("POPUP") != 0)) {
                            onlyGameOrPopup = false;
                        }
                    }
                }
            }
        }

        if (!pushed) {
            hideClickFilter();
        }

        // Example: with the game and a POPUP fragment left after chat is removed, game and
        // onlyGameOrPopup are both true and the game's onResume is called; if a settings screen
        // were also left, onlyGameOrPopup would be false and the game would not be resumed.
        if (game && onlyGameOrPopup) {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("GAME");
            if (f != null) {
                f.onResume();
            }
        }
    }

    public void removeFragmentByTag(String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (f != null) {
            removeFragmentAndResumeGame(f);
        }
    }

    /**
     * The game's popup flag is cleared even when no fragment tagged POPUP exists, so the game
     * state and the fragments match after this call.
     */
    private void removePopup() {
        FragmentManager mngr = activity.getSupportFragmentManager();
        Fragment f = mngr.findFragmentByTag("POPUP");
        Fragment gameFragment = mngr.findFragmentByTag("GAME");

        if (f != null) {
            FragmentTransaction trans = mngr.beginTransaction();
            trans.remove(f);
            trans.commit();
        }

        if (gameFragment != null) {
            ((GameFragment) gameFragment).clearPopupShown();
        }
    }

    private void openChat(int id) {
        // Uses this class's own lookup, so a chat held in a child fragment manager is found too.
        ChatFragment chat = (ChatFragment) findFragmentByTag("CHAT");

        if (chat != null) {
            // A positive id switches the open chat to that channel; 0 or a negative id switches to
            // the current room's name, or to the user's name when no room is set, on channel 0.
            if (id > 0) {
                chat.switchChannel(null, id);

            } else {
                Room room = activity.session.room;
                chat.switchChannel((room != null) ? room.getName() : activity.session.user.name, 0);
            }

        } else {
            pushScreenWithTag(new ChatFragment(id), "CHAT");
        }
    }

    private void shareBitmap(Bitmap bitmap) {
        try {
            // One fixed file in the cache directory is reused for every share; any older copy is
            // deleted first, and release deletes it again.
            File file = getShareFile();

            if (file.exists()) {
                file.delete();
            }

            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            // Written as JPEG at quality 90; the stream is flushed and closed before the Uri is
            // built, so the receiving app reads the whole image.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

            try {
                out.flush();
                out.close();

            } catch (Exception e) {
            }

            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws and the share is dropped by the catch below.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));

            BaseScreen current = activity.gameView.current;
            // The share text depends on whether the current game view screen is the game: a hand
            // text in game, a stats text elsewhere.
            boolean inGame = ((current != null) && (current instanceof GameFragment));

            intent.putExtra(Intent.EXTRA_TEXT, activity.getString(inGame ? R.string.ShareHand : R.string.ShareStats) + "  \n" + "http://games.example/" + ("Spades").toLowerCase() + ".html");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/jpeg");

            // Grants the chosen app read access to the content Uri, without which it could not
            // open the image file in this app's cache.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            activity.startActivity(Intent.createChooser(intent, null));

        } catch (Exception e) {
        }
    }

    private File getShareFile() {
        return new File(activity.getCacheDir(), "image.jpg");
    }

    /**
     * Builds one transaction that removes any popup and replaces the container's content with the
     * main menu.
     */
    private void showMenu() {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        MainMenuFragment menu = new MainMenuFragment();
        FragmentTransaction ft = createTransaction(fragmentManager, menu, true);

        Fragment f = fragmentManager.findFragmentByTag("POPUP");
        if (f != null) {
            ft.remove(f);
        }

        replaceFragment(ft, R.id.container, menu);

        boolean whatsnew = false;
        // This runs before the transaction commits, so a null result means the container was empty
        // before this call, as on the first menu shown since launch; only then is the what's new
        // text checked.
        if (fragmentManager.findFragmentById(R.id.container) == null) {
            String text = getWhatsNewText();
            whatsnew = ((text != null) && !text.isEmpty());
        }

        if (whatsnew) {
            // The what's new dialog is added to the same transaction, which enqueueDialog commits,
            // so it appears together with the menu.
            enqueueDialog(new WhatsNewDialog(), ft);
        } else
            ft.commit();
    }

    private void updatePopupLayout() {
        FragmentManager mngr = activity.getSupportFragmentManager();
        Fragment f = mngr.findFragmentByTag("POPUP");
        Fragment game = mngr.findFragmentByTag("GAME");

        if ((f != null) && (game != null) && (f.getView() != null)) {
            View v = f.getView();
            // A view that has not been measured yet is measured with no limits, so popupPosition
            // gets its natural size.
            if ((v.getMeasuredWidth() == 0) || (v.getMeasuredHeight() == 0)) {
                v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            }

            if ((v.getMeasuredWidth() != 0) && (v.getMeasuredHeight() != 0)) {
                // popupPosition returns the left and top margins for a popup of this size.
                int[] pos = ((GameFragment) game).popupPosition(v.getMeasuredWidth(), v.getMeasuredHeight());

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                // Margins are set and a layout requested only when they differ, so a layout pass
                // that leaves the position unchanged triggers no further layout.
                if ((pos[0] != params.leftMargin) || (pos[1] != params.topMargin)) {
                    params.setMargins(pos[0], pos[1], 0, 0);
                    v.requestLayout();
                }
            }
        }
    }

    private void showPopup(int whichPopup) {
        FragmentManager mngr = activity.getSupportFragmentManager();
        Fragment game = mngr.findFragmentByTag("GAME");

        if (game != null) {
            // The game builds the popup for the requested kind; a null result means there is
            // nothing to show, and no transaction is started.
            Fragment f = ((GameFragment) game).createPopup(whichPopup);

            if (f == null) {
                return;
            }

            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment oldPopup = fragmentManager.findFragmentByTag("POPUP");

            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (oldPopup != null) {
                ft.remove(oldPopup);
            }

            // Move chat above popup
            Fragment chat = findFragmentByTag("CHAT");

            // Chat goes through ft.remove and is added again after the popup, in the same
            // transaction.
            if (chat != null) {
                ft.remove(chat);
            }

            // Added under the tag POPUP, which removePopup, updatePopupLayout, showMenu and
            // removeFragmentAndResumeGame look up.
            ft.add(R.id.container, f, "POPUP");

            // Move chat above popup
            if (chat != null) {
                ft.add(R.id.container, chat, "CHAT");
            }

            ft.commit();
        }
    }

    /**
     * SaveManager.ratingGameCount counts finished games toward the rating prompt, and -1 means the
     * prompt was already shown. Example with gamesToAskRating 3: after three counted games, the next
     * new-game request after a win with a network shows the dialog instead of starting a game.
     */
    private void startNewGame() {
        if ((SaveManager.ratingGameCount >= activity.getConfig().getNumber("gamesToAskRating"))
                && (activity.game.didWin())
                && isNetworkAvailable()) {

            showDialogFragment(new RateAppDialog(true));
            SaveManager.ratingGameCount = -1;

        } else {
            // The count grows only while it is 0 or more; once set to -1 after the prompt, it
            // stays there.
            if (SaveManager.ratingGameCount >= 0) {
                 SaveManager.ratingGameCount++;
            }

            // Sets up the next game first; the game screen is added only if none is tagged GAME,
            // so an existing game screen keeps running with the new game state.
            activity.game.setupGame();

            if (activity.getSupportFragmentManager().findFragmentByTag("GAME") == null) {
                replaceScreen(new GameFragment(), "GAME");
            }
        }
    }

    public void replaceFragment(FragmentTransaction ft, int container, Fragment f) {
        replaceFragmentWithTag(ft, container, f, null);
    }

    public void replaceFragmentWithTag(FragmentTransaction ft, int container, Fragment f, String tag) {
        // Entering the game applies its immersive mode; any other screen resets the game view's
        // system UI visibility to 0.
        if (f instanceof GameFragment) {
            ((GameFragment) f).applyImmersiveMode(activity);

        } else {
            if (activity.gameView != null) activity.gameView.setSystemUiVisibility(0);
        }

        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();

        // Every fragment currently in the container goes through ft.remove before f is added with
        // ft.add.
        if (fragments != null) {
            // Removal and the add share one transaction, so the container never shows the old and
            // new screens together once it commits.
            for (Fragment existing : fragments) {
                if ((existing != null) && (existing.getId() == container)) {
                    ft.remove(existing);
                }
            }
        }

        ft.add(container, f, tag);
    }

    private void replaceScreen(Fragment f, String tag) {
        // BaseFragment screens show the click filter, and any other fragment hides it;
        // pushScreenWithTag applies the same rule.
        if (f instanceof BaseFragment) {
            showClickFilter();
        } else {
            hideClickFilter();
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Passing true makes createTransaction prepare the game view for a screen change and pick
        // the replace animations.
        FragmentTransaction ft = createTransaction(fragmentManager, f, true);

        replaceFragmentWithTag(ft, R.id.container, f, tag);
        ft.commit();
    }

    public void showDialogFragment(DialogFragment dialog) {
        enqueueDialog(dialog, null);
    }

    private void enqueueDialog(DialogFragment dialog, FragmentTransaction ft) {
        // The style is set before the duplicate check, so it is applied even to a dialog that is
        // then dropped.
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialog);

        synchronized (dialogStack) {
            int i = 0;
            // Drops every entry that is not visible at this moment, leaving only dialogs on screen
            // before the new one is added.
            while (i < dialogStack.size()) {
                if (((DialogFragment) dialogStack.get(i)).isVisible()) {
                    i++;
                } else {
                    dialogStack.remove(i);
                }
            }

            // A dialog of the same class as the one on top is discarded; for example, a second
            // MessageDialog posted while one is visible is not shown, whatever its text.
            if ((dialogStack.size() > 0)
                    && ((dialogStack.get(dialogStack.size() - 1)).getClass().equals(dialog.getClass()))) {

                return;
            }

            dialogStack.add(dialog);
        }

        try {
            if (ft == null) {
                ft = activity.getSupportFragmentManager().beginTransaction();
            }
            // Dialogs are added with no container and no tag, so a lookup by tag never finds them;
            // they are reached only through dialogStack.
            ft.add(dialog, null);
            ft.commit();

        } catch (Exception e) {
        }
    }

    /**
     * Each visible dialog is dismissed allowing state loss, so this also works after the
     * activity's state has been saved; every entry is removed either way.
     */
    private void dismissDialogs() {
        synchronized (dialogStack) {
            while (dialogStack.size() > 0) {
                if (((DialogFragment) dialogStack.get(0)).isVisible())
                    ((DialogFragment) dialogStack.get(0)).dismissAllowingStateLoss();

                dialogStack.remove(0);
            }
        }
    }

    public void showScreen(Fragment f) {
        replaceScreen(f, null);
    }

    public void pushScreen(Fragment f) {
        pushScreenWithTag(f, null);
    }

    public void pushScreenWithTag(Fragment f, String tag) {
        // Any pushed screen resets the game view's system UI visibility to 0, so immersive mode
        // does not stay on over the new screen.
        if (activity.gameView != null) activity.gameView.setSystemUiVisibility(0);

        if (f instanceof BaseFragment) {
            showClickFilter();
        } else {
            hideClickFilter();
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Passing false skips the game view's screen-change preparation; the two-argument
        // animation call below replaces the animations createTransaction set.
        FragmentTransaction ft = createTransaction(fragmentManager, f, false);
        ft.setCustomAnimations(R.anim.fast_open, R.anim.close);
        ft.add(R.id.container, f, tag);
        ft.commit();
    }

    private void showNeedPermission() {
        // The popup view is inflated, given the font and the underlined link only once; later
        // calls reuse the same window.
        if (permissionPopup == null) {
            View v = activity.getLayoutInflater().inflate(R.layout.need_permission, (ViewGroup) activity.findViewById(R.id.toast_layout_root));
            applyTypeface(v);

            ((TextView) v.findViewById(R.id.settings_link)).setPaintFlags(((TextView) v.findViewById(R.id.settings_link)).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // Created with focusable set to false, so it does not take input focus from the game.
            permissionPopup = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

            v.findViewById(R.id.settings_link).setOnClickListener((link) -> openAppSettings(link));
        }

        // The y offset is measured up from the bottom: in game it is screenHeight minus the table
        // bottom, plus BaseScreen.scaled(2, 320); with screenHeight 1920 and a table bottom at
        // 1500 that is 420 plus that term. Outside the game the table term is 0.
        permissionPopup.showAtLocation(activity.gameView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, BaseScreen.screenHeight - ((activity.gameView.current instanceof GameFragment) ? ((GameFragment) activity.gameView.current).tableBottom() : 0) + BaseScreen.scaled(2, 320));

        // Any pending hide is removed first, so each show restarts the three-second timer.
        uiHandler.removeMessages(Action.HIDE_NEED_PERMISSION.ordinal());
        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(Action.HIDE_NEED_PERMISSION.ordinal()), 3000);
    }

    private void openAppSettings(View v) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.karmangames.spades"));
        activity.startActivity(intent);

        // The popup is dismissed once the system settings screen has been started.
        permissionPopup.dismiss();
    }

    private void hideNeedPermission() {
        // Runs when the delayed message from showNeedPermission fires.
        permissionPopup.dismiss();
    }

    private Toast getToast(String text) {
        // Below API 28 one Toast is kept and reused; from 28 on, a new Toast with a new view is
        // built on every call.
        if ((toast == null)
                || (android.os.Build.VERSION.SDK_INT >= 28)) {

            View layout = activity.getLayoutInflater().inflate(R.layout.toast, (ViewGroup) activity.findViewById(R.id.toast_layout_root));
            applyTypeface(layout);

            toast = new Toast(activity.getApplicationContext());
            toast.setDuration(Toast.LENGTH_SHORT);

            toast.setView(layout);
        }

        ((TextView) toast.getView().findViewById(R.id.text)).setText(text);

        return toast;
    }

    private void showToastResource(int text_res_id) {
        showToast(TextFormatter.format(activity.getString(text_res_id)));
    }

    private void showToast(String text) {
        // On API 30 and above, a toast with a custom view is not shown while the app is in the
        // background, so a plain text toast is used there.
        if ((Build.VERSION.SDK_INT >= 30)
                && activity.isInBackground()) {

            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            return;
        }

        Toast toast = getToast(text);

        Fragment f = findFragmentByTag("CHAT");
        // With no chat view, the toast sits just above the table bottom in game, or
        // BaseScreen.scaled(2, 320) above the screen bottom elsewhere.
        if ((f == null) || (f.getView() == null)) {
            if ((activity.gameView.current != null) && (activity.gameView.current instanceof GameFragment)) {
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, BaseScreen.screenHeight - ((GameFragment) activity.gameView.current).tableBottom() + BaseScreen.scaled(2, 320));

            } else {
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, BaseScreen.scaled(2, 320));
            }

        } else {
            // With chat shown, the toast is placed just below the chat's edit text if it fits
            // above the visible frame's bottom, which excludes the area under the keyboard.
            final Rect visibleRect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);

            toast.getView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int toastHeight = toast.getView().getMeasuredHeight();

            int[] location = new int[2];

            f.getView().findViewById(R.id.edit_text).getLocationInWindow(location);
            location[1] += f.getView().findViewById(R.id.edit_text).getHeight();

            // Example: edit text top at 300 and height 100 gives 400; with a toast 80 tall and a
            // visible bottom of 900, 480 is less than 900, so the toast is placed with top gravity
            // at 400. Otherwise bottom gravity puts its bottom at the edit text's top,
            // heightPixels minus 300.
            if (location[1] + toastHeight < visibleRect.bottom) {
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, location[1]);

            } else {
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, activity.getResources().getDisplayMetrics().heightPixels - (location[1] - f.getView().findViewById(R.id.edit_text).getHeight()));
            }
        }

        // The toast is shown only while the activity is neither finishing nor destroyed.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            if (Build.VERSION.SDK_INT >= 25) {
                try {
                    // From API 25 on, the toast view's private mContext field is replaced by
                    // reflection with a ToastContextWrapper around the application context; any
                    // failure is caught and the toast is shown unchanged.
                    Field field = View.class.getDeclaredField("mContext");
                    field.setAccessible(true);
                    field.set(toast.getView(), new ToastContextWrapper(activity.getApplicationContext()));

                } catch (Throwable t) {
                }
            }

            toast.show();
        }
    }

    /**
     * Tells every top-level fragment and each of their direct children that implement
     * AvatarChangeListener about the player id; deeper nested fragments are not reached.
     */
    public void notifyPlayerChanged(int id) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment f : fragments) {
                if ((f != null) && (f instanceof AvatarChangeListener)) {
                    ((AvatarChangeListener) f).onPlayerChanged(id);
                }

                if (f != null) {
                    List<Fragment> childFragments = f.getChildFragmentManager().getFragments();

                    if (childFragments != null) {
                        for (Fragment child : childFragments) {
                            if ((child != null) && (child instanceof AvatarChangeListener)) {
                                ((AvatarChangeListener) child).onPlayerChanged(id);
                            }
                        }
                    }
                }
            }
        }
    }

    public void notifyRoomChanged(int id) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment f : fragments) {
                if ((f != null) && (f instanceof RoomListFragment)) {
                    ((RoomListFragment) f).onRoomChanged(id);
                }
            }
        }

        // Id 0 clears the pending flag, so the next ROOM_CHANGES post with parameter 0 is queued
        // again.
        if (id == 0) {
            roomUpdatePending = false;
        }
    }

    private void showAfterGameFlow() {
        SpadesGame game = activity.game;

        showScreen(new OnlineMenuFragment());
        // The online menu is shown and the profile is refreshed before the rating check.
        activity.session.profile.refresh();

        if (SaveManager.ratingGameCount >= 0) {
            SaveManager.ratingGameCount++;
        }

        // Uses a fixed threshold of 3 in place of the config value used by startNewGame. Example:
        // a count of 2 becomes 3, and after a win with a network the prompt is shown and the count
        // is set to -1; otherwise an interstitial is posted.
        if ((SaveManager.ratingGameCount >= 3)
                && (game.didWin())
                && isNetworkAvailable()) {

            showDialogFragment(new RateAppDialog(false));
            SaveManager.ratingGameCount = -1;

        } else {
            // SHOW_INTERSTITIAL always goes through the handler queue, even when posted on the
            // main thread, so it runs after this action returns.
            postAction(Action.SHOW_INTERSTITIAL, 0);
        }
    }

    /**
     * Returns true only if an active network reports available; no active network or any exception
     * gives false.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null) {
                return activeNetwork.isAvailable();
            }

        } catch (Throwable t) {
        }

        return false;
    }

    private void hideAd() {
        // adType is reset even when no banner exists, so the next displayBannerAd always rebuilds.
        adType = -1;

        if (adView != null) {
            // The banner is detached from its parent but not destroyed; it stays in adCache for
            // reuse.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            adView = null;
        }
    }

    /**
     * Orders sizes by pixel width, then by pixel height, both ascending.
     */
    private int compareAdSizes(AdSize a1, AdSize a2) {

        int diff = a1.getWidthInPixels(activity) - a2.getWidthInPixels(activity);
        if (diff != 0)
            return diff;

        return a1.getHeightInPixels(activity) - a2.getHeightInPixels(activity);
    }

    private void loadInterstitial() {
        if (activity.billing.adsEnabled()) {
            interstitialManager.load();
        }
    }

    private void showInterstitial() {
        if (activity.billing.adsEnabled()) {
            interstitialManager.show();
        }
    }

    private void displayBannerAd(int type) {
        // A banner is placed only when ads are enabled, the current game view screen is the game,
        // and no game is being played.
        if ((activity.billing.adsEnabled())
                && ((activity.gameView.current != null) && ((activity.gameView.current instanceof GameFragment)))
                && !activity.game.playing) {

                // Type 4 caps the banner at three quarters of the screen width; with a 1080 pixel
                // screen the cap is 810. Any other type may use the full width.
                double maxWidth = BaseScreen.screenWidth * ((type == 4) ? 0.75 : 1);
                AdSize[] sizes = new AdSize[]{
                        AdSize.BANNER,
                        AdSize.FULL_BANNER,
                        AdSize.LEADERBOARD
                };

                // In portrait an adaptive size for the full display width in dp is added, and the
                // four sizes are sorted ascending; if building the adaptive size throws, the three
                // fixed sizes are kept.
                if (BaseScreen.screenWidth < BaseScreen.screenHeight) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int adWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);

                    try {
                        sizes = new AdSize[]{
                                AdSize.BANNER,
                                AdSize.FULL_BANNER,
                                AdSize.LEADERBOARD,
                                AdSizeHelper.getAdaptiveSize(activity, adWidth)
                        };

                        try {
                            Arrays.sort(sizes, (s1, s2) -> compareAdSizes(s1, s2));

                        } catch (Exception ee) {
                        }

                    } catch (Exception e) {
                    }
                }

                int which = 0;
                // Scans from the widest size down and keeps the first that fits under maxWidth;
                // index 0 is never tested and is used when none fits. Example: widths 960, 1400
                // and 2180 with a cap of 1080 give index 0.
                for (int i = sizes.length - 1; i > 0; i--) {
                    if (sizes[i].getWidthInPixels(activity) <= maxWidth) {
                        which = i;
                        break;
                    }
                }

                AdSize adSize = sizes[which];

                // The banner is rebuilt only when none is shown, the type changed, or the chosen
                // size differs from the shown banner's size.
                if ((adView == null)
                        || (adType != type)
                        || !adView.getAdSize().equals(adSize)) {

                    adType = type;

                    FrameLayout layout = (FrameLayout) activity.findViewById(R.id.container);

                    if (adView != null) {
                        layout.removeView(adView);
                    }

                    if (adCache == null) {
                        adCache = new HashMap();
                    }

                    // A cached banner for this size is reused unless it reports expired, in which
                    // case it is destroyed and dropped from the cache.
                    BannerAdView banner = (BannerAdView) adCache.get(adSize);

                    // Expired cached banners are destroyed and replaced
                    if ((banner != null) && banner.isExpired()) {
                        try {
                            banner.destroyAd();

                        } catch (Exception ee) {
                        }

                        adCache.remove(adSize);
                        banner = null;
                    }

                    if (banner == null) {
                        banner = new BannerAdView(activity);
                        banner.setAdSize(adSize);

                        // When more than five banners are cached, all of them are destroyed and
                        // the cache is cleared before the new one is stored.
                        if (adCache.size() > 5) {
                            Collection<BannerAdView> ads = adCache.values();

                            for (BannerAdView ad : ads) {
                                if (ad != null) {
                                    try {
                                        ad.destroyAd();

                                    } catch (Exception e) {
                                    }
                                }
                            }

                            adCache.clear();
                        }

                        adCache.put(adSize, banner);

                        // Only a newly built banner requests an ad; a reused banner keeps the ad
                        // it already has.
                        banner.requestAd();
                    }

                    adView = banner;

                    // Sized to the chosen AdSize in pixels; type 1 centers it horizontally, any
                    // other type aligns it left, and it is always at the top.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(adSize.getWidthInPixels(activity), adSize.getHeightInPixels(activity), (type == 1 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) | Gravity.TOP);
                    // Inserted at child index 1 of the container, then resumed, and the current
                    // screen is flagged for a redraw.
                    layout.addView(adView, 1, layoutParams);
                    adView.resumeAd();

                    BaseScreen current = activity.gameView.current;
                    if (current != null) {
                        current.needsRedraw = true;
                    }
                }
        }
    }

    /**
     * Destroys every cached banner and the interstitial manager, deletes the shared image file,
     * and removes every queued action, including a pending permission hide.
     */
    public void release() {
        if (adCache != null) {
            Collection<BannerAdView> ads = adCache.values();

            for (BannerAdView ad : ads) {
                if (ad != null) {
                    try {
                        ad.destroyAd();

                    } catch (Exception e) {
                    }
                }
            }
            adCache = null;
            adView = null;
        }

        if (interstitialManager != null) {
            interstitialManager.destroy();
            interstitialManager = null;
        }

        try {
            File file = getShareFile();
            if (file.exists()) {
                file.delete();
            }

        } catch (Exception e) {
        }

        uiHandler.removeCallbacksAndMessages(null);
    }

    private void addNewTaskFlags(Intent intent) {
        // A new task lets the intent start from this context; CLEAR_TOP and
        // INCLUDE_STOPPED_PACKAGES are added to every outside intent started here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    }

    /**
     * Walks the view tree and sets the custom font on every TextView and StatsView; seekbar value
     * views with no minimum width also get a shared text size and minimum width.
     */
    public void applyTypeface(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);

            if ((view.getId() == R.id.seekbar_value)
                    && (((TextView) view).getMinWidth() <= 0)) {

                if (measuredTextSize <= 0) {
                    // The text may be at most 80 percent of the progress window drawable's height;
                    // a drawable 50 pixels tall gives a limit of 40.
                    int maxHeight = BaseScreen.loadDrawable(activity, R.drawable.progressbar_window_auto_mirrored).getIntrinsicHeight() * 8 / 10;

                    String text = String.format("%d", 100);
                    Rect bounds = new Rect();
                    boolean ok = false;

                    // Steps down from 14 until the bounds of "100" fit the limit, stopping at 3 at
                    // the lowest; for example, if sizes 14 and 13 are too tall and 12 fits, 12 is
                    // kept.
                    measuredTextSize = 14;
                    while (measuredTextSize > 3) {
                        if (ok) break;

                        ((TextView) view).setTextSize(measuredTextSize);
                        ((TextView) view).getPaint().getTextBounds(text, 0, text.length(), bounds);

                        if (bounds.height() > maxHeight) {
                            measuredTextSize--;

                        } else {
                            ok = true;
                        }
                    }

                    // The current text is kept, the view is measured with the widest number and
                    // then the percent string, and the old text is put back.
                    String oldText = (String) ((TextView) view).getText();
                    ((TextView) view).setText(text);
                    view.measure(-1, -1);
                    plainNumberWidth = view.getMeasuredWidth();

                    NumberFormat format = NumberFormat.getPercentInstance();
                    format.setMaximumFractionDigits(0);
                    ((TextView) view).setText(format.format(0.99));

                    view.measure(-1, -1);
                    // percentWidth is measured for 0.99 formatted as a whole percent in the
                    // current locale; parents with the progress id use it, all others
                    // plainNumberWidth.
                    percentWidth = view.getMeasuredWidth();
                    ((TextView) view).setText(oldText);
                }

                ((TextView) view).setTextSize(measuredTextSize);
                ((TextView) view).setMinWidth(((View) view.getParent()).getId() == R.id.progress ? percentWidth : plainNumberWidth);
            }

        } else if (view instanceof StatsView) {
            ((StatsView) view).setTypeface(typeface);

        } else if (view instanceof ViewGroup) {
            int count = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < count; i++) {
                applyTypeface(((ViewGroup) view).getChildAt(i));
            }
        }
    }
    
    public int getAdBottom() {
        return (adView != null) ? adView.getBottom() : 0;
    }

    public int getAdRight() {
        return (adView != null) ? adView.getRight() : 0;
    }

    /**
     * Searches the activity's fragment manager first, then each top-level fragment's child manager
     * one level down; returns null if neither finds the tag.
     */
    public Fragment findFragmentByTag(String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (f != null) return f;

        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment mother : fragments) {
                if (mother != null) {
                    f = mother.getChildFragmentManager().findFragmentByTag(tag);

                    if (f != null) return f;
                }
            }
        }

        return null;
    }

    /**
     * Makes the click-filter view visible and clickable, and tells the main menu screen, if it is
     * the current one, that clicks are being filtered.
     */
    public void showClickFilter() {
        View clickFilter = activity.findViewById(R.id.filter_clicks);

        if (clickFilter != null) {
            clickFilter.setVisibility(View.VISIBLE);
            clickFilter.setClickable(true);
        }

        BaseScreen current = activity.gameView.current;
        if ((current != null) && (current instanceof MainMenuFragment)) {
            ((MainMenuFragment) current).clicksFiltered = true;
        }
    }

    /**
     * Hides the filter view and clears the main menu's filtered flag, the reverse of
     * showClickFilter.
     */
    public void hideClickFilter() {
        View clickFilter = activity.findViewById(R.id.filter_clicks);

        if (clickFilter != null) {
            clickFilter.setVisibility(View.GONE);
            clickFilter.setClickable(false);
        }

        BaseScreen current = activity.gameView.current;
        if ((current != null) && (current instanceof MainMenuFragment)) {
            ((MainMenuFragment) current).clicksFiltered = false;
        }
    }

    //************************************************************************************
    // Utils
    //************************************************************************************
    public FragmentTransaction createTransaction(FragmentManager fragmentManager, Fragment f, boolean replace) {
        // Checks whether any fragment in the activity's manager is a BaseScreen, which decides the
        // animations below.
        boolean screenAttached = false;

        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment existing : fragments) {
                if (existing instanceof BaseScreen) {
                    screenAttached = true;

                    break;
                }
            }
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Only a replace asks the game view to prepare for a screen change.
        if (replace)
            activity.gameView.prepareForScreenChange();

        // Pushes always animate with fast_open; a replace animates with open only when no
        // BaseScreen is attached and the new fragment is not one. Example: menu to settings with
        // no BaseScreen anywhere animates, while any change involving a BaseScreen does not.
        if (!replace || (!screenAttached && !(f instanceof BaseScreen))) {
            int anim = replace ? R.anim.open : R.anim.fast_open;

            ft.setCustomAnimations(anim, R.anim.close, anim, R.anim.close);
        }

        return ft;
    }

    public void postAction(Action action, Object param) {
        // ROOM_CHANGES must carry a non-null parameter here; with 0, a post made while one is
        // still pending is dropped.
        if (action == Action.ROOM_CHANGES && param.equals(0)) {
            if (roomUpdatePending) {
                return;
            }
            roomUpdatePending = true;
        }

        // On the main thread most actions run at once; DISPLAY_AD, UPDATE_POPUP and
        // SHOW_INTERSTITIAL are always queued, as are all actions posted from other threads.
        if ((Looper.getMainLooper() == Looper.myLooper())
                && (action != Action.DISPLAY_AD)
                && (action != Action.UPDATE_POPUP)
                && (action != Action.SHOW_INTERSTITIAL)) {

            handleAction(action, param);

        } else {
            Message msg = uiHandler.obtainMessage(action.ordinal());
            msg.obj = param;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Static entry used by the handler to reach the private handleAction.
     */
    static void dispatchMessage(MainNavigator navigator, Action action, Object param) {
        navigator.handleAction(action, param);
    }

    public String getWhatsNewText() {
        // A saved version of 0 or less means no earlier save, so the welcome text is shown in
        // place of version notes.
        if (SaveManager.saveVersion <= 0) {
            return TextFormatter.format(activity.getString(R.string.WelcomeText));
        }

        String result = "";

        // versionTable holds pairs of a version number and a string resource; each pair newer than
        // the saved version adds its text, formatted with "1." and that number. Example: pairs for
        // 5 and 7 with a saved version of 5 give only the 7 entry, as 1.7.
        for (int i = 0; i < GameConstants.versionTable.length; i += 2) {
            if (GameConstants.versionTable[i] > SaveManager.saveVersion) {
                String text = String.format(activity.getString(GameConstants.versionTable[i + 1]), String.format("1.%d", GameConstants.versionTable[i]));
                text = TextFormatter.format(text);

                if ((text != null) && (text.length() > 0)) {
                    if (result.length() > 0) {
                        result += "\n\n----------------\n\n";
                    }

                    result += text;
                }
            }
        }

        if (result.length() > 0) {
            result = activity.getString(R.string.WhatsNew) + "\n\n" + result;

        } else {
            // Returns null when there is nothing new, which showMenu treats the same as an empty
            // string.
            result = null;
        }

        return result;
    }

    @Override
    public void onGlobalLayout() {
        postAction(Action.UPDATE_POPUP, 0);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1020 is handled: an OK result opens the photo upload screen with the
        // container's current fragment and the returned Uri; otherwise, if the client is
        // disconnected, the menu and then the online flow are dispatched.
        if (requestCode == 1020) {
            if (resultCode == Activity.RESULT_OK) {
                showScreen(new PhotoUploadFragment(activity.getSupportFragmentManager().findFragmentById(R.id.container), data.getData()));

            } else if (!activity.session.client.isConnected()) {
                activity.dispatch(Action.MENU);
                activity.dispatch(Action.ONLINE);
            }
        }
    }

    /**
     * Pauses only the banner now shown; cached banners that are not attached are left as they are.
     */
    public void pauseAd() {
        if (adView != null) adView.pauseAd();
    }

    public void resumeAd() {
        if (adView != null) adView.resumeAd();
    }
}
