/**
 * Game holds the state of a four-seat card game and books its results. advanceTurn plays out a
 * trick: it repeatedly takes the open slot whose card has the highest weight, sometimes a random
 * one instead, and awards 3, 2, 1, then 0 points. It also logs each award as a note per card, and
 * on the final deal step copies the running totals into ownScore/opponentScore and calls
 * scoreTrick. Otherwise advanceTurn rebuilds playOrder and slotFlags. scoreTrick books a finished
 * match into the points, score-difference and head-to-head tables, sets achievement bits and
 * persists them through the inherited records array and saveRecords. loadFormLabels opens a three-
 * or four-entry menu whose entries map to commandKeys.
 */
public final class Game extends AppContext {
	private boolean active;
	private int mode;
	private int lineHeight2;
	private int storedValue;
	private int sideMargin;
	/**
	 * Parallel to the labels built by loadFormLabels: entry i is the command for menu line i, so
	 * it needs at least four entries.
	 */
	private int[] commandKeys;
	private int itemSpacing;
	private boolean confirmed;
	private int phase2;
	private int coins;
	private int roundIndex;
	/**
	 * Indexed by card id; a card's weight is its pick priority and is also compared against
	 * randomInt(100).
	 */
	private int[] weights;
	private int cursor;
	private int charIndex;
	private int[] playOrder = new int[4];
	private boolean hitTarget = false;
	private boolean awayMissing = false;
	private boolean freeBoosters = false;
	private int[] primaryCards = new int[4];
	private int[] altSlotIds = new int[4];
	private int[] selectedIds = new int[4];
	private static final byte[] cardCodes;
	private int[] groupPoints = new int[8];
	private int[] groupScoreDiff = new int[8];
	private int[] stagePoints = new int[8];
	private int[] stageScoreDiff = new int[8];
	private int coinsEarned = 0;
	private int coinsSpent = 0;
	private int ownScore = 0;
	private int opponentScore = 0;
	private static final byte[] charValues;
	private int partner;
	private int dealStep;
	/**
	 * Accumulated trick points per card id; each pick adds the current rhythm value.
	 */
	private int[] cardPoints = new int[78];
	private int[] cardOwner = new int[4];
	/**
	 * Head-to-head totals: cell [a][b] sums what side a scored against side b, and the two
	 * mirrored cells are compared to award a bonus point.
	 */
	private int[][] grid = new int[8][8];
	private int[] sixTeamIds = new int[6];
	private int[] fourTeamIds = new int[4];
	private boolean streakMode = false;
	private String[] itemNotesA = new String[7];
	private String[] itemNotesB = new String[7];
	private int[] countA = new int[7];
	private int[] countB = new int[7];
	/**
	 * Bit k of the value saved in records[265] mirrors entry k, e.g. entries 0 and 1 set give 3.
	 */
	private boolean[] achievedFlags = new boolean[8];
	private int streakCount = 0;
	private String unlockedText = "";
	private boolean[] slotFlags = new boolean[4];
	private boolean[] activeFlags = new boolean[4];
	private byte alignment = 4;

