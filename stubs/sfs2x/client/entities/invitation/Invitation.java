/*
 * Replacement of the game-server client library's classes (package sfs2x.client), written for this
 * project because no registry serves that library: only the members the project calls.
 * Invitation: an invitation from another user to a room, as the in-process server stand-in
 * (sfs2x.server.GameServer) delivers it in an "invitation" event. Answer it with the
 * answerInvitation command; the room may be gone by then (resolve it again with getRoom).
 */
package sfs2x.client.entities.invitation;

import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;

public final class Invitation {
    private final int id;
    private final User inviter;
    private final int inviteeId;
    private final Room room;

    public Invitation(int id, User inviter, int inviteeId, Room room) {
        this.id = id;
        this.inviter = inviter;
        this.inviteeId = inviteeId;
        this.room = room;
    }

    public int getId() { return id; }

    public User getInviter() { return inviter; }

    public int getInviteeId() { return inviteeId; }

    /** The room as it was when the invitation was sent. */
    public Room getRoom() { return room; }

    public int getRoomId() { return room.getId(); }

    @Override
    public String toString() { return "invitation#" + id + " from " + inviter + " to " + room; }
}
