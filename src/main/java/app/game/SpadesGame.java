package app.game;

import android.content.Context;
import android.os.Vibrator;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import app.navigation.Action;
import app.session.CardGame;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;

/**
 * The offline Spades engine. Seat 0 is the player, seat 2 the partner, seats 1 and 3 the
 * opponents; team t is seats t and t + 2. GameFragment draws from the public fields and moves the
 * game on through the public methods, and tick() plays the computer seats at the speeds chosen in
 * the settings.
 *
 * States: 10 bidding with the own hand still hidden (blind nil on offer), 6 bidding, 4 choosing
 * cards to pass, 15 own pass sent, 9 passes flying, 5 cards received, 7 bidding again after the
 * pass, 1 waiting for a card, 2 a card was just played, 3 trick complete, 11 one seat takes the
 * rest, 8 hand summary, 12 game over, 0 no game. 13 and 14 belong to online games.
 */
public class SpadesGame extends CardGame {
    // Extra top trumps above the Ace of spades for each topTrumps option, highest first. The jokers
    // take the ids of the deuces of hearts (13) and clubs (26), which leave the deck.
    private static final int[][] SPECIAL_CARDS = {{}, {26, 13}, {26, 13, 39, 0}, {39, 0}, {26, 13, 0}, {0}};
    private static final int MODE_SUICIDE = 1;

    public final MainActivity activity;
    /** The rules in play: SaveManager.options offline. */
    public CardSettings rules;
    public int state;
    /** Whose turn it is; in state 2 the seat that just played, in 3 the trick winner. */
    public int currentPlayer;
    /** Seat that led the current trick. */
    public int leader;
    /** Hands by seat, each sorted by suit and then from the lowest card up. */
    public int[][] hands = {new int[0], new int[0], new int[0], new int[0]};
    /** Bids by seat; 0 until a seat bids. bids[0] also holds the own bid before it is confirmed. */
    public int[] bids = new int[4];
    public boolean[] blindNil = new boolean[4];
    /** Cards passed by each seat, -1 in free slots; passCards[0] holds the received cards in state 5. */
    public int[][] passCards = {{-1}, {-1}, {-1}, {-1}};
    /** The current trick by seat, -1 where no card is played yet. */
    public int[] trickCards = {-1, -1, -1, -1};
    /** Finished tricks of this hand: the cards of seats 0..3, then the winner. null before the first. */
    public int[][] tricks;
    public int[] tricksTaken = new int[4];
    /** Team scores, already including the last finished hand. */
    public int[] scores = new int[2];
    public int targetScore = 500;
    /** Milliseconds left of a pause between states; GameFragment freezes the trick while it runs. */
    public int pauseTime;
    /** Set by GameFragment when the last own pass card has landed. */
    public boolean passAnimationDone;
    /** A release already used elsewhere, which GameFragment swallows once. */
    public boolean tapConsumed;

    private int dealer;
    private boolean[] bidDone = new boolean[4];
    private boolean[] rebid = new boolean[4];
    private boolean spadesBroken;
    private boolean finished;
    // Figures of the last finished hand, per team, for the summary table.
    private int[] handBidScore = new int[2];
    private int[] handNilScore = new int[2];
    private int[] handBags = new int[2];
    // Wait before the next engine step; unlike pauseTime it lets the cards move.
    private int delay;
    private boolean paused;
    // The state seen by the last tick, to notice the UI's move from 4 to 15.
    private int seenState = -1;
    // Snapshots taken whenever seat 0 gets a decision in this hand; undoPending means the last one
    // is the decision still open.
    private final ArrayList<byte[]> undoStack = new ArrayList<>();
    private boolean undoPending;
    private boolean undoUsedInHand;
    // The rules the rule statistics were counted under.
    private byte[] ruleKey;
    private final Random random = new Random();

    public SpadesGame(MainActivity activity) {
        this.activity = activity;
        session = activity.session;
        rules = SaveManager.options != null ? SaveManager.options : new CardSettings();
    }

    // ---------------------------------------------------------------------------------------
    // Cards

    public static int[] specialCards(int variant) {
        return variant >= 0 && variant < SPECIAL_CARDS.length ? SPECIAL_CARDS[variant].clone() : new int[0];
    }

    public static int toCardId(int rank, int suit) {
        return suit * 13 + rank;
    }

    /** The option plays with the two jokers. */
    public static boolean hasJokers(int variant) {
        return variant == 1 || variant == 2 || variant == 4;
    }

    public boolean hasJokers() {
        return hasJokers(rules.topTrumps);
    }

    private int specialIndex(int card) {
        int variant = rules.topTrumps;
        if (variant < 0 || variant >= SPECIAL_CARDS.length) return -1;
        int[] special = SPECIAL_CARDS[variant];
        for (int i = 0; i < special.length; i++)
            if (special[i] == card) return i;
        return -1;
    }

    /** Suit 0 is spades; the extra top trumps count as spades. */
    public int suitOf(int card) {
        return specialIndex(card) >= 0 ? 0 : card / 13;
    }

    // Strength within a suit: side cards 0..12, spades 20..32 and top trumps 37..40, so one
    // ordering also ranks trumps above everything else.
    private int power(int card) {
        int special = specialIndex(card);
        if (special >= 0) return 40 - special;
        return card < 13 ? 20 + card : card % 13;
    }

    private int count(int[] hand, int suit) {
        int n = 0;
        for (int card : hand)
            if (suitOf(card) == suit) n++;
        return n;
    }

    private void sort(int[] hand) {
        // Suits in id order, which alternates colours, and the lowest card first in each.
        for (int i = 1; i < hand.length; i++)
            for (int j = i; j > 0 && sortKey(hand[j]) < sortKey(hand[j - 1]); j--) {
                int card = hand[j];
                hand[j] = hand[j - 1];
                hand[j - 1] = card;
            }
    }

    private int sortKey(int card) {
        return suitOf(card) * 100 + power(card);
    }

    // ---------------------------------------------------------------------------------------
    // Game and hands

    /** Starts a new offline game under SaveManager.options. */
    public void setupGame() {
        online = false;
        playing = false;
        rules = SaveManager.options;
        state = 0;
        scores[0] = scores[1] = 0;
        finished = false;
        progress.handNumber = 0;
        progress.handsPerGame = 0;
        dealer = random.nextInt(4);
        paused = false;
        recordGameStart();
        dealHand();
    }

