/**
 * Drives a canvas screen that plays at most one sound at a time, resets game progress while
 * copying each field into the inherited saveData slots, and sends the result of a choice to the
 * stats or success screen. playIndex always calls stopCurrent first, so activeIndex names the only
 * sound that may be playing and is -1 otherwise. resetState writes each field and its saveData
 * slot together and ends with storeSaveData, which keeps the two in step. onChoose reads phase,
 * currentSeat and frameCount and fills dialogFlag, matchIndex and isLocked before switching
 * screens. onDismiss and onHide stop the sound and move screen 11 to the global rating screen.
 */
public final class GameScreen extends BaseCanvas {

	private static final int ACHIEVEMENT_COUNT = 16;
	private static final int ACHIEVEMENT_MEDAL_COUNT = 3;
	private static final int MAX_PLAYERS = 5;
	private static final int AVATAR_COUNT = 8;
	private static final int SCREEN_STATS = 16;
	private static final int SCREEN_SUCCESS = 17;
	private static final int SCREEN_RATING_GLOBAL = 19;
	/**
	 * Must be true for playIndex to start any sound; stopping still works when it is false.
	 */
	private boolean inGame;
	/**
	 * Selects which sounds playIndex allows: mode 2 refuses indexes 0 and 1 and plays 3 to 5 once,
	 * other modes refuse 3 to 6, and mode 3 starts only index 2.
	 */
	private int mode;
	/**
	 * индекс играющего звука (-1 — нет).
	 */
	private int activeIndex;
	/**
	 * Indexes 0 to 2 loop with play(-1) and the others play once with play(1); an entry may be
	 * null.
	 */
	private Sound[] players;
	/**
	 * Counts onChoose calls since that method last switched screens; with no other trigger, every
	 * 25th call opens the stats screen.
	 */
	private int frameCount = 0;
	private boolean dialogFlag;
	/**
	 * In onChoose, phases 0 to 6 always go on to the screen switch, and from 7 on the phase
	 * advances by one whenever helpShown is set.
	 */
	private int phase;
	private boolean helpShown;
	private boolean[] flags = new boolean[ACHIEVEMENT_COUNT];
	private boolean[] achievedFlags = new boolean[ACHIEVEMENT_MEDAL_COUNT];
	private int level;
	private int level2;
	private int[] scores = new int[MAX_PLAYERS];
	private int[] bonuses = new int[MAX_PLAYERS];
	private int bestScore2;
	private int coins;
	private int[] cells = new int[122];
	private String blankLabel = "";
	private int currentSeat;
	private char[] nameChars = new char[10];
	private int charIndex;
	private int currentMinutes;
	private int currentSeconds;
	private int counter;
	/**
	 * For each slot i, holds the position j in isBestRunByIndex whose value is i; it is filled
	 * just before onChoose opens the stats screen.
	 */
	private int[] matchIndex = new int[4];
	private boolean debugOn = false;
	private boolean changedFlag = false;
	private boolean hasError = false;
	private int[] buffer = new int[4];
	private int[] costs = new int[AVATAR_COUNT];
	private int[] colTotals = new int[AVATAR_COUNT];
	private int[] countsA = new int[AVATAR_COUNT];
	private int[] colMarks = new int[AVATAR_COUNT];
	private int[][] gridValues = new int[AVATAR_COUNT][AVATAR_COUNT];
	private int[] bonusValues = new int[6];
	private int[] labelWidths = new int[AVATAR_COUNT];
	private boolean[] achievements = new boolean[AVATAR_COUNT];
	private int moveCount = 0;
	private int handScore = 0;
	private int cardsPlayed = 0;
	private boolean bidDone = false;
	private boolean[] isLocked = new boolean[4];
	private int bestScore;
	private int comboCount;
	private int combo;
	public int difficulty;
	private int extraA;
	private int extraB;
	private int chosenIndex;
	private boolean done;

	/**
	 * Останавливает текущий звук.
	 */
	private void stopCurrent() {
		if (activeIndex != -1) {
			// Any Throwable from stop is ignored, so activeIndex is still cleared and a failing
			// player cannot block later playback.
			try {
				if (activeIndex > -1 && activeIndex < players.length && players != null
						&& players[activeIndex] != null) {
					players[activeIndex].stop();
				}
			} catch (Throwable th) {
			}
			activeIndex = -1;
		}
	}

