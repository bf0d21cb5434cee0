/*
 * Keeps one set of game counts and per-seat bidding counts, and turns that set into rows of label
 * and value strings for a statistics table. Three instances live on the activity as playerStats,
 * ruleStats and allStats. The static viewIndex, shared by all of them, picks which one getCurrent
 * returns. The static save, load, reset and initAll methods act on all three at once: save writes
 * them in the same order load reads them back, then viewIndex. An instance's write and read must
 * keep the same field order, because the stream carries no field tags.
 */
package app.game;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import app.navigation.StatsRowBase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class GameSettings extends StatsRowBase {
	public int gamesStarted;
	public int gamesFinished;
	public int gamesWon;
	public int scoreDifference;
	public int handsPlayed;
	public int undoUsed;
	/**
	 * Two entries, shown in buildStatRows as the left and right side of a score; when both are
	 * zero the row shows "---" instead.
	 */
	public int[] bestResult;
	public int[] worstResult;
	/**
	 * From here on, each array holds one entry per seat, indexed 0 to 3, and a seat's partner is
	 * (seat + 2) % 4, so seat 1 partners seat 3.
	 */
	public int[] bidTotals;
	public int[] trickTotals;
	public int[] bidsMade;
	public int[] bidsHelped;
	public int[] bagTotals;
	public int[] nilBids;
	public int[] nilsMade;
	public int[] blindNils;
	public int[] blindsMade;

	/**
	 * 0 selects playerStats, 1 ruleStats and 2 allStats; any other value falls back to playerStats
	 * in getCurrent. Being static, it is shared by all instances and saved once, after the three
	 * sets.
	 */
	public static int viewIndex = 0;

	public GameSettings(MainActivity activity) {
		super(activity);
		// Passing null keeps gamesStarted at zero, unlike reset, which hands the current game to
		// playerStats.
		initFields(null);
	}

	public static void save(MainActivity activity, DataOutputStream writer) throws IOException {
		activity.playerStats.write(writer);
		activity.ruleStats.write(writer);
		activity.allStats.write(writer);
		writer.writeInt(viewIndex);
	}

	public static void reset(MainActivity activity) {
		viewIndex = 0;
		// Only playerStats gets the game, so a round already in progress counts as one started
		// game there, while the other two sets start at zero.
		activity.playerStats.initFields(activity.game);
		activity.ruleStats.initFields(null);
		activity.allStats.initFields(null);
	}

	public static GameSettings getCurrent(MainActivity activity) {
		if (GameSettings.viewIndex == 1) {
			return activity.ruleStats;
		}
		if (GameSettings.viewIndex == 2) {
			return activity.allStats;
		}
		return activity.playerStats;
	}

	/**
	 * Divides as a double and truncates toward zero to at most fractionDigits digits in the
	 * default locale. For example, a difference of -250 over 3 games with 0 digits gives -83.33,
	 * printed as -83. A zero or negative denominator gives "---" and nothing is divided.
	 */
	private String formatRatio(long numerator, int denominator, int fractionDigits) {
		if (denominator <= 0) {
			return "---";
		}
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(fractionDigits);
		format.setRoundingMode(RoundingMode.DOWN);
		return format.format(numerator / (double) denominator);
	}

	private String formatCount(int value) {
		return String.format("%,d", value);
	}

	private String formatPercent(long numerator, int denominator) {
		return formatPercentLimited(numerator, denominator, 3);
	}

	/**
	 * Shortens the percent text to fit length + 1 characters by trying 5 fraction digits down to
	 * 0, each truncated. For 2 of 3 with length 3, the tries run 66.66666%, then 66.6666% and so
	 * on, until 66% fits. With length 5, 66.66% fits. If even 0 digits is too long, that last text
	 * is returned.
	 */
	private String formatPercentLimited(long numerator, int denominator, int length) {
		if (denominator <= 0) {
			return "---";
		}
		NumberFormat format = NumberFormat.getPercentInstance();
		format.setRoundingMode(RoundingMode.DOWN);
		String value = "";
		for (int digits = 5; digits >= 0; --digits) {
			format.setMaximumFractionDigits(digits);
			value = format.format(numerator / (double) denominator);
			if (value.length() <= length + 1) {
				break;
			}
		}
		return value;
	}

	public static void initAll(MainActivity activity) {
		viewIndex = 0;
		activity.playerStats = new GameSettings(activity);
		activity.ruleStats = new GameSettings(activity);
		activity.allStats = new GameSettings(activity);
	}

	public static void load(MainActivity activity, DataInputStream reader) throws Exception {
		activity.playerStats.read(reader);
		// Streams saved before version 36 hold only the player set, so the other two sets and
		// viewIndex keep the values they already had.
		if (SaveManager.saveVersion >= 36) {
			activity.ruleStats.read(reader);
			activity.allStats.read(reader);
			viewIndex = reader.readInt();
		}
	}

	/**
	 * Read from allStats, whichever set is currently on view.
	 */
	public static int getOwnGamesStarted(MainActivity activity) {
		return activity.allStats.gamesStarted;
	}

	/**
	 * Builds the table top to bottom: game summary rows, a null row, a header with four seat
	 * names, then per-seat rows. Each concatRows call appends one row to the growing array. Which
	 * rows appear depends on whether this is playerStats or allStats, on SaveManager.options and
	 * on the counts themselves.
	 */
	public String[][] buildStatRows() {
		String[][] rows = StatsRowBase.concatRows(null, new String[]{label(R.string.GamesStarted), formatCount(gamesStarted)});
		rows = StatsRowBase.concatRows(rows, new String[]{label(R.string.GamesFinished), formatPercent(gamesFinished, gamesStarted)});
		// Wins use the longer limit of 5 and are measured against finished games, not started
		// ones.
		rows = StatsRowBase.concatRows(rows, new String[]{label(R.string.GamesWon), formatPercentLimited(gamesWon, gamesFinished, 5)});
		rows = StatsRowBase.concatRows(rows, new String[]{label(R.string.Difference), formatRatio(scoreDifference, gamesFinished, 0)});
		rows = StatsRowBase.concatRows(rows, new String[]{label(R.string.BestResult), bestResult[0] == 0 && bestResult[1] == 0 ? "---" : String.format(Locale.getDefault(), "%d : %d", bestResult[0], bestResult[1])});
		rows = StatsRowBase.concatRows(rows, new String[]{label(R.string.WorstResult), worstResult[0] == 0 && worstResult[1] == 0 ? "---" : String.format(Locale.getDefault(), "%d : %d", worstResult[0], worstResult[1])});
		rows = StatsRowBase.concatRows(rows, new String[]{label(R.string.HandsPlayed), formatCount(handsPlayed)});
		// Undo counts appear only for playerStats, and zero undos shows "---" rather than a
		// percentage.
		if (this == this.activity.playerStats) {
			rows = StatsRowBase.concatRows(rows, new String[]{label(R.string.UndoUsed), undoUsed != 0 ? formatPercent(undoUsed, handsPlayed) : "---"});
		}

		rows = StatsRowBase.concatRows(rows, null);
		String[] header = {""};
		for (int player = 0; player < 4; ++player) {
			String name;
			// Seat 0, and every seat of playerStats, take the saved player names. Other sets label
			// seats 1 to 3 from the Positions array, so seat 1 reads entry 0.
			if (player == 0 || this == this.activity.playerStats) {
				name = this.activity.saveManager.getPlayerName(player);
			} else {
				name = this.activity.getResources().getStringArray(R.array.Positions)[player - 1];
			}
			header = StatsRowBase.appendCell(header, name);
		}
		rows = StatsRowBase.concatRows(rows, header);

		// Nil rows appear when the options allow nil, when this is allStats, or when any seat has
		// nil bids counted, so recorded nils still show when the option is off.
		boolean showNils = SaveManager.options.allowsNil() || (this == this.activity.allStats);
		for (int player = 0; player < 4; ++player) {
			if (nilBids[player] != 0) {
				showNils = true;
			}
		}

		if (showNils) {
			String[] nilRow = {label(R.string.NilsBid)};
			for (int player = 0; player < 4; ++player) {
				nilRow = StatsRowBase.appendCell(nilRow, formatPercent(nilBids[player], handsPlayed));
			}
			rows = StatsRowBase.concatRows(rows, nilRow);

			nilRow = new String[]{label(R.string.NilsMade)};
			for (int player = 0; player < 4; ++player) {
				nilRow = StatsRowBase.appendCell(nilRow, formatPercent(nilsMade[player], nilBids[player]));
			}
			rows = StatsRowBase.concatRows(rows, nilRow);

			// Blind nil rows follow the same rule: they show when the blind nil option is set or
			// when any seat has a blind nil counted.
			boolean showBlindNils = SaveManager.options.blindNilBets != 0;
			for (int player = 0; player < 4; ++player) {
				if (blindNils[player] > 0) {
					showBlindNils = true;
				}
			}
			if (showBlindNils) {
				nilRow = new String[]{label(R.string.BlindNils)};
				for (int player = 0; player < 4; ++player) {
					nilRow = StatsRowBase.appendCell(nilRow, formatPercent(blindNils[player], handsPlayed));
				}
				rows = StatsRowBase.concatRows(rows, nilRow);

				nilRow = new String[]{label(R.string.BlindsMade)};
				for (int player = 0; player < 4; ++player) {
					nilRow = StatsRowBase.appendCell(nilRow, formatPercent(blindsMade[player], blindNils[player]));
				}
				rows = StatsRowBase.concatRows(rows, nilRow);
			}

			nilRow = new String[]{label(R.string.NilEV)};
			for (int player = 0; player < 4; ++player) {
				// 2 * made - bid equals made minus failed, so each made nil earns nilScore and
				// each failed one loses it. Blind nils are counted among the nils too, so they
				// weigh twice. With nilScore 100 and 2 of 3 nils made, the total is 100.
				long ev = SaveManager.options.nilScore * (2 * nilsMade[player] - nilBids[player] + 2 * blindsMade[player] - blindNils[player]);
				nilRow = StatsRowBase.appendCell(nilRow, formatRatio(ev, handsPlayed, 0));
			}
			rows = StatsRowBase.concatRows(rows, nilRow);
			rows = StatsRowBase.concatRows(rows, new String[]{label(R.string.NotNilStats)});
		}

		// Bid rows divide by each seat's non-nil hands (handsPlayed minus nilBids), so a seat that
		// bid nil every hand shows "---".
		String[] stat = {label(R.string.BidsMade)};
		for (int player = 0; player < 4; ++player) {
			stat = StatsRowBase.appendCell(stat, formatPercent(bidsMade[player], handsPlayed - nilBids[player]));
		}
		rows = StatsRowBase.concatRows(rows, stat);

		stat = new String[]{label(R.string.BidsHelped)};
		for (int player = 0; player < 4; ++player) {
			stat = StatsRowBase.appendCell(stat, formatPercent(bidsHelped[player], handsPlayed - nilBids[player]));
		}
		rows = StatsRowBase.concatRows(rows, stat);

		stat = new String[]{label(R.string.BidsFailed)};
		for (int player = 0; player < 4; ++player) {
			// Failed bids are not stored; they are the non-nil hands left after made and helped
			// ones.
			stat = StatsRowBase.appendCell(stat, formatPercent(handsPlayed - nilBids[player] - bidsMade[player] - bidsHelped[player], handsPlayed - nilBids[player]));
		}
		rows = StatsRowBase.concatRows(rows, stat);

		stat = new String[]{label(R.string.AverageBid)};
		for (int player = 0; player < 4; ++player) {
			stat = StatsRowBase.appendCell(stat, formatRatio(bidTotals[player], handsPlayed - nilBids[player], 1));
		}
		rows = StatsRowBase.concatRows(rows, stat);

		stat = new String[]{label(R.string.AverageTricks)};
		for (int player = 0; player < 4; ++player) {
			stat = StatsRowBase.appendCell(stat, formatRatio(trickTotals[player], handsPlayed - nilBids[player], 1));
		}
		rows = StatsRowBase.concatRows(rows, stat);

		stat = new String[]{label(R.string.AverageBags)};
		for (int player = 0; player < 4; ++player) {
			// Bags are averaged over all hands, nil hands included.
			stat = StatsRowBase.appendCell(stat, formatRatio(bagTotals[player], handsPlayed, 1));
		}
		rows = StatsRowBase.concatRows(rows, stat);

		long notNilEv;
		if (showNils) {
			stat = new String[]{label(R.string.NotNilEV)};
			for (int player = 0; player < 4; ++player) {
				// Points per non-nil hand: made bids score, failed ones lose the team's estimated bid
				if (handsPlayed - nilBids[player] > 0) {
					long bidReward = 10L * bidTotals[player] * (bidsMade[player] + bidsHelped[player]);
					int partner = (player + 2) % 4;
					// The integer division gives 0 while the partner's made and helped count is
					// below their non-nil hands, and 1 when it equals them, so the partner's bid
					// total counts once or twice. For example, a seat total of 40 with 8 of 10
					// made and a partner total of 30 with 7 of 10 made give bidReward 3200,
					// partnerBid 40 + 30 * 1 = 70, and (3200 - 10 * 70 * 2) / 10 = 180.
					long partnerBid = bidTotals[player] + bidTotals[partner] * ((bidsMade[partner] + bidsHelped[partner]) / Math.max(1, handsPlayed - nilBids[partner]) + 1);
					notNilEv = (bidReward - 10L * partnerBid * (handsPlayed - nilBids[player] - bidsMade[player] - bidsHelped[player])) / (handsPlayed - nilBids[player]);
				} else {
					notNilEv = 0;
				}
				// The bag penalty (negative) is spread at one twentieth per bag, using integer
				// division. With 1 point per bag and a penalty of -100, each bag counts 1 - 5 = -4.
				notNilEv += bagTotals[player] * (SaveManager.options.getBagsModifier() + SaveManager.options.getBagsPenalty() / 20);
				// The per-hand value plus bag points is divided again by handsPlayed through
				// formatRatio and truncated to whole points.
				stat = StatsRowBase.appendCell(stat, formatRatio(notNilEv, handsPlayed, 0));
			}
			rows = StatsRowBase.concatRows(rows, stat);
		}

		long totalEv;
		stat = new String[]{label(R.string.TotalEV)};
		// The total repeats the non-nil calculation and always adds the nil term, so this row
		// shows even when the nil rows are hidden; with no nils recorded, the nil term is zero.
		for (int player = 0; player < 4; ++player) {
			if (handsPlayed - nilBids[player] > 0) {
				long bidReward = 10L * bidTotals[player] * (bidsMade[player] + bidsHelped[player]);
				int partner = (player + 2) % 4;
				long partnerBid = bidTotals[player] + bidTotals[partner] * ((bidsMade[partner] + bidsHelped[partner]) / Math.max(1, handsPlayed - nilBids[partner]) + 1);
				totalEv = (bidReward - 10L * partnerBid * (handsPlayed - nilBids[player] - bidsMade[player] - bidsHelped[player])) / (handsPlayed - nilBids[player]);
			} else {
				totalEv = 0;
			}
			totalEv += bagTotals[player] * (SaveManager.options.getBagsModifier() + SaveManager.options.getBagsPenalty() / 20);
			totalEv += SaveManager.options.nilScore * (2 * nilsMade[player] - nilBids[player] + 2 * blindsMade[player] - blindNils[player]);
			stat = StatsRowBase.appendCell(stat, formatRatio(totalEv, handsPlayed, 0));
		}
		rows = StatsRowBase.concatRows(rows, stat);
		return StatsRowBase.concatRows(rows, new String[]{label(R.string.StatsRemark)});
	}

	/**
	 * Replaces every array with a new zeroed one of 2 or 4 entries. A non-null game with an active
	 * round counts as one started game.
	 */
	public void initFields(SpadesGame game) {
		gamesStarted = 0;
		gamesFinished = 0;
		gamesWon = 0;
		scoreDifference = 0;
		handsPlayed = 0;
		undoUsed = 0;
		bestResult = new int[2];
		worstResult = new int[2];
		bidTotals = new int[4];
		trickTotals = new int[4];
		bidsMade = new int[4];
		bidsHelped = new int[4];
		bagTotals = new int[4];
		nilBids = new int[4];
		nilsMade = new int[4];
		blindNils = new int[4];
		blindsMade = new int[4];
		if (game != null && game.isRoundActive()) {
			gamesStarted += 1;
		}
	}

	public void read(DataInputStream reader) throws Exception {
		gamesStarted = reader.readInt();
		gamesFinished = reader.readInt();
		gamesWon = reader.readInt();
		scoreDifference = reader.readInt();
		handsPlayed = reader.readInt();
		// undoUsed is in the stream only from version 48 on; older saves leave the field as it
		// was.
		if (SaveManager.saveVersion >= 48) {
			undoUsed = reader.readInt();
		}
		// The arrays follow in the same order write uses, so the two methods must change together.
		bestResult = SaveManager.readIntArray(reader);
		worstResult = SaveManager.readIntArray(reader);
		bidTotals = SaveManager.readIntArray(reader);
		trickTotals = SaveManager.readIntArray(reader);
		bidsMade = SaveManager.readIntArray(reader);
		bidsHelped = SaveManager.readIntArray(reader);
		bagTotals = SaveManager.readIntArray(reader);
		nilBids = SaveManager.readIntArray(reader);
		nilsMade = SaveManager.readIntArray(reader);
		blindNils = SaveManager.readIntArray(reader);
		blindsMade = SaveManager.readIntArray(reader);
	}

	public void write(DataOutputStream writer) throws IOException {
		writer.writeInt(gamesStarted);
		writer.writeInt(gamesFinished);
		writer.writeInt(gamesWon);
		writer.writeInt(scoreDifference);
		writer.writeInt(handsPlayed);
		writer.writeInt(undoUsed);
		SaveManager.writeIntArray(writer, bestResult);
		SaveManager.writeIntArray(writer, worstResult);
		SaveManager.writeIntArray(writer, bidTotals);
		SaveManager.writeIntArray(writer, trickTotals);
		SaveManager.writeIntArray(writer, bidsMade);
		SaveManager.writeIntArray(writer, bidsHelped);
		SaveManager.writeIntArray(writer, bagTotals);
		SaveManager.writeIntArray(writer, nilBids);
		SaveManager.writeIntArray(writer, nilsMade);
		SaveManager.writeIntArray(writer, blindNils);
		SaveManager.writeIntArray(writer, blindsMade);
	}
}
