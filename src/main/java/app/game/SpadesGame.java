package app.game;

import com.karmangames.spades.MainActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.session.CardGame;

// Placeholder until the engine lands: compiles only.
public class SpadesGame extends CardGame {
    public static class Progress {
        public int handNumber;
        public int handsPerGame;
    }

    MainActivity activity;
    public int state, currentPlayer, leader, playerCount = 4, winner = -1, targetScore = 500;
    public int[][] hands = new int[4][0], passCards = {new int[0], new int[0], new int[0], new int[0]}, tricks;
    public int[] bids = new int[4], tricksTaken = new int[4], scores = new int[2], trickCards = {-1, -1, -1, -1}, emoteTimers;
    public boolean[] blindNil = new boolean[4];
    public String[] emoteImages;
    public String[][] chatMessages;
    public int[][] chatTimers;
    public boolean tapConsumed, isMatch, passAnimationDone, playing;
    public int timeLeft, bonusTime, pauseTime;
    public CardSettings rules;
    public Progress progress = new Progress();

    public SpadesGame(MainActivity activity) {
        this.activity = activity;
    }

    public static int[] specialCards(int variant) { return new int[0]; }
    public static int toCardId(int rank, int suit) { return suit * 13 + rank; }
    public static boolean isBidVariant(int variant) { return false; }
    public boolean voiceChatEnabled() { return false; }
    public boolean isUnrated() { return true; }
    public boolean canPlay(int handPos) { return false; }
    public void playCard(int handPos, boolean send) { }
    public void sendPass() { }
    public void onPassChanged() { }
    public boolean isTimerRunning() { return false; }
    public void pause() { }
    public void resume() { }
    public void undo() { }
    public boolean canUndo() { return false; }
    public void acceptPassedCards() { }
    public void sendBid() { }
    public void confirmBid() { }
    public boolean isBidAllowed(int bid) { return false; }
    public boolean isSeatEmpty(int seat) { return false; }
    public void continueAfterTakesRest() { }
    public void nextHand() { }
    public boolean cardStyle() { return false; }
    public int teamTricks(int team) { return 0; }
    public int bidScore(int team) { return 0; }
    public int bags(int team) { return 0; }
    public int bagPenalty() { return 0; }
    public int nilScore(int team) { return 0; }
    public int bagValue() { return 0; }
    public boolean isGameFinished() { return false; }
    public boolean hasBid(int seat) { return false; }
    public String playerName(int seat) { return ""; }
    public int suitOf(int card) { return card / 13; }
    public boolean isHandVisible() { return true; }
    public int effectiveBid(int seat) { return 0; }
    public boolean hasMoveTimer() { return false; }
    public boolean showsTimeBonus() { return false; }
    public boolean tick(int elapsedMs) { return false; }
    public String getWinLoseMessage() { return ""; }
    public boolean didWin() { return false; }
    public boolean canBidNil() { return false; }
    public void restart() { }
    public void sendPlayedCard() { }
    public void advanceTurn() { }
    public void assignBidDefault() { }
    public void startTurnTimer() { }
    public boolean isRoundActive() { return false; }
    public boolean isGameInProgress() { return false; }
    public void setupGame() { }
    public void loadState(DataInputStream in) throws IOException { }
    public void saveState(DataOutputStream out) throws IOException { }
}
