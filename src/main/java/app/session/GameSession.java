package app.session;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.game.CardSettings;
import app.game.SaveManager;
import app.game.SpadesGame;
import app.navigation.Action;
import app.navigation.BaseScreen;
import sfs2x.client.ServerEvent;
import sfs2x.client.ServerListener;
import sfs2x.client.SmartFox;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.invitation.Invitation;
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

    /** Who sits at the table of the room. */
    public class Players {
        public int getUserCount() {
            int count = 0;
            for (int id : seatUsers)
                if (id != 0)
                    count++;
            return count;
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
    // Rooms: the room the player is in (null in none), its seats by table position (the own seat
    // first, server seat order when watching; 0 for an empty seat) and the own server seat (-1
    // watching); the rooms of the lists and the invitations, by id.
    public Room room;
    public int[] seatUsers = new int[4];
    public int mySeat = -1;
    public final Map<Integer, Room> rooms = new ConcurrentSkipListMap<>();
    private final Map<Integer, Invitation> invitations = new ConcurrentHashMap<>();

    // Players: chat, friends and black list, search, photos, leaderboard, achievements, moderation.
    /** The players the server told of, by id: their names in the chat, lists and menus. */
    public final Map<Integer, User> knownUsers = new ConcurrentHashMap<>();
    public volatile List<User> friends = List.of(), blackList = List.of(), leaderboard = List.of();
    public volatile List<String> achievements = List.of();
    public volatile int myRank;
    /** Chat lines by channel: 0 the room's chat, a player's id the private chat with that player. */
    public final Map<Integer, List<String>> chats = new ConcurrentHashMap<>();
    /** An admin account: the user menu offers moderation. */
    public boolean admin;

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
        // Any word from the server shows the connection alive (the game screen tells a silence).
        lastPingTime = System.currentTimeMillis();
        if (!e.isOk()) {
            // A failed connect has its own dialog (connect); a missing photo only ends the wait;
            // a room that has gone since it changed leaves the lists with the next full refresh.
            if (e.getType().equals("getPhoto"))
                activity.renderer.clearPending();
            else if (!e.getType().equals(ServerEvent.CONNECTION) && !e.getType().equals("getRoom"))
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
                readPlayers(e);
                online = true;
                activity.navigator.postAction(Action.ONLINE_MENU, e.getBool("newVersion"));
            }
            case "getProfile" -> {
                if (e.getUser().getId() == getMyId())
                    readProfile(e);
                else
                    activity.dispatch(Action.PLAYER_CHANGES, remember(e.getUser()).getId());
            }
            case "changeName" -> user.name = e.getString("name");
            case "changePassword" -> activity.dispatchText(Action.DIALOG_SHOW_TEXT, activity.getString(R.string.PasswordChanged));
            case "deleteAccount" -> activity.dispatch(Action.SIGN_OUT);
            case "getPhoto" -> activity.renderer.decodePhoto(e.getInt("userId"), e.getBytes("photo"));
            // A new photo must be fetched again.
            case ServerEvent.USER_CHANGED -> activity.renderer.refreshPhoto(e.getInt("userId"));
            // Rooms
            case "listRooms" -> {
                rooms.values().removeIf(r -> r.getGroupId().equals(e.getString("group")));
                for (Room r : e.<Room>getList("rooms"))
                    rooms.put(r.getId(), r);
                activity.dispatch(Action.ROOM_CHANGES, 0);
            }
            case ServerEvent.ROOM_CHANGED -> {
                if (e.getInt("roomId") == 0)
                    send("listRooms", "group", e.getString("group"));
                else
                    send("getRoom", "roomId", e.getInt("roomId"));
            }
            case "getRoom" -> {
                rooms.put(e.getRoom().getId(), e.getRoom());
                activity.dispatch(Action.ROOM_CHANGES, e.getRoom().getId());
            }
            case "createRoom", "joinRoom", "takeSeat", "sitOut" -> activity.runOnUiThread(() -> showRoom(e.getRoom()));
            case ServerEvent.USER_ENTERED_ROOM, ServerEvent.USER_LEFT_ROOM, ServerEvent.SEAT_CHANGED ->
                    activity.runOnUiThread(() -> {
                        // Events of a room the player has just left are late.
                        if (room != null && room.getId() == e.getInt("roomId"))
                            showRoom(e.getRoom());
                    });
            case "startRatedGame" -> activity.runOnUiThread(() -> {
                showRoom(e.getRoom());
                activity.navigator.postAction(Action.DIALOG_RATED_RULES, e.getRoom());
            });
            // The answer to one's own clip has none.
            case ServerEvent.VOICE -> {
                if (e.get("clip") != null)
                    activity.sound.playVoice(e.getBytes("clip"));
            }
            case ServerEvent.INVITATION -> {
                invitations.put(e.getInvitation().getId(), e.getInvitation());
                activity.navigator.postAction(Action.INVITATION, e.getInvitation());
            }
            case "answerInvitation" -> {
                Invitation invitation = invitations.remove(e.getInt("invitationId"));
                if (e.getBool("accepted")) {
                    // The lobby shows the room as it is now; a room that has gone shows nothing.
                    if (e.getRoom() == null) {
                        rooms.remove(e.getInt("roomId"));
                        activity.dispatch(Action.SHOW_TOAST, R.string.RoomGone);
                    } else
                        rooms.put(e.getRoom().getId(), e.getRoom());
                    activity.navigator.postAction(Action.ROOM_DETAILS, invitation);
                }
            }
            case ServerEvent.CONNECTION_LOST -> {
                // Only a drop the player did not ask for (signing out, the connection switch) is told.
                boolean dropped = online && !e.getString("reason").equals("manual");
                online = false;
                activity.runOnUiThread(this::reset);
                if (dropped)
                    activity.dispatch(Action.DIALOG_DISCONNECTED_FROM_SERVER, DISCONNECT_REASONS.indexOf(e.getString("reason")));
            }
            // Players: the screens ask and re-read what these keep; PLAYER_CHANGES with the own id
            // tells them that the own lists changed.
            case "getLists", "addFriend", "removeFriend", "addToBlackList", "removeFromBlackList" -> readLists(e);
            case "searchUsers" -> activity.navigator.postAction(Action.SEARCH_RESULT, remember(e.getList("users")));
            case "leaderboard" -> {
                leaderboard = remember(e.getList("users"));
                myRank = e.getInt("myRank");
                activity.dispatch(Action.UPDATE_LEADERBOARD);
            }
            case "achievements" -> {
                achievements = e.getList("achievements");
                activity.dispatch(Action.PLAYER_CHANGES, getMyId());
            }
            // Answers to one's own messages come with the command's name too; only events carry a sender.
            case ServerEvent.PUBLIC_MESSAGE -> {
                if (e.get("senderId") != null)
                    addChatLine(0, e.getString("senderName"), e.getString("text"));
            }
            case ServerEvent.PRIVATE_MESSAGE -> {
                // The answer to one's own message goes to the recipient's channel.
                int sender = e.getInt("senderId");
                if (sender != 0)
                    remember((User) e.get("sender"));
                addChatLine(sender != 0 ? sender : e.getInt("recipientId"), sender != 0 ? e.getString("senderName") : user.name, e.getString("text"));
            }
            // A kicked player is out of the room.
            case ServerEvent.KICKED -> activity.runOnUiThread(() -> {
                reset();
                activity.dispatch(Action.ONLINE_MENU);
                activity.dispatchText(Action.DIALOG_SHOW_TEXT, activity.getString(R.string.KickedBy, e.getString("byName")));
            });
            case ServerEvent.ADMIN_MESSAGE -> {
                if (e.get("senderId") != null)
                    activity.dispatchText(Action.DIALOG_SHOW_TEXT, activity.getString(R.string.AdminMessageFrom, e.getString("senderName"), e.getString("text")));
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
        Room r = room;
        return r != null && r.isGame();
    }

    /** Whether an online feature may be used now; 2 is the chat, open while chats are available. */
    public boolean isAllowed(int what) {
        return what == 2 && online && chatsAvailable;
    }

    public void requestFriendlyGames() {
        send("listRooms", "group", "Friendly_Games");
    }

    /** Asks for the leaderboard from the top (from -1, the only start the server knows); UPDATE_LEADERBOARD follows. */
    public void requestLeaderboard(int from) {
        send("leaderboard");
    }

    /** Sits down in a rated room with a free seat; its rules are shown first (DIALOG_RATED_RULES). */
    public void startRatedGame() {
        activity.dispatch(Action.CONNECTING);
        send("startRatedGame");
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

    /** Leaves the room, and its game. */
    public void leaveGame() {
        if (room != null)
            send("leaveRoom");
        reset();
    }

    /** The online game is over: the session forgets the room and its chat, and the engine is offline again. */
    public void reset() {
        room = null;
        mySeat = -1;
        Arrays.fill(seatUsers, 0);
        chats.remove(0);
        activity.game.online = activity.game.playing = false;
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
        User known = knownUsers.get(playerId);
        return account != null && playerId == account.id ? account.name : known != null ? known.getName() : "";
    }

    /** The photo goes to the renderer; a player without one ends its wait. */
    public void requestPhoto(int playerId, int width) {
        send("getPhoto", "userId", playerId);
    }

    // ---- Rooms ----

    /** The rules a room was created with (the defaults when it brought none). */
    public static CardSettings rulesOf(Room room) {
        CardSettings rules = new CardSettings();
        rules.readFromBytes(room.getRules());
        return rules;
    }

    /**
     * The room the player is in, as the server sees it now, on the UI thread. A full table starts
     * its game (the server deals); the game ends when the others have left. Before the game the
     * room's lobby shows the room.
     */
    private void showRoom(Room r) {
        // Joining another room (through an invitation) ends the game of the last one; a room
        // entered from the lobby starts its chat empty.
        if (room != null && room.getId() != r.getId())
            reset();
        else if (room == null)
            chats.remove(0);
        room = r;
        mySeat = r.getSeatOf(getMyId());
        for (int i = 0; i < seatUsers.length; i++)
            seatUsers[i] = r.getSeatUserId((Math.max(mySeat, 0) + i) % seatUsers.length);
        SpadesGame game = activity.game;
        if (!game.playing && r.getSeatedCount() == Room.SEATS) {
            game.setupOnlineGame(rulesOf(r));
            activity.dispatch(Action.GAME);
        } else if (game.playing && r.getSeatedCount() == (mySeat < 0 ? 0 : 1)) {
            game.playing = false;
            activity.dispatch(Action.DIALOG_OTHERS_HAS_LEFT);
        } else if (game.playing) {
            BaseScreen screen = activity.gameView.current;
            if (screen != null)
                screen.refresh();
        } else
            activity.dispatch(r.getGroupId().equals("Rated_Games") ? Action.RATED_LOBBY : Action.SHOW_ROOM);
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

    // Players: chat, friends and black list, search, photos, leaderboard, achievements, moderation.

    /** The login answer's admin flag and lists; the chats of an earlier sign-in go. */
    private void readPlayers(ServerEvent e) {
        chats.clear();
        admin = e.getBool("admin");
        readLists(e);
    }

    private void readLists(ServerEvent e) {
        friends = remember(e.getList("friends"));
        blackList = remember(e.getList("blackList"));
        activity.dispatch(Action.PLAYER_CHANGES, getMyId());
    }

    private List<User> remember(List<User> users) {
        users.forEach(this::remember);
        return users;
    }

    private User remember(User u) {
        knownUsers.put(u.getId(), u);
        return u;
    }

    private void addChatLine(int channel, String name, String text) {
        chats.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(name + ": " + text);
        activity.dispatch(Action.UPDATE_CHAT, channel);
    }

    /** Sends a chat line to the room (channel 0) or privately to the player whose id is the channel. */
    public void sendChat(int channel, String text) {
        if (channel == 0)
            send("publicMessage", "text", text);
        else
            send("privateMessage", "userId", channel, "text", text);
    }

    /** Whether a player is in the friends list (or else the black list). */
    public boolean isListed(int userId, boolean friendsList) {
        for (User u : friendsList ? friends : blackList)
            if (u.getId() == userId)
                return true;
        return false;
    }
}
