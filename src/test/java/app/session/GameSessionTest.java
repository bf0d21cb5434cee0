/*
 * Robolectric tests of the sign-in session against the in-process GameServer. They cover
 * registration on first sign-in and automatic sign-in after a restart, refused credentials,
 * signing out, renaming behind a games limit, account deletion, and a disabled or dropped
 * connection. restart() destroys the current activity through its controller and builds a new one,
 * so tests can check what survives a relaunch. Server settings such as latestVersion or
 * nameChangeLimit are set before the app signs in.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.common.StatsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.navigation.Action;
import app.navigation.MainMenuFragment;
import app.online.ConnectingDialog;
import app.online.CouldNotConnectDialog;
import app.online.DeleteAccountDialog;
import app.online.DisconnectedDialog;
import app.online.EditProfileFragment;
import app.online.LoginFragment;
import app.online.MessageDialog;
import app.online.OnlineMenuFragment;
import app.online.UpdateVersionDialog;
import sfs2x.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameSessionTest {
    private final GameServer server = GameServer.get();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        server.reset();
        // With no controller yet, restart() just builds the first activity.
        restart();
    }

    private void restart() {
        if (controller != null)
            controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    private void settle() {
        Online.settle(activity, 3, Duration.ZERO);
    }

    private <T extends Fragment> T shown(Class<T> type) {
        return Online.shown(activity, type);
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void signIn(String name, String password) {
        Online.signIn(activity, name, password, this::settle);
    }

    private String message() {
        // Unlike the players suite, this leaves the dialog open; a test dismisses it itself when
        // needed.
        return ((TextView) shown(MessageDialog.class).getView().findViewById(R.id.text)).getText().toString();
    }

    private void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        settle();
    }

    @Test
    public void newUserRegistersAndSignsInByItselfAfterARestart() {
        // A latest version of 1000 makes the app offer an update after sign-in.
        server.latestVersion = 1000;
        signIn("ann", "secret");
        assertTrue(screen() instanceof OnlineMenuFragment);
        assertNotNull(shown(UpdateVersionDialog.class));
        assertTrue(activity.session.isLoggedIn());
        // The account exists on the server only because this sign-in created it.
        int id = server.userId("ann");
        assertEquals(id, activity.session.getMyId());

        restart();
        // A new activity starts signed out; ONLINE below signs in again without the login screen,
        // under the same id.
        assertFalse(activity.session.isLoggedIn());
        activity.dispatch(Action.ONLINE);
        settle();
        assertTrue(screen() instanceof OnlineMenuFragment);
        assertNull(shown(LoginFragment.class));
        assertEquals(id, activity.session.getMyId());
    }

    @Test
    public void wrongPasswordAndEmptyNicknameAreRefusedOverTheLoginScreen() {
        server.register("bob", "right");
        signIn("bob", "wrong");
        assertEquals("Wrong password", message());
        assertNotNull(shown(LoginFragment.class));
        // The login screen stays behind the error and no session is opened.
        assertFalse(activity.session.isLoggedIn());

        // Dismissed so the next message() reads the new dialog rather than this one.
        shown(MessageDialog.class).dismiss();
        // A nickname of spaces only is refused as too short.
        signIn("  ", "x");
        assertEquals("Nickname too short", message());
        assertFalse(activity.session.isLoggedIn());
    }

    @Test
    public void signingOutForgetsTheSignIn() {
        signIn("ann", "secret");
        click(screen(), R.id.button_sign_out);
        assertTrue(screen() instanceof MainMenuFragment);
        assertFalse(activity.session.isLoggedIn());
        // Signing out also disconnects the client.
        assertFalse(activity.session.client.isConnected());

        restart();
        activity.dispatch(Action.ONLINE);
        settle();
        // After signing out, a relaunch asks for credentials again.
        assertNotNull(shown(LoginFragment.class));
    }

    @Test
    public void renamingOpensAfterTheGamesOfTheLimit() {
        server.nameChangeLimit = 5;
        signIn("ann", "secret");
        assertEquals(5, activity.session.nameChange.limit);
        assertEquals(0, activity.session.nameChange.count);
        activity.session.changeName("anna");
        settle();
        // With 0 games against a limit of 5, the rename is refused and the name stays.
        assertEquals("Nickname changes open after 5 games", message());
        assertEquals("ann", activity.session.getPlayerName(activity.session.getMyId()));

        server.setStats("ann", 5, 1000);
        // The refresh brings the server's new game count into the session.
        activity.session.profile.refresh();
        settle();
        assertEquals(5, activity.session.nameChange.count);
        activity.session.changeName("anna");
        settle();
        assertEquals("anna", activity.session.getPlayerName(activity.session.getMyId()));
        // The rename keeps the same account id under the new name.
        assertEquals(activity.session.getMyId(), server.userId("anna"));
    }

    @Test
    public void deletingTheAccountSignsOut() {
        signIn("ann", "secret");
        click(screen(), R.id.button_edit_profile);
        click(shown(EditProfileFragment.class), R.id.button_delete_account);
        click(shown(DeleteAccountDialog.class), R.id.button_yes);
        // userId returns 0 for a name that has no account.
        assertEquals(0, server.userId("ann"));
        assertTrue(screen() instanceof MainMenuFragment);
        assertFalse(activity.session.isLoggedIn());
    }

    @Test
    public void withTheConnectionOffOnlineCannotConnect() {
        signIn("ann", "secret");
        // As the settings' connection switch does it.
        activity.session.connectionEnabled = false;
        activity.session.client.disconnect();
        settle();
        // With the connection switched off, the disconnect is not reported as a drop.
        assertNull(shown(DisconnectedDialog.class));
        assertFalse(activity.session.isLoggedIn());

        activity.dispatch(Action.ONLINE);
        settle();
        assertNotNull(shown(CouldNotConnectDialog.class));
        // Only the failure dialog appears, with no connecting dialog left behind.
        assertNull(shown(ConnectingDialog.class));
        assertFalse(activity.session.client.isConnected());

        // From the main menu, which answers again after the dialog's OK.
        restart();
        // Set again because restart() gave the new activity a new session.
        activity.session.connectionEnabled = false;
        activity.findViewById(R.id.button_online).performClick();
        settle();
        click(shown(CouldNotConnectDialog.class), R.id.button_ok);
        activity.findViewById(R.id.button_stats).performClick();
        settle();
        // After the dialog's OK, the main menu still responds.
        assertTrue(screen() instanceof StatsFragment);
    }

    @Test
    public void aDroppedSessionIsTold() {
        signIn("ann", "secret");
        // The server ends the session on its side; the app must notice and report it.
        server.dropUser("ann");
        settle();
        assertNotNull(shown(DisconnectedDialog.class));
        assertFalse(activity.session.isLoggedIn());
    }
}
