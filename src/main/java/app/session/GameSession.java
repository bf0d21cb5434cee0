package app.session;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import app.game.SaveManager;
import app.navigation.Action;
import sfs2x.client.ServerEvent;
import sfs2x.client.ServerListener;
import sfs2x.client.SmartFox;
import sfs2x.client.entities.Room;
import session.UserAccount;

/**
 * The online session: the connection to the game server, the signed-in account and the player's
 * online settings. Requests run on the app's background executor; every answer and pushed event
 * comes back through onEvent, which hands the screens their part with MainNavigator.postAction.
 */
public class GameSession implements ServerListener {
    /** The reasons of a dropped connection, in the order of R.array.DisconnectReasons. */
    private static final List<String> DISCONNECT_REASONS = List.of("dropped", "loggedInElsewhere", "banned", "deleted");

    /** The signed-in player's games, which gate the public chat. */
    public class Profile {
        public int gamesPlayed;
        public int minGamesForChat;

        /** Asks the server again, as games played change with each online game. */
        public void refresh() {
            if (online)
                send("getProfile");
        }
    }

    public static class Players {
        public int getUserCount() {
            return 0;
        }
    }

    private final MainActivity activity;
    public final SmartFox client = new SmartFox();
    /** Signed in: the online screens and the photos may ask the server. */
    public volatile boolean online;
    /** The settings' connection switch, kept in the save: off, the session never connects. */
    public boolean connectionEnabled = true;
    public boolean chatsAvailable = true;
    public boolean avatarsEnabled = true;
    private boolean visible = true;
    public int chatsStatus, pmStatus, invitationsStatus;
    public boolean pingSuppressed;
    public long lastPingTime;
    public NameChangeState nameChange = new NameChangeState();
    public Profile profile = new Profile();
    public Players players = new Players();
    /** The signed-in account; kept with its password in the save, so the next start signs in by itself. */
    public UserAccount user;
    private volatile String password;
    public Room room;
    public int[] seatUsers = new int[4];

    public GameSession(MainActivity activity) {
        this.activity = activity;
        client.addListener(this);
    }

    /** Sends a request on the background executor; its answer arrives in onEvent. */
    public void send(String command, Object... keysAndValues) {
        activity.component.gameExecutor.execute(() -> client.send(command, keysAndValues));
    }

    /**
     * Every answer and pushed event of the client, on the thread that made the request. A refused
     * request shows its reason; the online jobs add their answers and events here.
     */
    @Override
    public void onEvent(ServerEvent e) {
        if (!e.isOk()) {
            // A failed connect has its own dialog (connect); a missing photo only ends the wait.
            if (e.getType().equals("getPhoto"))
                activity.renderer.clearPending();
            else if (!e.getType().equals(ServerEvent.CONNECTION))
                activity.dispatchText(Action.DIALOG_ERROR, e.getError());
            return;
        }
        switch (e.getType()) {
            case "login" -> {
                UserAccount account = new UserAccount();
                account.id = e.getInt("userId");
                account.name = e.getString("name");
                user = account;
                readProfile(e);
                // The name-change gate counts games played, as the profile does.
                nameChange.limit = e.getInt("nameChangeLimit");
                visible = e.getBool("visible");
                chatsStatus = e.getInt("chats");
                pmStatus = e.getInt("pm");
                invitationsStatus = e.getInt("invitations");
                avatarsEnabled = e.getBool("avatars");
                online = true;
                activity.navigator.postAction(Action.ONLINE_MENU, e.getBool("newVersion"));
            }
            case "getProfile" -> {
                if (e.getUser().getId() == getMyId())
                    readProfile(e);
            }
            case "changeName" -> user.name = e.getString("name");
            case "changePassword" -> activity.dispatchText(Action.DIALOG_SHOW_TEXT, activity.getString(R.string.PasswordChanged));
            case "deleteAccount" -> activity.dispatch(Action.SIGN_OUT);
            case "getPhoto" -> activity.renderer.decodePhoto(e.getInt("userId"), e.getBytes("photo"));
            case ServerEvent.USER_CHANGED -> activity.dispatch(Action.PLAYER_CHANGES, e.getInt("userId"));
            case ServerEvent.CONNECTION_LOST -> {
                // Only a drop the player did not ask for (signing out, the connection switch) is told.
                boolean dropped = online && !e.getString("reason").equals("manual");
                online = false;
                room = null;
                if (dropped)
                    activity.dispatch(Action.DIALOG_DISCONNECTED_FROM_SERVER, DISCONNECT_REASONS.indexOf(e.getString("reason")));
            }
        }
    }

