/*
 * Replacement of the game-server client library's classes (package sfs2x.client), written for this
 * project because no registry serves that library: only the members the project calls.
 * User: a read-only picture of a player as the in-process server stand-in (sfs2x.server.GameServer)
 * saw it when it built the answer or event that carries it.
 */
package sfs2x.client.entities;

public final class User {
    private final int id;
    private final String name;
    private final int rating;
    private final int gamesPlayed;
    private final boolean online;
    private final boolean hasPhoto;

    public User(int id, String name, int rating, int gamesPlayed, boolean online, boolean hasPhoto) {
        this.id = id;
        this.name = name;
        this.rating = rating;
        this.gamesPlayed = gamesPlayed;
        this.online = online;
        this.hasPhoto = hasPhoto;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public int getRating() { return rating; }

    public int getGamesPlayed() { return gamesPlayed; }

    /** Connected and visible online (a player who turned "visible online" off shows as offline). */
    public boolean isOnline() { return online; }

    /** An uploaded photo that is not blocked can be fetched with the getPhoto command. */
    public boolean hasPhoto() { return hasPhoto; }

    @Override
    public String toString() { return name + "#" + id; }
}