    /** An online game at the session's table under the room's rules; the server deals. */
    public void setupOnlineGame(CardSettings roomRules) {
        clearGame();
        online = true;
        playing = true;
        rules = roomRules;
        scores[0] = scores[1] = 0;
        progress.handNumber = 0;
    }

    /** Plays again with the same seats; online the server deals the next game. */
    public void restart() {
        if (!online)
            setupGame();
    }

    public boolean isGameInProgress() {
        return state != 0 && !finished;
    }

    /** A started offline game that is not over, which counts as started in fresh statistics. */
    public boolean isRoundActive() {
        return !online && isGameInProgress();
    }

    public boolean isGameFinished() {
        return finished;
    }

    public boolean didWin() {
        return finished && scores[0] > scores[1];
    }

    public String getWinLoseMessage() {
        return String.format(activity.getString(didWin() ? R.string.YouWon : R.string.YouLost), scores[0], scores[1]);
    }

    public String playerName(int seat) {
        Room room = session.room;
        User user = online && room != null ? room.find(session.seatUsers[seat]) : null;
        return !online ? activity.saveManager.getPlayerName(seat) : user == null ? "" : user.getName();
    }

    private int firstBidder() {
        return (dealer + 1) % 4;
    }

    private void dealHand() {
        progress.handNumber++;
        targetScore = Math.max(1, rules.finalScore);
        dealer = (dealer + 1) % 4;
        int[] deck = new int[52];
        for (int i = 0; i < 52; i++) {
            int j = random.nextInt(i + 1);
            deck[i] = deck[j];
            deck[j] = i;
        }
        for (int seat = 0; seat < 4; seat++) {
            hands[seat] = Arrays.copyOfRange(deck, seat * 13, seat * 13 + 13);
            sort(hands[seat]);
        }
        Arrays.fill(bids, 0);
        Arrays.fill(bidDone, false);
        Arrays.fill(blindNil, false);
        Arrays.fill(rebid, false);
        Arrays.fill(tricksTaken, 0);
        Arrays.fill(trickCards, -1);
        tricks = null;
        passCards = new int[][]{{-1}, {-1}, {-1}, {-1}};
        spadesBroken = false;
        undoStack.clear();
        undoPending = false;
        undoUsedInHand = false;
        pauseTime = 0;
        leader = firstBidder();
        // With blind nil on offer the own cards stay hidden until seat 0 has decided.
        state = blindNilOffered(0) ? 10 : 6;
        giveBidTurn(firstBidder());
    }

    /** Leaves the hand summary: deals the next hand, or shows the end of the game. */
    public void nextHand() {
        if (state != 8) return;
        if (!finished) {
            dealHand();
            return;
        }
        state = 12;
        activity.dispatch(Action.DIALOG_GAME_OVER);
    }

    public boolean isHandVisible() {
        return state != 10;
    }

    // ---------------------------------------------------------------------------------------
    // Bidding

    public boolean hasBid(int seat) {
        return bidDone[seat];
    }

    private boolean isNil(int seat) {
        return bidDone[seat] && bids[seat] == 0;
    }

    /** The bid counted toward the team's contract: nothing before the seat bids, nothing for nil. */
    public int effectiveBid(int seat) {
        return bidDone[seat] && bids[seat] > 0 ? bids[seat] : 0;
    }

    private int teamBid(int team) {
        return effectiveBid(team) + effectiveBid(team + 2);
    }

    /** Whether seat 0 may make this bid now. */
    public boolean isBidAllowed(int bid) {
        return allowedBid(0, bid);
    }

    /** Nil is open to seat 0 under the rules and the bids so far. */
    public boolean canBidNil() {
        return nilAllowed(0);
    }

    private boolean allowedBid(int seat, int bid) {
        if (bid < 0 || bid > 13) return false;
        int mode = rules.gameMode, partner = (seat + 2) % 4;
        if (state == 7) {
            // After passing a bid may change but not turn into nil.
            if (bid == 0) return false;
        } else {
            if (mode == CardSettings.MODE_MIRRORS) return bid == count(hands[seat], 0);
            if (mode == CardSettings.MODE_WHIZ) return bid == 0 || bid == count(hands[seat], 0);
            if (bid == 0) return nilAllowed(seat);
        }
        boolean partnerBid = bidDone[partner] && !isNil(partner);
        // Suicide: one partner bids nil and the other at least 4.
        if (mode == MODE_SUICIDE) return !partnerBid && bid >= 4;
        return !rules.minimumBid || !bidDone[partner] || bid + effectiveBid(partner) >= 4;
    }

    private boolean nilAllowed(int seat) {
        if (!rules.allowsNil()) return false;
        int partner = (seat + 2) % 4;
        switch (rules.gameMode) {
            case CardSettings.MODE_MIRRORS:
                return count(hands[seat], 0) == 0;
            case CardSettings.MODE_WHIZ:
                return true;
            case MODE_SUICIDE:
                return !isNil(partner);
        }
        // A minimum team bid keeps nil only with "nil still available", and never for both
        // partners, since the other one has to make the minimum alone.
        return !rules.minimumBid || rules.nilBidAdjustsPartnersBid && !isNil(partner);
    }

    private boolean blindNilOffered(int seat) {
        return rules.blindNilBets != 0 && rules.gameMode != CardSettings.MODE_MIRRORS && nilAllowed(seat);
    }

    /** Puts a starting value into the own tentative bid: the current bid when bidding again, a
     * suggested bid for the slider, none for the buttons. */
    public void assignBidDefault() {
        if (currentPlayer != 0 || state != 7 && bidDone[0]) return;
        if (state == 7 && allowedBid(0, bids[0])) return;
        bids[0] = SaveManager.sliderBidding || state == 7 ? nearestAllowed(0, (int) Math.round(estimate(0))) : -1;
    }

    public void confirmBid() {
        if ((state == 6 || state == 7) && currentPlayer == 0 && allowedBid(0, bids[0])) advanceTurn();
    }

