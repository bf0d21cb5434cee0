/*
 * Replacement of the game-server client library's classes (package sfs2x.client), written for this
 * project because no registry serves that library: only the members the project calls, plus a small
 * generic request/event API for the online session. There are no sockets: every SmartFox hands its
 * requests to the one in-process server stand-in of this JVM, sfs2x.server.GameServer.get(), a plain
 * stand-in that keeps its state in memory and does not deal or referee online games.
 *
 * USE
 *   SmartFox client = new SmartFox();
 *   client.addListener(event -> ...);                 // answers and pushed events
 *   client.connect(host, port);                       // host/port from the caller's settings
 *   ServerEvent answer = client.send("login", "name", "ann", "password", "secret", "version", 89);
 *   if (!answer.isOk()) show(answer.getError());
 *
 * THREADS: delivery is synchronous, on the calling thread. send() delivers its answer to the
 * listeners, then the events the request pushes to other clients (their listeners run on this same
 * thread), then returns the answer too (use one of the two). So a session's listener may also run
 * on the thread of another client (a test's second user) or of a test calling GameServer.dropUser.
 * No lock is held while listeners run: they may call send() again.
 *
 * ANSWERS: every send(command, ...) gets one answer event whose type is the command name, with
 * "ok" (Boolean); when false, "error" (String) says why. Below, "->" lists the other answer
 * parameters. Values: ints are Integer, flags Boolean, photos and rules byte[]; User, Room,
 * Invitation are the entity classes; lists are List<User>, List<Room> or List<String>.
 * Every command except login needs a logged-in connection ("Not logged in" otherwise; "Not
 * connected" without a connection). "userId" parameters marked "(self)" default to the caller.
 *
 * Account
 *   login {name, password, version?}     new name registers (password must not be empty); a known
 *       name needs its password ("Wrong password"); blank name "Nickname too short"; banned refused.
 *       A second login of the same user drops its older connection (reason "loggedInElsewhere").
 *       -> user (User), userId, name, registered (new account), admin, gamesPlayed, rating,
 *          minGamesForChat, nameChangeLimit (games to play before renaming; 0 = no gate),
 *          newVersion (version is below the server's latest), friends, blackList, visible, chats,
 *          pm, invitations, avatars
 *   logout {}                            leaves the room; the connection stays open
 *   deleteAccount {}                     deletes the caller's account and logs out
 *   changeName {name}                    refused when taken or while gamesPlayed is below a
 *                                        positive nameChangeLimit -> name
 *   changePassword {oldPassword, newPassword}   "Wrong password" when old does not match
 *   setSettings {visible?, chats?, pm?, invitations?, avatars?} -> all five as stored
 *       visible/avatars Boolean; chats, pm, invitations Integer: 0 everyone, 1 friends only, 2 nobody.
 *       The server obeys them: chats filters the public messages one receives, pm and invitations
 *       who may send them, visible=false shows one offline (User.isOnline) in every list and
 *       makes one unreachable for private messages and invitations. avatars is only stored.
 *   getProfile {userId (self)}           -> user, gamesPlayed, rating, minGamesForChat, friend, blocked
 * Players
 *   searchUsers {name}                   case-insensitive part of a name, caller excluded, max 50 -> users
 *   addFriend / removeFriend / addToBlackList / removeFromBlackList {userId}
 *                                        a user is in one list at most -> friends, blackList
 *   getLists {}                          -> friends, blackList
 *   uploadPhoto {photo}                  refused when the caller's photo is blocked -> userId
 *   getPhoto {userId (self)}             "No photo" when none -> userId, photo
 *   leaderboard {count? (100)}           by rating, then games played -> users, myRank (1-based)
 *   achievements {userId (self)}         -> userId, achievements (List<String>)
 * Rooms (4 seats, 0..3; joining makes one an observer)
 *   listRooms {group ("Friendly_Games")} also makes this client get roomChanged for that group
 *                                        -> group, rooms
 *   getRoom {roomId}                     "No such room" once it is gone -> room
 *   createRoom {name, rules}             a friendly room owned by the caller, who joins it -> room
 *   joinRoom {roomId}                    leaves the current room first -> room
 *   takeSeat {seat}                      an empty seat (or moves from one's seat) -> seat, room
 *   sitOut {}                            back to observer -> room
 *   leaveRoom {}                         a room is removed when its last user leaves
 *   startRatedGame {rules?}              leaves the current room, joins the first "Rated_Games" room
 *                                        with a free seat (or a new one with these rules or the
 *                                        server's) and sits down -> seat, room
 *   gameMove {...}                       a seated player's move, passed on as it is to the others
 *                                        in the room; the server neither deals nor checks moves
 *   voice {clip}                         a seated player's voice clip (byte[], 8000 Hz mono 16-bit
 *                                        PCM), passed on like gameMove
 * Messages
 *   publicMessage {text}                 to everyone in the caller's room, the caller included
 *                                        (outside a room: to everyone signed in and in no room)
 *   privateMessage {userId, text}        refused when offline/invisible, black-listed either way, or
 *                                        by the recipient's pm setting -> recipientId, text
 *   invite {userId}                      to the caller's room; refused like privateMessage, by the
 *                                        invitations setting -> invitationId
 *   answerInvitation {invitationId, accept}   -> invitationId, accepted, roomId, room (absent when gone)
 * Moderation (refused with "Only the room's owner or an admin may do this" / "Only an admin may do this")
 *   kick {userId}                        the owner of the target's room or an admin -> roomId
 *   blockPhoto {userId}                  admin: removes the photo, refuses new uploads -> userId
 *   ban {userId, hours? (0 = for good)}  admin: drops the user (reason "banned"), login refused -> userId
 *   adminDeleteUser {userId}             admin: drops (reason "deleted") and deletes the user -> userId
 *   adminMessage {userId, text}          admin: the user gets adminMessage -> userId
 *
 * PUSHED EVENTS (type: parameters; constants in ServerEvent)
 *   connection: ok, error?               answer to connect()
 *   connectionLost: reason               "manual" (disconnect()), "dropped" (GameServer.dropUser),
 *                                        "loggedInElsewhere", "banned", "deleted"
 *   roomChanged: roomId, group           to clients whose last listRooms was that group; roomId 0:
 *                                        a room was created or removed, refresh the whole list
 *   userEnteredRoom: roomId, userId, user, room    to the others in the room
 *   userLeftRoom: roomId, userId, room             to the others in the room (left, kicked, dropped)
 *   seatChanged: roomId, seat, userId (0 = now empty), room    to the others in the room
 *   kicked: roomId, byUserId, byName     to the kicked user, who is out of the room
 *   gameMove: the move's parameters, userId, seat    to the others in the mover's room
 *   voice: clip, userId, seat            to the others in the speaker's room
 *   publicMessage: roomId (0 in the lobby), senderId, senderName, sender, text
 *   privateMessage: senderId, senderName, sender, recipientId, text
 *   invitation: invitation, invitationId
 *   invitationReply: invitationId, invitation, accepted, userId, userName    to the inviter
 *   userChanged: userId                  to every logged-in client: a name or photo changed
 *   adminMessage: text, senderId, senderName
 */