	// Books the finished match into the standings and the head-to-head table, and unlocks achievements.
	private int scoreTrick() {
		// Only phase2 4 books a result; every other phase leaves all tables untouched, and the
		// method always returns 0.
		if (this.phase2 == 4) {
			if (this.ownScore > this.opponentScore) {
				// Winning outside streak mode in variant 16 unlocks achievement 1 once, appending
				// its first wrapped text line plus the "\\N" separator, then rebuilds and saves
				// the whole bitmask.
				if (this.gameVariant == 16 && !this.streakMode) {
					int flags = 0;
					for (int k = 0; k < this.achievedFlags.length; ++k) {
						if (k == 1 && !this.achievedFlags[k]) {
							this.achievedFlags[k] = true;
							this.unlockedText = this.unlockedText + this.wrapText(this.getText(166), 8000, 16, 0)[0]
									+ "\\N";
						}
						if (this.achievedFlags[k]) {
							flags |= 1 << k;
						}
					}
					super.records[265] = flags;
					this.saveRecords();
				}
				// In streak mode each win raises the streak and stores it at once in records[270].
				if (this.streakMode) {
					this.streakCount++;
					super.records[270] = this.streakCount;
					this.saveRecords();
				}
				// The winner gets 2 points and the margin moves from loser to winner, e.g. 30 to
				// 21 adds 9 to one side's difference and takes 9 from the other's. Rounds above 55
				// use the stage tables, earlier ones the group tables.
				int margin = this.ownScore - this.opponentScore;
				if (this.roundIndex > 55) {
					this.stageScoreDiff[this.charIndex] += margin;
					this.stageScoreDiff[this.partner] -= margin;
					this.stagePoints[this.charIndex] += 2;
				} else {
					this.groupScoreDiff[this.charIndex] += margin;
					this.groupScoreDiff[this.partner] -= margin;
					this.groupPoints[this.charIndex] += 2;
				}
				// Up to round 55 the grid is indexed by the raw charIndex/partner ids and the
				// aggregate is compared after round 27. Rounds 56–61 use positions in sixTeamIds
				// with cutoff 58, and later rounds use positions in fourTeamIds with cutoff 63, 67
				// or 68.
				int ownIdx = this.charIndex;
				int oppIdx = this.partner;
				int lastRound = 27;
				if (this.roundIndex > 61) {
					ownIdx = -1;
					oppIdx = -1;
					if (this.roundIndex > 67) {
						lastRound = 68;
					} else if (this.roundIndex > 66) {
						lastRound = 67;
					} else {
						lastRound = 63;
					}
					for (int k = 0; k < this.fourTeamIds.length; ++k) {
						if (this.fourTeamIds[k] == this.charIndex) {
							ownIdx = k;
						}
						if (this.fourTeamIds[k] == this.partner) {
							oppIdx = k;
						}
					}
				} else if (this.roundIndex > 55) {
					ownIdx = -1;
					oppIdx = -1;
					lastRound = 58;
					for (int k = 0; k < this.sixTeamIds.length; ++k) {
						if (this.sixTeamIds[k] == this.charIndex) {
							ownIdx = k;
						}
						if (this.sixTeamIds[k] == this.partner) {
							oppIdx = k;
						}
					}
				}
				this.grid[ownIdx][oppIdx] += this.ownScore;
				this.grid[oppIdx][ownIdx] += this.opponentScore;
				// Once roundIndex passes the cutoff, e.g. round 64 after cutoff 63, the side with
				// the larger accumulated grid total gets one extra point; equal totals give nobody
				// the point.
				if (this.roundIndex > lastRound) {
					if (this.grid[ownIdx][oppIdx] > this.grid[oppIdx][ownIdx]) {
						if (this.roundIndex > 55) {
							this.stagePoints[ownIdx]++;
						} else {
							this.groupPoints[ownIdx]++;
						}
						// Taking that aggregate point in variant 16 unlocks achievement 4 once,
						// with the same text and bitmask handling as above.
						if (this.gameVariant == 16 && !this.achievedFlags[4]) {
							int flags = 0;
							this.achievedFlags[4] = true;
							this.unlockedText = this.unlockedText + this.wrapText(this.getText(169), 8000, 16, 0)[0]
									+ "\\N";
							for (int k = 0; k < this.achievedFlags.length; ++k) {
								if (this.achievedFlags[k]) {
									flags |= 1 << k;
								}
							}
							super.records[265] = flags;
							this.saveRecords();
						}
					} else if (this.grid[ownIdx][oppIdx] < this.grid[oppIdx][ownIdx]) {
						if (this.roundIndex > 55) {
							this.stagePoints[oppIdx]++;
						} else {
							this.groupPoints[oppIdx]++;
						}
					}
				}
			} else if (this.ownScore < this.opponentScore) {
				// Loss branch: mirrors the win branch with the 2 points and the margin going to
				// partner, but sets no achievements and no streak.
				int margin = this.opponentScore - this.ownScore;
				if (this.roundIndex > 55) {
					this.stageScoreDiff[this.charIndex] -= margin;
					this.stageScoreDiff[this.partner] += margin;
					this.stagePoints[this.partner] += 2;
				} else {
					this.groupScoreDiff[this.charIndex] -= margin;
					this.groupScoreDiff[this.partner] += margin;
					this.groupPoints[this.partner] += 2;
				}
				int ownIdx = this.charIndex;
				int oppIdx = this.partner;
				int lastRound = 27;
				if (this.roundIndex > 61) {
					ownIdx = -1;
					oppIdx = -1;
					if (this.roundIndex > 67) {
						lastRound = 68;
					} else if (this.roundIndex > 66) {
						lastRound = 67;
					} else {
						lastRound = 63;
					}
					for (int k = 0; k < this.fourTeamIds.length; ++k) {
						if (this.fourTeamIds[k] == this.charIndex) {
							ownIdx = k;
						}
						if (this.fourTeamIds[k] == this.partner) {
							oppIdx = k;
						}
					}
				} else if (this.roundIndex > 55) {
					ownIdx = -1;
					oppIdx = -1;
					lastRound = 58;
					for (int k = 0; k < this.sixTeamIds.length; ++k) {
						if (this.sixTeamIds[k] == this.charIndex) {
							ownIdx = k;
						}
						if (this.sixTeamIds[k] == this.partner) {
							oppIdx = k;
						}
					}
				}
				this.grid[ownIdx][oppIdx] += this.ownScore;
				this.grid[oppIdx][ownIdx] += this.opponentScore;
				if (this.roundIndex > lastRound) {
					if (this.grid[ownIdx][oppIdx] > this.grid[oppIdx][ownIdx]) {
						if (this.roundIndex > 55) {
							this.stagePoints[ownIdx]++;
						} else {
							this.groupPoints[ownIdx]++;
						}
					} else if (this.grid[ownIdx][oppIdx] < this.grid[oppIdx][ownIdx]) {
						if (this.roundIndex > 55) {
							this.stagePoints[oppIdx]++;
						} else {
							this.groupPoints[oppIdx]++;
						}
					}
				}
			} else if (this.ownScore == this.opponentScore) {
				// A draw gives each side 1 point and leaves the score differences unchanged.
				if (this.roundIndex > 55) {
					this.stagePoints[this.partner]++;
					this.stagePoints[this.charIndex]++;
				} else {
					this.groupPoints[this.partner]++;
					this.groupPoints[this.charIndex]++;
				}
				int lastRound = 27;
				int ownIdx = this.charIndex;
				int oppIdx = this.partner;
				if (this.roundIndex > 61) {
					ownIdx = -1;
					oppIdx = -1;
					if (this.roundIndex > 67) {
						lastRound = 68;
					} else if (this.roundIndex > 66) {
						lastRound = 67;
					} else {
						lastRound = 63;
					}
					for (int k = 0; k < this.fourTeamIds.length; ++k) {
						if (this.fourTeamIds[k] == this.charIndex) {
							ownIdx = k;
						}
						if (this.fourTeamIds[k] == this.partner) {
							oppIdx = k;
						}
					}
				} else if (this.roundIndex > 55) {
					ownIdx = -1;
					oppIdx = -1;
					lastRound = 58;
					for (int k = 0; k < this.sixTeamIds.length; ++k) {
						if (this.sixTeamIds[k] == this.charIndex) {
							ownIdx = k;
						}
						if (this.sixTeamIds[k] == this.partner) {
							oppIdx = k;
						}
					}
				}
				// A draw adds a fixed 45 to both mirrored grid cells rather than the actual
				// scores, so the aggregate comparison below is decided by earlier matches.
				this.grid[ownIdx][oppIdx] += 45;
				this.grid[oppIdx][ownIdx] += 45;
				if (this.roundIndex > lastRound) {
					if (this.grid[ownIdx][oppIdx] > this.grid[oppIdx][ownIdx]) {
						if (this.roundIndex > 55) {
							this.stagePoints[ownIdx]++;
						} else {
							this.groupPoints[ownIdx]++;
						}
					} else if (this.grid[ownIdx][oppIdx] < this.grid[oppIdx][ownIdx]) {
						if (this.roundIndex > 55) {
							this.stagePoints[oppIdx]++;
						} else {
							this.groupPoints[oppIdx]++;
						}
					}
				}
			}
		}
		return 0;
	}