    /** Records the bid of the seat on turn and passes the turn on (also used after a blind nil). */
    public void advanceTurn() {
        int seat = currentPlayer, partner = (seat + 2) % 4;
        if (seat == 0) undoPending = false;
        if (state == 7) {
            rebid[seat] = false;
        } else {
            bidDone[seat] = true;
            // "Nil still available": the partner's earlier bid is raised to the minimum.
            if (isNil(seat) && rules.minimumBid && rules.gameMode == CardSettings.MODE_NORMAL
                    && bidDone[partner] && !isNil(partner) && bids[partner] < 4)
                bids[partner] = 4;
        }
        for (int i = 1; i <= 4; i++) {
            int next = (seat + i) % 4;
            if (state == 7 ? rebid[next] : !bidDone[next]) {
                giveBidTurn(next);
                return;
            }
        }
        if (state == 7) startTrick(firstBidder());
        else biddingDone();
    }

    private void giveBidTurn(int seat) {
        currentPlayer = seat;
        if (seat != 0) {
            delay = bidDelay();
            return;
        }
        // In state 10 the popup asks seat 0; if blind nil is no longer possible the cards show.
        if (state == 10 && blindNilOffered(0)) return;
        if (state == 10) state = 6;
        assignBidDefault();
        startTurnTimer();
    }

    private void biddingDone() {
        int[] count = {passCount(0), passCount(1)};
        if (count[0] == 0 && count[1] == 0) {
            startTrick(firstBidder());
            return;
        }
        // Rows of a team that doesn't pass stay empty but keep a length, since GameFragment reads
        // the last slot of passCards[0] in state 4.
        int longest = Math.max(count[0], count[1]);
        passCards = new int[4][];
        for (int seat = 0; seat < 4; seat++) {
            passCards[seat] = new int[count[seat % 2] > 0 ? count[seat % 2] : longest];
            Arrays.fill(passCards[seat], -1);
            if (seat != 0 && count[seat % 2] > 0) choosePass(seat);
        }
        state = 4;
        if (count[0] > 0) {
            currentPlayer = 0;
            startTurnTimer();
        } else {
            currentPlayer = firstBidder() % 2 == 1 ? firstBidder() : (firstBidder() + 1) % 4;
            delay = bidDelay();
        }
    }

    private int passCount(int team) {
        if (!isNil(team) && !isNil(team + 2)) return 0;
        int n = blindNil[team] || blindNil[team + 2] ? rules.cardsPassedOnBlindNil : rules.cardsPassed;
        return Math.max(0, Math.min(3, n));
    }

    // ---------------------------------------------------------------------------------------
    // Passing

    /** A card went back from the pass row into the own hand. */
    public void onPassChanged() {
        sort(hands[0]);
    }

    /** The received cards join the own hand. */
    public void acceptPassedCards() {
        if (state != 5) return;
        hands[0] = join(hands[0], passCards[0]);
        Arrays.fill(passCards[0], -1);
        afterPassing();
    }

    private void finishPassing() {
        int[][] given = passCards;
        passCards = new int[4][];
        for (int seat = 0; seat < 4; seat++) {
            passCards[seat] = new int[given[seat].length];
            Arrays.fill(passCards[seat], -1);
        }
        for (int seat = 0; seat < 4; seat++) {
            int receiver = (seat + 2) % 4;
            if (given[seat][0] < 0) continue;
            // The own cards stay in the pass row until the player taps them in.
            if (receiver == 0) passCards[0] = given[seat].clone();
            else hands[receiver] = join(hands[receiver], given[seat]);
        }
        if (passCards[0][0] >= 0) {
            state = 5;
            currentPlayer = 0;
        } else {
            afterPassing();
        }
    }

    private void afterPassing() {
        boolean any = false;
        // In mirrors and whiz the bid is tied to the spades held, so it stays as made.
        if (rules.adjustBidAfterPassing && rules.gameMode != CardSettings.MODE_MIRRORS
                && rules.gameMode != CardSettings.MODE_WHIZ)
            for (int seat = 0; seat < 4; seat++) {
                rebid[seat] = passCount(seat % 2) > 0 && !isNil(seat);
                any |= rebid[seat];
            }
        if (!any) {
            startTrick(firstBidder());
            return;
        }
        state = 7;
        for (int i = 0; i < 4; i++)
            if (rebid[(firstBidder() + i) % 4]) {
                giveBidTurn((firstBidder() + i) % 4);
                return;
            }
    }

    private int[] join(int[] hand, int[] cards) {
        int[] result = Arrays.copyOf(hand, hand.length + cards.length);
        int n = hand.length;
        for (int card : cards)
            if (card >= 0) result[n++] = card;
        result = Arrays.copyOf(result, n);
        sort(result);
        return result;
    }