package sfs2x.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import sfs2x.server.GameServer;

public class SmartFox {
    private final List<ServerListener> listeners = new CopyOnWriteArrayList<>();
    private volatile int connId;

    public void addListener(ServerListener listener) { listeners.add(listener); }

    /**
     * Connects to the in-process server; host and port are the caller's settings (a blank host
     * fails, as does a server switched off with GameServer.reachable). Delivers a "connection"
     * event and returns its ok. Called while connected, it first disconnects (connectionLost "manual").
     */
    public boolean connect(String host, int port) {
        if (isConnected()) disconnect();
        int id = host == null || host.isBlank() || port <= 0 ? 0 : GameServer.get().open(this::receive);
        connId = id;
        ServerEvent e = id != 0 ? ServerEvent.of(ServerEvent.CONNECTION, "ok", true)
                : ServerEvent.of(ServerEvent.CONNECTION, "ok", false, "error", "Could not connect to " + host + ":" + port);
        receive(e);
        return id != 0;
    }

    public boolean isConnected() {
        int id = connId;
        return id != 0 && GameServer.get().isOpen(id);
    }

    /** Closes the connection; the listeners get connectionLost with reason "manual". */
    public void disconnect() {
        int id = connId;
        if (id != 0) GameServer.get().close(id);
        connId = 0;
    }

    /** Sends a request; see the list above. The answer goes to the listeners and is returned. */
    public ServerEvent send(String command, Map<String, ?> params) {
        return GameServer.get().request(connId, this::receive, command, params);
    }

    /** send() with alternating keys and values: send("joinRoom", "roomId", 3). */
    public ServerEvent send(String command, Object... keysAndValues) {
        return send(command, ServerEvent.map(keysAndValues));
    }

    private void receive(ServerEvent e) {
        if (e.getType().equals(ServerEvent.CONNECTION_LOST))
            connId = 0;
        for (ServerListener l : listeners) l.onEvent(e);
    }
}