	private void loadFormLabels(boolean withExtra) {
		// One fixed first entry, an optional entry, a state-dependent entry and a final entry: 3
		// or 4 labels in total.
		int n = 1 + (withExtra ? 1 : 0) + 1 + 1;
		this.releaseCurrent();

		String[] labels = new String[n];
		int li = 0;
		labels[li] = this.getText(117);
		this.commandKeys[li++] = 11;
		if (withExtra) {
			labels[li] = this.getText(122);
			this.commandKeys[li++] = 53;
		}

		// The third label depends on state: inactive joins texts 11 and 14, mode 1 uses text 12,
		// and modes 2–3 use text 13. Any other active mode leaves it empty.
		String s = "";
		if (!this.active) {
			s = this.getText(11) + " " + this.getText(14);
		} else if (this.mode == 1) {
			s = this.getText(12);
		} else if (this.mode == 2 || this.mode == 3) {
			s = this.getText(13);
		}
		labels[li] = s;
		this.commandKeys[li++] = 6;
		labels[li] = this.getText(22);
		this.commandKeys[li] = 8;
		// Menu box: x is 1.5 side margins, y is two line heights, width loses three side margins
		// and height loses four line heights; e.g. sideMargin 10 gives x 15 and width minus 30.
		this.openMenu(this.sideMargin + (this.sideMargin >> 1), this.lineHeight2 << 1,
				this.width - this.sideMargin - this.sideMargin - this.sideMargin, this.height - (this.lineHeight2 << 2),
				labels, 4, 0, 0, this.alignment, 1, this.itemSpacing, 0, false);

		this.setLabels(-1, -1, -1, false);
		// Marks the menu as shown; the surrounding input code reads this flag.
		this.confirmed = true;
	}