    private int[] remove(int[] hand, int card) {
        int[] result = new int[hand.length - 1];
        int n = 0;
        for (int c : hand)
            if (c != card && n < result.length) result[n++] = c;
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Tricks

    /** Whether the own card at this hand position may be played now (or passed, in state 4). */
    public boolean canPlay(int handPos) {
        if (currentPlayer != 0 || hands[0] == null || handPos < 0 || handPos >= hands[0].length) return false;
        return state == 4 || state == 1 && isLegal(0, hands[0][handPos]);
    }

    /** Plays the own card at this hand position; send passes it to the session online. */
    public void playCard(int handPos, boolean send) {
        if (state != 1 || !canPlay(handPos)) return;
        undoPending = false;
        play(0, hands[0][handPos]);
        if (online && send) sendPlayedCard();
    }

    private boolean isLegal(int seat, int card) {
        int[] hand = hands[seat];
        if (trickCards[leader] < 0)
            return suitOf(card) != 0 || rules.leadingSpades == 1 || spadesBroken || count(hand, 0) == hand.length;
        int led = suitOf(trickCards[leader]);
        return suitOf(card) == led || count(hand, led) == 0;
    }

    private int[] legalCards(int seat) {
        int[] result = new int[hands[seat].length];
        int n = 0;
        for (int card : hands[seat])
            if (isLegal(seat, card)) result[n++] = card;
        return Arrays.copyOf(result, n);
    }

    private void place(int seat, int card) {
        hands[seat] = remove(hands[seat], card);
        trickCards[seat] = card;
        if (suitOf(card) == 0 && rules.spadesBreakable) spadesBroken = true;
    }

    private void play(int seat, int card) {
        place(seat, card);
        state = 2;
        currentPlayer = seat;
        delay = flightDelay();
    }

    private boolean beats(int card, int best) {
        return suitOf(card) == suitOf(best) ? power(card) > power(best) : suitOf(card) == 0;
    }

    private int winningSeat() {
        int best = leader;
        for (int i = 1; i < 4; i++) {
            int seat = (leader + i) % 4;
            if (trickCards[seat] >= 0 && beats(trickCards[seat], trickCards[best])) best = seat;
        }
        return best;
    }

    private void startTrick(int seat) {
        Arrays.fill(trickCards, -1);
        leader = seat;
        currentPlayer = seat;
        state = 1;
        if (rules.takeTheRest && takesRest(seat)) {
            state = 11;
            return;
        }
        if (seat == 0) startTurnTimer();
        else delay = thinkDelay();
    }

    private void collectTrick(int winner) {
        int[] trick = Arrays.copyOf(trickCards, 5);
        trick[4] = winner;
        tricks = tricks == null ? new int[][]{trick} : Arrays.copyOf(tricks, tricks.length + 1);
        tricks[tricks.length - 1] = trick;
        tricksTaken[winner]++;
    }

    // The leader provably takes every trick left when each of its side cards is the highest left
    // in its suit and it can draw the others' trumps with trumps nobody can beat.
    private boolean takesRest(int seat) {
        if (hands[seat].length < 2) return false;
        int[] top = {-1, -1, -1, -1};
        int otherTrumps = 0;
        for (int other = 0; other < 4; other++)
            if (other != seat) {
                for (int card : hands[other]) top[suitOf(card)] = Math.max(top[suitOf(card)], power(card));
                otherTrumps = Math.max(otherTrumps, count(hands[other], 0));
            }
        int winners = 0, trump = -1;
        for (int card : hands[seat]) {
            if (suitOf(card) != 0 && power(card) < top[suitOf(card)]) return false;
            if (suitOf(card) == 0 && power(card) > top[0]) winners++;
            if (suitOf(card) == 0 && (trump < 0 || power(card) > power(trump))) trump = card;
        }
        if (otherTrumps == 0) return true;
        boolean onlySpades = count(hands[seat], 0) == hands[seat].length;
        return winners >= otherTrumps && isLegal(seat, trump)
                && (rules.spadesBreakable || rules.leadingSpades == 1 || onlySpades);
    }

    /** Plays out the tricks that the seat in currentPlayer takes, then scores the hand. */
    public void continueAfterTakesRest() {
        if (state != 11) return;
        int seat = currentPlayer;
        while (hands[seat].length > 0) {
            Arrays.fill(trickCards, -1);
            leader = seat;
            boolean othersTrump = false;
            for (int other = 0; other < 4; other++)
                othersTrump |= other != seat && count(hands[other], 0) > 0;
            // Trumps first while the others hold some, then the side suits.
            place(seat, othersTrump ? highest(hands[seat], false) : highest(hands[seat], true));
            for (int i = 1; i < 4; i++)
                place((seat + i) % 4, lowest(legalCards((seat + i) % 4)));
            collectTrick(winningSeat());
        }
        endHand();
    }

    // ---------------------------------------------------------------------------------------
    // Scoring

    /** Tricks counting toward the team's contract; a nil bidder's tricks only with nilTricksCount. */
    public int teamTricks(int team) {
        int n = 0;
        for (int seat = team; seat < 4; seat += 2)
            if (!isNil(seat) || rules.nilTricksCount) n += tricksTaken[seat];
        return n;
    }

    public int bidScore(int team) {
        return handBidScore[team];
    }

    public int nilScore(int team) {
        return handNilScore[team];
    }

    public int bags(int team) {
        return handBags[team];
    }

    public int bagPenalty() {
        return rules.getBagsPenalty();
    }

    public int bagValue() {
        return rules.getBagsModifier();
    }

    private void endHand() {
        Arrays.fill(trickCards, -1);
        checkRuleStats();
        for (int team = 0; team < 2; team++) {
            int bid = teamBid(team), taken = teamTricks(team), bags = Math.max(0, taken - bid), nil = 0;
            int score = 0;
            if (bid > 0) {
                // Without bag overflow, more than bagsLimit bags also break the contract.
                boolean made = taken >= bid && (rules.allowBagsOverflow || bags <= rules.bagsLimit);
                score = made ? (rules.tenFor200 && bid >= 10 ? 20 : 10) * bid : -10 * bid;
            }
            for (int seat = team; seat < 4; seat += 2)
                if (isNil(seat)) {
                    if (!rules.nilTricksCount) bags += tricksTaken[seat];
                    nil += (tricksTaken[seat] == 0 ? 1 : -1) * (blindNil[seat] ? 2 : 1) * rules.nilScore;
                }
            // The ones digit of the score carries the bags, so a penalty falls due each time it
            // passes ten. GameFragment's summary reads the same figures back.
            int penalties = bags > 0 ? ((scores[team] % 10 + 10) % 10 + bags) / 10 : 0;
            handBidScore[team] = score;
            handNilScore[team] = nil;
            handBags[team] = bags;
            scores[team] += score + nil + bags * bagValue() + bagPenalty() * penalties;
        }
        boolean over = false;
        for (int team = 0; team < 2; team++)
            over |= scores[team] >= targetScore || scores[team] <= -targetScore;
        finished = over && scores[0] != scores[1];
        state = 8;
        undoStack.clear();
        undoPending = false;
        recordHand();
        if (finished) recordGameEnd();
    }

    // ---------------------------------------------------------------------------------------
    // Clock

    /** Advances the computer seats and the timed states; true when something visible changed. */
    public boolean tick(int elapsedMs) {
        if (paused || online || state == 0) return false;
        if (state == 15 && seenState != 15) {
            // The own pass was sent: the last card gets time to land before the exchange.
            undoPending = false;
            delay = flightDelay();
        }
        seenState = state;
        if (passAnimationDone) {
            passAnimationDone = false;
            if (state == 15) delay = 0;
        }
        if (pauseTime > 0) {
            pauseTime = Math.max(0, pauseTime - elapsedMs);
            return pauseTime == 0;
        }
        if (delay > 0) {
            delay -= elapsedMs;
            if (delay > 0) return false;
            delay = 0;
        }
        boolean changed = step();
        seenState = state;
        return changed;
    }

    private boolean step() {
        int seat = currentPlayer;
        switch (state) {
            case 6:
            case 7:
            case 10:
                if (seat == 0) return false;
                computerBid(seat);
                advanceTurn();
                return true;
            case 4:
                if (seat == 0) return false;
                // falls through: the computers' passes are chosen, so they fly at once
            case 15:
                state = 9;
                delay = flightDelay() * 2;
                return true;
            case 9:
                finishPassing();
                return true;
            case 1:
                if (seat == 0) return false;
                play(seat, chooseCard(seat));
                return true;
            case 2:
                if (count(trickCards) < 4) {
                    state = 1;
                    currentPlayer = (seat + 1) % 4;
                    if (currentPlayer == 0) startTurnTimer();
                    else delay = thinkDelay();
                } else {
                    state = 3;
                    currentPlayer = winningSeat();
                    // The full trick stays in place, then flies to the winner.
                    pauseTime = showDelay();
                    delay = flightDelay();
                }
                return true;
            case 3:
                collectTrick(seat);
                if (hands[seat].length == 0) endHand();
                else startTrick(seat);
                return true;
        }
        return false;
    }

    private int count(int[] cards) {
        int n = 0;
        for (int card : cards)
            if (card >= 0) n++;
        return n;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    private static int speed(int setting) {
        return 100 - Math.max(0, Math.min(100, setting));
    }

    // SaveManager.animationSpeed is the card speed the table animates with, so this is about the
    // time a card takes to cross half the screen.
    private int flightDelay() {
        return (speed(SaveManager.animationSpeed) * 10 + 1) * 3 / 2;
    }

    private int bidDelay() {
        return 150 + speed(SaveManager.biddingSpeed) * 15;
    }

    private int thinkDelay() {
        return 50 + speed(SaveManager.trickSpeed) * 6;
    }

    private int showDelay() {
        return 200 + speed(SaveManager.trickSpeed) * 10;
    }

    // ---------------------------------------------------------------------------------------
    // Undo

    /**
     * Seat 0's turn begins: the phone buzzes when the vibration setting is on, and offline this is
     * the point that undo returns to (online games start the move timer).
     */
    public void startTurnTimer() {
        if (SaveManager.vibrate)
            ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40);
        if (online) return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeGame(new DataOutputStream(bytes));
        } catch (IOException e) {
            return;
        }
        undoStack.add(bytes.toByteArray());
        undoPending = true;
    }

