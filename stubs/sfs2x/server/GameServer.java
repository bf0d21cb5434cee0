/*
 * Plain in-process stand-in of the online game server, here because the real server cannot be had.
 * It keeps its whole state in memory (users, their settings, friends, black lists, photos and
 * achievements; rooms of the groups "Friendly_Games" and "Rated_Games" with their seats, observers
 * and rules; pending invitations) and answers the requests of the sfs2x.client.SmartFox clients of
 * this JVM from that state. It does not deal or referee online games: ratings and games played only
 * change through setStats below. No sockets: one static instance, get(), serves every client.
 * The commands and events are listed in sfs2x.client.SmartFox.
 *
 * Threading: every request runs under this object's lock; the answer and the events it pushes are
 * delivered after the lock is released, on the thread that made the request (or that called
 * dropUser). The state outlives client reconnects; reset() clears it.
 *
 * Test API: reset(), register(name, password), userId(name), setAdmin(name, flag),
 * setStats(name, gamesPlayed, rating), addAchievement(name, text), dropUser(name), and the
 * settings fields minGamesForChat, nameChangeLimit, latestVersion, ratedRules and reachable.
 */
package sfs2x.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import sfs2x.client.ServerEvent;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.invitation.Invitation;

/**
 * Each request looks up its connection, then handle dispatches on the command name. Handlers read
 * parameters leniently: a missing string becomes empty, and a missing or non-numeric number takes
 * a default. They fill the answer map and queue event deliveries to the connections' sinks; when a
 * Refused is thrown, the queue and answer are cleared and only ok=false with the message goes
 * back. Accounts, connections and rooms point at each other (Account.conn with Conn.user,
 * Conn.room with GameRoom.members and seats), and logout, leave and drop update both sides
 * together; a room is removed once its last member leaves. The Room and User values handed out are
 * snapshots built at that moment.
 */
public final class GameServer {
    public static final String FRIENDLY = "Friendly_Games";
    public static final String RATED = "Rated_Games";
    /** Values of the chats, pm and invitations settings. */
    public static final int EVERYONE = 0, FRIENDS_ONLY = 1, NOBODY = 2;

    private static final GameServer INSTANCE = new GameServer();

    public static GameServer get() { return INSTANCE; }

    // Server settings (reset() restores these defaults).
    /** Sent in the login answer: games a user must play before chatting in public outside a game. */
    public volatile int minGamesForChat = 10;
    /** Games a user must have played before changing the nickname; 0 or less: no gate. */
    public volatile int nameChangeLimit = 3;
    /** A login whose "version" is below this gets newVersion = true. */
    public volatile int latestVersion = 0;
    /** Rules of a rated room the server creates when the request brings none. */
    public volatile byte[] ratedRules = new byte[0];
    /** False: connect() fails, as when the server cannot be reached. */
    public volatile boolean reachable = true;

    private static final class Account {
        final int id;
        String name, password;
        int games, rating = 1000;
        int chats = EVERYONE, pm = EVERYONE, invitations = EVERYONE;
        boolean visible = true, avatars = true, admin, photoBlocked;
        byte[] photo;
        long bannedUntil;
        final Set<Integer> friends = new LinkedHashSet<>(), black = new LinkedHashSet<>();
        final List<String> achievements = new ArrayList<>();
        Conn conn;

        Account(int id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }
    }

    private static final class Conn {
        final int id;
        final Consumer<ServerEvent> sink;
        Account user;
        GameRoom room;
        String watch; // the group whose room list this client shows

        Conn(int id, Consumer<ServerEvent> sink) {
            this.id = id;
            this.sink = sink;
        }
    }

    private static final class GameRoom {
        final int id, owner;
        final String name, group;
        final byte[] rules;
        final int[] seats = new int[Room.SEATS];
        final Set<Integer> members = new LinkedHashSet<>();

        GameRoom(int id, String name, String group, int owner, byte[] rules) {
            this.id = id;
            this.name = name;
            this.group = group;
            this.owner = owner;
            this.rules = rules;
        }

