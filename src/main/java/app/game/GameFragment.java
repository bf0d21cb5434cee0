package app.game;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.navigation.Action;
import app.navigation.BaseScreen;
import app.session.CardGame;
import app.session.GameSession;
import app.session.NameChangeState;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.CanvasDrawer;

/**
 * Game table screen. Each frame, update() handles the current touch, runs the timers and moves the
 * card sprites. drawBackground() paints the table from the shared game state.
 */
public class GameFragment extends BaseScreen implements LayoutOffsetProvider {

    public SpadesGame game;
    /**
     * Position in game.hands[0] of the card picked by the current press, -1 when none.
     */
    private int pendingCard;
    /**
     * Index into game.tricks shown in the trick viewer, -1 when closed.
     */
    public int trickViewIndex;
    public float scoreFraction;
    public boolean needsReset;
    // Each sprite: card, x, y, target x, target y, face up, playable, start x, start y.
    private int[][] sprites;
    private NinePatchDrawable seatBack;
    private NinePatchDrawable seatBackAlt;
    private NinePatchDrawable messageBox;
    private NinePatchDrawable bidBack;
    private NinePatchDrawable bidHighlight;
    private int seatLabelHeight;
    private int ownLabelHeight;
    private int messageFontSize;
    private int messageBoxHeight;
    private int bidFontSize;
    private int bidRowHeight;
    /**
     * Index where the own hand splits into two rows.
     */
    private int handSplit;
    private int margin;
    private boolean chatPending;
    private long chatTimeout;
    private long lastTouchTime;
    public float[] displayedScores = {0.0F, 0.0F};
    private boolean popupShown = false;
    /**
     * True while the keep-screen-on flag is not set.
     */
    private boolean keepScreenOnPending = true;

    private int chatButtonX() {
        return exitButtonX();
    }

    private int chatButtonY() {
        return exitButtonY() + statusHeight() + margin;
    }

    private void markActive() {
        // Offline only: a release refreshes the idle time and sets the keep-screen-on flag if it
        // isn't set.
        if (game != null && !game.online) {
            lastTouchTime = System.currentTimeMillis();
            if (keepScreenOnPending) {
                activity.dispatch(Action.SET_FLAG_KEEP_SCREEN_ON);
                keepScreenOnPending = false;
            }
        }
    }

    private boolean okBesidePassCards() {
        int step = cardWidth() / 10;
        int state = game.state;
        // States 4 and 15 only, when the row between the side panels holds the pass cards plus the
        // OK button, or the hand sits lower than the side panels.
        return (state == 4 || state == 15)
                && (seatX(3) - seatX(1) - panelWidth(1) > game.passCards[0].length * (cardWidth() + step) + buttonSize()
                || handBottomY() > seatY(1) + panelHeight(1));
    }

    private int passOkButtonX() {
        // The OK button follows the last pass card or is centered.
        return okBesidePassCards() ? cardX(game.passCards[0].length) : (screenWidth - buttonSize()) / 2;
    }

    private int cardX(int position) {
        int step = cardWidth() / 10;
        // Centers the pass row with the OK button's width included or not. Example: 1000 px, card
        // 100, 3 cards gives x 340, 450 and 560. With an 80 px button it gives 295, 405 and 515,
        // and the button at 625.
        return (screenWidth - game.passCards[0].length * (cardWidth() + step) + (okBesidePassCards() ? -buttonSize() : step)) / 2
                + position * (cardWidth() + step);
    }

    private int passOkButtonY() {
        int extra = cardHeight() - statusHeight();
        // Beside the cards the button is centered on them when they are taller, otherwise
        // bottom-aligned. Without that room it sits above the row.
        if (okBesidePassCards()) return handBottomY() + (extra > 0 ? extra / 2 : extra);
        return handBottomY() - statusHeight() - margin;
    }

    private int handBottomY() {
        return bottomLimit(false) - cardHeight() - margin;
    }

    private void removeSprite(int index) {
        // index must be within the array.
        int[][] newSprites = new int[sprites.length - 1][];
        System.arraycopy(sprites, 0, newSprites, 0, index);
        System.arraycopy(sprites, index + 1, newSprites,
                index, sprites.length - index - 1);
        sprites = newSprites;
        needsRedraw = true;
    }

    private int exitButtonX() {
        return screenWidth - buttonSize() - margin;
    }