    public boolean canUndo() {
        if (online || state == 0 || state == 8 || state == 10 || state == 12 || state == 13 || state == 14)
            return false;
        return undoStack.size() > (undoPending ? 1 : 0);
    }

    /** Back to seat 0's last decision in this hand (to the one before, when that one is still open). */
    public void undo() {
        if (!canUndo()) return;
        if (undoPending) undoStack.remove(undoStack.size() - 1);
        try {
            readGame(new DataInputStream(new ByteArrayInputStream(undoStack.get(undoStack.size() - 1))));
        } catch (Exception e) {
            return;
        }
        undoPending = true;
        pauseTime = 0;
        delay = 0;
        seenState = state;
        recordUndo();
    }

    // ---------------------------------------------------------------------------------------
    // Online moves: the session sends them to the others at the table.

    public void sendBid() {
        session.send("gameMove", "bid", bids[0], "blindNil", blindNil[0]);
    }

    public void sendPass() {
        session.send("gameMove", "pass", passCards[0].clone());
    }

    /** The card just played (state 2); a blind nil chosen before the cards are seen is a bid. */
    public void sendPlayedCard() {
        if (state == 2)
            session.send("gameMove", "card", trickCards[0]);
        else
            sendBid();
    }

    // ---------------------------------------------------------------------------------------
    // Computer seats. Level 3 plays from its own hand and the trick on the table; level 4 also
    // remembers the played cards and the suits each seat is out of, and plays against an
    // opponent's nil; level 5 also tries to set the opponents' contract and bids more carefully.

    private int level() {
        return Math.max(3, Math.min(5, rules.opponentsLevel));
    }

    private void computerBid(int seat) {
        int partner = (seat + 2) % 4, level = level();
        double expected = estimate(seat);
        if (state == 7) {
            bids[seat] = nearestAllowed(seat, (int) Math.round(expected));
            return;
        }
        // Blind nil is a gamble taken only from far behind, and without looking at the cards.
        if (blindNilOffered(seat) && level >= 4 && !isNil(partner) && scores[seat % 2] <= scores[1 - seat % 2] - 200) {
            bids[seat] = 0;
            blindNil[seat] = true;
            return;
        }
        double limit = level >= 4 ? 2 : 1.5;
        // In suicide the first partner takes the nil unless its hand is plainly wrong for it.
        if (rules.gameMode == MODE_SUICIDE && !bidDone[partner]) limit = 4;
        if (nilAllowed(seat) && nilRisk(seat) < limit && expected < 2 && !isNil(partner)) {
            bids[seat] = 0;
            return;
        }
        int want = (int) Math.round(expected - (level >= 4 ? 0.2 : 0));
        if (level >= 5) {
            // Keeps the table's total near 13 tricks.
            int total = want;
            for (int other = 0; other < 4; other++) total += effectiveBid(other);
            if (total > 13) want--;
        }
        bids[seat] = nearestAllowed(seat, want);
    }

    // The allowed bid nearest to want, above it first since minimums only push bids up; nil only
    // when nothing else is allowed.
    private int nearestAllowed(int seat, int want) {
        want = Math.max(1, Math.min(13, want));
        for (int d = 0; d <= 13; d++) {
            if (allowedBid(seat, want + d)) return want + d;
            if (want - d >= 1 && allowedBid(seat, want - d)) return want - d;
        }
        return 0;
    }