        int getSeat(int userId) {
            for (int i = 0; i < seats.length; i++) if (seats[i] == userId) return i;
            return -1;
        }

        int freeSeat() {
            for (int i = 0; i < seats.length; i++) if (seats[i] == 0) return i;
            return -1;
        }
    }

    /** A refused request; its message is the answer's "error". */
    private static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refused(String message) { super(message, null, false, false); }
    }

    private final Map<Integer, Account> users = new LinkedHashMap<>();
    private final Map<Integer, Conn> conns = new HashMap<>();
    private final Map<Integer, GameRoom> rooms = new TreeMap<>();
    private final Map<Integer, Invitation> invitations = new HashMap<>();
    private int lastUser, lastConn, lastRoom, lastInvitation;

    private GameServer() { }

    // ---- connections (used by SmartFox) ----

    /** Opens a connection whose events go to sink; returns its id, or 0 when not reachable. */
    public synchronized int open(Consumer<ServerEvent> sink) {
        if (!reachable) return 0;
        Conn c = new Conn(++lastConn, sink);
        conns.put(c.id, c);
        return c.id;
    }

    public synchronized boolean isOpen(int connId) { return conns.containsKey(connId); }

    /** Closes a connection at the client's wish; the client gets connectionLost with reason "manual". */
    public void close(int connId) {
        List<Runnable> out = new ArrayList<>();
        synchronized (this) {
            Conn c = conns.get(connId);
            if (c != null) drop(c, "manual", out);
        }
        out.forEach(Runnable::run);
    }

    /** Runs one request; the answer goes to sink first, then the events it caused. */
    public ServerEvent request(int connId, Consumer<ServerEvent> sink, String command, Map<String, ?> params) {
        List<Runnable> out = new ArrayList<>();
        Map<String, Object> answer = new HashMap<>();
        synchronized (this) {
            try {
                Conn c = conns.get(connId);
                if (c == null) throw new Refused("Not connected");
                handle(c, command, params == null ? Map.of() : params, answer, out);
                answer.put("ok", true);
            } catch (Refused r) {
                out.clear();
                answer.clear();
                answer.put("ok", false);
                answer.put("error", r.getMessage());
            }
        }
        ServerEvent event = new ServerEvent(command, answer);
        sink.accept(event);
        out.forEach(Runnable::run);
        return event;
    }

    // ---- test API ----

    /** Forgets every user, room, invitation and connection (clients find themselves disconnected, without an event). */
    public synchronized void reset() {
        users.clear();
        conns.clear();
        rooms.clear();
        invitations.clear();
        lastUser = lastRoom = lastInvitation = 0; // connection ids keep counting: old clients stay disconnected
        minGamesForChat = 10;
        nameChangeLimit = 3;
        latestVersion = 0;
        ratedRules = new byte[0];
        reachable = true;
    }

    /** Creates an account without a client; returns its id. */
    public synchronized int register(String name, String password) {
        if (byName(name) != null) throw new IllegalArgumentException("taken: " + name);
        Account a = new Account(++lastUser, name, password);
        users.put(a.id, a);
        return a.id;
    }

    /** The id of a user, 0 when there is none. */
    public synchronized int userId(String name) {
        Account a = byName(name);
        return a == null ? 0 : a.id;
    }

    public synchronized void setAdmin(String name, boolean admin) { account(name).admin = admin; }

    public synchronized void setStats(String name, int gamesPlayed, int rating) {
        Account a = account(name);
        a.games = gamesPlayed;
        a.rating = rating;
    }

    public synchronized void addAchievement(String name, String achievement) { account(name).achievements.add(achievement); }

    /** Cuts a connected user off as a network failure would: the client gets connectionLost, reason "dropped". */
    public boolean dropUser(String name) {
        List<Runnable> out = new ArrayList<>();
        synchronized (this) {
            Account a = account(name);
            if (a.conn == null) return false;
            drop(a.conn, "dropped", out);
        }
        out.forEach(Runnable::run);
        return true;
    }

    private Account account(String name) {
        Account a = byName(name);
        if (a == null) throw new IllegalArgumentException("no user " + name);
        return a;
    }

    // ---- requests ----

    private void handle(Conn c, String cmd, Map<String, ?> p, Map<String, Object> a, List<Runnable> out) {
        if (!cmd.equals("login") && c.user == null) throw new Refused("Not logged in");
        Account me = c.user;
        switch (cmd) {
            case "login" -> login(c, p, a, out);
            case "logout" -> logout(c, out);
            case "deleteAccount" -> {
                logout(c, out);
                delete(me);
            }
            case "changeName" -> {
                String name = name(p);
                Account other = byName(name);
                if (other != null && other != me) throw new Refused("Nickname taken");
                if (nameChangeLimit > 0 && me.games < nameChangeLimit)
                    throw new Refused("Nickname changes open after " + nameChangeLimit + " games");
                me.name = name;
                a.put("name", name);
                pushAll(out, ServerEvent.USER_CHANGED, "userId", me.id);
            }
            case "changePassword" -> {
                if (!me.password.equals(str(p, "oldPassword"))) throw new Refused("Wrong password");
                if (str(p, "newPassword").isEmpty()) throw new Refused("Password is empty");
                me.password = str(p, "newPassword");
            }
            case "setSettings" -> {
                if (p.containsKey("visible")) me.visible = bool(p, "visible");
                if (p.containsKey("avatars")) me.avatars = bool(p, "avatars");
                if (p.containsKey("chats")) me.chats = status(p, "chats");
                if (p.containsKey("pm")) me.pm = status(p, "pm");
                if (p.containsKey("invitations")) me.invitations = status(p, "invitations");
                settings(me, a);
            }
            case "getProfile" -> {
                Account u = user(p, me);
                a.put("user", snap(u));
                a.put("gamesPlayed", u.games);
                a.put("rating", u.rating);
                a.put("minGamesForChat", minGamesForChat);
                a.put("friend", me.friends.contains(u.id));
                a.put("blocked", me.black.contains(u.id));
            }
            case "searchUsers" -> {
                String q = str(p, "name").trim().toLowerCase(Locale.ROOT);
                List<User> found = new ArrayList<>();
                for (Account u : users.values())
                    if (!q.isEmpty() && u != me && u.name.toLowerCase(Locale.ROOT).contains(q) && found.size() < 50)
                        found.add(snap(u));
                a.put("users", found);
            }
            case "addFriend", "removeFriend", "addToBlackList", "removeFromBlackList" -> {
                Account u = user(p, null);
                if (u == me) throw new Refused("That is you");
                me.friends.remove(u.id);
                me.black.remove(u.id);
                if (cmd.equals("addFriend")) me.friends.add(u.id);
                if (cmd.equals("addToBlackList")) me.black.add(u.id);
                lists(me, a);
            }
            case "getLists" -> lists(me, a);
            case "uploadPhoto" -> {
                byte[] photo = (byte[]) p.get("photo");
                if (me.photoBlocked) throw new Refused("Your photo has been blocked");
                if (photo == null || photo.length == 0) throw new Refused("No photo");
                me.photo = photo.clone();
                a.put("userId", me.id);
                pushAll(out, ServerEvent.USER_CHANGED, "userId", me.id);
            }
            case "getPhoto" -> {
                Account u = user(p, me);
                if (u.photo == null) throw new Refused("No photo");
                a.put("userId", u.id);
                a.put("photo", u.photo.clone());
            }
            case "leaderboard" -> {
                List<Account> all = new ArrayList<>(users.values());
                all.sort(Comparator.comparingInt((Account u) -> -u.rating).thenComparingInt(u -> -u.games)
                        .thenComparingInt(u -> u.id));
                List<User> top = new ArrayList<>();
                for (Account u : all) if (top.size() < num(p, "count", 100)) top.add(snap(u));
                a.put("users", top);
                a.put("myRank", all.indexOf(me) + 1);
            }
            case "achievements" -> {
                Account u = user(p, me);
                a.put("userId", u.id);
                a.put("achievements", List.copyOf(u.achievements));
            }
            case "listRooms" -> {
                String group = p.containsKey("group") ? str(p, "group") : FRIENDLY;
                c.watch = group;
                List<Room> list = new ArrayList<>();
                for (GameRoom r : rooms.values()) if (r.group.equals(group)) list.add(snap(r));
                a.put("group", group);
                a.put("rooms", list);
            }
            case "getRoom" -> a.put("room", snap(room(p)));
            case "createRoom" -> {
                String name = str(p, "name").trim();
                byte[] rules = (byte[]) p.get("rules");
                GameRoom r = new GameRoom(++lastRoom, name.isEmpty() ? me.name + "'s game" : name, FRIENDLY, me.id,
                        rules == null ? new byte[0] : rules.clone());
                rooms.put(r.id, r);
                if (c.room != null) leave(c, out);
                roomChanged(r.group, 0, out);
                join(c, r, out);
                a.put("room", snap(r));
            }
            case "joinRoom" -> {
                GameRoom r = room(p);
                join(c, r, out);
                a.put("room", snap(r));
            }
            case "takeSeat" -> {
                GameRoom r = myRoom(c);
                int seat = num(p, "seat", -1);
                if (seat < 0 || seat >= Room.SEATS) throw new Refused("No such seat");
                if (r.seats[seat] != 0 && r.seats[seat] != me.id) throw new Refused("Seat taken");
                seat(c, seat, out);
                a.put("seat", seat);
                a.put("room", snap(r));
            }
            case "sitOut" -> {
                GameRoom r = myRoom(c);
                if (!unseat(c, out)) throw new Refused("Not seated");
                roomChanged(r.group, r.id, out);
                a.put("room", snap(r));
            }
            case "leaveRoom" -> {
                if (c.room != null) leave(c, out);
            }
            case "startRatedGame" -> {
                if (c.room != null) leave(c, out);
                GameRoom r = null;
                for (GameRoom x : rooms.values()) if (x.group.equals(RATED) && x.freeSeat() >= 0 && r == null) r = x;
                if (r == null) {
                    byte[] rules = p.get("rules") instanceof byte[] b ? b.clone() : ratedRules.clone();
                    r = new GameRoom(++lastRoom, "Rated " + (lastRoom), RATED, 0, rules);
                    rooms.put(r.id, r);
                    roomChanged(RATED, 0, out);
                }
                join(c, r, out);
                int seat = r.freeSeat();
                seat(c, seat, out);
                a.put("seat", seat);
                a.put("room", snap(r));
            }
            case "gameMove", "voice" -> {
                GameRoom r = myRoom(c);
                if (r.getSeat(me.id) < 0) throw new Refused("Not seated");
                Map<String, Object> move = new HashMap<>(p);
                move.put("userId", me.id);
                move.put("seat", r.getSeat(me.id));
                for (int id : r.members)
                    if (id != me.id) deliver(out, users.get(id).conn, new ServerEvent(cmd, move));
            }
            case "publicMessage" -> {
                // Outside a room the line goes to the lobby: everyone signed in and in no room.
                GameRoom r = c.room;
                String text = text(p);
                for (Account u : users.values())
                    if (u.conn != null && (r == null ? u.conn.room == null : r.members.contains(u.id))
                            && (u == me || (!u.black.contains(me.id) && allows(u.chats, u, me))))
                        push(out, u.conn, ServerEvent.PUBLIC_MESSAGE, "roomId", r == null ? 0 : r.id, "sender", snap(me),
                                "senderId", me.id, "senderName", me.name, "text", text);
            }
            case "privateMessage" -> {
                Account u = reachableUser(p, me);
                if (!allows(u.pm, u, me)) throw new Refused(refusal(u.pm, "private messages"));
                String text = text(p);
                push(out, u.conn, ServerEvent.PRIVATE_MESSAGE, "sender", snap(me), "senderId", me.id,
                        "senderName", me.name, "recipientId", u.id, "text", text);
                a.put("recipientId", u.id);
                a.put("text", text);
            }
            case "invite" -> {
                GameRoom r = myRoom(c);
                Account u = reachableUser(p, me);
                if (!allows(u.invitations, u, me)) throw new Refused(refusal(u.invitations, "invitations"));
                Invitation inv = new Invitation(++lastInvitation, snap(me), u.id, snap(r));
                invitations.put(inv.getId(), inv);
                push(out, u.conn, ServerEvent.INVITATION, "invitation", inv, "invitationId", inv.getId());
                a.put("invitationId", inv.getId());
            }
            case "answerInvitation" -> {
                Invitation inv = invitations.get(num(p, "invitationId", 0));
                if (inv == null || inv.getInviteeId() != me.id) throw new Refused("No such invitation");
                invitations.remove(inv.getId());
                boolean accepted = bool(p, "accept");
                Account inviter = users.get(inv.getInviter().getId());
                if (inviter != null)
                    push(out, inviter.conn, ServerEvent.INVITATION_REPLY, "invitationId", inv.getId(), "invitation", inv,
                            "accepted", accepted, "userId", me.id, "userName", me.name);
                a.put("invitationId", inv.getId());
                a.put("accepted", accepted);
                a.put("roomId", inv.getRoomId());
                GameRoom r = rooms.get(inv.getRoomId());
                if (r != null) a.put("room", snap(r));
            }
            case "kick" -> {
                Account u = user(p, null);
                GameRoom r = u.conn == null ? null : u.conn.room;
                if (r == null) throw new Refused("That user is not in a room");
                if (!me.admin && r.owner != me.id) throw new Refused("Only the room's owner or an admin may do this");
                if (u == me) throw new Refused("That is you");
                Conn target = u.conn;
                leave(target, out);
                push(out, target, ServerEvent.KICKED, "roomId", r.id, "byUserId", me.id, "byName", me.name);
                a.put("roomId", r.id);
            }
            case "blockPhoto", "ban", "adminDeleteUser", "adminMessage" -> {
                if (!me.admin) throw new Refused("Only an admin may do this");
                Account u = user(p, null);
                switch (cmd) {
                    case "blockPhoto" -> {
                        u.photo = null;
                        u.photoBlocked = true;
                        pushAll(out, ServerEvent.USER_CHANGED, "userId", u.id);
                    }
                    case "ban" -> {
                        int hours = num(p, "hours", 0);
                        u.bannedUntil = hours <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + hours * 3_600_000L;
                        if (u.conn != null) drop(u.conn, "banned", out);
                    }
                    case "adminDeleteUser" -> {
                        if (u.conn != null) drop(u.conn, "deleted", out);
                        delete(u);
                    }
                    default -> {
                        if (u.conn == null) throw new Refused("That user is offline");
                        push(out, u.conn, ServerEvent.ADMIN_MESSAGE, "text", text(p), "senderId", me.id,
                                "senderName", me.name);
                    }
                }
                a.put("userId", u.id);
            }
            default -> throw new Refused("Unknown command " + cmd);
        }
    }

    private void login(Conn c, Map<String, ?> p, Map<String, Object> a, List<Runnable> out) {
        String name = name(p), password = str(p, "password");
        Account u = byName(name);
        if (u == null && password.isEmpty()) throw new Refused("Password is empty");
        if (u != null && !u.password.equals(password)) throw new Refused("Wrong password");
        if (u != null && u.bannedUntil > System.currentTimeMillis()) throw new Refused("This account is banned");
        if (c.user != null) logout(c, out);
        boolean registered = u == null;
        if (registered) {
            u = new Account(++lastUser, name, password);
            users.put(u.id, u);
        }
        if (u.conn != null) drop(u.conn, "loggedInElsewhere", out);
        u.conn = c;
        c.user = u;
        a.put("user", snap(u));
        a.put("userId", u.id);
        a.put("name", u.name);
        a.put("registered", registered);
        a.put("admin", u.admin);
        a.put("gamesPlayed", u.games);
        a.put("rating", u.rating);
        a.put("minGamesForChat", minGamesForChat);
        a.put("nameChangeLimit", nameChangeLimit);
        int version = num(p, "version", 0);
        a.put("newVersion", version > 0 && version < latestVersion);
        lists(u, a);
        settings(u, a);
    }

    // ---- helpers (all called under the lock) ----

    private void drop(Conn c, String reason, List<Runnable> out) {
        push(out, c, ServerEvent.CONNECTION_LOST, "reason", reason);
        logout(c, out);
        conns.remove(c.id);
    }

    private void logout(Conn c, List<Runnable> out) {
        if (c.room != null) leave(c, out);
        if (c.user != null) c.user.conn = null;
        c.user = null;
        c.watch = null;
    }

    private void delete(Account u) {
        users.remove(u.id);
        for (Account o : users.values()) {
            o.friends.remove(u.id);
            o.black.remove(u.id);
        }
        invitations.values().removeIf(i -> i.getInviteeId() == u.id || i.getInviter().getId() == u.id);
    }

    private void join(Conn c, GameRoom r, List<Runnable> out) {
        if (c.room == r) return;
        if (c.room != null) leave(c, out);
        r.members.add(c.user.id);
        c.room = r;
        roomEvent(r, c, out, ServerEvent.USER_ENTERED_ROOM, "roomId", r.id, "user", snap(c.user), "userId", c.user.id);
        roomChanged(r.group, r.id, out);
    }

    private void leave(Conn c, List<Runnable> out) {
        GameRoom r = c.room;
        int id = c.user.id;
        c.room = null;
        r.members.remove(id);
        for (int i = 0; i < r.seats.length; i++) if (r.seats[i] == id) r.seats[i] = 0;
        roomEvent(r, c, out, ServerEvent.USER_LEFT_ROOM, "roomId", r.id, "userId", id);
        if (r.members.isEmpty()) rooms.remove(r.id);
        roomChanged(r.group, r.members.isEmpty() ? 0 : r.id, out);
    }

    private void seat(Conn c, int seat, List<Runnable> out) {
        if (c.room.seats[seat] == c.user.id) return;
        unseat(c, out);
        c.room.seats[seat] = c.user.id;
        roomEvent(c.room, c, out, ServerEvent.SEAT_CHANGED, "roomId", c.room.id, "seat", seat, "userId", c.user.id);
        roomChanged(c.room.group, c.room.id, out);
    }

    private boolean unseat(Conn c, List<Runnable> out) {
        GameRoom r = c.room;
        for (int i = 0; i < r.seats.length; i++)
            if (r.seats[i] == c.user.id) {
                r.seats[i] = 0;
                roomEvent(r, c, out, ServerEvent.SEAT_CHANGED, "roomId", r.id, "seat", i, "userId", 0);
                return true;
            }
        return false;
    }

    /** An event to everyone in the room but the one who caused it; it carries the room as it is now. */
    private void roomEvent(GameRoom r, Conn except, List<Runnable> out, String type, Object... kv) {
        Room now = snap(r);
        for (int id : r.members) {
            Conn to = users.get(id).conn;
            if (to != except) {
                Map<String, Object> m = ServerEvent.map(kv);
                m.put("room", now);
                deliver(out, to, new ServerEvent(type, m));
            }
        }
    }

    /** Tells the clients showing the group's room list that a room changed (0: refresh the whole list). */
    private void roomChanged(String group, int roomId, List<Runnable> out) {
        for (Conn to : conns.values())
            if (to.user != null && group.equals(to.watch))
                push(out, to, ServerEvent.ROOM_CHANGED, "roomId", roomId, "group", group);
    }

    private void pushAll(List<Runnable> out, String type, Object... kv) {
        for (Conn to : conns.values()) if (to.user != null) push(out, to, type, kv);
    }

    private static void push(List<Runnable> out, Conn to, String type, Object... kv) {
        deliver(out, to, ServerEvent.of(type, kv));
    }

    private static void deliver(List<Runnable> out, Conn to, ServerEvent e) {
        if (to == null) return;
        Consumer<ServerEvent> sink = to.sink;
        out.add(() -> sink.accept(e));
    }

    /** Whether a setting (0 everyone, 1 friends only, 2 nobody) of owner lets sender through. */
    private static boolean allows(int status, Account owner, Account sender) {
        return status == EVERYONE || (status == FRIENDS_ONLY && owner.friends.contains(sender.id));
    }

    private static String refusal(int status, String what) {
        return status == NOBODY ? "That user accepts no " + what : "That user accepts " + what + " from friends only";
    }

    /** The user named by "userId", online, visible and not blocking (nor blocked by) me. */
    private Account reachableUser(Map<String, ?> p, Account me) {
        Account u = user(p, null);
        if (u == me) throw new Refused("That is you");
        if (u.conn == null || !u.visible) throw new Refused("That user is offline");
        if (u.black.contains(me.id) || me.black.contains(u.id)) throw new Refused("That user cannot be reached");
        return u;
    }

    private Account user(Map<String, ?> p, Account fallback) {
        int id = num(p, "userId", 0);
        if (id == 0 && fallback != null) return fallback;
        Account u = users.get(id);
        if (u == null) throw new Refused("No such user");
        return u;
    }

    private GameRoom room(Map<String, ?> p) {
        GameRoom r = rooms.get(num(p, "roomId", 0));
        if (r == null) throw new Refused("No such room");
        return r;
    }

    private static GameRoom myRoom(Conn c) {
        if (c.room == null) throw new Refused("Not in a room");
        return c.room;
    }

    private Account byName(String name) {
        for (Account a : users.values()) if (a.name.equalsIgnoreCase(name.trim())) return a;
        return null;
    }

    private User snap(Account u) {
        return new User(u.id, u.name, u.rating, u.games, u.conn != null && u.visible, u.photo != null);
    }

    private Room snap(GameRoom r) {
        List<User> in = new ArrayList<>();
        for (int id : r.members) in.add(snap(users.get(id)));
        return new Room(r.id, r.name, r.group, true, r.rules, r.seats, in);
    }

    private void lists(Account u, Map<String, Object> a) {
        List<User> friends = new ArrayList<>(), black = new ArrayList<>();
        for (int id : u.friends) friends.add(snap(users.get(id)));
        for (int id : u.black) black.add(snap(users.get(id)));
        a.put("friends", friends);
        a.put("blackList", black);
    }

    private static void settings(Account u, Map<String, Object> a) {
        a.put("visible", u.visible);
        a.put("chats", u.chats);
        a.put("pm", u.pm);
        a.put("invitations", u.invitations);
        a.put("avatars", u.avatars);
    }

    private static String name(Map<String, ?> p) {
        String name = str(p, "name").trim();
        if (name.isEmpty()) throw new Refused("Nickname too short");
        if (name.length() > 20) throw new Refused("Nickname too long");
        return name;
    }

    private static String text(Map<String, ?> p) {
        String text = str(p, "text");
        if (text.isBlank()) throw new Refused("Empty message");
        return text;
    }

    private static int status(Map<String, ?> p, String key) {
        int v = num(p, key, -1);
        if (v < EVERYONE || v > NOBODY) throw new Refused("Bad value for " + key);
        return v;
    }

    private static String str(Map<String, ?> p, String key) {
        Object v = p.get(key);
        return v == null ? "" : v.toString();
    }

    private static int num(Map<String, ?> p, String key, int def) {
        return p.get(key) instanceof Number n ? n.intValue() : def;
    }

    private static boolean bool(Map<String, ?> p, String key) { return Boolean.TRUE.equals(p.get(key)); }
}
