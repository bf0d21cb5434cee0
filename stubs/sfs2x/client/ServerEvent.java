/*
 * Replacement of the game-server client library's classes (package sfs2x.client), written for this
 * project because no registry serves that library: only the members the project calls.
 * ServerEvent: an answer to a request (its type is the command's name) or an event the in-process
 * server stand-in pushes (the types below), with a read-only parameter map. SmartFox lists them all.
 */
package sfs2x.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.invitation.Invitation;

public final class ServerEvent {
    // Pushed events (answers carry the command name as their type instead).
    public static final String CONNECTION = "connection";
    public static final String CONNECTION_LOST = "connectionLost";
    public static final String ROOM_CHANGED = "roomChanged";
    public static final String USER_ENTERED_ROOM = "userEnteredRoom";
    public static final String USER_LEFT_ROOM = "userLeftRoom";
    public static final String SEAT_CHANGED = "seatChanged";
    public static final String KICKED = "kicked";
    public static final String GAME_MOVE = "gameMove";
    public static final String VOICE = "voice";
    public static final String PUBLIC_MESSAGE = "publicMessage";
    public static final String PRIVATE_MESSAGE = "privateMessage";
    public static final String INVITATION = "invitation";
    public static final String INVITATION_REPLY = "invitationReply";
    public static final String USER_CHANGED = "userChanged";
    public static final String ADMIN_MESSAGE = "adminMessage";

    private final String type;
    private final Map<String, Object> params;

    public ServerEvent(String type, Map<String, ?> params) {
        this.type = type;
        this.params = Collections.unmodifiableMap(new HashMap<>(params));
    }

    /** An event from alternating keys and values: of("login", "name", "ann", "password", "x"). */
    public static ServerEvent of(String type, Object... keysAndValues) {
        return new ServerEvent(type, map(keysAndValues));
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    public String getType() { return type; }

    public Object get(String key) { return params.get(key); }

    /** False for a refused request; pushed events count as ok. */
    public boolean isOk() { return !Boolean.FALSE.equals(params.get("ok")); }

    /** The reason a request was refused, or null. */
    public String getError() { return getString("error"); }

    public int getInt(String key) {
        Object v = params.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public boolean getBool(String key) { return Boolean.TRUE.equals(params.get(key)); }

    public String getString(String key) {
        Object v = params.get(key);
        return v == null ? null : v.toString();
    }

    public byte[] getBytes(String key) { return (byte[]) params.get(key); }

    public Room getRoom() { return (Room) params.get("room"); }

    public User getUser() { return (User) params.get("user"); }

    public Invitation getInvitation() { return (Invitation) params.get("invitation"); }

    /** A list parameter: List<User> for users/friends/blackList, List<Room> for rooms, List<String> for achievements. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key) {
        Object v = params.get(key);
        return v == null ? List.of() : (List<T>) v;
    }

    @Override
    public String toString() { return type + params; }
}