    // Expected tricks of a hand: sure and guarded trumps, long trumps, side honours and ruffs.
    private double estimate(int seat) {
        int[] hand = hands[seat];
        int[] length = new int[4];
        for (int card : hand) length[suitOf(card)]++;
        double expected = 0;
        int sure = 0;
        for (int card : hand) {
            if (suitOf(card) != 0) continue;
            int missing = 0, mine = 0;
            for (int other = 0; other < 52; other++)
                if (suitOf(other) == 0 && power(other) > power(card)) {
                    if (contains(hand, other)) mine++;
                    else missing++;
                }
            // A trump wins when the lower trumps beside it outlast the higher ones still out.
            if (missing == 0) sure++;
            else if (missing < length[0] - mine) expected += 0.75;
        }
        expected += sure + Math.max(0, length[0] - 3 - sure) * 0.5;
        int spare = length[0] - sure;
        for (int suit = 1; suit < 4; suit++) {
            int n = length[suit];
            boolean ace = contains(hand, suit * 13 + 12), king = contains(hand, suit * 13 + 11);
            if (ace) expected += n <= 6 ? 1 : 0.5;
            if (king) expected += n >= 2 && n <= 5 ? (ace ? 0.9 : 0.6) : 0.2;
            if (contains(hand, suit * 13 + 10) && n >= 3 && n <= 4) expected += ace || king ? 0.5 : 0.25;
            if (spare > 0 && n <= 2) {
                expected += n == 0 ? 1 : n == 1 ? 0.6 : 0.3;
                spare--;
            }
        }
        return expected;
    }

    // How likely the hand is to take a trick it doesn't want: high or many spades, unguarded honours.
    private double nilRisk(int seat) {
        int[] length = new int[4];
        for (int card : hands[seat]) length[suitOf(card)]++;
        double risk = Math.max(0, length[0] - 3) * 1.5;
        for (int card : hands[seat]) {
            int rank = power(card) % 20, n = length[suitOf(card)];
            if (suitOf(card) == 0) risk += rank >= 9 ? 3 : rank >= 6 ? 1 : 0.3;
            else if (rank == 12) risk += n >= 5 ? 1 : 2.5;
            else if (rank == 11) risk += n >= 4 ? 0.5 : 1.5;
            else if (rank == 10) risk += n >= 3 ? 0.2 : 0.8;
            else if (rank == 9 && n <= 1) risk += 0.4;
        }
        return risk;
    }

    private static boolean contains(int[] cards, int card) {
        for (int c : cards)
            if (c == card) return true;
        return false;
    }

    // A nil bidder sheds its most dangerous cards; its partner sends low side cards.
    private void choosePass(int seat) {
        boolean nil = isNil(seat);
        for (int k = 0; k < passCards[seat].length; k++) {
            int pick = -1;
            for (int card : hands[seat])
                if (pick < 0 || (nil ? passValue(card, true) > passValue(pick, true) : passValue(card, false) < passValue(pick, false)))
                    pick = card;
            passCards[seat][k] = pick;
            hands[seat] = remove(hands[seat], pick);
        }
    }

    // Rank in suit, spades counted a little higher for the nil bidder and far higher for its partner.
    private int passValue(int card, boolean nil) {
        return power(card) % 20 + (suitOf(card) == 0 ? (nil ? 3 : 20) : 0);
    }

    private int chooseCard(int seat) {
        int[] legal = legalCards(seat);
        if (legal.length == 1) return legal[0];
        int level = level(), partner = (seat + 2) % 4, team = seat % 2;
        boolean memory = level >= 4;
        boolean[] unseen = unseen(seat, memory);
        boolean[][] voids = memory ? voids() : new boolean[4][4];
        boolean leading = trickCards[leader] < 0;
        int led = leading ? -1 : suitOf(trickCards[leader]);
        int winner = leading ? -1 : winningSeat();
        int after = 0;
        for (int other = 0; other < 4; other++)
            if (other != seat && trickCards[other] < 0) after++;
        if (nilAlive(seat)) return duck(legal, unseen, leading, after);
        if (nilAlive(partner)) {
            // Cover the partner: lead high, win over its card, or play high before it.
            if (leading) return highest(legal, true);
            if (trickCards[partner] < 0 || winner == partner) {
                int card = cheapestWinner(legal);
                if (card >= 0) return trickCards[partner] < 0 && suitOf(card) == led ? highest(legal, false) : card;
            }
        }
        int opponent = -1;
        for (int other = seat + 1; other < seat + 4; other += 2)
            if (nilAlive(other % 4)) opponent = other % 4;
        if (memory && opponent >= 0) {
            // Help the opponent's nil fail: stay under its card, or low before it.
            if (leading) {
                int best = -1;
                for (int card : legal)
                    if (!voids[opponent][suitOf(card)] && (best < 0 || power(card) < power(best))) best = card;
                if (best >= 0) return best;
            } else if (trickCards[opponent] < 0) {
                return lowest(legal);
            } else if (winner == opponent) {
                int card = highestLoser(legal);
                if (card >= 0) return card;
            }
        }
        int need = teamBid(team) - teamTricks(team), theirNeed = teamBid(1 - team) - teamTricks(1 - team);
        boolean wantTricks = need > 0 || level >= 5 && theirNeed > 0 && theirNeed >= hands[seat].length - 1;
        if (!wantTricks) return duck(legal, unseen, leading, after);
        if (leading) {
            int best = -1;
            for (int card : legal)
                if (suitOf(card) != 0 && higherUnseen(card, unseen) == 0 && !ruffThreat(seat, suitOf(card), voids)
                        && (best < 0 || power(card) > power(best)))
                    best = card;
            if (best >= 0) return best;
            int trump = highest(legal, false);
            if (suitOf(trump) == 0 && higherUnseen(trump, unseen) == 0) return trump;
            // Low from the shortest side suit, to trump it later.
            for (int card : legal)
                if (suitOf(card) != 0 && (best < 0 || count(hands[seat], suitOf(card)) < count(hands[seat], suitOf(best))
                        || suitOf(card) == suitOf(best) && power(card) < power(best)))
                    best = card;
            return best >= 0 ? best : lowest(legal);
        }
        if (winner == partner) {
            int card = trickCards[partner];
            if (after == 0 || higherUnseen(card, unseen) == 0 && (suitOf(card) == 0 || !ruffThreat(seat, suitOf(card), voids)))
                return lowest(legal);
        }
        int card = cheapestWinner(legal);
        if (card < 0) return lowest(legal);
        if (after == 0 || suitOf(card) != led) return card;
        // The cheapest card that is sure to hold, else second hand low and third hand to win.
        int sure = -1;
        for (int c : legal)
            if (power(c) >= power(card) && higherUnseen(c, unseen) == 0 && (sure < 0 || power(c) < power(sure))) sure = c;
        if (sure >= 0 && !ruffThreat(seat, led, voids)) return sure;
        return after == 2 ? lowest(legal) : card;
    }

