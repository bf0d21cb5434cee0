package app.session;

import sfs2x.client.entities.Room;

/**
 * The part of a card game that the session side fills in: who is seated, timers, chat and the
 * online flags. The defaults are those of an offline game: the player sits in seat 0, no seat is
 * empty, there is no move timer, no chat and no voice chat.
 */
public class CardGame {
    /** How far the game has got. Online matches may fix handsPerGame; offline it stays 0 (no limit). */
    public static class Progress {
        public int handNumber;
        public int handsPerGame;
    }

    public boolean online;
    /** An online game is being played (menus then offer the way back to it and hide the banner). */
    public boolean playing;
    public int playerCount = 4;
    public final Progress progress = new Progress();
    /** Online match of several games, and its winner (< 0 while there is none). */
    public boolean isMatch;
    public int winner = -1;
    /** Move timer in ms and the bonus in seconds, shown only when hasMoveTimer(). */
    public int timeLeft;
    public int bonusTime;
    /** Chat bubbles per seat and slot; chatTimers must be allocated whenever chatMessages is. */
    public String[][] chatMessages;
    public int[][] chatTimers;
    /** Emote per seat, shown while its timer (ms) is above 0. */
    public int[] emoteTimers = new int[4];
    public String[] emoteImages = new String[4];
    /** Online, the session says who sits where. */
    public GameSession session;

    /** Watching a game rather than playing seat 0. */
    public boolean isObserver() {
        return online && session.mySeat < 0;
    }

    public boolean isUnrated() {
        Room room = session.room;
        return !online || room == null || !room.getGroupId().equals("Rated_Games");
    }

    public boolean isSeatEmpty(int seat) {
        return online && session.seatUsers[seat] == 0;
    }

    /** Push to talk at an online table; the server passes clips of seated players only. */
    public boolean voiceChatEnabled() {
        return online && !isObserver();
    }

    public boolean hasMoveTimer() {
        return false;
    }

    public boolean showsTimeBonus() {
        return false;
    }

    /** True when the game clock cannot be stopped (real-time online play), so the table never pauses it. */
    public boolean isTimerRunning() {
        return online;
    }
}
