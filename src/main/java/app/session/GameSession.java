package app.session;

import com.karmangames.spades.MainActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import sfs2x.client.SmartFox;
import sfs2x.client.entities.Room;
import session.UserAccount;

/**
 * The online session.
 */
public class GameSession {
    public static class Profile {
        public int gamesPlayed;
        public int minGamesForChat;

        public void refresh() {
        }
    }

    public static class Players {
        public int getUserCount() {
            return 0;
        }
    }

    private final MainActivity activity;
    public final SmartFox client = new SmartFox();
    public boolean online;
    public boolean connectionEnabled = true;
    public boolean chatsAvailable = true;
    public boolean avatarsEnabled = true;
    public int chatsStatus, pmStatus, invitationsStatus;
    public boolean pingSuppressed;
    public long lastPingTime;
    public NameChangeState nameChange = new NameChangeState();
    public Profile profile = new Profile();
    public Players players = new Players();
    public UserAccount user;
    public Room room;
    public int[] seatUsers = new int[4];

    public GameSession(MainActivity activity) {
        this.activity = activity;
    }

    public boolean isLoggedIn() {
        return false;
    }

    public boolean tryAutoLogin() {
        return false;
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

    public void signOut() {
    }

    public void leaveGame() {
    }

    public void reset() {
    }

    public boolean isMuted(int seat) {
        return false;
    }

    public void changeName(String name) {
    }

    public void changePassword(String oldPassword, String newPassword) {
    }

    public void setOnlineVisible(boolean visible) {
    }

    public boolean isOnlineVisible() {
        return true;
    }

    public void setChatsStatus(int status) {
    }

    public void setPmStatus(int status) {
    }

    public void setInvitationsStatus(int status) {
    }

    public void setAvatarsEnabled(boolean enabled) {
    }

    public int getMyId() {
        return 0;
    }

    public String getAvatarKey(int playerId) {
        return "photo_" + playerId;
    }

    public String getPlayerName(int playerId) {
        return "";
    }

    public void requestPhoto(int playerId, int width) {
    }

    public void loadState(DataInputStream in) {
    }

    public void saveState(DataOutputStream out) {
    }
}