    // Plays to lose the trick: the highest card that loses, or when leading the card with the most
    // higher cards still out.
    private int duck(int[] legal, boolean[] unseen, boolean leading, int after) {
        if (leading) {
            int best = -1, bestScore = 0;
            for (int card : legal) {
                int score = higherUnseen(card, unseen) * 20 - power(card) - (suitOf(card) == 0 ? 100 : 0);
                if (best < 0 || score > bestScore) {
                    best = card;
                    bestScore = score;
                }
            }
            return best;
        }
        int card = highestLoser(legal);
        if (card >= 0) return card;
        // Every card wins: the last seat sheds its highest, others hope to be overtaken.
        return after == 0 ? highest(legal, false) : lowest(legal);
    }

    private boolean nilAlive(int seat) {
        return isNil(seat) && tricksTaken[seat] == 0;
    }

    // Cards the other seats may still hold; without memory only the own hand and the table are known.
    private boolean[] unseen(int seat, boolean memory) {
        boolean[] unseen = new boolean[52];
        Arrays.fill(unseen, true);
        for (int card : hands[seat]) unseen[card] = false;
        for (int card : trickCards)
            if (card >= 0) unseen[card] = false;
        if (memory && tricks != null)
            for (int[] trick : tricks)
                for (int i = 0; i < 4; i++) unseen[trick[i]] = false;
        return unseen;
    }

    // Suits each seat has shown to be out of, from the tricks of this hand.
    private boolean[][] voids() {
        boolean[][] voids = new boolean[4][4];
        int lead = firstBidder();
        if (tricks != null)
            for (int[] trick : tricks) {
                markVoids(voids, trick, lead);
                lead = trick[4];
            }
        if (trickCards[leader] >= 0) markVoids(voids, trickCards, leader);
        return voids;
    }

    private void markVoids(boolean[][] voids, int[] trick, int lead) {
        int suit = suitOf(trick[lead]);
        for (int seat = 0; seat < 4; seat++)
            if (trick[seat] >= 0 && suitOf(trick[seat]) != suit) voids[seat][suit] = true;
    }

    // An opponent still to play is out of the suit and may hold a trump.
    private boolean ruffThreat(int seat, int suit, boolean[][] voids) {
        for (int other = seat + 1; other < seat + 4; other += 2)
            if (trickCards[other % 4] < 0 && voids[other % 4][suit] && !voids[other % 4][0]) return true;
        return false;
    }

    private int higherUnseen(int card, boolean[] unseen) {
        int n = 0;
        for (int other = 0; other < 52; other++)
            if (unseen[other] && suitOf(other) == suitOf(card) && power(other) > power(card)) n++;
        return n;
    }

    private int lowest(int[] cards) {
        int best = -1;
        for (int card : cards)
            if (best < 0 || power(card) < power(best)) best = card;
        return best;
    }

    // With sideFirst any side card comes before the trumps.
    private int highest(int[] cards, boolean sideFirst) {
        int best = -1;
        for (int card : cards)
            if (best < 0 || highKey(card, sideFirst) > highKey(best, sideFirst)) best = card;
        return best;
    }

    private int highKey(int card, boolean sideFirst) {
        return sideFirst && suitOf(card) != 0 ? 100 + power(card) : power(card);
    }

    private int cheapestWinner(int[] cards) {
        int best = -1, top = trickCards[winningSeat()];
        for (int card : cards)
            if (beats(card, top) && (best < 0 || power(card) < power(best))) best = card;
        return best;
    }

    private int highestLoser(int[] cards) {
        int best = -1, top = trickCards[winningSeat()];
        for (int card : cards)
            if (!beats(card, top) && (best < 0 || power(card) > power(best))) best = card;
        return best;
    }

    // ---------------------------------------------------------------------------------------
    // Statistics: offline games only, into the player, rule and overall figures.

    private GameSettings[] stats() {
        return new GameSettings[]{activity.playerStats, activity.ruleStats, activity.allStats};
    }

    // The rule statistics start afresh when the rules change; a game in progress then counts as
    // started there (GameSettings.initFields). Online games are counted nowhere, so their rules
    // leave the key alone.
    private void checkRuleStats() {
        if (online) return;
        byte[] key = rules.toBytes();
        key = Arrays.copyOf(key, key.length + 1);
        key[key.length - 1] = (byte) rules.opponentsLevel;
        if (ruleKey != null && !Arrays.equals(key, ruleKey)) activity.ruleStats.initFields(this);
        ruleKey = key;
    }

    private void recordGameStart() {
        checkRuleStats();
        for (GameSettings stats : stats()) stats.gamesStarted++;
    }

    private void recordHand() {
        if (online) return;
        for (GameSettings stats : stats()) {
            stats.handsPlayed++;
            for (int seat = 0; seat < 4; seat++) {
                if (isNil(seat)) {
                    // A blind nil is also a nil: the bid rates divide by the hands without one,
                    // and the nil value weighs a blind nil twice.
                    boolean made = tricksTaken[seat] == 0;
                    stats.nilBids[seat]++;
                    if (made) stats.nilsMade[seat]++;
                    if (blindNil[seat]) stats.blindNils[seat]++;
                    if (blindNil[seat] && made) stats.blindsMade[seat]++;
                } else {
                    stats.bidTotals[seat] += bids[seat];
                    stats.trickTotals[seat] += tricksTaken[seat];
                    // Made when the contract was; helped when the partner's tricks made up for it.
                    if (handBidScore[seat % 2] > 0) {
                        if (tricksTaken[seat] >= bids[seat]) stats.bidsMade[seat]++;
                        else stats.bidsHelped[seat]++;
                    }
                }
                stats.bagTotals[seat] += seatBags(seat);
            }
        }
    }

    // The team's bags shared by each partner's tricks over its own bid.
    private int seatBags(int seat) {
        int team = seat % 2, bags = handBags[team];
        int first = over(team), second = over(team + 2);
        int share = first + second == 0 ? 0 : bags * first / (first + second);
        return seat == team ? share : bags - share;
    }