    private void readProfile(ServerEvent e) {
        profile.gamesPlayed = nameChange.count = e.getInt("gamesPlayed");
        profile.minGamesForChat = e.getInt("minGamesForChat");
    }

    /** Connects unless connected; when switched off or unreachable, says so and gives false. */
    private boolean connect() {
        if (connectionEnabled && (client.isConnected()
                || client.connect(activity.getConfig().getText("serverHost"), (int) activity.getConfig().getNumber("serverPort"))))
            return true;
        activity.dispatch(Action.REMOVE_CONNECTING);
        activity.dispatch(Action.DIALOG_COULD_NOT_CONNECT);
        return false;
    }

    /** Signs in; a new nickname registers with this password. Success shows the online menu. */
    public void signIn(String name, String password) {
        activity.dispatch(Action.CONNECTING);
        activity.component.gameExecutor.execute(() -> {
            if (connect() && client.send("login", "name", name, "password", password, "version", activity.saveManager.getVersionCode()).isOk())
                this.password = password;
        });
    }

    public boolean isLoggedIn() {
        return online;
    }

    /** Signs in with the saved account; false when there is none and the connection is on. */
    public boolean tryAutoLogin() {
        if (connectionEnabled && password == null)
            return false;
        signIn(user == null ? "" : user.name, password);
        return true;
    }

    public boolean isInGameRoom() {
        return false;
    }

    public boolean isAllowed(int what) {
        return false;
    }

    public void requestFriendlyGames() {
    }

    public void requestLeaderboard(int from) {
    }

    public void startRatedGame() {
    }

    /** Forgets the saved sign-in and closes the connection. */
    public void signOut() {
        online = false;
        user = null;
        password = null;
        activity.component.gameExecutor.execute(client::disconnect);
    }

    /** Deletes the signed-in account on the server, then signs out. */
    public void deleteAccount() {
        send("deleteAccount");
    }

    public void leaveGame() {
    }

    public void reset() {
    }

    public boolean isMuted(int seat) {
        return false;
    }

    public void changeName(String name) {
        send("changeName", "name", name);
    }

    public void changePassword(String oldPassword, String newPassword) {
        activity.component.gameExecutor.execute(() -> {
            if (client.send("changePassword", "oldPassword", oldPassword, "newPassword", newPassword).isOk())
                password = newPassword;
        });
    }

    public void setOnlineVisible(boolean visible) {
        this.visible = visible;
        setSetting("visible", visible);
    }

    public boolean isOnlineVisible() {
        return visible;
    }

    public void setChatsStatus(int status) {
        chatsStatus = status;
        setSetting("chats", status);
    }

    public void setPmStatus(int status) {
        pmStatus = status;
        setSetting("pm", status);
    }

    public void setInvitationsStatus(int status) {
        invitationsStatus = status;
        setSetting("invitations", status);
    }

    public void setAvatarsEnabled(boolean enabled) {
        avatarsEnabled = enabled;
        setSetting("avatars", enabled);
    }

    /** The server keeps these settings; signed out, the next sign-in brings them back. */
    private void setSetting(String key, Object value) {
        if (online)
            send("setSettings", key, value);
    }

    public int getMyId() {
        UserAccount account = user;
        return account == null ? 0 : account.id;
    }

    public String getAvatarKey(int playerId) {
        return "photo_" + playerId;
    }

    public String getPlayerName(int playerId) {
        UserAccount account = user;
        return account != null && playerId == account.id ? account.name : "";
    }

    /** The photo goes to the renderer; a player without one ends its wait. */
    public void requestPhoto(int playerId, int width) {
        send("getPhoto", "userId", playerId);
    }

    /** Saves before version 89 hold nothing of the session. */
    public void loadState(DataInputStream in) throws IOException {
        if (SaveManager.saveVersion < 89)
            return;
        connectionEnabled = in.readBoolean();
        if (in.readBoolean()) {
            user = new UserAccount();
            user.id = in.readInt();
            user.name = in.readUTF();
            password = in.readUTF();
        }
    }

    public void saveState(DataOutputStream out) throws IOException {
        out.writeBoolean(connectionEnabled);
        UserAccount account = user;
        String saved = password;
        out.writeBoolean(account != null && saved != null);
        if (account != null && saved != null) {
            out.writeInt(account.id);
            out.writeUTF(account.name);
            out.writeUTF(saved);
        }
    }
}
