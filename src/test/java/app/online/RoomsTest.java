/*
 * Robolectric tests of MainActivity's online rooms against the in-process GameServer. They cover
 * friendly and rated room lists and lobbies, seating, invitations, starting a full table, and
 * voice clips. Ann starts each test signed in through the app. The other players are bare SmartFox
 * clients made by player(); they drive the server directly while the assertions read ann's
 * fragments, her session and game, or the server's own room record through getRoom. Rules travel
 * as CardSettings bytes from rules(), so a room's final score shows which rules it carries.
 */
package app.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.game.CardSettings;
import app.game.GameFragment;
import app.game.SaveManager;
import app.navigation.Action;
import app.session.Online;
import sfs2x.client.ServerEvent;
import sfs2x.client.SmartFox;
import sfs2x.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
    private final GameServer server = GameServer.get();
    private MainActivity activity;

    @Before
    public void start() {
        server.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test begins with ann signed in, so the online menu is the first screen.
        Online.signIn(activity, "ann", "secret", this::settle);
    }

    private void settle() {
        // Three rounds with zero duration, passed to Online.settle after each UI action.
        Online.settle(activity, 3, Duration.ZERO);
    }

    /** Another player, signed in with a client of its own. */
    private SmartFox player(String name) {
        // No listener is added here; tests that need a player's events attach one later.
        SmartFox client = new SmartFox();
        client.connect("localhost", 9933);
        client.send("login", "name", name, "password", "x");
        // Settling after login lets ann's app take in the new user before the test continues.
        settle();
        return client;
    }

    private <T extends Fragment> T shown(Class<T> type) {
        return Online.shown(activity, type);
    }

    private Fragment screen() {
        // Only the fragment in R.id.container, as opposed to shown(), which the tests also use to
        // find dialogs.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        settle();
    }

    private String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private byte[] rules(int finalScore) {
        // Only finalScore differs from the defaults, enough to tell rooms apart.
        CardSettings rules = new CardSettings();
        rules.finalScore = finalScore;
        return rules.toBytes();
    }

    @Test
    public void friendlyRoomsAreListedCreatedJoinedAndLeft() {
        SmartFox bob = player("bob");
        int room = bob.send("createRoom", "name", "Bob's table", "rules", rules(300)).getRoom().getId();
        click(screen(), R.id.button_friendly_games);
        ListView list = shown(FriendlyGamesFragment.class).getView().findViewById(R.id.room_list);
        // The count in brackets is seats taken, not members: bob is already in his room but shows
        // 0/4 until he sits.
        assertEquals("Bob's table (0/4)", list.getAdapter().getItem(0));
        // One room changed, then a new room refreshes the whole list.
        bob.send("takeSeat", "seat", 0);
        settle();
        assertEquals("Bob's table (1/4)", list.getAdapter().getItem(0));
        // An empty name makes the server-side title "<creator>'s game".
        player("carl").send("createRoom", "name", "", "rules", rules(500));
        settle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("carl's game (0/4)", list.getAdapter().getItem(1));

        // Tapping a row with a null view opens the lobby as a preview; session.room stays null
        // until join.
        list.performItemClick(null, 0, 0);
        settle();
        RoomLobbyFragment lobby = shown(RoomLobbyFragment.class);
        assertEquals("Bob's table", text(lobby, R.id.text));
        assertEquals("bob", text(lobby, R.id.seat0));
        assertTrue(text(lobby, R.id.rules).contains("300"));
        assertNull(activity.session.room);
        click(lobby, R.id.button_join);
        assertEquals(room, activity.session.room.getId());
        // Joining keeps the same lobby fragment and hides its join button.
        assertEquals(lobby, shown(RoomLobbyFragment.class));
        assertEquals(View.GONE, lobby.getView().findViewById(R.id.button_join).getVisibility());

        // An empty seat is taken with a tap, the own seat is given up after a question.
        click(lobby, R.id.seat2);
        // The server's seat record confirms the tap, not only the label.
        assertEquals(server.userId("ann"), bob.send("getRoom", "roomId", room).getRoom().getSeatUserId(2));
        assertEquals("ann", text(lobby, R.id.seat2));
        click(lobby, R.id.seat2);
        click(shown(SitOutDialog.class), R.id.button_yes);
        // A seat user id of 0 marks an empty seat on the server, while the session uses -1 for
        // having no seat.
        assertEquals(0, bob.send("getRoom", "roomId", room).getRoom().getSeatUserId(2));
        assertEquals(-1, activity.session.mySeat);

        activity.onBackPressed();
        settle();
        // Going back from a joined room asks first; yes leaves the room.
        click(shown(LeaveGameDialog.class), R.id.button_yes);
        assertTrue(screen() instanceof OnlineMenuFragment);
        assertNull(activity.session.room);
        // Only bob remains after ann leaves.
        assertEquals(1, bob.send("getRoom", "roomId", room).getRoom().getUserList().size());

        // A room created with the player's rules shows its lobby with the player inside.
        click(screen(), R.id.button_friendly_games);
        // Start on the friendly list creates a room named after ann, with her own rules, so the
        // lobby reports that the rules coincide.
        click(screen(), R.id.button_start);
        lobby = (RoomLobbyFragment) screen();
        assertEquals("ann's game", lobby.room.getName());
        assertEquals(activity.getString(R.string.RulesCoincide), text(lobby, R.id.rules));
        assertEquals(View.VISIBLE, lobby.getView().findViewById(R.id.button_leave).getVisibility());
    }

    @Test
    public void aFullTableStartsTheGameWhereAWatcherTakesAFreedSeat() {
        SmartFox bob = player("bob");
        int room = bob.send("createRoom", "name", "", "rules", rules(500)).getRoom().getId();
        bob.send("takeSeat", "seat", 0);
        String[] names = {"carl", "dan", "eve"};
        SmartFox eve = null;
        // Seats 1 to 3 go to carl, dan and eve in turn; eve keeps the last client, seated at 3.
        for (int seat = 1; seat <= 3; seat++) {
            eve = player(names[seat - 1]);
            eve.send("joinRoom", "roomId", room);
            eve.send("takeSeat", "seat", seat);
        }
        // The table is full, so ann enters the running game as an observer.
        activity.session.send("joinRoom", "roomId", room);
        settle();
        assertTrue(screen() instanceof GameFragment);
        assertTrue(activity.game.online && activity.game.playing && activity.game.isObserver());
        // An observer sees seats unrotated: seat 2 is dan.
        assertEquals("dan", activity.game.playerName(2));

        eve.send("leaveRoom");
        settle();
        // Eve leaving frees seat 3 and marks the game unrated.
        assertTrue(activity.game.isSeatEmpty(3) && activity.game.isUnrated());
        activity.dispatch(Action.DIALOG_TAKE_SEAT, 3);
        settle();
        click(shown(TakeSeatDialog.class), R.id.button_yes);
        assertFalse(activity.game.isObserver());
        // The own seat comes first at the table.
        assertEquals("ann", activity.game.playerName(0));
        // Seats rotate so the own seat is index 0: table index = (seat - own) mod 4, so bob's seat
        // 0 becomes (0 - 3) mod 4 = 1.
        assertEquals("bob", activity.game.playerName(1));
        assertTrue(screen() instanceof GameFragment);

        // The own moves go to the others at the table.
        List<ServerEvent> heard = new ArrayList<>();
        bob.addListener(heard::add);
        activity.game.bids[0] = 4;
        // bids[0] is ann's table index, but the message carries her real seat, 3.
        activity.game.sendBid();
        settle();
        // Bob's listener was added just above, so the bid is the first event he hears.
        assertEquals(ServerEvent.GAME_MOVE, heard.get(0).getType());
        assertEquals(4, heard.get(0).getInt("bid"));
        assertEquals(3, heard.get(0).getInt("seat"));
    }

    @Test
    public void invitationsAreAcceptedDeclinedOrRefused() {
        SmartFox bob = player("bob");
        int ann = server.userId("ann");
        bob.send("createRoom", "name", "Bob's table", "rules", rules(500));
        bob.send("invite", "userId", ann);
        settle();
        InvitationDialog dialog = shown(InvitationDialog.class);
        // The invitation text combines the inviter's name and the room name.
        assertEquals("bob invites you to the game Bob's table.", text(dialog, R.id.text));
        click(dialog, R.id.button_yes);
        assertEquals("Bob's table", text(shown(RoomLobbyFragment.class), R.id.text));
        // Back from the lobby drops it without joining the room.
        activity.onBackPressed();
        settle();
        assertNull(shown(RoomLobbyFragment.class));

        bob.send("invite", "userId", ann);
        settle();
        // Declining closes the dialog and opens nothing.
        click(shown(InvitationDialog.class), R.id.button_no);
        assertNull(shown(InvitationDialog.class));
        assertNull(shown(RoomLobbyFragment.class));

        // The room has gone by the time the invitation is accepted: no lobby.
        bob.send("invite", "userId", ann);
        bob.send("leaveRoom");
        settle();
        // The invitation arrived before bob left, so its dialog is still shown; accepting a room
        // that has gone opens no lobby.
        click(shown(InvitationDialog.class), R.id.button_yes);
        assertNull(shown(RoomLobbyFragment.class));

        // Status 2 refuses invitations; settle() lets the change reach the server.
        activity.session.setInvitationsStatus(2);
        settle();
        // Bob left his last room, so he needs a new one before inviting.
        bob.send("createRoom", "name", "", "rules", rules(500));
        // The refusal reaches the inviter as a failed send.
        assertFalse(bob.send("invite", "userId", ann).isOk());
    }

    @Test
    public void aRatedGameShowsItsRulesAndLobbyUntilTheOthersLeave() {
        // Set before the rated screen opens, so the rules dialog and the game use 250.
        server.ratedRules = rules(250);
        click(screen(), R.id.button_rated_games);
        click(shown(RatedRoomsFragment.class), R.id.button_rating_explanation);
        assertNotNull(shown(RatingExplanationDialog.class));
        shown(RatingExplanationDialog.class).dismiss();

        click(shown(RatedRoomsFragment.class), R.id.button_start);
        assertTrue(text(shown(RatedRulesDialog.class), R.id.rules).contains("250"));
        click(shown(RatedRulesDialog.class), R.id.button_yes);
        assertTrue(screen() instanceof RatedLobbyFragment);
        // The rated lobby seats ann first, at seat 0.
        assertEquals("ann", text(screen(), R.id.seat0));

        SmartFox[] others = {player("bob"), player("carl"), player("dan")};
        others[0].send("startRatedGame");
        settle();
        // Each player who starts a rated game fills the next seat; bob takes seat 1.
        assertEquals("bob", text(screen(), R.id.seat1));
        others[1].send("startRatedGame");
        others[2].send("startRatedGame");
        settle();
        // The fourth player fills the table and the rated game begins with the server's rules.
        assertTrue(screen() instanceof GameFragment);
        assertFalse(activity.game.isUnrated());
        assertEquals(250, activity.game.rules.finalScore);

        for (SmartFox other : others)
            other.send("leaveRoom");
        settle();
        // When all the others leave, a dialog appears; its OK returns to the online menu and ends
        // the online game.
        click(shown(OthersLeftDialog.class), R.id.button_ok);
        assertTrue(screen() instanceof OnlineMenuFragment);
        assertFalse(activity.game.online);
    }

    @Test
    public void voiceClipsGoToTheOthersAtTheTable() throws Exception {
        SmartFox bob = player("bob");
        int room = bob.send("createRoom", "name", "", "rules", rules(500)).getRoom().getId();
        bob.send("takeSeat", "seat", 0);
        // Seats 1 and 2 go to p1 and p2; ann takes seat 3 below, which fills the table.
        for (int seat = 1; seat < 3; seat++) {
            SmartFox other = player("p" + seat);
            other.send("joinRoom", "roomId", room);
            other.send("takeSeat", "seat", seat);
        }
        activity.session.send("joinRoom", "roomId", room);
        activity.session.send("takeSeat", "seat", 3);
        settle();
        assertTrue(screen() instanceof GameFragment);

        // A clip of bob's reaches the track as it came, at the talk volume (the track keeps it in
        // PlayerBase.mLeftVolume: no shadow tells it).
        List<AudioTrack> tracks = new ArrayList<>();
        List<byte[]> written = new ArrayList<>();
        // Records each write to any AudioTrack, with its track and bytes.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            tracks.add(track);
            written.add(data);
        });
        // A talk volume of 40 out of 100 becomes a track volume of 0.4f.
        SaveManager.talkVolume = 40;
        byte[] clip = {1, 2, 3, 4};
        bob.send("voice", "clip", clip);
        assertArrayEquals(clip, written.get(0));
        // No shadow reports the volume, so it is read by reflection.
        assertEquals(0.4f, (float) ReflectionHelpers.getField(tracks.get(0), "mLeftVolume"), 0);

        // The own push to talk sends a clip from the microphone to the others.
        LinkedBlockingQueue<ServerEvent> heard = new LinkedBlockingQueue<>();
        // Only voice events are queued, so other table traffic cannot satisfy the wait.
        bob.addListener(e -> {
            if (e.getType().equals(ServerEvent.VOICE))
                heard.add(e);
        });
        GameFragment table = (GameFragment) screen();
        // The button's position comes from private methods; adding 5 puts the touch inside the
        // button.
        int x = ReflectionHelpers.<Integer>callInstanceMethod(table, "voiceButtonX") + 5;
        int y = ReflectionHelpers.<Integer>callInstanceMethod(table, "voiceButtonY") + 5;
        // Without the permission a press asks for it: granted, nothing shows; refused, the popup.
        pressAndRelease(x, y);
        // The press without permission only raised this request, answered twice below.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Feeds a grant and then a refusal to the same request, checking that only the refusal
        // shows the popup.
        for (int result : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
            Online.settle(activity, 1, Duration.ofMillis(100));
            PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
            assertEquals(result == PackageManager.PERMISSION_DENIED, popup != null && popup.isShowing());
        }
        // With the permission granted, the next press records for real.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        pressAndRelease(x, y);
        // Waits up to five seconds for the clip; a null here fails on the next line.
        ServerEvent voice = heard.poll(5, TimeUnit.SECONDS);
        assertTrue(voice.getBytes("clip").length > 0);
        // The clip is tagged with ann's real seat, 3.
        assertEquals(3, voice.getInt("seat"));
    }

    private void pressAndRelease(int x, int y) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Each event takes its own timestamp for both its down time and event time.
            long now = SystemClock.uptimeMillis();
            activity.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
            // Settling 1100 ms after each event holds the press that long before release.
            Online.settle(activity, 1, Duration.ofMillis(1100));
        }
    }
}