	/**
	 * Запускает звук с данным индексом, предварительно остановив текущий.
	 */
	private void playIndex(int index) {
		// Mode gating runs first, so a refused request leaves the current sound playing.
		if (mode != 2 && (index == 3 || index == 4 || index == 6 || index == 5)) {
			return;
		}
		if (mode == 2 && (index == 0 || index == 1)) {
			return;
		}
		// Asking again for the looping sound that is already playing does nothing, so it is not
		// restarted from the beginning; one-shot sounds do restart.
		if (index != -1 && index == this.activeIndex && (index == 0 || index == 1 || index == 2)) {
			return;
		}
		stopCurrent();
		// Once stopCurrent has run, activeIndex is -1, so this test really gates on index and
		// inGame.
		if (this.activeIndex == -1 && index != -1 && inGame) {
			if (mode == 2 && (index == 3 || index == 4 || index == 5)) {
				if (players[index] != null) {
					players[index].play(1);
				}
			} else if ((mode != 3 || index == 2) && (players[index] != null || players[0] != null)) {
				// A missing entry falls back to looping sound 0: in mode 3, a request for 2 with
				// players[2] null plays players[0] with play(-1), and activeIndex becomes 0.
				if (players[index] == null) {
					index = 0;
				}
				if (index == 0 || index == 1 || index == 2) {
					players[index].play(-1);
				} else {
					players[index].play(1);
				}
			}
			// Recorded whenever the gate above passed, whichever branch ran.
			this.activeIndex = index;
		}
	}

	/**
	 * Сбрасывает состояние и записывает значения в массив сохранения; 0 — полный сброс.
	 */
	private void resetState(int mode) {
		saveData[5] = 0;
		// Modes 0 and 2 clear level and the per-avatar tables; only mode 0 also clears scores,
		// name, difficulty, flags and counters; any other mode only zeroes saveData[5] before
		// saving.
		if (mode == 0 || mode == 2) {
			this.level = 0;
			saveData[13] = this.level;
			for (int i = 0; i < costs.length; i++) {
				costs[i] = 0;
				colTotals[i] = 0;
				saveData[i + 153] = 0;
				saveData[i + 161] = 0;
			}
			for (int i = 0; i < countsA.length; i++) {
				countsA[i] = 0;
				colMarks[i] = 0;
				saveData[i + 472] = 0;
				saveData[i + 480] = 0;
			}
			gridValues = new int[AVATAR_COUNT][AVATAR_COUNT];
			for (int i = 0; i < gridValues.length; i++) {
				for (int j = 0; j < gridValues[0].length; j++) {
					gridValues[i][j] = 0;
					// Cell (i, j) is stored at slot 170 + i*8 + j; the shift by 3 multiplies by 8,
					// the row length AVATAR_COUNT, so (1, 2) goes to 180.
					saveData[170 + (i << 3) + j] = 0;
				}
			}
			for (int i = 0; i < labelWidths.length; i++) {
				labelWidths[i] = 0;
				saveData[i + 234] = 0;
			}
			// bonusValues itself is left as it is; only its saveData slots 274 to 279 are set to
			// -1.
			for (int i = 0; i < bonusValues.length; i++) {
				saveData[i + 274] = -1;
			}
		}
		if (mode == 0) {
			coins = 0;
			bestScore2 = 3010;
			saveData[244] = 0;
			blankLabel = "";
			for (int i = 0; i < nameChars.length; i++) {
				nameChars[i] = ' ';
				saveData[i + 36] = nameChars[i];
			}
			this.level2 = 0;
			saveData[14] = this.level2;
			for (int i = 0; i < scores.length; i++) {
				scores[i] = 0;
				saveData[i + 15] = scores[i];
			}
			for (int i = 0; i < bonuses.length; i++) {
				bonuses[i] = 0;
				saveData[i + 21] = bonuses[i];
			}
			saveData[293] = 3;
			difficulty = 3;
			saveData[294] = 0;
			extraA = 0;
			saveData[295] = 0;
			extraB = 0;
			this.comboCount = 0;
			this.bestScore = 0;
			saveData[290] = this.comboCount;
			saveData[291] = this.bestScore;
			this.combo = 0;
			saveData[292] = this.combo;
			saveData[30] = 0;
			for (int i = 0; i < achievedFlags.length; i++) {
				achievedFlags[i] = false;
			}
			int flagBitsValue = 0;
			// Every flag is cleared except 9 and 10, and each set flag becomes bit i of
			// saveData[31], so the stored value is (1<<9)|(1<<10) = 1536.
			for (int i = 0; i < flags.length; i++) {
				if (i == 9 || i == 10) {
					flags[i] = true;
				} else {
					flags[i] = false;
				}
				if (flags[i]) {
					flagBitsValue |= 1 << i;
				}
			}
			saveData[31] = flagBitsValue;
			// This pass leaves the name filled with '-' in nameChars and in saveData slots 36 to
			// 45, replacing the blanks written earlier.
			for (int i = 0; i < nameChars.length; i++) {
				nameChars[i] = '-';
				saveData[i + 36] = 45;
			}
			this.charIndex = 0;
			saveData[56] = this.charIndex;
			for (int i = 0; i < buffer.length; i++) {
				cells[i] = 0;
				saveData[i + 75] = 0;
			}
			saveData[169] = 0;
			for (int i = 0; i < achievements.length; i++) {
				achievements[i] = false;
			}
			saveData[264] = 0;
			moveCount = 0;
			saveData[267] = 0;
			handScore = 0;
			saveData[268] = 0;
			cardsPlayed = 0;
			saveData[270] = 0;
			saveData[488] = 0;
			saveData[264] = 0;
			saveData[266] = 0;
			saveData[268] = 0;
			saveData[271] = 0;
			saveData[273] = 0;
		}
		// Runs in every mode, including a mode that only cleared slot 5.
		storeSaveData();
	}