    private int distance(int deltaX, int deltaY) {
        return (int)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    private int exitButtonY() {
        // Buttons drop below the system bar when the bar leaves no room for two of them.
        return activity.navigator.getAdRight() < screenWidth - buttonSize() * 2
                ? margin : activity.navigator.getAdBottom() + margin;
    }

    private void handleTouch() {
        if (!game.online) if (isUp) markActive();
        // Voice chat button
        if (game.online && (isDown || isUp) && hitTest(voiceButtonX(), voiceButtonY()) && game.voiceChatEnabled()) {
            // In rated games, voice chat is refused while a positive limit is set and the count
            // hasn't reached it.
            if (justPressed && !game.isUnrated()) {
                NameChangeState nameChange = activity.session.nameChange;
                int limit = nameChange.limit;
                if (limit > 0 && nameChange.count < limit) {
                    activity.dispatchText(Action.DIALOG_SHOW_TEXT,
                            String.format(activity.getString(R.string.CantChatInRated),
                                    activity.session.nameChange.limit,
                                    activity.session.nameChange.count));
                    return;
                }
            }
            // Without microphone permission, the press only asks for it. Recording needs a new
            // press after it is granted.
            if (justPressed) {
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                    return;
                }
                activity.sound.startVoice();
                // A new press cancels any pending stop.
                chatTimeout = 0;
            }
            // Stays true while the button is held. Each touch on it ends handling here.
            chatPending = true;
            return;
        }
        // After release, recording stops one second later. The zero check keeps later frames from
        // pushing the stop back.
        if (chatPending && (isUp || !isDown) && chatTimeout == 0)
            chatTimeout = System.currentTimeMillis() + 1000;
        // A release already used elsewhere is swallowed once.
        if (isUp && game.tapConsumed) {
            game.tapConsumed = false;
            return;
        }
        // Picking own cards works only on own turn, outside the trick viewer, in states 1 and 4.
        if (game.currentPlayer == 0 && !game.isObserver() && trickViewIndex < 0
                && (game.state == 1 || game.state == 4)
                && (justPressed || isDown || isUp) && sprites != null) {
            // Scans from the last sprite, which is drawn on top, so overlapping cards resolve to
            // the visible one. -1 means no card was hit.
            int index = sprites.length - 1;
            while (index >= 0) {
                if (touchX >= sprites[index][1] && touchX <
                        sprites[index][1] + cardWidth() && touchY >=
                        sprites[index][2] && touchY < sprites[index][2] +
                        cardHeight()) break;
                --index;
            }
            // A press picks the card. With tapToPlay, holding down re-picks as the finger moves.
            if (justPressed || SaveManager.tapToPlay && isDown) {
                if (index >= 0) {
                    int position = 0;
                    while (position < game.hands[0].length &&
                            game.hands[0][position] != sprites[index][0]) ++position;
                    // Only a playable card from the own hand can be picked. In state 4, nothing is
                    // picked once every pass slot is full.
                    if (position < game.hands[0].length && game.canPlay(position))
                        if (game.state == 4 && game.passCards[0][game.passCards[0].length - 1] >= 0)
                            pendingCard = -1;
                        else pendingCard = position;
                    else pendingCard = -1;
                } else pendingCard = -1;
            }
            if (isUp) {
                if (pendingCard >= 0) {
                    // The card is used when tapToPlay is on or it was dragged above the top of the
                    // hand.
                    if (SaveManager.tapToPlay || touchY < cardStartY(0)) {
                        if (game.currentPlayer == 0 && game.state == 1)
                            game.playCard(pendingCard, true);
                        // The card goes into the first free pass slot. Free slots are -1 and
                        // always follow the filled ones.
                        if (game.state == 4 && game.passCards[0][game.passCards[0].length - 1] < 0) {
                            int passPosition = 0;
                            while (game.passCards[0][passPosition] >= 0) ++passPosition;
                            game.passCards[0][passPosition] = game.hands[0][pendingCard];
                            game.hands[0] = BaseScreen.removeAt(game.hands[0], pendingCard);
                            // A one-card pass completes as soon as it is chosen.
                            if (game.passCards[0].length == 1) {
                                if (game.online) game.sendPass();
                                game.state = 15;
                            }
                        }
                    }
                    // Cleared after every release, since hand positions shift once a card leaves
                    // the hand.
                    pendingCard = -1;
                    return;
                }
                // Tapping a passed card returns it to the hand.
                if (game.state == 4 && index >= 0) {
                    // Uses the same lock as the sprite setup in onInit().
                    synchronized (game) {
                        int position = 0;
                        while (position < game.passCards[0].length &&
                                game.passCards[0][position] != sprites[index][0])
                            ++position;
                        if (position < game.passCards[0].length) {
                            game.hands[0] = BaseScreen.append(game.hands[0],
                                    game.passCards[0][position]);
                            // Closes the gap so filled slots stay in front and the last slot
                            // becomes -1. The full check and the free-slot search rely on this.
                            while (position < game.passCards[0].length - 1) {
                                game.passCards[0][position] = game.passCards[0][position + 1];
                                ++position;
                            }
                            game.passCards[0][game.passCards[0].length - 1] = -1;
                            game.onPassChanged();
                            return;
                        }
                    }
                }
            }
        }
        // The slider follows the finger on press and release. When no allowed bid is near, nothing
        // changes.
        if ((isDown || isUp) && game.currentPlayer == 0 && (game.state == 6
                || game.state == 7) && SaveManager.sliderBidding) {
            int bid = bidIndexAt();
            if (bid >= 0) game.bids[0] = bid;
        }
        // Buttons act on release. The first hit wins and ends handling, so the order matters where
        // positions can coincide.
        if (isUp) {
            pendingCard = -1;
            if (hitTest(exitButtonX(), exitButtonY())) {
                activity.sound.play(R.raw.click);
                activity.dispatch(game.online ? Action.DIALOG_LEAVE_GAME : Action.MENU);
                return;
            }
            // Opens the viewer on the last trick.
            if (game.tricks != null && hitTest(eyeButtonX(), eyeButtonY())) {
                if (!game.isTimerRunning()) game.pause();
                activity.sound.play(R.raw.click);
                trickViewIndex = game.tricks.length - 1;
                return;
            }
            if (canUndo() && hitTest(undoButtonX(), undoButtonY())) {
                activity.sound.play(R.raw.click);
                game.undo();
                return;
            }
            if (GameConstants.notAmazonStore && hitTest(shareButtonX(),
                    shareButtonY())) {
                activity.sound.play(R.raw.click);
                Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight,
                        Bitmap.Config.ARGB_8888);
                CanvasDrawer drawer = new CanvasDrawer(new
                        Canvas(bitmap), activity.renderer.paint);
                drawBackground(drawer);
                Fragment fragment = getFragmentManager().findFragmentByTag(
                        "POPUP");
                if (fragment != null && fragment.getView() != null) {
                    // The popup is drawn into the shared image at its on-screen position. A
                    // failure there still shares the table without it.
                    try {
                        int[] popupPosition = popupPosition(
                                fragment.getView().getWidth(), fragment.getView().getHeight());
                        drawer.translate(popupPosition[0], popupPosition[1]);
                        fragment.getView().draw(drawer.canvas);
                    } catch (Exception ignored) {
                    }
                }
                activity.navigator.postAction(Action.SHARE, bitmap);
                return;
            }
            if (game.online && hitTest(chatButtonX(), chatButtonY())) {
                activity.sound.play(R.raw.click);
                activity.dispatch(Action.CHAT);
                return;
            }
            // While viewing tricks, the arrows page and any other release closes the viewer and
            // resumes the timer. The back arrow is on the left in LTR and on the right in RTL.
            if (trickViewIndex >= 0) {
                activity.sound.play(R.raw.click);
                if (trickViewIndex > 0 && hitTest(trickLabelX(isLeftToRight()),
                        trickLabelY())) --trickViewIndex;
                else if (trickViewIndex < game.tricks.length - 1 && hitTest(trickLabelX(!isLeftToRight()), trickLabelY()))
                    ++trickViewIndex;
                else {
                    trickViewIndex = -1;
                    if (!game.isTimerRunning()) game.resume();
                }
                return;
            }
            if (game.state == 4 && game.currentPlayer == 0
                    && !game.isObserver() && game.passCards[0][game.passCards[0].length - 1] >= 0
                    && touchX >= passOkButtonX() && hitTest(passOkButtonX(), passOkButtonY())) {
                activity.sound.play(R.raw.click);
                if (game.online) game.sendPass();
                game.state = 15;
            }
            // In state 5 any tap accepts the passed cards.
            if (game.state == 5 && !game.isObserver()) {
                game.acceptPassedCards();
                return;
            }
            if (game.currentPlayer == 0 && !game.isObserver() &&
                    (game.state == 6 || game.state == 7)) {
                if (SaveManager.sliderBidding) {
                    if (hitTest(okButtonX(), okButtonY())) {
                        activity.sound.play(R.raw.click);
                        if (game.online) game.sendBid();
                        game.confirmBid();
                    }
                    // A release on the slider panel, with edge padding, stops here so seat taps
                    // below don't fire.
                    int panelX = bidPanelX(), y = bidPanelY();
                    if (touchX >= panelX - edgePadding && touchX <= panelX + bidPanelWidth() + edgePadding
                            && touchY >= y - bidRowHeight - edgePadding
                            && touchY <= y - bidRowHeight + bidPanelBottom() + edgePadding) {
                        return;
                    }
                } else {
                    int position = bidButtonAt();
                    if (position >= 0) {
                        // Index 14 is the OK button, which confirms the stored bid. Without the
                        // confirmation setting, a bid button confirms at once.
                        if (position != 14) {
                            if (game.isBidAllowed(position)) {
                                activity.sound.play(R.raw.click);
                                game.bids[0] = position;
                                if (!SaveManager.confirmBid) {
                                    if (game.online) game.sendBid();
                                    game.confirmBid();
                                }
                            }
                        } else if (game.isBidAllowed(game.bids[0])) {
                            activity.sound.play(R.raw.click);
                            if (game.online) game.sendBid();
                            game.confirmBid();
                        }
                    }
                }
            }
            if (game.online) {
                int i = 0;
                while (i < game.playerCount) {
                    // Skips own seat for a player, empty seats unless an unrated observer taps
                    // them, misses, and taps on the results panel in state 14.
                    if (i <= 0 && !game.isObserver()
                            || game.isSeatEmpty(i) && (!game.isUnrated() || !game.isObserver())
                            || touchX < seatX(i) || touchX >= seatX(i) + panelWidth(i)
                            || touchY < seatY(i) || touchY >= seatY(i) + panelHeight(i)
                            || game.state == 14 && touchY >= infoPanelY() - edgePadding
                            && touchX >= infoPanelX() - edgePadding
                            && touchX <= infoPanelX() + infoPanelWidth() + edgePadding
                            && touchY <= infoPanelY() + infoPanelHeight() + edgePadding) {
                        ++i;
                        continue;
                    }
                    activity.sound.play(R.raw.click);
                    // An unrated observer may take an empty seat. Any other seat tap opens that
                    // user's menu.
                    if (game.isUnrated() && game.isObserver() && game.isSeatEmpty(i))
                        activity.dispatch(Action.DIALOG_TAKE_SEAT, i);
                    else
                        activity.dispatch(Action.USER_MENU, activity.session.seatUsers[i]);
                    return;
                }
            }
            if (game.state == 11) {
                activity.sound.play(R.raw.click);
                game.continueAfterTakesRest();
                return;
            }
            if (game.state == 14) {
                activity.sound.play(R.raw.click);
                int position = 0;
                while (position < game.playerCount) {
                    if ((position != 0 || game.isObserver()) && !game.isSeatEmpty(position) &&
                            touchX >= seatTapX(position) && touchX < seatTapX(position)
                                    + panelWidth(position) && touchY >= seatRowY()
                            && touchY < seatRowY() + panelHeight(position)) {
                        activity.dispatch(Action.USER_MENU, activity.session.seatUsers[position]);
                        return;
                    }
                    ++position;
                }
                // A match still without a winner goes on only if every seat is filled. Observers
                // go to state 13, players to 12 with the game-over dialog. Otherwise the session
                // ends.
                if (game.isMatch && game.winner < 0) {
                    if (activity.session.players.getUserCount() == game.playerCount) {
                        if (game.isObserver()) {
                            game.state = 13;
                        } else {
                            game.state = 12;
                            activity.dispatch(Action.DIALOG_GAME_OVER);
                        }
                    } else {
                        activity.session.reset();
                        activity.dispatch(Action.ONLINE_MENU_AFTER_GAME);
                    }
                } else {
                    activity.session.reset();
                    activity.dispatch(Action.ONLINE_MENU_AFTER_GAME);
                }
            }
            if (game.state == 8) {
                activity.sound.play(R.raw.click);
                game.nextHand();
            }
        }
        // Back closes the trick viewer first and then acts by state, mostly like a tap. State 12
        // ignores it, and any state not listed leaves the game.
        if (backPressed) {
            if (trickViewIndex >= 0) {
                trickViewIndex = -1;
                if (!game.isTimerRunning()) game.resume();
                return;
            }
            switch (game.state) {
                case 14:
                    if (game.isMatch && game.winner < 0) {
                        if (activity.session.players.getUserCount() == game.playerCount) {
                            if (game.isObserver()) {
                                game.state = 13;
                                return;
                            }
                            game.state = 12;
                            activity.dispatch(Action.DIALOG_GAME_OVER);
                            return;
                        }
                    }
                    activity.session.reset();
                    activity.dispatch(Action.ONLINE_MENU_AFTER_GAME);
                    break;
                case 5:
                    if (!game.isObserver()) game.acceptPassedCards();
                    break;
                case 11:
                    game.continueAfterTakesRest();
                    break;
                case 8:
                    game.nextHand();
                    break;
                case 12:
                    break;
                default:
                    activity.dispatch(game.online ? Action.DIALOG_LEAVE_GAME : Action.MENU);
            }
        }
    }

    private int seatTapX(int seat) {
        // Gap between result seats: at most margin, at least 1. Example: width 1000, panel 200, 4
        // players, edgePadding 10, margin 8 gives min(8, 180/5) = 8 and a total of 824. In LTR
        // seat 0 is the leftmost at 88 and seat 3 is at 712. RTL reverses the order.
        int band = Math.max(1, Math.min(margin, (screenWidth - edgePadding * 2 -
                game.playerCount * panelWidth(1)) / (game.playerCount + 1)));
        int total = game.playerCount * panelWidth(1) + (game.playerCount - 1) * band;
        if (isLeftToRight())
            return (screenWidth - total) / 2 + seat * (panelWidth(1) + band);
        return (screenWidth + total) / 2 - seat * (panelWidth(1) + band) - panelWidth(1);
    }

    private void drawCard(CanvasDrawer drawer, int card, int x, int y) {
        drawCardInternal(drawer, card, x, y, true, true);
    }

    private int seatRowY() {
        return infoPanelY();
    }

    private void drawCardInternal(CanvasDrawer drawer, int card, int x, int y, boolean faceUp, boolean playable) {
        // A negative card marks an empty slot and draws nothing.
        if (card < 0) return;
        if (!faceUp) {
            drawImage(drawer, "cards_back", x, y, CanvasDrawer.TOP | CanvasDrawer.LEFT);
        } else {
            activity.renderer.drawCardWithShadow(drawer, card, x, y, SaveManager.deckStyle,
                    playable || !SaveManager.dimUnplayable, game.hasJokers());
        }
    }

    private int infoPanelHeight() {
        return super.panelHeight(1) + lineHeight(BaseScreen.maxTextSize) + margin;
    }

    private void drawHands(CanvasDrawer drawer) {
        int state = game.state;
        // Other hands are shown face up only in these states.
        if (state == 11 || state == 8 || state == 12 || state == 13 || state == 14 && game.winner < 0)
            for (int position = game.playerCount - 1;
                 position >= (!game.isObserver() ? 1 : 0); --position) {
                if (game.hands[position] == null) continue;
                int offset = margin;
                int midX = seatX(position) + panelWidth(position) / 2;
                int right = screenWidth - offset;
                int y = seatBottomY(position);
                // The left seat keeps to the left half of the screen and the right seat to the
                // right half.
                if (position == 1) right = screenWidth / 2 - offset;
                int left = offset;
                if (position == 3) left = screenWidth / 2 + offset;
                // A top hand low enough to reach the side panels is squeezed between them, and
                // kept left of the eye and undo buttons when level with them.
                if (position == 2 && cardHeight() + y >= seatY(1)) {
                    left = seatX(1) + panelWidth(1) + offset;
                    right = seatX(3) - offset;
                    if (y <= eyeButtonY() + statusHeight())
                        right = Math.min(right, Math.min(eyeButtonX(), undoButtonX()) - offset);
                }
                if (position == 0) {
                    left = seatX(1) + panelWidth(1) + offset;
                    right = seatX(3) - offset;
                }
                int spacing = cardStepWidth();
                int rows = 1;
                if (position % 2 != 0) {
                    // A side hand goes to two rows when it has more than 52/playerCount/2 cards (6
                    // with four players), doesn't fit its space, and 1.5 card heights fit above
                    // the table bottom. Example: 13 cards split 7 and 6.
                    if (game.hands[position].length > 52 / game.playerCount
                            / 2 && cardWidth() + game.hands[position].length * spacing >
                            right - left && cardHeight() * 3 / 2 + y < tableBottom())
                        rows = 2;
                }
                for (int row = 0; row < rows; ++row) {
                    int start = row == 0 ? 0 : (game.hands[position].length + 1) / 2;
                    int end = row == rows - 1 ? game.hands[position].length : (game.hands[position].length + 1) / 2;
                    // Spacing shrinks so the row fits between left and right. Math.max keeps a
                    // single card from dividing by zero.
                    spacing = Math.min(spacing, (right - left - cardWidth()) / Math.max(1, end - start - 1));
                    int totalWid = cardWidth() + (end - start - 1) * spacing;
                    int x = midX - totalWid / 2;
                    if (x < left) x = left;
                    if (x + totalWid > right) x = right - totalWid;
                    for (int index = start; index < end; ++index)
                        drawCard(drawer, game.hands[position][mirroredIndex(position, index)], x + (index - start) * spacing, y + (cardHeight() + margin) * row);
                }
            }
        if (sprites == null) return;
        for (int[] row : sprites)
            drawCardInternal(drawer, row[0], row[1],
                    row[2], row[5] != 0, row[6] != 0);
    }

    private int infoPanelWidth() {
        // Spans from the leftmost to the rightmost result seat, which are seats 3 and 0 in either
        // order depending on direction.
        return seatTapX(isLeftToRight() ? 3 : 0) + panelWidth(3) -
                seatTapX(!isLeftToRight() ? 3 : 0);
    }

    private void drawHandSummary(CanvasDrawer drawer) {
        int[][] values = new int[9][];
        for (int row = 0; row < 9; row++) values[row] = new int[2];
        for (int team = 0; team < 2; team++) {
            values[0][team] = game.bids[team] + game.bids[team + 2];
            values[1][team] = game.teamTricks(team);
            values[2][team] = game.bidScore(team);
            int bagTotal;
            if (game.bags(team) > 0) {
                values[4][team] = game.bags(team);
                int handBags = values[4][team];
                // Bags carried in from earlier hands are the last digit of the score before this
                // hand. The +10 and second %10 keep Java's remainder non-negative for negative
                // scores. Example: score 142 with 5 bags this hand gives 137, so 7 carried plus 5
                // makes 12, which is one completed ten. Score -23 with 2 bags gives (-5+10)%10 =
                // 5, plus 2 makes 7.
                bagTotal = ((game.scores[team] - handBags) % 10 + 10) % 10 + handBags;
                // Shows bagPenalty() for each completed ten of bags, as the hand score counts it.
                // With no bag penalty it shows 0.
                values[5][team] = bagTotal / 10 * game.bagPenalty();
            } else {
                bagTotal = 0;
            }
            values[3][team] = game.nilScore(team);
            int penalties = bagTotal / 10;
            // The hand score adds bagPenalty() for each completed ten.
            values[6][team] = values[2][team] + values[3][team] + values[4][team] * game.bagValue()
                    + game.bagPenalty() * penalties;
            // Score before this hand: the current score minus everything this hand added.
            values[7][team] = game.scores[team] - (values[2][team] + values[3][team]
                    + values[4][team] * game.bagValue() + penalties * game.bagPenalty());
            values[8][team] = game.scores[team];
        }
        // Nil, bags and penalty rows are shown only when someone has a value there
        int rowCount = 9;
        // Nil, bags and penalty rows drop out in pairs. The loop below fills exactly rowCount
        // rows.
        for (int row = 3; row <= 5; row++) {
            if (values[row][0] == 0 && values[row][1] == 0) rowCount--;
        }
        int[] labels = {R.string.Bid, R.string.Tricks, R.string.BidScore, R.string.NilScore,
                R.string.Bags, R.string.Penalty, R.string.HandScore, R.string.LastScore, R.string.Score};
        String[][] table = new String[rowCount][];
        int filled = 0;
        for (int row = 0; row < 9; row++) {
            if (row < 3 || row > 5 || values[row][0] != 0 || values[row][1] != 0) {
                table[filled] = new String[3];
                table[filled][0] = getString(labels[row]);
                for (int team = 0; team < 2; team++) {
                    int value = values[row][team];
                    // A plus sign marks positive bid, nil, penalty and hand scores. Bags and
                    // totals stay unsigned.
                    table[filled][team + 1] = String.format(
                            value > 0 && row >= 2 && row < 7 && row != 4 ? "%+d" : "%d", value);
                }
                filled++;
            }
        }
        int fontSize;
        // Shrinks the font until all rows fit between the system bar and the bottom, but not below
        // 3.
        for (fontSize = BaseScreen.maxTextSize; fontSize >= 3
                && lineHeight(fontSize) * filled > screenHeight - activity.navigator.getAdBottom(); fontSize--) {}
        int spacing = -1;
        int tableWidth = 0;
        int valueWidth = 0;
        int labelWidth = 0;
        while (fontSize >= 3 && spacing < 0) {
            valueWidth = 0;
            labelWidth = 0;
            for (int row = 0; row < rowCount; row++) {
                String[] line = table[row];
                labelWidth = Math.max(labelWidth, measureText(line[0], fontSize));
                for (int column = 1; column <= 2; column++) {
                    String text = line[column];
                    if (text != null) valueWidth = Math.max(valueWidth, measureText(text, fontSize));
                }
            }
            tableWidth = valueWidth * 2 + labelWidth;
            // Up to five margins between columns. A negative result means the table is too wide,
            // so the font shrinks again.
            spacing = Math.min(margin * 5, (screenWidth - tableWidth - edgePadding * 2) / 4);
            if (spacing < 0) fontSize--;
        }
        if (spacing < 0) spacing = 0;
        int boxWidth = tableWidth + spacing * 4;
        int hintSize = BaseScreen.smallTextSize;
        String[] hint;
        if (bagsHint() == null) {
            hint = new String[0];
        } else {
            hint = wrapText(bagsHint(), boxWidth, hintSize);
        }
        int rowHeight = lineHeight(fontSize);
        int tableHeight = filled * rowHeight + 6;
        int hintHeight = hint.length * lineHeight(hintSize);
        // The hint is dropped when it would push the box past the screen height.
        if (tableHeight + hintHeight > screenHeight - activity.navigator.getAdBottom()) {
            hint = new String[0];
            hintHeight = 0;
        }
        int y = (screenHeight - tableHeight - hintHeight + activity.navigator.getAdBottom()) / 2;
        int x = (screenWidth - boxWidth) / 2;
        drawBox(drawer, x, y, boxWidth, tableHeight + hintHeight);
        drawer.setColor(0);
        int separatorX;
        if (isLeftToRight()) {
            separatorX = x + labelWidth + spacing;
        } else {
            separatorX = x + boxWidth - (labelWidth + spacing);
        }
        int separatorTop = spacing / 2 + y;
        int separatorHeight = tableHeight - spacing;
        drawer.fillRect(separatorX, separatorTop, 1, separatorHeight);
        int secondSeparatorX;
        if (isLeftToRight()) {
            secondSeparatorX = x + labelWidth + valueWidth + spacing * 3;
        } else {
            secondSeparatorX = x + boxWidth - (labelWidth + valueWidth + spacing * 3);
        }
        drawer.fillRect(secondSeparatorX, separatorTop, 1, separatorHeight);
        for (int row = 0; row < filled; row++) {
            // Separator lines go before the bid score, the hand score and the total. The last
            // three rows are always present.
            if (row == 2 || row == filled - 1 || row == filled - 3) {
                drawer.setColor(0);
                y++;
                drawer.fillRect(x, y, boxWidth, 1);
                y++;
            }
            int columnX = x;
            for (int column = 0; column < 3; column++) {
                int textX = columnX + (isLeftToRight() ? column == 0 ? labelWidth : spacing + valueWidth
                        : column == 0 ? boxWidth - labelWidth : column == 1 ? -spacing : -valueWidth - spacing);
                String text = table[row][column];
                if (text != null && text.length() > 0) {
                    drawer.setColor(0);
                    if (table[row][column].charAt(0) == '+') {
                        drawer.setColor(24576);
                    }
                    if (table[row][column].charAt(0) == '-' && table[row][column].length() > 1) {
                        drawer.setColor(8388608);
                    }
                    BaseScreen.drawText(drawer, table[row][column], textX, y,
                            (!isLeftToRight() && column <= 0 ? CanvasDrawer.LEFT : CanvasDrawer.RIGHT) | CanvasDrawer.TOP, fontSize);
                }
                columnX = textX + (isLeftToRight() ? spacing : -spacing);
            }
            y += rowHeight;
        }
        drawer.setColor(8421504);
        for (int line = 0; line < hint.length; line++) {
            BaseScreen.drawText(drawer, hint[line], x + boxWidth / 2, lineHeight(hintSize) * line + y, CanvasDrawer.TOP | CanvasDrawer.HCENTER, hintSize);
        }
    }

    private int infoPanelX() {
        return (screenWidth - infoPanelWidth()) / 2;
    }

    private void drawTrickCounter(CanvasDrawer drawer) {
        if (trickViewIndex < 0) return;
        int size = BaseScreen.maxTextSize;
        String text = String.format(getString(R.string.TrickNumber), game.tricks.length,
                game.tricks.length);
        // The font is sized on the largest trick number, so the label doesn't change size between
        // tricks.
        while (size > 1 && measureText(text, size)
                + margin * 2 + buttonSize() * 2 > screenWidth) --size;
        int offsetY = Math.max(cardHeight() / 2,
                statusHeight() - lineHeight(size)) + margin / 2;
        int stepY = cardWidth() + margin;
        text = String.format(getString(R.string.TrickNumber), trickViewIndex + 1,
                game.tricks.length);
        int width = Math.max(screenWidth - trickLabelX(true) * 2, measureText(text, size));
        int rows = 1;
        // The box is sized for the longest winner line of any seat, so it keeps its size while
        // paging.
        for (int i = 0; i < 4; ++i) {
            String[] lines = wrapText(String.format(getString(i == 0 && !game.isObserver()
                            ? R.string.YouTake : R.string.CompTakes),
                    seatName(i, game.online)),
                    screenWidth - edgePadding * 2,
                    size);
            for (String line : lines) width = Math.max(width, measureText(line, size));
            rows = Math.max(rows, lines.length);
        }
        int height = offsetY * 2 + cardHeight() + (rows + 1) * lineHeight(size) + 1;
        int x = (screenWidth - width) / 2;
        int y = trickLabelY();
        drawBox(drawer, x, y, width, height);
        drawer.setColor(0);
        BaseScreen.drawText(drawer, text, screenWidth / 2, y, CanvasDrawer.TOP | CanvasDrawer.HCENTER, size);
        // Entry 4 of a trick is the seat that took it.
        String[] lines = wrapText(String.format(getString(game.tricks[trickViewIndex][4] == 0 &&
                        !game.isObserver() ? R.string.YouTake : R.string.CompTakes),
                seatName(game.tricks[trickViewIndex][4], game.online)),
                screenWidth - edgePadding * 2, size);
        for (int i = 0; i < lines.length; ++i)
            BaseScreen.drawText(drawer, lines[i], screenWidth /
                    2, y + height - (lines.length - i) * lineHeight(size),
                    CanvasDrawer.TOP | CanvasDrawer.HCENTER, size);
        if (trickViewIndex > 0) drawKey(drawer, isLeftToRight() ?
                "key_arrow_left" : "key_arrow_right", trickLabelX(isLeftToRight()), trickLabelY());
        if (trickViewIndex < game.tricks.length - 1)
            drawKey(drawer, isLeftToRight() ? "key_arrow_right" :
                    "key_arrow_left", trickLabelX(!isLeftToRight()), trickLabelY());
        y += lineHeight(size);
        // Pairs of x and y offsets per seat: 0 at the bottom, 1 on the left, 2 at the top, 3 on
        // the right.
        int[] positions = new int[]{0, offsetY * 2, -stepY, offsetY, 0, 0, stepY, offsetY};
        for (int i = 0; i < 4; ++i) {
            int card = game.tricks[trickViewIndex][i];
            drawCard(drawer, card, (screenWidth - cardWidth()) / 2 + positions[i * 2],
                    positions[i * 2 + 1] + y);
        }
    }

    private int infoPanelY() {
        return (screenHeight - infoPanelHeight()) / 2;
    }

    private void drawSeats(CanvasDrawer drawer) {
        Rect padding = new Rect();
        seatBack.getPadding(padding);
        int maxWidth = widthOf("place_green1") * 216 / 231 - padding.left - padding.right;
        int fontSize = BaseScreen.maxTextSize;
        String sampleText = String.format("%d/%d", 9, 9);
        // The font is sized so both "Nil" and a two-number "9/9" label fit the seat plate.
        while (fontSize > 1 && (measureText(getString(R.string.Nil), fontSize) > maxWidth
                || measureText(sampleText, fontSize) > maxWidth)) --fontSize;
        for (int position = 0; position < game.playerCount; ++position) {
            int x = seatX(position);
            int y = seatY(position);
            boolean show = position != 0 || game.isObserver();
            // In rated online games, seats hide once the game is over unless the player is muted.
            if (show && game.online && !game.isUnrated()) {
                show = (game.state != 14 && (game.state != 8
                        || !game.isGameFinished())) || activity.session.isMuted(position);
            }
            if (show) {
                drawSeat(drawer, position, x, y, game.online, position % 2 == 0);
                if (game.emoteTimers != null && game.emoteTimers[position] > 0)
                    drawImage(drawer, game.emoteImages[position], seatX(position) + panelWidth(position) - margin,
                            seatY(position) + margin, CanvasDrawer.TOP | CanvasDrawer.RIGHT);
            }
            // After bidding is done the label shows tricks taken over the bid. Until then it shows
            // the bid itself.
            String text = game.hasBid(position) &&
                    (game.state != 6 && game.state != 7 &&
                            game.state != 10 && game.state != 4 &&
                            game.state != 15 && game.state != 5 && game.state != 9)
                    ? String.format("%d/%d", game.tricksTaken[position],
                    game.bids[position]) : bidText(position);
            NinePatchDrawable patch = position == 0 && !game.isObserver()
                    || !show ? seatBackAlt : seatBack;
            patch.getPadding(padding);
            y += (position == 0 && !game.isObserver() ? 0
                    : heightOf("place_green1") + heightOf("ramka_avatar"))
                    + padding.top;
            x += panelWidth(position) / 2;
            Rect bounds = new Rect();
            activity.renderer.paint.setTextSize(fontSize);
            activity.renderer.paint.getTextBounds("X", 0, 1, bounds);
            int height = bounds.height();
            height = Math.max(patch.getMinimumHeight() - padding.top - padding.bottom, margin * 2 + height);
            int textSize = fontSize;
            while (textSize > 1 && measureText(text, textSize) > maxWidth) --textSize;
            int width = Math.max(measureText(text, textSize), (int)(widthOf("place_green1") * 0.6F));
            drawer.drawDrawable(patch, x - width / 2, y, width, height);
            drawer.setColor(0);
            BaseScreen.drawText(drawer, text, x, y + (height - bounds.height()) / 2 - (baselineOf(textSize) - bounds.height()), CanvasDrawer.TOP | CanvasDrawer.HCENTER, textSize);
        }
    }

    private void drawScores(CanvasDrawer drawer) {
        int height = infoPanelHeight();
        int y = infoPanelY();
        drawBox(drawer, infoPanelX(), y, infoPanelWidth(), height);
        int fontSize = BaseScreen.maxTextSize;
        if (game.online)
            for (int i = 0; i < game.playerCount; ++i)
                while (fontSize > 3 && measureText(game.playerName(i), fontSize) > panelWidth(1)) --fontSize;
        for (int i = 0; i < game.playerCount; ++i) {
            int x = seatTapX(i);
            drawSeat(drawer, i, x, y, game.online, i % 2 == 0);
            drawer.setColor(0);
            BaseScreen.drawText(drawer, game.online ?
                    game.playerName(i) : "--", panelWidth(1) / 2 + x,
                    super.panelHeight(1) + y + margin, CanvasDrawer.TOP | CanvasDrawer.HCENTER, fontSize);
        }
    }

    // Index at which the own hand is split into two rows, 0 for a single row.
    private int computeHandSplit() {
        SpadesGame current = game;
        int index = 1;
        if (current != null) {
            int[][] hands = current.hands;
            if (hands != null && hands[0] != null && (!current.online || !current.isObserver())) {
                int groups = 1;
                int[] hand;
                while (true) {
                    hand = game.hands[0];
                    if (index >= hand.length) {
                        break;
                    }
                    if (game.suitOf(hand[index]) != game.suitOf(game.hands[0][index - 1])) {
                        groups++;
                    }
                    index++;
                }
                // Splits only when one row is wider than the screen in the wide layout. Otherwise
                // it returns 0 and every card goes on the bottom row.
                if (handRowWidth(hand.length, groups) > screenWidth && isWideLayout()) {
                    if (!game.isHandVisible()) {
                        // A hidden hand has no suit groups to split at, so it is cut in half.
                        return game.hands[0].length / 2;
                    }
                    int best = -1;
                    int split = 0;
                    int groupsBefore = 0;
                    int bestWidth = 0;
                    while (true) {
                        int[] cards = game.hands[0];
                        if (split >= cards.length) {
                            break;
                        }
                        boolean groupStart = split <= 0
                                || game.suitOf(cards[handIndex(split)]) != game.suitOf(game.hands[0][handIndex(split - 1)]);
                        // Candidate splits are only at suit-group starts. The first one where both
                        // rows fit wins at once.
                        if (groupStart) {
                            if (handRowWidth(split, groupsBefore) <= screenWidth
                                    && handRowWidth(game.hands[0].length - split, groups - groupsBefore) <= screenWidth) {
                                break;
                            }
                            int widest = Math.max(handRowWidth(split, groupsBefore),
                                    handRowWidth(game.hands[0].length - split, groups - groupsBefore));
                            // Otherwise the split whose wider row is narrowest is kept as a
                            // fallback.
                            if (best < 0 || bestWidth > widest) {
                                best = split;
                                bestWidth = widest;
                            }
                            groupsBefore++;
                        }
                        split++;
                    }
                    int[] cards = game.hands[0];
                    if (split < cards.length) {
                        return split;
                    }
                    if (best >= 0) {
                        // The fallback is taken only if its wider row stays under 1.25 screen
                        // widths. Example: a 1000 px screen accepts up to 1249 px. Otherwise the
                        // hand is halved.
                        if (bestWidth < screenWidth * 1.25) {
                            return best;
                        }
                    }
                    return cards.length / 2;
                }
                return 0;
            }
        }
        // Returned when there is no game, no own hand, or an online observer.
        return 1;
    }

    private int seatBottomY(int seat) {
        // At least a third of the card stays on screen.
        return Math.min(seatY(seat) + panelHeight(seat) + margin, screenHeight - cardHeight() / 3);
    }

    private void drawBidBars(CanvasDrawer drawer) {
        int offset = margin;
        int border = BaseScreen.scaled(3, 320);
        int y = activity.navigator.getAdBottom() + offset;
        int x = Math.min(trickCardX(2), seatX(2));
        int height = heightOf(longCellColor(SaveManager.teamColor));
        int markerSize = BaseScreen.scaled(7, 320);
        int progressHeight = SaveManager.sliderBidding ? heightOf("cell_empty") + offset + heightOf("long_cell_empty") : height + markerSize;
        boolean horizontal = !isWideLayout() &&
                height * 2 + y + progressHeight + offset * 3 + border * 6 > seatY(1);
        int barWidth = horizontal ? (x - offset * 3) * 2 / 3 : x - offset * 2;
        int borders = border * 2;
        barWidth -= borders;
        if (SaveManager.sliderBidding) {
            int limited = Math.min(barWidth, widthOf("cell_empty") * 13 + border * 12);
            // Trims the row so the 12 gaps between the 13 cells are equal. Example: cell 40 and
            // limited 600 gives 80 % 12 = 8, so 592 and a cell step of (592-520)/12+40 = 46.
            barWidth = limited - (limited - widthOf("cell_empty") * 13) % 12;
        } else if (horizontal) barWidth = (x - offset * 3) / 2 - borders;
        int scoreWidth;
        if (horizontal) {
            scoreWidth = Math.min(barWidth, x - offset * 3 - barWidth - border * 4);
        } else {
            scoreWidth = barWidth;
        }
        int rest = x - barWidth;
        int left;
        if (horizontal) {
            left = (rest - scoreWidth - border * 4) / 3 + border;
        } else {
            left = rest / 2;
        }
        String text = String.format("%d", 1234567890);
        if (SaveManager.showBags && game.bagPenalty() != 0) text = text + "/";
        int fontSize = BaseScreen.maxTextSize;
        boolean done = false;
        while (!done) {
            drawer.paint.setTextSize(fontSize);
            Rect bounds = new Rect();
            drawer.paint.getTextBounds(text, 0, text.length(), bounds);
            // Shrinks the font until the tallest digits fit 90% of the counter image, but not
            // below 3.
            if (fontSize > 3 && bounds.height() >= heightOf("points_counter_green") * 9 / 10) {
                --fontSize;
                continue;
            }
            done = true;
        }
        for (int side = 0; side < 2; ++side) {
            // scoreFraction 0 puts this side's bar in the upper slot and 1 in the lower one. The
            // two sides use opposite fractions, so the bars swap places smoothly.
            int scoreY = (int) ((side == 0 ? scoreFraction : 1.0F - scoreFraction)
                    * (height + offset + borders)) + y + border;
            drawPanel(drawer, "bid_progress_back", left - border, scoreY -
                    border, scoreWidth + borders, height + borders);
            drawBar(drawer, "long_cell_empty", left, scoreY, scoreWidth);
            // Share of the target score, clamped to the bar, so negative or over-target scores
            // stay inside. Example: 250 of 500 on a 200 px bar fills 100 px.
            int filledWidth = Math.max(0, Math.min(scoreWidth, (int)(scoreWidth * displayedScores[side] / game.targetScore)));
            if (filledWidth > 0) {
                drawer.clipRect(left + (isLeftToRight() ?
                                0 : scoreWidth - filledWidth),
                        0, filledWidth, screenHeight);
                drawBar(drawer, ImageCache.pointsCounterName(side == 0 ? SaveManager.teamColor :
                        SaveManager.opponentColor), left, scoreY, scoreWidth);
            }
            drawer.resetClip();
            drawer.setColor(16773120);
            String s = String.format("%.0f", displayedScores[side]);
            if (SaveManager.showBags && game.bagPenalty() != 0)
                s += String.format(isLeftToRight() ? " / %d" : "/%d", (game.scores[side] % 10 + 10) % 10);
            // Early in the game a zero score shows a label in place of "0".
            if (displayedScores[side] == 0.0F &&
                    game.bagPenalty() != 0 && game.progress.handNumber < 3)
                s = getString(R.string.ScoreAndBags);
            int scoreFontSize = fontSize;
            while (scoreFontSize > 0 && measureText(s, scoreFontSize) > scoreWidth - 4) --scoreFontSize;
            if (isLeftToRight()) {
                BaseScreen.drawText(drawer, s, left + Math.min(filledWidth + 2, scoreWidth - measureText(s, scoreFontSize) - 3),
                        scoreY + height / 2, CanvasDrawer.VCENTER | CanvasDrawer.LEFT, scoreFontSize);
            } else {
                BaseScreen.drawText(drawer, s, left + scoreWidth - Math.min(filledWidth + 2, scoreWidth - measureText(s, scoreFontSize) - 3),
                        scoreY + height / 2, CanvasDrawer.VCENTER | CanvasDrawer.RIGHT, scoreFontSize);
            }
        }
        if (horizontal) {
            y += (height * 2 + borders + offset - progressHeight) / 2;
            left = (x - barWidth - scoreWidth - border * 4) * 2 / 3 + scoreWidth + border * 3;
        } else {
            y += (offset + height + borders) * 2 + border;
        }
        // leftTeam is the seat parity whose team fills from the left: 0 in LTR, 1 in RTL.
        int leftTeam = !isLeftToRight() ? 1 : 0;
        int rightTeam = 1 - leftTeam;
        int leftColor = leftTeam == 0 ? SaveManager.teamColor : SaveManager.opponentColor;
        int rightColor = rightTeam == 0 ? SaveManager.teamColor : SaveManager.opponentColor;
        if (SaveManager.sliderBidding) {
            drawPanel(drawer, "bid_progress_back", left - border, y - border,
                    barWidth + borders, progressHeight + borders);
            int cellStep = (barWidth - widthOf("cell_empty") * 13) / 12 + widthOf("cell_empty");
            for (int cell = 0; cell < 13; ++cell) {
                String bidKind = cell < game.effectiveBid(leftTeam) + game.effectiveBid(leftTeam + 2)
                        ? bidCellColor(leftColor)
                        : cell >= 13 - game.effectiveBid(rightTeam) - game.effectiveBid(rightTeam + 2)
                        ? bidCellColor(rightColor) : "cell_empty";
                boolean both = cell < game.effectiveBid(leftTeam) + game.effectiveBid(leftTeam + 2)
                        && cell >= 13 - game.effectiveBid(rightTeam) - game.effectiveBid(rightTeam + 2);
                if (both) drawer.clipRect(cell * cellStep + left, 0, widthOf("cell_empty") / 2, screenHeight);
                int cellX = left + cell * cellStep;
                drawImage(drawer, bidKind, cellX, y, CanvasDrawer.TOP | CanvasDrawer.LEFT);
                if (both) {
                    drawer.clipRect(widthOf("cell_empty") / 2 + cellX, 0,
                            widthOf("cell_empty"), screenHeight);
                    drawImage(drawer, bidCellColor(rightColor), cellX, y, CanvasDrawer.TOP | CanvasDrawer.LEFT);
                    drawer.resetClip();
                }
                String kind;
                if (cell < game.teamTricks(leftTeam)) {
                    kind = longCellColor(leftColor);
                } else if (cell < game.tricksTaken[leftTeam] + game.tricksTaken[leftTeam + 2]) {
                    kind = longCellLight(leftColor);
                } else if (cell >= 13 - game.teamTricks(rightTeam)) {
                    kind = longCellColor(rightColor);
                } else {
                    kind = cell >= 13 - game.tricksTaken[rightTeam] - game.tricksTaken[rightTeam + 2]
                            ? longCellLight(rightColor) : "long_cell_empty";
                }
                drawImage(drawer, kind, cellX, heightOf("cell_empty") + y + margin, CanvasDrawer.TOP | CanvasDrawer.LEFT);
            }
        } else {
            int barY = y + markerSize;
            drawPanel(drawer, "bid_progress_back", left - border, barY - border,
                    barWidth + borders, height + borders);
            drawBar(drawer, "long_cell_empty", left, barY, barWidth);
            int leftTaken = game.tricksTaken[leftTeam] + game.tricksTaken[leftTeam + 2];
            if (barWidth * leftTaken / 13 > 0 && leftTaken != game.teamTricks(leftTeam)) {
                drawer.clipRect(left, 0, barWidth * leftTaken / 13, screenHeight);
                drawBar(drawer, longCellLight(leftColor), left, barY, barWidth);
            }
            if (game.teamTricks(leftTeam) * barWidth / 13 > 0) {
                drawer.clipRect(left, 0, game.teamTricks(leftTeam) * barWidth / 13, screenHeight);
                drawBar(drawer, longCellColor(leftColor), left, barY, barWidth);
            }
            int rightTaken = game.tricksTaken[rightTeam] + game.tricksTaken[rightTeam + 2];
            if (rightTaken * barWidth / 13 > 0 && rightTaken != game.teamTricks(rightTeam)) {
                drawer.clipRect(left + barWidth - rightTaken * barWidth / 13, 0, rightTaken * barWidth / 13,
                        screenHeight);
                drawBar(drawer, longCellLight(rightColor), left, barY, barWidth);
            }
            if (game.teamTricks(rightTeam) * barWidth / 13 > 0) {
                drawer.clipRect(left + barWidth - game.teamTricks(rightTeam) * barWidth / 13, 0,
                        game.teamTricks(rightTeam) * barWidth / 13, screenHeight);
                drawBar(drawer, longCellColor(rightColor), left, barY, barWidth);
            }
            drawer.resetClip();
            drawer.setColor(16433676);
            for (int i = 1; i < 13; ++i)
                drawer.fillRect(barWidth * i / 13 + left, barY, 1, height);
            int ownBid;
            if (!game.hasBid(0)) {
                int state = game.state;
                // A tentative own bid shows on the bar only while confirming it on own turn, and
                // only if it is allowed.
                if (state != 6 && state != 7 || game.currentPlayer != 0 || !SaveManager.confirmBid) {
                    ownBid = 0;
                } else {
                    ownBid = 0;
                    if (game.isBidAllowed(game.bids[0])) {
                        ownBid = game.bids[0];
                    }
                }
            } else {
                ownBid = game.bids[0];
            }
            // Bid markers above the tricks bar
            for (int side = 0; side < 2; side++) {
                int bid;
                if (side == 0) {
                    bid = game.effectiveBid(2) + ownBid;
                } else {
                    bid = game.effectiveBid(3) + game.effectiveBid(1);
                }
                // The team on the right counts from the far end of the bar.
                if (side != leftTeam) {
                    bid = 13 - bid;
                }
                int markerX = barWidth * bid / 13 + left;
                // Indexed by the team color settings, so those must stay within 0..2.
                int[] colors = {2018317, 4421614, 16467235};
                drawer.setColor(side == 0 ? colors[SaveManager.teamColor] : colors[SaveManager.opponentColor]);
                // When all four bids total 13, both markers land on the same spot, so each draws
                // only its own half of the triangle.
                boolean full = side == 1
                        && game.effectiveBid(1) + ownBid + game.effectiveBid(2) + game.effectiveBid(3) == 13;
                int dx;
                if (full && rightTeam == 1) {
                    dx = 0;
                } else {
                    dx = -markerSize;
                }
                for (; dx <= (full && rightTeam == 0 ? 0 : markerSize); dx++) {
                    drawer.fillRect(markerX + dx, barY - markerSize - 1, 1, markerSize - Math.abs(dx));
                }
                drawer.setColor(0);
                int markerLeft = markerX - markerSize;
                int tipY = barY - markerSize;
                int baseY = tipY - 1;
                drawer.fillRect(markerLeft, baseY, markerSize * 2, 1);
                drawer.drawLine(markerLeft + 1, tipY, markerX + 1, barY);
                drawer.drawLine(markerX + markerSize + 1, baseY, markerX, barY);
            }
        }
    }

    private int shareButtonX() {
        if (!game.online) {
            // Offline, share takes the second spot in the top row when the eye sits below exit, or
            // the spot below exit otherwise.
            if (eyeButtonY() != exitButtonY()) {
                return screenWidth - (buttonSize() + margin) * 2;
            }
            return exitButtonX();
        }
        // Online, share goes in the top row when there is room right of the top panel, or else in
        // the third row under exit.
        if (screenWidth - seatX(2) - panelWidth(2) > seatY(3)) {
            return screenWidth - (buttonSize() + margin) * 3;
        }
        return screenWidth - buttonSize() - margin;
    }

    private void drawStatusMessage(CanvasDrawer drawer) {
        int fontSize = this.messageFontSize;
        int rowHeight = lineHeight(fontSize);
        int left;
        if (!game.isObserver()) {
            left = seatX(0) + panelWidth(0);
        } else {
            left = 0;
        }
        int right = screenWidth;
        if (game.hasMoveTimer()) {
            Rect padding = new Rect();
            messageBox.getPadding(padding);
            // Rounds up to whole seconds: 1 ms shows 1, 1000 shows 1, 1001 shows 2. A negative
            // value shows 0.
            String seconds = String.format("%d", Math.max(0, (game.timeLeft + 999) / 1000));
            String timer = game.bonusTime > 0 && game.showsTimeBonus()
                    ? seconds + String.format("+%d", game.bonusTime) : seconds;
            int width = margin * 2 + measureText(timer, fontSize);
            int half = width / 2;
            int centerX = screenWidth - margin - half - padding.right;
            int y = tableBottom() - margin - Math.max(padding.bottom + rowHeight, messageBox.getMinimumHeight() / 2);
            // The message area is limited by the width of a "15" sample rather than the live
            // value, so the message box doesn't shift as the digits change.
            right = screenWidth - margin * 4 - measureText(game.bonusTime > 0 && game.showsTimeBonus()
                    ? String.format("%d+%d", 15, game.bonusTime)
                    : String.format("%d", 15), fontSize) - padding.left - padding.right;
            drawer.drawDrawable(messageBox, centerX - half, y, width, rowHeight);
            drawer.setColor(0);
            BaseScreen.drawText(drawer, timer, centerX, y, CanvasDrawer.TOP | CanvasDrawer.HCENTER, fontSize);
        }
        int state = game.state;
        // Later checks override earlier ones. -1 means no message is drawn.
        int message = state != 4 && (state != 9 || game.currentPlayer == 0) ? -1
                : game.currentPlayer == 0 && !game.isObserver() ? R.string.ChooseCardsToPass
                : R.string.CompChoseCardsToPass;
        int resource = R.string.WaitingOtherPlayers;
        if (state == 15) {
            message = R.string.WaitingOtherPlayers;
        }
        if (state == 5) {
            message = R.string.CardsPassedToYou;
        }
        if (state == 1 || state == 2) {
            message = game.currentPlayer == 0 && !game.isObserver() ? R.string.YourTurn : R.string.CompTurn;
        }
        if (game.state == 3) {
            message = game.currentPlayer == 0 && !game.isObserver() ? R.string.YouTake : R.string.CompTakes;
        }
        state = game.state;
        if ((state == 6 || state == 7 || state == 10)
                && (SaveManager.sliderBidding || game.currentPlayer != 0 || game.isObserver())) {
            message = game.currentPlayer == 0 && !game.isObserver() ? R.string.YourBid : R.string.CompBids;
        }
        state = game.state;
        if (state == 8 || state == 14 || state == 11) {
            message = R.string.TapToContinue;
        }
        // In state 13 the message stays WaitingOtherPlayers whatever was chosen above.
        if (state != 13) {
            resource = message;
        }
        // Recording voice overrides every other message.
        if (chatPending) {
            resource = R.string.SpeakNow;
        }
        String text;
        if (game.online) {
            GameSession session = activity.session;
            if (!session.pingSuppressed) {
                int silence = (int) ((System.currentTimeMillis() - session.lastPingTime) / 1000L);
                // After 10 or more seconds without a ping, the silence time replaces the turn
                // message unless pings are suppressed.
                if (silence >= 10) {
                    text = String.format(getString(R.string.NoPing), silence);
                } else {
                    text = null;
                }
            } else {
                text = null;
            }
        } else {
            text = null;
        }
        if (text == null && resource >= 0) {
            text = String.format(getString(resource), seatName(game.currentPlayer, game.online));
        }
        if (text != null && text.length() != 0) {
            Rect padding = new Rect();
            messageBox.getPadding(padding);
            int extra = padding.left + padding.right + margin * 2;
            int centerX = screenWidth / 2;
            if (!hasMessageRoom()) {
                centerX = (screenWidth + trickCardX(0) + cardWidth()) / 2;
                int current = game.state;
                if (current == 1 || current == 2 || current == 3) {
                    left = trickCardX(0) + cardWidth();
                }
            }
            // Widest box that stays centered on centerX. If the text is wider, the box takes the
            // whole span and hugs the side nearer centerX.
            int maxWidth = Math.min(right - centerX, centerX - left) * 2 - extra;
            if (measureText(text, fontSize) > maxWidth) {
                maxWidth = right - left - extra;
                if (centerX < (left + right) / 2) {
                    centerX = left + extra / 2 + Math.min(maxWidth, measureText(text, fontSize)) / 2;
                } else {
                    centerX = right - extra / 2 - Math.min(maxWidth, measureText(text, fontSize)) / 2;
                }
            }
            String[] lines = wrapText(text, maxWidth, fontSize);
            // A wrapped message is dropped while own passed cards are shown in states 4, 5 and 15,
            // so it doesn't cover them.
            if (lines.length > 1) {
                int[] passed = game.passCards[0];
                if (passed != null && passed.length > 0 && passed[0] >= 0) {
                    int current = game.state;
                    if (current == 4 || current == 5 || current == 15) {
                        return;
                    }
                }
            }
            int y = tableBottom() - margin - Math.max(padding.bottom + lines.length * rowHeight,
                    (messageBox.getMinimumHeight() + lines.length * rowHeight) / 2);
            int width = Math.min(maxWidth, screenHeight) * 6 / 10;
            for (String line : lines) {
                width = Math.max(width, measureText(line, fontSize));
            }
            drawer.drawDrawable(messageBox, centerX - width / 2, y, width, lines.length * rowHeight);
            drawer.setColor(0);
            for (int i = 0; i < lines.length; i++) {
                BaseScreen.drawText(drawer, lines[i], centerX, i * rowHeight + y, CanvasDrawer.TOP | CanvasDrawer.HCENTER, fontSize);
            }
        }
    }

    private int shareButtonY() {
        if (!game.online) {
            if (eyeButtonY() != exitButtonY()) {
                return exitButtonY();
            }
            return exitButtonY() + statusHeight() + margin;
        }
        if (screenWidth - seatX(2) - panelWidth(2) > seatY(3)) {
            return margin;
        }
        return (buttonSize() + margin) * 2;
    }

    private void drawTakesTheRest(CanvasDrawer drawer) {
        int size = BaseScreen.maxTextSize;
        int player = game.currentPlayer;
        String[] lines = wrapText(String.format(getString(R.string.TakesTheRest), seatName(player, game.online && (player != 0 || game.isObserver()))),
                seatX(3) - seatX(1) - panelWidth(1) - edgePadding * 2, size);
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, measureText(line, size));
        }
        int rowHeight = lineHeight(size);
        int height = lines.length * rowHeight;
        int centered = seatY(1) + (panelHeight(1) - height) / 2;
        int offset = margin;
        // When a box centered on the side seats would cover the top hand, it goes just below that
        // hand instead, but not past the side panels' bottoms.
        int y = centered <= seatBottomY(2) + cardHeight() + edgePadding
                ? Math.min(seatBottomY(2) + cardHeight() + edgePadding + offset, seatBottomY(1) - height - edgePadding - offset)
                : centered;
        drawBox(drawer, (screenWidth - width) / 2, y, width, height);
        drawer.setColor(0);
        for (int i = 0; i < lines.length; i++) {
            BaseScreen.drawText(drawer, lines[i], screenWidth / 2, i * rowHeight + y, CanvasDrawer.TOP | CanvasDrawer.HCENTER, size);
        }
    }

    private int handRowWidth(int count, int groups) {
        if (count == 0) {
            return 0;
        }
        // One card is fully shown, each other card in a suit group shows a step, and each new
        // group adds a suit gap. Example: 13 cards in 4 suits, card 100, margin 4 gives 100 + 9*75
        // + 3*104 = 1087.
        return cardWidth() + (count - groups) * cardStepWidth() + (groups - 1) * suitGap();
    }

    private int suitGap() {
        // A full card width plus margin, so the last card of each suit group shows whole before
        // the next group.
        return cardWidth() + margin;
    }

    private int seatX(int seat) {
        int offset = margin;
        if (seat == 0) {
            if (game.isObserver()) {
                // An observer's seat 0 is centered only if two card rows, two panels and the
                // message box fit vertically. Otherwise it goes left of the bottom trick card.
                if (activity.navigator.getAdBottom() + cardHeight() * 2 + panelHeight(0) * 2 + messageBoxHeight + offset * 4 < screenHeight) {
                    return (screenWidth - panelWidth(seat)) / 2;
                }
                return trickCardX(0) - offset - panelWidth(0);
            }
            return offset;
        }
        if (seat == 2) {
            int x;
            // seatX(2) reads trickCardY(), which reads seatY(2). So seatY(2) must not depend on
            // seatX(2) or trickCardY(), or the calls recurse without end.
            if (trickCardY(seat) >= seatY(seat) + panelHeight(seat)) {
                x = (screenWidth - panelWidth(seat)) / 2;
            } else if (trickCardY(3) < seatY(seat) + panelHeight(seat)) {
                int needed = (screenWidth + cardWidth()) / 2 + offset + cardWidth() + panelWidth(2) + buttonSize() * 2;
                if (needed <= screenWidth) {
                    x = (screenWidth + cardWidth()) / 2 + cardWidth() + offset * 2;
                } else {
                    x = (screenWidth + cardWidth()) / 2 + offset;
                }
            } else {
                x = (screenWidth + cardWidth()) / 2 + offset;
            }
            // A top panel that starts above the system bar is pushed right of the bar.
            return seatY(seat) < activity.navigator.getAdBottom() ? Math.max(x, activity.navigator.getAdRight() + offset) : x;
        }
        if (seat == 1) {
            return offset;
        }
        return screenWidth - panelWidth(seat) - offset;
    }

    private int trickCardX(int seat) {
        int x = (screenWidth - cardWidth()) / 2;
        if (seat % 2 == 0) {
            return x;
        }
        return x + (seat == 1 ? -1 : 1) * (cardWidth() + margin);
    }

    private int seatY(int seat) {
        int offset = margin;
        if (seat == 2) {
            // Seat 2 sits at the very top only in the narrow layout, when the bar, its panel and
            // two buttons fit side by side.
            if (!isWideLayout() && activity.navigator.getAdRight() + offset + panelWidth(2) + buttonSize() * 2 < screenWidth) {
                return offset;
            }
            return activity.navigator.getAdBottom() + offset;
        }
        if (seat % 2 == 1) {
            // Side seats are centered on their trick card. Seat 3 also stays below the chat
            // button.
            int y = trickCardY(seat) + cardHeight() / 2 - panelHeight(seat) / 2;
            if (seat == 3) {
                y = Math.max(y, chatButtonY() + statusHeight() + offset);
            }
            // For a player, side seats are capped so they stay above the own panel.
            return !game.isObserver() ? Math.min(y, tableBottom() - panelHeight(0) - panelHeight(seat) - offset * 2) : y;
        }
        if (!game.isObserver()) {
            return tableBottom() - ownLabelHeight - offset;
        }
        return screenHeight - panelHeight(0) - margin - (isWideLayout() ? messageBoxHeight + margin : 0);
    }

    private int trickCardY(int seat) {
        int offset = margin;
        int bottom;
        if (!game.isObserver()) {
            // A player keeps one card row (two in the wide layout) and, when there is room, the
            // message box below the trick.
            bottom = screenHeight - (isWideLayout() ? 2 : 1) * (cardHeight() + margin)
                    - (hasMessageRoom() ? messageBoxHeight + margin : 0);
        } else {
            bottom = bottomLimit(true);
        }
        // center is the middle of the trick. shift is how far the top and bottom cards sit from
        // it, at most half a card plus margin. Example: height 1000, card 140, margin 4, bottom
        // 700 gives center 500 and shift 56. Seat 0's card is then at y 556, seat 2's at 304, and
        // the side seats' at 430.
        int center = Math.min(screenHeight / 2, bottom - cardHeight() - offset * 2);
        int shift = Math.min(cardHeight() / 2 + margin, bottom - cardHeight() - margin - center);
        // When the top trick card would overlap seat 2's panel and there is no room to set the
        // panel beside the cards, the trick center moves down below the panel.
        if (center - cardHeight() / 2 < seatY(2) + panelHeight(2) + margin
                && cardWidth() * 3 / 2 + margin * 2 + panelWidth(2) > screenWidth / 2 - buttonSize() * 2) {
            center = Math.min(seatY(2) + panelHeight(2) + margin + cardHeight() / 2, bottom - cardHeight() - margin * 2);
            shift = Math.min(cardHeight() / 2 + margin, bottom - cardHeight() - margin - center);
        }
        // If the top trick card would go under the system bar, the center goes midway between the
        // bar and the bottom limit.
        if (center - shift - cardHeight() < activity.navigator.getAdBottom()) {
            center = (activity.navigator.getAdBottom() + bottom) / 2;
            shift = Math.min(cardHeight() / 2 + margin, bottom - cardHeight() - margin - center);
        }
        int adjust;
        if (seat % 2 == 1) {
            adjust = cardHeight() / 2;
        } else {
            if (seat == 0) {
                return center + shift;
            }
            center -= shift;
            adjust = cardHeight();
        }
        return center - adjust;
    }

    private String bidText(int seat) {
        boolean visible = game.hasBid(seat);
        if (seat == 0) {
            // Own bid stays hidden during state 10 on own turn.
            if (game.currentPlayer == 0 && game.state == 10) {
                visible = false;
            }
        }
        int state = game.state;
        // On own bidding turn the slider always shows the tentative bid. Buttons show it only when
        // a confirmation step is on and the bid is allowed.
        if ((state == 6 || state == 7) && seat == 0 && game.currentPlayer == 0 && !game.isObserver()) {
            if (!SaveManager.sliderBidding) {
                if (SaveManager.confirmBid) {
                    if (game.isBidAllowed(game.bids[0])) {
                        visible = true;
                    }
                }
            } else {
                visible = true;
            }
        }
        String text;
        if (visible) {
            // A bid of 0 or less reads "Nil" only when the rules allow nil.
            text = game.bids[seat] <= 0 && game.rules.allowsNil() ? getString(R.string.Nil)
                    : String.format("%d", game.bids[seat]);
        } else {
            text = "";
        }
        return text;
    }

    private String longCellColor(int color) {
        // Any color other than 0 or 1 uses red.
        if (color == 0) {
            return "long_cell_green";
        }
        if (color == 1) {
            return "long_cell_blue";
        }
        return "long_cell_red";
    }

    private int undoButtonX() {
        return screenWidth - (buttonSize() + margin) * 2;
    }

    private int undoButtonY() {
        return exitButtonY() + statusHeight() + margin;
    }

    private int handCardX(int index) {
        int step = cardStepWidth();
        int gap = suitGap();
        int split = this.handSplit;
        int groupsBefore = 0;
        int[] hand = game.hands[0];
        int end;
        // Positions below handSplit form the upper row and the rest the bottom row. Each row is
        // laid out on its own.
        if (index >= split) {
            end = hand.length;
        } else {
            end = split;
        }
        int start = index < split ? 0 : split;
        int groups = 1;
        // A hidden hand is one group with no suit gaps.
        if (game.isHandVisible()) {
            for (int i = start + 1; i < end; i++) {
                if (game.suitOf(hand[handIndex(i)]) != game.suitOf(hand[handIndex(i - 1)])) {
                    groups++;
                    if (i <= index) {
                        groupsBefore++;
                    }
                }
            }
        }
        int free = screenWidth - cardWidth();
        int gapsWidth = (groups - 1) * gap;
        int steps = end - start - groups;
        // Spacing shrinks until the row fits the screen. Example: 13 cards in 4 suits, card 100,
        // margin 4 on 1000 px gives min(75, 588/9) = 65 and a row starting at x 1.
        int spacing = Math.min(step, (free - gapsWidth) / Math.max(1, steps));
        return (screenWidth - cardWidth() - steps * spacing - gapsWidth) / 2
                + (index - start - groupsBefore) * spacing + groupsBefore * gap;
    }

    private int cardStartY(int index) {
        // Positions below handSplit lie on the upper of two rows.
        return screenHeight - (index >= handSplit ? 1 : 2) * (cardHeight() + margin);
    }

    private void setSprite(int slot, int card, int x, int y, int targetX, int targetY, boolean faceUp, boolean playable) {
        int[] sprite = new int[9];
        sprite[0] = card;
        int step = 1;
        sprite[1] = x;
        sprite[2] = y;
        sprite[3] = targetX;
        sprite[4] = targetY;
        sprite[5] = faceUp ? 1 : 0;
        sprite[6] = playable ? 1 : 0;
        sprite[7] = x;
        sprite[8] = y;
        if (sprites != null) {
            int index = 0;
            // Sprites are matched by card value, so a card may own at most one sprite.
            while (index < sprites.length && sprites[index][0] != card) {
                index++;
            }
            if (index < sprites.length) {
                int[] existing = sprites[index];
                if (existing[3] == targetX && existing[4] == targetY) {
                    if (existing[6] != sprite[6] || existing[5] != sprite[5]) {
                        needsRedraw = true;
                    }
                    existing[6] = sprite[6];
                    existing[5] = sprite[5];
                } else {
                    // New target: restart the move from the current position
                    System.arraycopy(sprite, 3, existing, 3, 4);
                    existing[7] = existing[1];
                    existing[8] = existing[2];
                    needsRedraw = true;
                }
                if (slot >= sprites.length) {
                    slot = sprites.length - 1;
                }
                // Moves the existing sprite to the requested draw slot by shifting the sprites in
                // between one step. Example: [A,B,C,D] with D to slot 1 gives [A,D,B,C], and A to
                // slot 2 gives [B,C,A,D]. Later slots draw on top and are hit-tested first.
                if (slot >= 0 && slot != index) {
                    needsRedraw = true;
                    int[] moved = sprites[index];
                    if (index >= slot) {
                        step = -1;
                    }
                    while (index != slot) {
                        sprites[index] = sprites[index + step];
                        index += step;
                    }
                    sprites[slot] = moved;
                }
                return;
            }
        }
        needsRedraw = true;
        // A card with no sprite yet is inserted at the slot, or appended when the slot is out of
        // range.
        if (sprites == null) {
            slot = 0;
        } else if (slot < 0 || slot > sprites.length) {
            slot = sprites.length;
        }
        sprites = BaseScreen.insertAt(sprites, slot, sprite);
    }

    private void placeSprite(int slot, int card, int x, int y, boolean faceUp, boolean playable) {
        setSprite(slot, card, x, y, x, y, faceUp, playable);
    }

    private String bagsHint() {
        // Shown only in hint mode 1 with a negative bag penalty.
        return SaveManager.hintMode == 1 && game.bagPenalty() < 0 ? getString(R.string.BagsHint) : null;
    }

    private int trickLabelX(boolean left) {
        // The widest label uses the trick count of a full deal, 13 with four players.
        String text = String.format(getString(R.string.TrickNumber), 52 / game.playerCount, game.tricks.length);
        return (screenWidth + (left ? -1 : 1) * (Math.max(measureText(text, BaseScreen.maxTextSize), cardWidth()) + margin * 2)) / 2
                + (left ? -buttonSize() : 0);
    }

    private int trickLabelY() {
        int size = BaseScreen.maxTextSize;
        int height = (Math.max(cardHeight() / 2, statusHeight() - lineHeight(size)) + margin / 2) * 2
                + cardHeight() + lineHeight(size) * 2 + 1;
        return Math.max((screenHeight - height) / 2, activity.navigator.getAdBottom() + edgePadding + margin);
    }

    private String bigCellColor(int color) {
        if (color == 0) {
            return "big_cell_green";
        }
        if (color == 1) {
            return "big_cell_blue";
        }
        return "big_cell_red";
    }

    private boolean canUndo() {
        return game.canUndo();
    }

    private String bigCellLight(int color) {
        if (color == 0) {
            return "big_cell_green_light";
        }
        if (color == 1) {
            return "big_cell_blue_light";
        }
        return "big_cell_red_light";
    }

    private String bidCellColor(int color) {
        if (color == 0) {
            return "cell_green";
        }
        if (color == 1) {
            return "cell_blue";
        }
        return "cell_red";
    }

    private void computeMetrics() {
        Rect bounds = new Rect();
        margin = BaseScreen.scaled(2, 320);
        if (SaveManager.sliderBidding) {
            bidFontSize = BaseScreen.maxTextSize;
            while (bidFontSize > 1 && measureText("13", bidFontSize) > widthOf("big_cell_empty") - margin) {
                bidFontSize--;
            }
            activity.renderer.paint.setTextSize(bidFontSize);
            activity.renderer.paint.getTextBounds("0", 0, 1, bounds);
            bidRowHeight = bounds.height() + (int) activity.renderer.paint.descent();
        }
        Rect padding = new Rect();
        seatBack.getPadding(padding);
        activity.renderer.paint.setTextSize(BaseScreen.maxTextSize);
        activity.renderer.paint.getTextBounds("X", 0, 1, bounds);
        // The seat label is at least as tall as its plate, with room for the text, two margins and
        // the padding.
        seatLabelHeight = Math.max(seatBack.getMinimumHeight(), bounds.height() + margin * 2 + padding.top + padding.bottom);
        seatBackAlt.getPadding(padding);
        ownLabelHeight = Math.max(seatBackAlt.getMinimumHeight(), bounds.height() + margin * 2 + padding.top + padding.bottom);
        messageBox.getPadding(padding);
        messageFontSize = (int) getResources().getDimension(R.dimen.font);
        // The message box is at least as tall as its plate and holds one line plus padding.
        messageBoxHeight = Math.max(messageBox.getMinimumHeight(), padding.bottom + padding.top + lineHeight(messageFontSize));
        handSplit = computeHandSplit();
    }

    private int eyeButtonX() {
        // Offline, the eye moves under the exit button when two buttons beside the top panel
        // wouldn't fit.
        if (!game.online && screenWidth - buttonSize() * 2 - margin * 3 <= seatX(2) + panelWidth(2)) {
            return exitButtonX();
        }
        return screenWidth - (buttonSize() + margin) * 2;
    }

    private int eyeButtonY() {
        if (!game.online && screenWidth - buttonSize() * 2 - margin * 3 <= seatX(2) + panelWidth(2)) {
            return exitButtonY() + statusHeight() + margin;
        }
        return exitButtonY();
    }

    private void showSetPopupIfNeeded() {
        Action action;
        if (game.state == 10 && game.currentPlayer == 0 && !game.isObserver()) {
            action = Action.SET_POPUP;
        } else {
            action = null;
        }
        // The popup shows once per request until clearPopupShown() resets the flag.
        if (action != null && !isPopupShown()) {
            popupShown = true;
            activity.dispatch(action);
        }
    }

    private void updateSprites(int elapsed) {
        if (needsReset) {
            needsReset = false;
            sprites = null;
        }
        if (sprites != null) {
            // Drop sprites of cards that are no longer in the hand, passed or on the table
            for (int i = 0; i < sprites.length; i++) {
                int card = sprites[i][0];
                int position;
                if (game.hands[0] != null) {
                    position = 0;
                    while (position < game.hands[0].length && game.hands[0][position] != card) {
                        position++;
                    }
                } else {
                    position = 0;
                }
                int[] hand = game.hands[0];
                // A card not in the own hand keeps its sprite only while it sits in a pass slot
                // during states 4, 5 and 9, or on the table.
                if (hand == null || position >= hand.length) {
                    int state = game.state;
                    boolean inUse;
                    if (state != 4 && state != 5 && state != 9 || game.passCards == null) {
                        inUse = false;
                    } else {
                        inUse = false;
                        for (int player = 0; player < 4; player++) {
                            if (game.passCards[player] != null) {
                                for (int k = 0; k < game.passCards[player].length; k++) {
                                    if (card == game.passCards[player][k]) {
                                        inUse = true;
                                    }
                                }
                            }
                        }
                    }
                    if (!inUse) {
                        int player = 0;
                        while (player < game.playerCount && game.trickCards[player] != card) {
                            player++;
                        }
                        inUse = player < game.playerCount;
                    }
                    if (!inUse) {
                        removeSprite(i);
                        // Re-checks the same index, which now holds the next sprite.
                        i--;
                    }
                }
            }
        }
        if (game.hands[0] != null) {
            handSplit = computeHandSplit();
        }
        int trickOffset = trickCardY(1);
        // Directions per seat: 0 below, 1 left, 2 above, 3 right. The arrays hold four seats.
        int[] directionX = {0, -1, 0, 1};
        int[] directionY = {1, 0, -1, 0};
        int slot = 0;
        for (int i = 0; i < game.playerCount; i++) {
            // Starts from the leader, so later-played cards get later slots and draw on top.
            int player = (game.leader + i) % game.playerCount;
            if (game.trickCards[player] >= 0) {
                int x = trickCardX(player);
                int y = trickCardY(player);
                int startX;
                int startY;
                if (game.state == 2 && player == game.currentPlayer) {
                    // The card just played starts just beyond the screen edge on its player's
                    // side. Example: seat 1 on 1000 px with card 100 starts at x -100.
                    startX = (screenWidth - cardWidth()) / 2 + directionX[player] * (screenWidth + cardWidth()) / 2;
                    startY = directionY[player] * trickOffset + trickOffset;
                } else {
                    startX = x;
                    startY = y;
                }
                // In state 3 all trick cards fly off past the side of the seat that took the
                // trick.
                if (game.state == 3) {
                    x = (screenWidth - cardWidth()) / 2 + directionX[game.currentPlayer] * (screenWidth + cardWidth()) / 2;
                    y = directionY[game.currentPlayer] * Math.max(screenHeight - trickOffset, cardHeight() + trickOffset) + trickOffset;
                }
                setSprite(slot, game.trickCards[player], startX, startY, x, y, true, true);
                slot++;
            }
        }
        int state = game.state;
        if ((state == 4 || state == 15 || state == 5 || state == 9) && game.passCards != null) {
            for (int player = 0; player < 4; player++) {
                if (game.passCards[player] != null) {
                    for (int k = 0; k < game.passCards[player].length; k++) {
                        if (game.passCards[player][k] >= 0) {
                            int x = cardX(k);
                            int y = handBottomY();
                            int current = game.state;
                            // Own passed cards are face up, except in state 15.
                            if ((current == 4 || current == 5 || current == 15) && player == 0 && !game.isObserver()) {
                                placeSprite(slot, game.passCards[player][k], x, y, game.state != 15, true);
                                slot++;
                            }
                            if (game.state == 9) {
                                int count = game.passCards[player].length;
                                int targetX;
                                int targetY;
                                // Cards passed from seat 2 land in the own pass row unless
                                // watching. Other passes fly off toward the seat across from the
                                // passer.
                                if (player == 2 && !game.isObserver()) {
                                    targetX = x;
                                    targetY = y;
                                } else {
                                    int base = (screenWidth - cardWidth()) / 2;
                                    int receiver = player + 2;
                                    int direction = directionX[receiver % game.playerCount];
                                    int span = screenWidth + cardWidth();
                                    int last = count - 1;
                                    // Fan of half-card steps centered on the off-screen point.
                                    // Example: 3 cards of 100 on 1000 px going left land at -200,
                                    // -150 and -100.
                                    targetX = base + direction * (span + cardWidth() * last / 2) / 2 + cardWidth() * k / 2 - last * cardWidth() / 4;
                                    targetY = directionY[receiver % game.playerCount] * Math.max(cardHeight() + trickOffset, screenHeight - trickOffset) + trickOffset;
                                }
                                if (player != 0 || game.isObserver()) {
                                    int base = (screenWidth - cardWidth()) / 2;
                                    int direction = directionX[player];
                                    int span = screenWidth + cardWidth();
                                    // count becomes the last index, so the start fan uses the same
                                    // centering as the target.
                                    count--;
                                    x = base + direction * (span + cardWidth() * count / 2) / 2 + k * cardWidth() / 2 - count * cardWidth() / 4;
                                    y = directionY[player] * Math.max(cardHeight() + trickOffset, screenHeight - trickOffset) + trickOffset;
                                }
                                setSprite(slot, game.passCards[player][k], x, y, targetX, targetY, false, true);
                                slot++;
                            }
                        }
                    }
                }
            }
        }
        handSplit = computeHandSplit();
        if (!game.isObserver() && game.hands[0] != null) {
            for (int i = 0; i < game.hands[0].length; i++) {
                // The picked card is left out here and added last, so it draws over the hand.
                if (pendingCard != handIndex(i)) {
                    boolean playable = game.currentPlayer != 0 || game.state != 1 || game.canPlay(handIndex(i));
                    placeSprite(slot, game.hands[0][handIndex(i)], handCardX(i), cardStartY(i), game.isHandVisible(), playable);
                    slot++;
                }
            }
        }
        if (!game.isObserver()) {
            int selected = pendingCard;
            if (selected >= 0) {
                int[] hand = game.hands[0];
                if (hand != null && selected < hand.length) {
                    // With tapToPlay the card is lifted a quarter card above its place. Otherwise
                    // it hangs centered under the finger.
                    int x = SaveManager.tapToPlay ? handCardX(handIndex(selected)) : touchX - cardWidth() / 2;
                    int y = SaveManager.tapToPlay
                            ? Math.max(cardStartY(handIndex(pendingCard)) - cardHeight() / 4, touchY - cardHeight() * 3 / 4)
                            : touchY - cardHeight();
                    placeSprite(slot, game.hands[0][pendingCard], x, y, true, true);
                }
            }
        }
        if (elapsed > 0) {
            animateSprites(elapsed);
        }
    }

    private int voiceButtonX() {
        return chatButtonX() - buttonSize() - margin;
    }

    private int spacing() {
        return margin;
    }

    private int voiceButtonY() {
        return chatButtonY();
    }

    private int cardHeight() {
        return activity.renderer.getCardHeight();
    }

    private void animateSprites(int elapsed) {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                int[] sprite = sprites[i];
                int x = sprite[1];
                int targetX = sprite[3];
                if (x != targetX || sprite[2] != sprite[4]) {
                    int remaining = distance(x - targetX, sprite[2] - sprite[4]);
                    int total = distance(sprites[i][7] - sprites[i][3], sprites[i][8] - sprites[i][4]);
                    // Each frame moves a fixed share of the screen. Example: on 1920x1080 with
                    // animationSpeed 50 the divisor is 501, so a 16 ms frame moves 960*16/501 = 30
                    // px. At animationSpeed 100 the divisor is 1 and the card jumps almost at
                    // once. The move is never less than 1 px, so every sprite reaches its target.
                    int left = Math.max(remaining
                            - Math.max(1, Math.max(screenWidth, screenHeight) / 2 * elapsed / ((100 - SaveManager.animationSpeed) * 10 + 1)), 0);
                    // The position is recomputed from the start point, not stepped, so the card
                    // keeps a straight path from (7,8) to (3,4). Example: total 500, left 470 puts
                    // the card 94% of the way back toward the start, that is 6% along. total is
                    // non-zero whenever the card is away from its target, because every retarget
                    // resets the start to the current position.
                    sprite[1] = sprite[3] + (sprite[7] - sprite[3]) * left / total;
                    sprite[2] = sprite[4] + left * (sprite[8] - sprite[4]) / total;
                }
            }
        }
    }

    private int cardWidth() {
        return activity.renderer.getCardWidth();
    }

    /**
     * Moves current toward target by step without overshooting, and asks for a redraw until it
     * gets there.
     */
    private float approach(float current, int target, float step) {
        float goal = target;
        if (current != goal) {
            needsRedraw = true;
        }
        if (current < goal) {
            return Math.min(current + step, goal);
        }
        return Math.max(current - step, goal);
    }

    private int mirroredIndex(int player, int index) {
        return SaveManager.reverseHand ? game.hands[player].length - 1 - index : index;
    }

    private int handIndex(int index) {
        return SaveManager.reverseHand ? game.hands[0].length - 1 - index : index;
    }

    private int cardStepWidth() {
        return cardWidth() * 3 / 4;
    }

    private int bottomLimit(boolean withMessage) {
        CardGame current = game;
        int extra = 0;
        // The message box is reserved when the layout has room for it or when asked for the limit
        // without it. An observer whose seat reaches past mid-screen is bounded by that seat.
        if (current != null && !current.isObserver() || seatX(0) + panelWidth(0) < screenWidth / 2) {
            int bottom = tableBottom();
            if (hasMessageRoom() || !withMessage) {
                extra = margin + messageBoxHeight;
            }
            return bottom - extra;
        }
        return seatY(0);
    }

    private boolean hasMessageRoom() {
        // Only the wide layout, and only when the message box, two card rows and four margins fit
        // below the system bar.
        return isWideLayout() && tableBottom() - messageBoxHeight - cardHeight() * 2 - margin * 4 >= activity.navigator.getAdBottom();
    }

    private String longCellLight(int color) {
        if (color == 0) {
            return "long_cell_green_light";
        }
        if (color == 1) {
            return "long_cell_blue_light";
        }
        return "long_cell_red_light";
    }

    public int bidButtonCount() {
        // 15 buttons with a confirmation OK at index 14, otherwise 14 buttons for bids 0 to 13.
        return SaveManager.confirmBid ? 15 : 14;
    }

    public int bidIndexAt() {
        int width = bidPanelWidth();
        // The hit area includes the number row above the cells.
        if (!isDown && !isUp || touchX < bidPanelX() || touchX >= bidPanelX() + width
                || touchY < bidPanelY() - bidRowHeight || touchY > bidPanelY() + heightOf("bid_choice_back")) {
            return -1;
        }
        int start = bidPanelX() + heightOf("bid_choice_back") / 2;
        int bestDistance = 0;
        int best = -1;
        for (int bid = 0; bid <= 13; bid++) {
            if (game.isBidAllowed(bid)) {
                // Positions run left to right in LTR, so bid 0 is at start and bid 13 is at start
                // + (width - back height). The nearest allowed bid wins.
                int gapToTouch = Math.abs((isLeftToRight() ? bid : 13 - bid) * (bidPanelWidth() - heightOf("bid_choice_back")) / 13 + start - touchX);
                if (best < 0 || gapToTouch < bestDistance) {
                    best = bid;
                    bestDistance = gapToTouch;
                }
            }
        }
        return best;
    }

    public void clearPopupShown() {
        popupShown = false;
    }

    /**
     * Applied only with tapToPlay and when system bars aren't kept.
     */
    public void applyImmersiveMode(MainActivity activity) {
        if (!SaveManager.keepSystemBars && SaveManager.tapToPlay && activity != null) {
            activity.gameView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public int panelHeight(int seat) {
        return seat == 0 && !game.isObserver() ? ownLabelHeight
                : heightOf("place_green1") + heightOf("ramka_avatar") + seatLabelHeight;
    }

    public void drawBidPanel(CanvasDrawer drawer) {
        if (!SaveManager.sliderBidding) {
            drawBidButtons(drawer);
            return;
        }
        int x = bidPanelX();
        int y = bidPanelY();
        int width = bidPanelWidth();
        int height = bidPanelBottom();
        drawBox(drawer, x, y - bidRowHeight, width, height);
        drawPanel(drawer, "bid_choice_back", x, y, width, heightOf("bid_choice_back"));
        int inset = (heightOf("bid_choice_back") - widthOf("big_cell_empty")) / 2;
        int step = (width - inset * 2 - widthOf("big_cell_empty")) / 13;
        int cellY = y + (heightOf("bid_choice_back") - heightOf("big_cell_empty")) / 2;
        for (int bid = 0; bid <= 13; bid++) {
            int cellX = (isLeftToRight() ? bid : 13 - bid) * step + (x + inset);
            // Bid 0 has only a label, not a cell.
            if (bid > 0) {
                int own = game.bids[0];
                String kind = bid <= own ? bigCellColor(SaveManager.teamColor)
                        : bid <= own + game.effectiveBid(2) ? bigCellLight(SaveManager.teamColor)
                        : bid > 13 - game.effectiveBid(1) - game.effectiveBid(3) ? bigCellColor(SaveManager.opponentColor)
                        : "big_cell_empty";
                // A cell claimed by both sides is split in half: own color on the left in LTR and
                // on the right in RTL, opponents' on the other half.
                boolean both = bid <= game.bids[0] + game.effectiveBid(2)
                        && bid > 13 - game.effectiveBid(1) - game.effectiveBid(3);
                if (both) {
                    if (isLeftToRight()) {
                        drawer.clipRect(cellX, 0, widthOf("big_cell_empty") / 2, screenHeight);
                    } else {
                        drawer.clipRect(widthOf("big_cell_empty") / 2 + cellX, 0, widthOf("big_cell_empty"), screenHeight);
                    }
                }
                drawImage(drawer, kind, cellX, cellY, CanvasDrawer.TOP | CanvasDrawer.LEFT);
                if (both) {
                    if (!isLeftToRight()) {
                        drawer.clipRect(cellX, 0, widthOf("big_cell_empty") / 2, screenHeight);
                    } else {
                        drawer.clipRect(cellX + widthOf("big_cell_empty") / 2, 0, widthOf("big_cell_empty"), screenHeight);
                    }
                    drawImage(drawer, bigCellColor(SaveManager.opponentColor), cellX, cellY, CanvasDrawer.TOP | CanvasDrawer.LEFT);
                    drawer.resetClip();
                }
            }
            drawer.setColor(game.isBidAllowed(bid) ? 0 : 8421504);
            BaseScreen.drawText(drawer,
                    bid == 0 && game.rules.allowsNil() ? getString(R.string.Nil)
                    : String.format("%d", bid), cellX + widthOf("big_cell_empty") / 2, y, CanvasDrawer.BOTTOM | CanvasDrawer.HCENTER, bidFontSize);
        }
        int textY = y + (heightOf("bid_choice_back") + bidPanelBottom()) / 2;
        int[] colors = {1480978, 489715, 13512221};
        int ownColor = colors[SaveManager.teamColor];
        int otherColor = colors[SaveManager.opponentColor];
        drawer.setColor(ownColor);
        // A seat that hasn't bid yet shows a question sign.
        String ours = bidText(0) + " + "
                + (bidText(2).equals("") ? getString(R.string.QuestionSign) : bidText(2));
        int oursX = x + (isLeftToRight() ? 1 : 3) * width / 4;
        BaseScreen.drawText(drawer, ours, oursX, textY, CanvasDrawer.HCENTER | CanvasDrawer.VCENTER, BaseScreen.bigTextSize);
        drawer.setColor(otherColor);
        BaseScreen.drawText(drawer,
                (bidText(1).equals("") ? getString(R.string.QuestionSign) : bidText(1))
                        + " + "
                        + (bidText(3).equals("") ? getString(R.string.QuestionSign) : bidText(3)),
                x + width * (isLeftToRight() ? 3 : 1) / 4, textY, CanvasDrawer.HCENTER | CanvasDrawer.VCENTER, BaseScreen.bigTextSize);
        drawKey(drawer, "key_OK", okButtonX(), okButtonY());
    }

    public void drawBidButtons(CanvasDrawer drawer) {
        int player = 1;
        int othersBid = 0;
        while (player < game.playerCount) {
            othersBid += game.bids[player];
            player++;
        }
        int maxTextWidth = bidButtonWidth(1) * 8 / 10;
        int fontSize;
        for (fontSize = BaseScreen.bigTextSize; fontSize > 0 && measureText("13", fontSize) > maxTextWidth; fontSize--) {}
        drawer.setColor(0);
        int firstX = bidButtonX(0);
        int y = bidButtonY(0);
        int width = bidButtonWidth(0);
        int height = bidButtonHeight();
        int selected = bidButtonAt();
        int columns = bidButtonColumns();
        int x = firstX;
        for (int button = 0; button < bidButtonCount(); button++) {
            NinePatchDrawable drawable;
            // With confirmBid the stored bid stays highlighted unless the finger is over another
            // allowed bid.
            if (button == selected && (button == 14 && game.isBidAllowed(game.bids[0]) || game.isBidAllowed(button))) {
                drawable = bidHighlight;
            } else if (SaveManager.confirmBid && button == game.bids[0]
                    && (selected == 14 || !game.isBidAllowed(selected))) {
                drawable = bidHighlight;
            } else {
                drawable = bidBack;
            }
            drawer.paintDrawable(drawable, x, y, width, height);
            int tint = -1602191232;
            if (button == 14) {
                if (game.isBidAllowed(game.bids[0])) {
                    tint = -1;
                }
            } else if (game.isBidAllowed(button)) {
                // Bids that would push the total of all bids above 13 get a different tint.
                // Example: with 10 bid by the others, buttons 4 and up.
                if (button > 13 - othersBid) {
                    tint = 1627324416;
                } else {
                    tint = -1;
                }
            }
            if (SaveManager.confirmBid && drawable == bidHighlight && button != 14) {
                if (tint == -1) {
                    tint = 1895825152;
                } else {
                    tint = 1627357312;
                }
            }
            if (tint != -1) {
                drawable.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                drawer.paintDrawable(drawable, x, y, width, height);
                drawable.clearColorFilter();
            }
            String text = button <= 0 && game.rules.allowsNil() ? getString(R.string.Nil)
                    : String.format("%d", button);
            if (button == 14) {
                text = getString(R.string.Ok);
            }
            int size;
            for (size = fontSize; size > 0 && measureText(text, size) > width * 8 / 10; size--) {}
            BaseScreen.drawText(drawer, text, x + width / 2 - 1, y + height / 2, CanvasDrawer.HCENTER | CanvasDrawer.VCENTER, size);
            if (isLeftToRight()) {
                x += width + spacing();
                if (button == 0) {
                    width = bidButtonWidth(1);
                }
                int next = button + 1;
                // This walk must match bidButtonAt(), which hit-tests the same grid in the same
                // order.
                if (((bidButtonCount() % columns != 0 ? 1 : 0) + next) % columns == 0 && next < bidButtonCount()) {
                    y += spacing() + height;
                    x = firstX;
                }
            } else {
                if (button == 0) {
                    width = bidButtonWidth(1);
                }
                x -= width + spacing();
                int next = button + 1;
                if (((bidButtonCount() % columns != 0 ? 1 : 0) + next) % columns == 0) {
                    y += spacing() + height;
                    x = bidButtonX(next);
                }
            }
        }
    }

    @Override
    public void onInit() {
        game = activity.game;
        seatBack = (NinePatchDrawable) loadDrawable(R.drawable.seat_back);
        seatBackAlt = (NinePatchDrawable) loadDrawable(R.drawable.seat_back_alt);
        messageBox = (NinePatchDrawable) loadDrawable(R.drawable.message_box);
        if (!SaveManager.sliderBidding) {
            bidBack = (NinePatchDrawable) loadDrawable(R.drawable.bid_button);
            bidHighlight = (NinePatchDrawable) loadDrawable(R.drawable.bid_button_highlight);
        }
        computeMetrics();
        trickViewIndex = -1;
        pendingCard = -1;
        // Sprite setup can fail on a game that isn't ready yet. The error is ignored so the ad and
        // popup still update.
        try {
            synchronized (game) {
                updateSprites(0);
            }
            resetScores();
        } catch (Exception ignored) {
        }
        updateAd();
        showSetPopupIfNeeded();
        chatPending = false;
    }

    public void resetScores() {
        float[] scores = new float[2];
        int first = game.scores[0];
        scores[0] = first;
        int second = game.scores[1];
        scores[1] = second;
        displayedScores = scores;
        // Snaps the shown scores and bar order without animating.
        scoreFraction = first >= second ? 0.0F : 1.0F;
    }

    public void updateAd() {
        if (isWideLayout()) {
            activity.dispatch(Action.DISPLAY_AD, 1);
        } else {
            activity.dispatch(Action.DISPLAY_AD, 4);
        }
    }

    @Override
    public boolean hitTest(int x, int y) {
        boolean hit = super.hitTest(x, y);
        // Touches on the bid slider are not button taps, except for its OK key
        if (hit && (x != okButtonX() || y != okButtonY()) && (isDown || isUp)) {
            if (game.currentPlayer == 0) {
                int state = game.state;
                if ((state == 6 || state == 7) && SaveManager.sliderBidding) {
                    int panelX = bidPanelX();
                    int panelY = bidPanelY() - bidRowHeight;
                    if (touchX >= panelX && touchX < panelX + bidPanelWidth()) {
                        if (touchY >= panelY && touchY < panelY + bidPanelBottom()) {
                            return false;
                        }
                    }
                }
            }
        }
        return hit;
    }

    @Override
    public void drawBackground(CanvasDrawer drawer) {
        handSplit = computeHandSplit();
        fillBackground(drawer);
        drawKey(drawer, "key_pause", exitButtonX(), exitButtonY());
        if (GameConstants.notAmazonStore) {
            drawKey(drawer, "key_share", shareButtonX(), shareButtonY());
        }
        if (game.tricks != null) {
            drawKey(drawer, "key_eye", eyeButtonX(), eyeButtonY());
        }
        if (canUndo()) {
            drawKey(drawer, "key_undo", undoButtonX(), undoButtonY());
        }
        if (game.online) {
            drawKey(drawer, "key_chat", chatButtonX(), chatButtonY());
            if (game.voiceChatEnabled()) {
                drawKey(drawer, "key_voice", voiceButtonX(), voiceButtonY());
            }
        }
        drawBidBars(drawer);
        drawSeats(drawer);
        drawStatusMessage(drawer);
        if (game.state == 4) {
            int[] passed = game.passCards[0];
            if (passed[passed.length - 1] >= 0) {
                drawKey(drawer, "key_OK", passOkButtonX(), passOkButtonY());
            }
        }
        drawHands(drawer);
        drawChatBubbles(drawer);
        int state = game.state;
        if (state == 8 || state == 13) {
            drawHandSummary(drawer);
        }
        state = game.state;
        if ((state == 6 || state == 7) && game.currentPlayer == 0 && !game.isObserver()) {
            drawBidPanel(drawer);
        }
        if (game.state == 11) {
            drawTakesTheRest(drawer);
        }
        if (game.state == 14) {
            drawScores(drawer);
        }
        drawTrickCounter(drawer);
    }

    public void drawChatBubbles(CanvasDrawer drawer) {
        for (int player = 0; player < game.playerCount; player++) {
            String text = null;
            if (game.online && game.chatMessages != null) {
                for (int k = 0; k < game.chatMessages[player].length; k++) {
                    if (game.chatMessages[player][k] != null && game.chatTimers[player][k] > 0) {
                        text = (text == null ? "" : text + "\n") + game.chatMessages[player][k];
                    }
                }
            }
            if (text != null) {
                int size = Math.max(BaseScreen.maxTextSize, this.messageFontSize);
                int divisor = 1;
                // Half the screen minus the plate width, or the full width for seat 2. If it
                // wraps, it is retried in the smaller message font.
                String[] lines = wrapText(text, screenWidth / (player == 2 ? 1 : 2) - seatBackAlt.getMinimumWidth(), size);
                if (lines.length > 1) {
                    int smaller = this.messageFontSize;
                    if (size > smaller) {
                        if (player != 2) {
                            divisor = 2;
                        }
                        lines = wrapText(text, screenWidth / divisor - seatBackAlt.getMinimumWidth(), smaller);
                        size = smaller;
                    }
                }
                // At most four lines. The fourth becomes "...".
                if (lines.length > 4) {
                    lines[3] = "...";
                    String[] shortened = new String[4];
                    System.arraycopy(lines, 0, shortened, 0, 4);
                    lines = shortened;
                }
                int x = seatX(player);
                int y = seatY(player);
                int centerX = x + panelWidth(player) / 2;
                int top = y + heightOf("avatar" + SaveManager.avatars[player]);
                int rowHeight = lineHeight(size);
                int height = rowHeight * lines.length;
                int width = 0;
                for (String line : lines) {
                    width = Math.max(width, measureText(line, size));
                }
                int left = centerX - width / 2;
                // The bubble and each line are kept a margin inside the screen.
                int boxX = Math.min(Math.max(margin, left), screenWidth - width - margin);
                int boxY = Math.min(top, screenHeight - height);
                drawer.drawDrawable(seatBackAlt, boxX, boxY, width, height);
                drawer.setColor(0);
                for (String line : lines) {
                    int lineWidth = measureText(line, size);
                    int lineLeft = centerX - lineWidth / 2;
                    BaseScreen.drawText(drawer, line, Math.min(Math.max(margin, lineLeft), screenWidth - lineWidth - margin), boxY, CanvasDrawer.TOP | CanvasDrawer.LEFT, size);
                    boxY += rowHeight;
                }
            }
        }
    }

    /**
     * For a player the table ends at the top of the hand's upper row.
     */
    public int tableBottom() {
        if (game.isObserver()) {
            return screenHeight;
        }
        return cardStartY(0);
    }

    public int bidButtonHeight() {
        int columns = bidButtonColumns();
        int rows = (bidButtonCount() + columns - 1) / columns;
        // Rows share the height between the top panel and the hand, but are never shorter than the
        // highlight's minimum.
        return Math.max((cardStartY(0) - seatY(2) - panelHeight(2) - spacing() * (rows + 1)) / rows,
                bidHighlight.getMinimumHeight());
    }

    public int bidButtonAt() {
        if (!isDown && !isUp) {
            return -1;
        }
        int firstX = bidButtonX(0);
        int y = bidButtonY(0);
        int width = bidButtonWidth(0);
        int height = bidButtonHeight();
        int columns = bidButtonColumns();
        int x = firstX;
        for (int button = 0; button < bidButtonCount(); button++) {
            if (touchX >= x && touchX < x + width) {
                if (touchY > y && touchY < y + height) {
                    return button;
                }
            }
            int shift = 1;
            if (isLeftToRight()) {
                x += spacing() + width;
                if (button == 0) {
                    width = bidButtonWidth(1);
                }
                int next = button + 1;
                // Mirrors the slot shift of drawBidButtons(): when the count doesn't fill the
                // grid, button 0 takes two slots.
                if (bidButtonCount() % columns == 0) {
                    shift = 0;
                }
                if ((shift + next) % columns == 0 && next < bidButtonCount()) {
                    y += spacing() + height;
                    x = firstX;
                }
            } else {
                if (button == 0) {
                    width = bidButtonWidth(1);
                }
                x -= spacing() + width;
                int next = button + 1;
                if (bidButtonCount() % columns == 0) {
                    shift = 0;
                }
                if ((shift + next) % columns == 0) {
                    y += spacing() + height;
                    x = bidButtonX(next);
                }
            }
        }
        return -1;
    }

    public int bidButtonWidth(int index) {
        int columns = bidButtonColumns();
        int width = (seatX(3) - seatX(1) - panelWidth(1) - spacing() * (columns + 1)) / columns;
        // Button 0 spans two columns plus the spacing between them whenever the count isn't a
        // multiple of the column count.
        return index == 0 && bidButtonCount() % columns != 0 ? width * 2 + spacing() : width;
    }

    public int bidButtonX(int index) {
        int columns = bidButtonColumns();
        // When the count doesn't fill the grid, button 0 is drawn double width and every later
        // button moves one slot on. Example: 14 buttons in 5 columns use 15 slots, which is 3
        // rows. In LTR button 0 sits in slot 0 and its double width reaches over slot 1. In RTL it
        // sits in slot 1 and reaches over slot 0.
        int slot = (index > 0 || !isLeftToRight()) && bidButtonCount() % columns != 0 ? index + 1 : index;
        int total = screenWidth + spacing();
        boolean rtl = isLeftToRight();
        int column = slot % columns;
        // Column 0 is the leftmost in LTR and the rightmost in RTL. The grid of columns*width +
        // (columns-1)*spacing is centered on the screen.
        return (total + (rtl ? column * 2 - columns : columns - (column + 1) * 2) * (bidButtonWidth(1) + spacing())) / 2;
    }

    @Override
    public void onLayoutChanged() {
        computeMetrics();
        needsRedraw = true;
        // Drops all sprites so they are rebuilt for the new layout instead of moving from old
        // coordinates.
        needsReset = true;
        updateAd();
    }

    public int bidButtonY(int index) {
        int columns = bidButtonColumns();
        int slot = index > 0 && bidButtonCount() % columns != 0 ? index + 1 : index;
        int rows = (bidButtonCount() + columns - 1) / columns;
        int height = bidButtonHeight();
        return (cardStartY(0) + seatY(2) + panelHeight(2) - rows * height - (rows - 1) * spacing()) / 2
                + slot / columns * (height + spacing());
    }

    public int bidButtonColumns() {
        int width = seatX(3) - seatX(1) - panelWidth(1);
        int height = cardStartY(0) - seatY(2) - panelHeight(2);
        // Three columns when the free area is at least as tall as wide and holds five button rows.
        // Otherwise two rows of (count+1)/2, if that gives the bigger button by the
        // min(width,height) measure, or else five columns.
        if (width <= height && height >= (bidBack.getMinimumHeight() + spacing()) * 5) {
            return 3;
        }
        if (Math.min(width / ((bidButtonCount() + 1) / 2), height / 2) > Math.min(width / 5, height / 3)) {
            return (bidButtonCount() + 1) / 2;
        }
        return 5;
    }

    @Override
    public void update(int elapsed) {
        int previousState = game.state;
        handleTouch();
        boolean wasMoving = false;
        if (chatPending) {
            long timeout = chatTimeout;
            if (timeout > 0L && timeout < System.currentTimeMillis() || !game.voiceChatEnabled()) {
                needsRedraw = true;
                chatPending = false;
            }
        }
        if (!chatPending) {
            activity.sound.stopVoice();
        }
        // Offline, the keep-screen-on flag is removed after 60 s without a release.
        if (!game.online && !keepScreenOnPending && !justPressed && !isDown && lastTouchTime + 60000L < System.currentTimeMillis()) {
            keepScreenOnPending = true;
            activity.dispatch(Action.REMOVE_FLAG_KEEP_SCREEN_ON);
        }
        if (game.online) {
            long now = System.currentTimeMillis();
            long lastPing = activity.session.lastPingTime;
            // Redraws once at each whole-second boundary since the last ping, so the silence
            // counter in the status message refreshes. Example: with 16 ms frames, it fires when
            // the gap modulo 1000 is under 16.
            if (now - lastPing > 10L && (now - lastPing) % 1000L < elapsed) {
                needsRedraw = true;
            }
        }
        updateFrame();
        for (int side = 0; side < 2; side++) {
            // 50 points per second: 0.8 per 16 ms frame.
            displayedScores[side] = approach(displayedScores[side], game.scores[side], elapsed / 20.0F);
        }
        // The bars swap places over one second.
        scoreFraction = approach(scoreFraction, displayedScores[0] >= displayedScores[1] ? 0 : 1, elapsed / 1000.0F);
        // While viewing tricks with the game timer stopped, the rest of the frame is skipped. Chat
        // timers, sprites and game ticks freeze.
        if (trickViewIndex >= 0) {
            if (needsReset) {
                updateSprites(0);
            }
            if (!game.isTimerRunning()) {
                return;
            }
        }
        for (int player = 0; player < game.playerCount; player++) {
            if (game.chatMessages != null) {
                int[] timers = game.chatTimers[player];
                for (int k = 0; k < timers.length; k++) {
                    int remaining = timers[k];
                    if (remaining > 0 && (timers[k] = remaining - elapsed) <= 0) {
                        needsRedraw = true;
                    }
                }
            }
            int[] emoteTimers = game.emoteTimers;
            if (emoteTimers != null) {
                int remaining = emoteTimers[player];
                if (remaining > 0 && (emoteTimers[player] = remaining - elapsed) <= 0) {
                    needsRedraw = true;
                }
            }
        }
        int step;
        // During a pause in states 2 and 3 the cards stop moving.
        if (game.pauseTime > 0) {
            int state = game.state;
            if (state == 3 || state == 2) {
                step = 0;
            } else {
                step = elapsed;
            }
        } else {
            step = elapsed;
        }
        if (step > 0 && isAnimating()) {
            needsRedraw = true;
        }
        int state = game.state;
        // Read before the sprites move, so the end of the pass animation is seen on exactly one
        // frame.
        if (state == 4 || state == 15) {
            wasMoving = isAnimating();
        }
        updateSprites(step);
        if (game.tick(elapsed)) {
            needsRedraw = true;
        }
        int newState = game.state;
        // The pass animation finished this frame.
        if ((newState == 4 || newState == 15) && wasMoving && !isAnimating()) {
            game.passAnimationDone = true;
        }
        showSetPopupIfNeeded();
        if (game.state != previousState) {
            needsRedraw = true;
        }
    }

    public Fragment createPopup(int id) {
        return new BidPanelFragment();
    }

    public int[] popupPosition(int width, int height) {
        if (game != null && activity != null) {
            int left = seatX(1) + panelWidth(1);
            int right = seatX(3);
            int y = bottomLimit(true) - margin - height;
            // If the popup would reach the top seat, the wide layout drops it to just above the
            // hand. The narrow layout moves it away from an off-center top panel, allowing 4 px of
            // slack.
            if (y < seatY(2) + panelHeight(2)) {
                if (isWideLayout()) {
                    y = cardStartY(0) - margin - height;
                } else if (Math.abs(seatX(2) + panelWidth(2) / 2 - screenWidth / 2) >= 4) {
                    int center = seatX(2) + panelWidth(2) / 2;
                    int leftEdge = left + width;
                    if (center > leftEdge) {
                        right = Math.max(seatX(2), leftEdge);
                    }
                    int centerAgain = seatX(2) + panelWidth(2) / 2;
                    int rightEdge = right - width;
                    if (centerAgain < rightEdge) {
                        left = Math.min(seatX(2) + panelWidth(2), rightEdge);
                    }
                }
            }
            return new int[]{(right + left - width) / 2, y};
        }
        return new int[]{(screenWidth - width) / 2, (screenHeight - height) / 2};
    }

    public boolean isAnimating() {
        // True before any sprites exist, so callers wait for a first layout.
        if (sprites == null) {
            return true;
        }
        for (int[] sprite : sprites) {
            if (sprite[1] != sprite[3]) {
                return true;
            }
            if (sprite[2] != sprite[4]) {
                return true;
            }
        }
        return false;
    }

    public int okButtonX() {
        return (screenWidth - buttonSize()) / 2;
    }

    public int okButtonY() {
        return bidPanelY() - bidRowHeight + bidPanelHeight() - statusHeight();
    }

    public boolean isPopupShown() {
        // Set when the popup is requested, so it isn't requested again before the fragment exists.
        if (popupShown) {
            return true;
        }
        // Also true when a POPUP fragment is already attached.
        return isAdded() && getParentFragmentManager().findFragmentByTag("POPUP") != null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        CardGame current = game;
        // Clears the keep-screen-on flag if this screen set it.
        if (current != null && !current.online && !keepScreenOnPending) {
            MainActivity activity = this.activity;
            if (activity != null) {
                activity.dispatch(Action.REMOVE_FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.sound.stopVoice();
        chatPending = false;
        // Restores the default system UI when leaving.
        activity.gameView.setSystemUiVisibility(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        applyImmersiveMode(activity);
        markActive();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!game.isTimerRunning()) {
            game.resume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        game.pause();
        activity.dispatch(Action.HIDE_AD);
    }

    public int bidPanelHeight() {
        return bidRowHeight + heightOf("bid_choice_back") + statusHeight() * 3 / 2;
    }

    public int bidPanelBottom() {
        return bidRowHeight + heightOf("bid_choice_back") + statusHeight() - edgePadding;
    }

    public int bidPanelWidth() {
        int width = (isWideLayout() ? screenWidth : seatX(3) - seatX(1) - panelWidth(1)) - margin * 2 - edgePadding * 2;
        // Trims the width so that width minus the back height divides by 13, which gives the 14
        // bid positions equal spacing. Example: 705 with height 50 gives 655 % 13 = 5, so 700.
        return width - (width - heightOf("bid_choice_back")) % 13;
    }

    public int bidPanelX() {
        return (screenWidth - bidPanelWidth()) / 2;
    }

    public int bidPanelY() {
        int top = bottomLimit(true) - bidPanelHeight() - margin;
        int limit;
        int height;
        if (isWideLayout()) {
            limit = seatY(1) + heightOf("avatar" + SaveManager.avatars[1]) + heightOf("place_red1");
            height = bidPanelBottom();
        } else {
            limit = bottomLimit(true);
            height = bidPanelHeight();
        }
        // The returned y is the top of the cells. The number row lies bidRowHeight above it.
        int y = Math.min(top, (limit - height + seatY(2) + panelHeight(2)) / 2);
        return (isWideLayout() && y > seatY(2) + panelHeight(2) + edgePadding + margin
                ? Math.max(seatY(2) + panelHeight(2) + margin + edgePadding, (seatY(1) + seatY(2) + panelHeight(2) - bidPanelBottom()) / 2)
                : y) + bidRowHeight;
    }
}
