/*
 * Robolectric tests of MainActivity's online player features against the in-process GameServer.
 * They cover chat and its games gate, friend search and the friends list, public chat in the
 * lobby, photo upload, the leaderboard and achievements, kicking, and the private-message setting.
 * Ann signs in through the app's own screens. Where a second user is needed, bob logs in on a bare
 * SmartFox client whose events collect in bobGot, so the app's output can be checked from the
 * receiving side. Simulated taps and server messages are followed by settle() before the
 * assertions that read the screen.
 */
package app.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.game.SettingsFragment;
import app.navigation.Action;
import app.session.Online;
import sfs2x.client.ServerEvent;
import sfs2x.client.SmartFox;
import sfs2x.server.GameServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayersTest {
    /**
     * One GameServer serves both the app and the extra SmartFox clients. start() resets it before
     * each test, and the assertions rely on that, such as ann having played 0 games in the first
     * chat test.
     */
    private final GameServer server = GameServer.get();
    private MainActivity activity;
    /** What the second user's client received. */
    private final List<ServerEvent> bobGot = new ArrayList<>();

    /** Spinners tell their listener of a selection on the next layout, as on a device. */
    @Before
    public void start() {
        // Set before the activity is built, so the settings spinner in the last test reports its
        // selection through its listener.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        server.reset();
        // setup() takes the activity through create, start and resume, so its fragments exist
        // before the first settle.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    @After
    public void fakeSpinners() {
        // Cleared after each test so the spinner mode does not carry over to other test classes
        // that run in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private void settle() {
        // Passes 4 and 50 ms to Online.settle, where the other suites pass 3 and zero. The helpers
        // that act on the UI call it before returning.
        Online.settle(activity, 4, Duration.ofMillis(50));
    }

    /** The newest fragment of a type. */
    private <T extends Fragment> T shown(Class<T> type) {
        // Scans every fragment the manager lists and keeps the last match. It returns null when
        // there is none, which the assertNull checks depend on.
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                found = type.cast(f);
        return found;
    }

    private void signIn(String name) {
        // "pw" matches the password used in bob() and in the server.register calls, so a test can
        // log in either side with the same secret.
        Online.signIn(activity, name, "pw", this::settle);
    }

    /** A second player on a client of its own. */
    private SmartFox bob() {
        // A client separate from ann's session, so bob's events are recorded apart from anything
        // the app receives.
        SmartFox bob = new SmartFox();
        bob.addListener(bobGot::add);
        bob.connect("localhost", 9933);
        // Asserting here makes a failed login fail at its cause rather than later as a missing
        // event.
        assertTrue(bob.send("login", "name", "bob", "password", "pw").isOk());
        return bob;
    }

    private ServerEvent bobsLast(String type) {
        // Keeps the last event of the type, so after several messages the newest one is checked.
        // It returns null when none came, as the kick test expects.
        ServerEvent found = null;
        for (ServerEvent e : bobGot)
            if (e.getType().equals(type))
                found = e;
        return found;
    }

    private void type(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    private void click(Fragment f, int id) {
        // performClick runs the handler at once; settle() then lets the server round trip and any
        // fragment change complete.
        f.getView().findViewById(id).performClick();
        settle();
    }

    private ListView list(Fragment f) {
        return f.getView().findViewById(R.id.list);
    }

    private List<String> rows(Fragment f) {
        ListView list = list(f);
        List<String> rows = new ArrayList<>();
        // Passing a null convertView to getView inflates a fresh row for each index, unattached to
        // the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A players_row or a plain text row.
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.text))).getText().toString());
        }
        return rows;
    }

    private void tapRow(Fragment f, int position) {
        ListView list = list(f);
        // The position doubles as the row id. The clicked view is a newly built row, not one on
        // screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    private String message() {
        // Throws if no MessageDialog is shown, so callers use it only where a message is expected.
        MessageDialog dialog = shown(MessageDialog.class);
        String text = ((TextView) dialog.getView().findViewById(R.id.text)).getText().toString();
        // Dismissing and settling keeps a later message() from reading this same dialog.
        dialog.dismiss();
        settle();
        return text;
    }

    @Test
    public void chatOutsideAGameRoomWaitsForTheGamesOfTheGateAndCarriesMessagesBothWays() {
        SmartFox bob = bob();
        // Bob creates the room before ann signs in, so ann has a game room to join later.
        int room = bob.send("createRoom", "name", "Bob's table").getRoom().getId();
        signIn("ann");
        click(shown(OnlineMenuFragment.class), R.id.button_chat);
        // Ann is a new account with no stats, so her count is 0 against a gate of 10.
        assertEquals("Public chat opens after 10 games. You have played 0.", message());
        // The refusal must not open a chat screen behind the message.
        assertNull(shown(ChatFragment.class));

        // In a game room, as its chat button does.
        activity.session.send("joinRoom", "roomId", room);
        settle();
        // Inside a game room the same chat opens without the gate.
        activity.dispatch(Action.CHAT);
        settle();
        ChatFragment chat = shown(ChatFragment.class);
        type(chat, R.id.edit_text, "hi all");
        click(chat, R.id.button_send);
        // Bob shares the room, so the public line reaches him.
        assertEquals("hi all", bobsLast(ServerEvent.PUBLIC_MESSAGE).getString("text"));
        assertEquals(List.of("ann: hi all"), rows(chat));

        // USER_MENU takes the target's user id, looked up on the server.
        activity.dispatch(Action.USER_MENU, server.userId("bob"));
        settle();
        click(shown(UserMenuFragment.class), R.id.button_private_chat);
        // The title is read from the same chat object, so switching to private chat reuses the
        // open fragment.
        assertEquals("Private chat with bob", ((TextView) chat.getView().findViewById(R.id.title)).getText().toString());
        type(chat, R.id.edit_text, "hi bob");
        click(chat, R.id.button_send);
        assertEquals("hi bob", bobsLast(ServerEvent.PRIVATE_MESSAGE).getString("text"));
        bob.send("privateMessage", "userId", activity.session.getMyId(), "text", "hello ann");
        settle();
        // Sent and received private lines share one list, each prefixed by its sender's name.
        assertEquals(List.of("ann: hi bob", "bob: hello ann"), rows(chat));

        click(chat, R.id.button_templates);
        // Row 0 is sent as a private message because the chat is in private mode with bob at this
        // point.
        tapRow(shown(ChatTemplatesFragment.class), 0);
        assertEquals("Let's play again!", bobsLast(ServerEvent.PRIVATE_MESSAGE).getString("text"));
    }

    @Test
    public void aSearchFindsAPlayerWhoIsAddedToFriendsAndRemoved() {
        // Bob is only registered and never connects, so the search finds accounts that are not
        // online.
        server.register("bob", "pw");
        signIn("ann");
        click(shown(OnlineMenuFragment.class), R.id.button_find_friends);
        FindFriendsFragment find = shown(FindFriendsFragment.class);
        type(find, R.id.edit_nickname, "zed");
        click(find, R.id.button_search);
        assertEquals("Nobody found.", message());
        // "BO" finding "bob" shows the search ignores letter case.
        type(find, R.id.edit_nickname, "BO");
        click(find, R.id.button_search);
        SearchResultFragment result = shown(SearchResultFragment.class);
        assertEquals(List.of("bob"), rows(result));

        tapRow(result, 0);
        click(shown(UserMenuFragment.class), R.id.button_friend);
        // The session's friends list updates as soon as the button is clicked.
        assertEquals("bob", activity.session.friends.get(0).getName());
        // The same button now reads as its opposite action.
        assertEquals("Remove from friends", ((TextView) shown(UserMenuFragment.class).getView().findViewById(R.id.button_friend)).getText().toString());

        click(shown(OnlineMenuFragment.class), R.id.button_friends);
        FriendsFragment friends = shown(FriendsFragment.class);
        assertEquals(List.of("bob"), rows(friends));
        ListView list = list(friends);
        // The remove button is taken from a row built by the adapter, and its handler works even
        // though that row is not on screen.
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_remove).performClick();
        settle();
        assertEquals(List.of(), rows(friends));
        // The server has it too: the list, opened again, asks it.
        activity.onBackPressed();
        // Reopening the list after back shows whether the removal held.
        click(shown(OnlineMenuFragment.class), R.id.button_friends);
        assertEquals(List.of(), rows(shown(FriendsFragment.class)));
    }

    @Test
    public void pastTheGatePublicChatInTheLobbyReachesThePlayersInNoRoom() {
        server.register("ann", "pw");
        // Ten games meets the chat gate, so the lobby chat opens directly.
        server.setStats("ann", 10, 1000);
        SmartFox bob = bob();
        List<ServerEvent> carolGot = new ArrayList<>();
        SmartFox carol = new SmartFox();
        carol.addListener(carolGot::add);
        carol.connect("localhost", 9933);
        // Carol's login result is not checked; her room creation on the next line needs it to have
        // succeeded.
        carol.send("login", "name", "carol", "password", "pw");
        int room = carol.send("createRoom", "name", "Carol's table").getRoom().getId();
        signIn("ann");
        click(shown(OnlineMenuFragment.class), R.id.button_chat);
        ChatFragment chat = shown(ChatFragment.class);
        type(chat, R.id.edit_text, "hi lobby");
        click(chat, R.id.button_send);
        // Bob is in no room and still receives ann's lobby line.
        assertEquals("hi lobby", bobsLast(ServerEvent.PUBLIC_MESSAGE).getString("text"));
        bob.send("publicMessage", "text", "hello ann");
        carol.send("publicMessage", "text", "at my table");
        settle();
        // Carol's line does not appear, because she is at her table and not in the lobby.
        assertEquals(List.of("ann: hi lobby", "bob: hello ann"), rows(chat));
        // Carol, at her table, hears neither, and her line stays there.
        for (ServerEvent e : carolGot)
            assertTrue(e.get("senderId") == null || e.getInt("senderId") == server.userId("carol"));

        // Ann's room chat starts empty: the lobby's lines stay behind.
        activity.session.send("joinRoom", "roomId", room);
        settle();
        // Dispatching CHAT after joining opens the room's chat rather than the lobby one.
        activity.dispatch(Action.CHAT);
        settle();
        assertEquals(List.of(), rows(shown(ChatFragment.class)));
    }

    @Test
    public void aPickedPhotoIsUploadedAndShownInTheSettings() throws Exception {
        signIn("ann");
        activity.dispatch(Action.SETTINGS);
        settle();
        activity.findViewById(R.id.online_title).performClick();
        // The avatar tap starts an activity for a result, which is read back below through
        // getNextStartedActivityForResult.
        activity.findViewById(R.id.avatar0).performClick();
        settle();
        File picked = new File(activity.getCacheDir(), "picked.png");
        // A 300 by 200 picture, so the width check at the end shows the upload changed its size to
        // PhotoUploadFragment.SIZE.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFFFF0000);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // PNG is lossless; Android ignores the quality argument for it.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the picker request the avatar tap made, returning the file's Uri as if the user
        // had chosen it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        settle();
        click(shown(PhotoUploadFragment.class), R.id.button_upload);

        // After upload the settings screen is back in the main container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        Bitmap avatar = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.avatar0)).getDrawable()).getBitmap();
        // The avatar no longer uses the renderer's "ramka_avatar" bitmap, so the uploaded photo
        // replaced it.
        assertNotSame(activity.renderer.getBitmap("ramka_avatar"), avatar);
        // A fresh client fetches the photo by ann's id, proving the server stored it.
        byte[] photo = bob().send("getPhoto", "userId", activity.session.getMyId()).getBytes("photo");
        assertEquals(PhotoUploadFragment.SIZE, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
    }

    @Test
    public void theLeaderboardListsByRatingAndAchievementsComeFromTheServer() {
        server.register("bob", "pw");
        server.register("carl", "pw");
        server.setStats("bob", 20, 900);
        server.setStats("carl", 30, 1100);
        // Ann is registered without setStats, so she appears with 1000 and 0 games.
        server.register("ann", "pw");
        server.addAchievement("ann", "First win");
        signIn("ann");
        click(shown(OnlineMenuFragment.class), R.id.button_leaderboard);
        LeaderboardFragment board = shown(LeaderboardFragment.class);
        // Rows run by rating from highest down, each as "rank. name: rating (N games)".
        assertEquals(List.of("1. carl: 1100 (30 games)", "2. ann: 1000 (0 games)", "3. bob: 900 (20 games)"), rows(board));
        // The title adds the player's own rank, here 2 between 1100 and 900.
        assertEquals("Leaderboard\nYour rank: 2", ((TextView) board.getView().findViewById(R.id.title)).getText().toString());

        click(shown(OnlineMenuFragment.class), R.id.button_achievements);
        assertEquals(List.of("First win"), rows(shown(AchievementsFragment.class)));
    }

    @Test
    public void onlyTheRoomsOwnerMayKick() {
        SmartFox bob = bob();
        // Bob creates the room, which makes him its owner.
        int room = bob.send("createRoom", "name", "Bob's table").getRoom().getId();
        signIn("ann");
        activity.session.send("joinRoom", "roomId", room);
        settle();
        activity.dispatch(Action.USER_MENU, server.userId("bob"));
        settle();
        click(shown(UserMenuFragment.class), R.id.button_kick);
        // Kicking asks for confirmation first; yes sends the request.
        click(shown(PlayerActionDialog.class), R.id.button_yes);
        assertEquals("Only the room's owner or an admin may do this", message());
        // The refused kick must not reach bob.
        assertNull(bobsLast(ServerEvent.KICKED));

        // As owner, bob can remove ann.
        bob.send("kick", "userId", activity.session.getMyId());
        settle();
        assertEquals("bob has kicked you out of the room.", message());
        // A kicked player leaves the session's room and is returned to the online menu.
        assertNull(activity.session.room);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OnlineMenuFragment);
    }

    @Test
    public void theSettingsPrivateMessagesSwitchReachesTheServer() {
        signIn("ann");
        SmartFox bob = bob();
        activity.dispatch(Action.SETTINGS);
        settle();
        activity.findViewById(R.id.online_title).performClick();
        ((Spinner) activity.findViewById(R.id.pm_status_spinner)).setSelection(2);
        // With real spinner selection, the listener fires during this settle and sends the new
        // setting.
        settle();
        // Position 2 is the choice that refuses private messages, as bob's rejected send shows.
        assertEquals("That user accepts no private messages",
                bob.send("privateMessage", "userId", activity.session.getMyId(), "text", "hi").getError());
    }
}