	/**
	 * Обрабатывает результат выбора и переключает экран.
	 */
	public final void onChoose(int value, boolean ascending, boolean low, boolean high, int index, int results, int[] isBestRunByIndex, boolean[] isCompletedRunByIndex) {
		frameCount++;
		setTitle(-1, -1, -1, false);
		// valueCounts[k] counts how many entries of isBestRunByIndex equal k, which assumes at most 4
		// entries; values outside 0 to length-1 are not counted.
		int[] valueCounts = new int[4];
		for (int i = 0; i < isBestRunByIndex.length; i++) {
			valueCounts[i] = 0;
		}
		for (int i = 0; i < isBestRunByIndex.length; i++) {
			for (int j = 0; j < isBestRunByIndex.length; j++) {
				if (isBestRunByIndex[i] == j) {
					valueCounts[j]++;
				}
			}
		}
		// повторяющиеся индексы заменяются свободными
		for (int i = 0; i < valueCounts.length; i++) {
			// For example, {0, 0, 2, 3} gives valueCounts {2, 0, 1, 1}; the first 0 takes the free value 1,
			// the second finds no zero count and stays, giving {1, 0, 2, 3}.
			if (valueCounts[i] > 1) {
				for (int j = 0; j < isBestRunByIndex.length; j++) {
					if (isBestRunByIndex[j] == i) {
						for (int k = 0; k < valueCounts.length; k++) {
							if (valueCounts[k] == 0) {
								isBestRunByIndex[j] = k;
								valueCounts[k]++;
								valueCounts[i]--;
								break;
							}
						}
					}
				}
			}
		}
		done = false;
		debugOn = false;
		changedFlag = ascending;
		bidDone = false;
		// The outcome starts from high and may be overridden below according to phase and the
		// flags.
		boolean proceed = high;
		hasError = low;
		this.chosenIndex = -1;
		this.chosenIndex = value;
		// A value equal to currentSeat sets debugOn and counter to -1, another seat is marked
		// completed and copied into counter, and a negative value only goes into counter.
		if (value > -1) {
			if (phase == 6) {
				done = true;
				setScreen(SCREEN_STATS);
				return;
			} else if (this.chosenIndex == currentSeat) {
				debugOn = true;
				done = true;
				counter = -1;
			} else {
				isCompletedRunByIndex[this.chosenIndex] = true;
				changedFlag = true;
				done = true;
				counter = value;
			}
		} else {
			counter = value;
		}
		// Indexes under 50 are replaced and results shifted and wrapped, both taken from
		// pseudoRandom seeded by entries 1 and 2 of isBestRunByIndex, so those entries must exist.
		if (index < 50) {
			index = 68 + pseudoRandom(4345 + isBestRunByIndex[1] * 31) % 4;
			results += 1 + pseudoRandom(431 + isBestRunByIndex[2] * 13) % 99;
			results %= 100;
		}
		// Phases 0 to 6 always proceed; from 7 any flag refuses, from 9 no flag proceeds, and
		// phases 7 and 8 with no flag keep the value of high.
		if (phase == 5 || phase == 3 || phase == 0 || phase == 1 || phase == 2 || phase == 4 || phase == 6) {
			proceed = true;
		} else {
			if (phase >= 7 && (debugOn || changedFlag || hasError)) {
				proceed = false;
			} else if (phase >= 9 && (!debugOn && !changedFlag && !hasError)) {
				proceed = true;
			}
		}
		if (proceed) {
			if (phase >= 7 && helpShown) {
				phase++;
				helpShown = false;
			}
			currentMinutes = index;
			currentSeconds = results;
			// Any flag or a phase from 7 opens the stats screen at once unless it is already
			// shown; otherwise it opens only on every 25th call.
			if (debugOn || changedFlag || hasError || phase >= 7) {
				if (screenId != SCREEN_STATS) {
					dialogFlag = true;
					for (int i = 0; i < isBestRunByIndex.length; i++) {
						for (int j = 0; j < isBestRunByIndex.length; j++) {
							if (i == isBestRunByIndex[j]) {
								matchIndex[i] = j;
								// A slot is locked only when a seat was chosen or changedFlag was
								// passed in, and the run at the matching position is completed.
								isLocked[i] = changedFlag || debugOn ? isCompletedRunByIndex[j] : false;
							}
						}
					}
					frameCount = 0;
					setScreen(SCREEN_STATS);
					return;
				}
			} else if (frameCount % 25 == 0 && screenId != SCREEN_STATS) {
				dialogFlag = true;
				for (int i = 0; i < isBestRunByIndex.length; i++) {
					for (int j = 0; j < isBestRunByIndex.length; j++) {
						if (i == isBestRunByIndex[j]) {
							matchIndex[i] = j;
							isLocked[i] = changedFlag || debugOn ? isCompletedRunByIndex[j] : false;
						}
					}
				}
				frameCount = 0;
				setScreen(SCREEN_STATS);
				return;
			}
		} else {
			// A refused outcome shows the success screen and starts looping sound 1, which
			// playIndex refuses in mode 2.
			dialogFlag = true;
			frameCount = 0;
			setScreen(SCREEN_SUCCESS);
			playIndex(1);
		}
	}

	/**
	 * Приостановка: останавливает звук и переключает экран.
	 */
	public final void onDismiss() {
		pause();
		stopCurrent();
		// Screen 11 is rebuilt through buildMenu(false) and replaced by the global rating screen
		// without restarting any sound.
		if (screenId == 11) {
			buildMenu(false);
			screenId = SCREEN_RATING_GLOBAL;
			return;
		}
		if (screenId == SCREEN_RATING_GLOBAL) {
			dialogFlag = true;
			return;
		}
		// Any other screen resumes looping sound 0, which playIndex refuses in mode 2 and does not
		// start in mode 3 or when inGame is false.
		if (screenId != SCREEN_RATING_GLOBAL) {
			playIndex(0);
		}
	}

	/**
	 * Скрытие экрана: останавливает звук и переключает экран.
	 */
	public final void onHide() {
		// Unlike onDismiss, it neither pauses nor restarts sound 0.
		stopCurrent();
		if (screenId == 11) {
			buildMenu(false);
			screenId = SCREEN_RATING_GLOBAL;
			return;
		}
		if (screenId == SCREEN_RATING_GLOBAL) {
			dialogFlag = true;
		}
	}
}