    private int over(int seat) {
        return isNil(seat) ? tricksTaken[seat] : Math.max(0, tricksTaken[seat] - bids[seat]);
    }

    private void recordGameEnd() {
        if (online) return;
        int difference = scores[0] - scores[1];
        for (GameSettings stats : stats()) {
            stats.gamesFinished++;
            if (didWin()) stats.gamesWon++;
            stats.scoreDifference += difference;
            if (unset(stats.bestResult) || difference > stats.bestResult[0] - stats.bestResult[1])
                stats.bestResult = new int[]{scores[0], scores[1]};
            if (unset(stats.worstResult) || difference < stats.worstResult[0] - stats.worstResult[1])
                stats.worstResult = new int[]{scores[0], scores[1]};
        }
    }

    // 0 : 0 is how the statistics mark a result not yet recorded.
    private static boolean unset(int[] result) {
        return result == null || result.length < 2 || result[0] == 0 && result[1] == 0;
    }

    // Counted once per hand, as the statistics show it per hand played.
    private void recordUndo() {
        if (undoUsedInHand || online) return;
        undoUsedInHand = true;
        checkRuleStats();
        for (GameSettings stats : stats()) stats.undoUsed++;
    }

    // ---------------------------------------------------------------------------------------
    // Saving

    /** The game in progress; SaveManager writes it as the last block. */
    public void saveState(DataOutputStream out) throws IOException {
        writeGame(out);
        out.writeBoolean(undoUsedInHand);
        out.writeInt(ruleKey == null ? -1 : ruleKey.length);
        if (ruleKey != null) out.write(ruleKey);
    }

    /**
     * Reads what saveState wrote. Blocks of older versions (including the legacy bytes, version
     * 22) are skipped and no game is resumed; a damaged block costs only the game in progress,
     * never the settings SaveManager read before it.
     */
    public void loadState(DataInputStream in) throws IOException {
        clearGame();
        if (SaveManager.saveVersion < 89) return;
        try {
            readGame(in);
            undoUsedInHand = in.readBoolean();
            int length = in.readInt();
            ruleKey = length < 0 ? null : new byte[length];
            if (ruleKey != null) in.readFully(ruleKey);
        } catch (Exception e) {
            clearGame();
            return;
        }
        // The game-over dialog isn't restored: the summary shows again and its tap brings it back.
        if (state == 12) state = 8;
        delay = flightDelay();
    }

    private void clearGame() {
        online = false;
        state = 0;
        finished = false;
        currentPlayer = leader = 0;
        hands = new int[][]{new int[0], new int[0], new int[0], new int[0]};
        passCards = new int[][]{{-1}, {-1}, {-1}, {-1}};
        Arrays.fill(trickCards, -1);
        Arrays.fill(bidDone, false);
        tricks = null;
        undoStack.clear();
        undoPending = false;
        pauseTime = delay = 0;
        seenState = -1;
    }

    private void writeGame(DataOutputStream out) throws IOException {
        out.writeInt(online ? 0 : state);
        if (online || state == 0) return;
        out.writeInt(dealer);
        out.writeInt(leader);
        out.writeInt(currentPlayer);
        out.writeInt(progress.handNumber);
        out.writeInt(targetScore);
        out.writeBoolean(finished);
        out.writeBoolean(spadesBroken);
        for (int team = 0; team < 2; team++) {
            out.writeInt(scores[team]);
            out.writeInt(handBidScore[team]);
            out.writeInt(handNilScore[team]);
            out.writeInt(handBags[team]);
        }
        for (int seat = 0; seat < 4; seat++) {
            SaveManager.writeIntArray(out, hands[seat]);
            SaveManager.writeIntArray(out, passCards[seat]);
            out.writeInt(bids[seat]);
            out.writeInt(tricksTaken[seat]);
            out.writeInt(trickCards[seat]);
            out.writeBoolean(bidDone[seat]);
            out.writeBoolean(blindNil[seat]);
            out.writeBoolean(rebid[seat]);
        }
        out.writeInt(tricks == null ? 0 : tricks.length);
        if (tricks != null)
            for (int[] trick : tricks)
                for (int i = 0; i < 5; i++) out.writeInt(trick[i]);
    }

    private void readGame(DataInputStream in) throws Exception {
        int newState = in.readInt();
        if (newState < 0 || newState > 15) throw new IOException("state");
        state = newState;
        if (state == 0) return;
        dealer = seat(in.readInt());
        leader = seat(in.readInt());
        currentPlayer = seat(in.readInt());
        progress.handNumber = in.readInt();
        targetScore = Math.max(1, in.readInt());
        finished = in.readBoolean();
        spadesBroken = in.readBoolean();
        for (int team = 0; team < 2; team++) {
            scores[team] = in.readInt();
            handBidScore[team] = in.readInt();
            handNilScore[team] = in.readInt();
            handBags[team] = in.readInt();
        }
        int[][] newHands = new int[4][], newPass = new int[4][];
        for (int seat = 0; seat < 4; seat++) {
            newHands[seat] = cards(SaveManager.readIntArray(in), false);
            newPass[seat] = cards(SaveManager.readIntArray(in), true);
            bids[seat] = in.readInt();
            tricksTaken[seat] = in.readInt();
            trickCards[seat] = in.readInt();
            if (trickCards[seat] < -1 || trickCards[seat] > 51) throw new IOException("trick");
            bidDone[seat] = in.readBoolean();
            blindNil[seat] = in.readBoolean();
            rebid[seat] = in.readBoolean();
        }
        if (newPass[0].length == 0) throw new IOException("pass");
        hands = newHands;
        passCards = newPass;
        int count = in.readInt();
        if (count < 0 || count > 13) throw new IOException("tricks");
        tricks = count == 0 ? null : new int[count][5];
        for (int k = 0; k < count; k++)
            for (int i = 0; i < 5; i++) tricks[k][i] = in.readInt();
    }

    private static int seat(int seat) throws IOException {
        if (seat < 0 || seat > 3) throw new IOException("seat");
        return seat;
    }

    private static int[] cards(int[] cards, boolean free) throws IOException {
        if (cards == null || cards.length > 13) throw new IOException("cards");
        for (int card : cards)
            if (card < (free ? -1 : 0) || card > 51) throw new IOException("card");
        return cards;
    }
}