	// Plays out the cards of the current trick, or rebuilds the play order.
	private void advanceTurn(boolean rearrange) {
		// Playing out runs only in phases 3–6 with neither awayMissing nor freeBoosters set; every
		// other case falls to the order-rebuilding branch below.
		if ((this.phase2 == 3 || this.phase2 == 4 || this.phase2 == 5 || this.phase2 == 6) && !this.awayMissing
				&& !this.freeBoosters) {
			int rhythm = 3;

			// From dealStep 15 on nothing is played; step 14 draws its cards from altSlotIds
			// instead of primaryCards.
			if (this.dealStep < 15) {
				int[] tmpCards = new int[4];
				int[] holderPlayers2 = new int[4];
				int nTopped = 0;
				int activePlayers = 0;

				for (int k = 0; k < 4; ++k) {
					int ckid = this.primaryCards[k];
					if (this.dealStep == 14) {
						ckid = this.altSlotIds[k];
					}

					if (ckid != -1) {
						tmpCards[k] = ckid;
						holderPlayers2[k] = k;
					} else {
						tmpCards[k] = -1;
						holderPlayers2[k] = k;
					}
				}

				boolean[] openSlots = new boolean[4];
				int[] cardRankVals = new int[4];
				int curHighVal = 0;
				int origAIIndex = 0;
				int spareIndex = 0;
				int highestCard = 0;
				int orderPos = 0;

				for (int p = 0; p < openSlots.length; ++p) {
					openSlots[p] = true;
				}

				// One pass per pick: each pass takes the still-open slot whose card weight is
				// highest, with -1 marking an empty slot that is closed as soon as it is met.
				for (int cki = 0; cki < tmpCards.length; ++cki) {
					int curCard = -1;
					int PI = -1;
					int bestQualIndex = 0;
					int firstAISlotIdx = -1;

					for (int slotIndex = 0; slotIndex < openSlots.length; ++slotIndex) {
						if (openSlots[slotIndex] && tmpCards[slotIndex] != -1) {
							if (this.weights[tmpCards[slotIndex]] > curCard) {
								curCard = this.weights[tmpCards[slotIndex]];
								bestQualIndex = tmpCards[slotIndex];
								firstAISlotIdx = holderPlayers2[slotIndex];
								PI = slotIndex;
							}
						} else if (tmpCards[slotIndex] == -1 && openSlots[slotIndex]) {
							openSlots[slotIndex] = false;
							slotIndex = 0;
						}
					}

					// Sometimes a random open slot is played instead of the strongest card.
					if ((this.randomInt(100) > curCard || this.randomInt(100) > 80 - (curCard - 60) && cki == 0
							|| (PI + this.coins) % 2 == 0 && cki == 0) && !this.hitTarget) {
						int rix = this.randomInt(4);
						if (tmpCards[rix] != -1 && openSlots[rix]) {
							bestQualIndex = tmpCards[rix];
							firstAISlotIdx = holderPlayers2[rix];
							PI = rix;
						}
					}

					if (PI != -1) {
						openSlots[PI] = false;
						cardRankVals[cki] = PI;
					}

					// With both rearrange and hitTarget set, nothing is scored and the pick only
					// feeds playOrder; otherwise the pick is scored.
					if (!rearrange || !this.hitTarget) {
						// rhythm starts at 3 and drops after each scored pick, so the four picks
						// earn 3, 2, 1 and 0, credited to coinsEarned when the slot's owner is
						// charIndex and to coinsSpent otherwise.
						this.cardPoints[bestQualIndex] += rhythm;
						if (this.cardOwner[PI] == this.charIndex) {
							this.coinsEarned += rhythm;
						} else {
							this.coinsSpent += rhythm;
						}

						int charNum = -1;

						// charNum is the position in charValues of the owner's code; the note
						// index is then the card id minus 8 × charNum.
						for (int n = 0; n < charValues.length; ++n) {
							if (charValues[n] == cardCodes[this.cardOwner[PI]]) {
								charNum = n;
								break;
							}
						}

						if (this.cardOwner[PI] == this.charIndex) {
							// A "*" suffix and a countA/countB increment mark a pick that directly
							// follows another pick owned by charIndex. Notes are comma-joined,
							// e.g. "3,2*".
							if (cki > 0 && this.cardOwner[cardRankVals[cki - 1]] == this.charIndex && rhythm != 0) {

								if (this.itemNotesA[bestQualIndex - (charNum << 3)] == "") {

									this.itemNotesA[bestQualIndex - (charNum << 3)] = this.itemNotesA[bestQualIndex
											- (charNum << 3)] + "" + rhythm + "*";
								} else {

									this.itemNotesA[bestQualIndex - (charNum << 3)] = this.itemNotesA[bestQualIndex
											- (charNum << 3)] + "," + rhythm + "*";
								}

								++this.countA[bestQualIndex - (charNum << 3)];
							} else {
								if (this.itemNotesA[bestQualIndex - (charNum << 3)] == "") {

									this.itemNotesA[bestQualIndex - (charNum << 3)] = this.itemNotesA[bestQualIndex
											- (charNum << 3)] + "" + rhythm + "";
								} else {

									this.itemNotesA[bestQualIndex - (charNum << 3)] = this.itemNotesA[bestQualIndex
											- (charNum << 3)] + "," + rhythm + "";
								}
							}
						} else if (cki > 0 && this.cardOwner[cardRankVals[cki
								- 1]] == this.charIndex && rhythm != 0) {

							if (this.itemNotesB[bestQualIndex - (charNum << 3)] == "") {

								this.itemNotesB[bestQualIndex - (charNum << 3)] = this.itemNotesB[bestQualIndex
										- (charNum << 3)] + "" + rhythm + "*";
							} else {

								this.itemNotesB[bestQualIndex - (charNum << 3)] = this.itemNotesB[bestQualIndex
										- (charNum << 3)] + "," + rhythm + "*";
							}

							++this.countB[bestQualIndex - (charNum << 3)];
						} else {
							if (this.itemNotesB[bestQualIndex - (charNum << 3)] == "") {

								this.itemNotesB[bestQualIndex - (charNum << 3)] = this.itemNotesB[bestQualIndex
										- (charNum << 3)] + "" + rhythm + "";
							} else {

								this.itemNotesB[bestQualIndex - (charNum << 3)] = this.itemNotesB[bestQualIndex
										- (charNum << 3)] + "," + rhythm + "";
							}
						}

						--rhythm;
						// On the final deal step the picked card ids are kept in order, and after
						// the fourth pick the accumulated totals become the match score that
						// scoreTrick books.
						if (this.dealStep >= 14) {
							this.selectedIds[cki] = bestQualIndex;
							if (cki == tmpCards.length - 1) {
								this.ownScore = this.coinsEarned;
								this.opponentScore = this.coinsSpent;
								this.scoreTrick();
							}
						}
					} else if (firstAISlotIdx != -1) {
						// Rearranging: each picked holder is written at orderPos, but orderPos
						// advances only for active holders, so an inactive holder is overwritten
						// by the next one.
						this.playOrder[orderPos] = firstAISlotIdx;
						if (this.activeFlags[firstAISlotIdx]) {
							++orderPos;
						}
					} else {
						this.playOrder[orderPos] = this.cursor;
					}
				}

			}
		} else {
			// Phase 2 starts the order after the cursor and ends with it, e.g. cursor 1 gives 2,
			// 3, 0, 1.
			if (this.phase2 == 2) {
				this.playOrder[3] = this.cursor;

				for (int j = 0; j < 3; ++j) {
					this.playOrder[j] = (this.cursor + 1 + j) % 4;
				}
			} else if (this.freeBoosters) {
				// Moves the current player to the end of the order.
				for (int j = 0; j < this.playOrder.length - 1; ++j) {
					// Each swap moves the cursor one place right and sets its slot flag, and the
					// scan restarts so it reaches the end; e.g. 1,0,2,3 with cursor 1 becomes
					// 0,2,3,1.
					if (this.playOrder[j] == this.cursor) {
						this.playOrder[j] = this.playOrder[j + 1];
						this.playOrder[j + 1] = this.cursor;
						int spare = 0;
						this.slotFlags[j] = this.slotFlags[j + 1];
						this.slotFlags[j + 1] = true;
						j = 0;
					}
				}
			} else if (this.awayMissing) {
				int[] flagsv = new int[4];
				boolean[] nxt = new boolean[4];
				boolean[] openSlots = new boolean[4];

				for (int j = 0; j < openSlots.length; ++j) {
					flagsv[j] = -2;
					openSlots[j] = true;
				}

				// First pass: active holders whose slot flag is clear are moved to the front in
				// their current order, keeping a clear flag.
				for (int j = 0; j < flagsv.length; ++j) {
					for (int target = 0; target < this.slotFlags.length; ++target) {
						if (openSlots[target] && !this.slotFlags[target] && this.activeFlags[this.playOrder[target]]) {
							nxt[j] = this.slotFlags[target];
							flagsv[j] = this.playOrder[target];
							openSlots[target] = false;
							break;
						}
					}
				}

				int b = 0;

				for (int j = 0; j < this.activeFlags.length; ++j) {
					if (this.activeFlags[j]) {
						++b;
					}
				}

				// Leftover slots fill the remaining places in order, and only the place at index
				// active-count minus one keeps its old flag. E.g. order 0,1,2,3 with only slot 0
				// flagged becomes 1,2,3,0 with just the last place flagged.
				for (int j = 0; j < flagsv.length; ++j) {
					for (int ni = 0; ni < this.slotFlags.length; ++ni) {
						if (openSlots[ni] && flagsv[j] == -2) {
							if (j == b - 1) {
								nxt[j] = this.slotFlags[ni];
							} else {
								nxt[j] = false;
							}

							flagsv[j] = this.playOrder[ni];
							openSlots[ni] = false;
							break;
						}
					}
				}

				for (int j = 0; j < flagsv.length; ++j) {
					this.playOrder[j] = flagsv[j];
					this.slotFlags[j] = nxt[j];
				}
			}
		}

	}
}
