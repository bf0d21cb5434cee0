/*
 * Replacement of the game-server client library's classes (package sfs2x.client), written for this
 * project because no registry serves that library: only the members the project calls.
 * Room: a read-only picture of a game room (its 4 seats, its observers and its rules) as the
 * in-process server stand-in (sfs2x.server.GameServer) saw it when it built the answer or event
 * that carries it. Groups are "Friendly_Games" and "Rated_Games".
 */
package sfs2x.client.entities;

import java.util.List;

public final class Room {
    public static final int SEATS = 4;

    private final int id;
    private final String name;
    private final String groupId;
    private final boolean game;
    private final byte[] rules;
    private final int[] seats;
    private final List<User> users;

    /** seats: the user id in each seat, 0 for an empty one; users: everyone in the room. */
    public Room(int id, String name, String groupId, boolean game, byte[] rules,
                int[] seats, List<User> users) {
        this.id = id;
        this.name = name;
        this.groupId = groupId;
        this.game = game;
        this.rules = rules == null ? new byte[0] : rules.clone();
        this.seats = seats.clone();
        this.users = List.copyOf(users);
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public String getGroupId() { return groupId; }

    public boolean isGame() { return game; }

    /** The rules as the creator sent them (the app sends CardSettings.toBytes()); a copy. */
    public byte[] getRules() { return rules.clone(); }

    /** The user id in a seat (0..3), 0 when the seat is empty. */
    public int getSeatUserId(int seat) { return seats[seat]; }

    /** The user in a seat, or null when the seat is empty. */
    public User getSeatUser(int seat) { return find(seats[seat]); }

    /** The seat a user sits in, or -1 (observer or not in the room). */
    public int getSeatOf(int userId) {
        for (int i = 0; i < SEATS; i++) if (userId != 0 && seats[i] == userId) return i;
        return -1;
    }

    public int getSeatedCount() {
        int n = 0;
        for (int s : seats) if (s != 0) n++;
        return n;
    }

    /** Everyone in the room, seated or observing, in the order they came in. */
    public List<User> getUserList() { return users; }

    public User find(int userId) {
        for (User u : users) if (userId != 0 && u.getId() == userId) return u;
        return null;
    }

    @Override
    public String toString() { return name + "#" + id + " (" + groupId + ")"; }
}
