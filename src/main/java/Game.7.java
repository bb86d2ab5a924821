/**
 * Keeps the game's counters, flags and arrays, and mirrors their values into numbered entries of
 * the inherited state array. It also decides which music player in slots may run. selectSlot
 * checks the mode, calls releaseCurrent to stop the previous player, starts the new one, and
 * records it in currentSlot. resetState clears groups of fields chosen by its kind argument,
 * writes each value to its state index, and then calls saveState. applyMove makes the order array
 * distinct, records whether the target was hit or another slot was marked, and switches to screen
 * 16 or 17. advance and dismiss handle leaving screens 11 and 19.
 */
public final class Game extends AppContext {
    /**
     * When false, selectSlot still releases the current player but starts nothing new.
     */
    private boolean active;
    /**
     * In mode 2, slots 0 and 1 are refused. In every other mode, slots 3 to 6 are refused. In mode
     * 3, only slot 2 can actually start.
     */
    private int mode;
    /**
     * Index into slots of the last selected player, or -1 after releaseCurrent. As a field it
     * starts at 0 until first released.
     */
    private int currentSlot;
    private MidiPlayer[] slots;

    /**
     * Counts applyMove calls. Every 25th call on an allowed move forces screen 16, and the count
     * is zeroed at each confirmed switch.
     */
    private int counter3 = 0;
    private int topY;
    private boolean confirmed;
    /**
     * Values 0 to 6 always allow a move in applyMove, and 6 sends any targeted call straight to
     * screen 16. From 7 on, the closing flag or the hit, miss and fire flags decide the outcome.
     */
    private int phase2;
    /**
     * When set on an allowed move with phase2 at 7 or more, phase2 advances by one and this flag
     * clears.
     */
    private boolean closing;
    /**
     * Mirrored as a bit mask at state index 31, where bit i is entry i.
     */
    private boolean[] achievedFlags = new boolean[16];
    private boolean[] enabled = new boolean[3];
    private int cursorX;
    private int cursorY;
    private int[] ammo = new int[5];
    private int[] baseRatings = new int[5];
    private int bonusScore;
    private int bonusLow;
    /**
     * resetState(0) clears only as many leading entries as spawnCounts has, which is four, with
     * state indices 75 to 78.
     */
    private int[] cellValues = new int[122];
    private String emptyText = "";
    private int cursor;
    /**
     * Mirrored one character per entry at state indices 36 to 45.
     */
    private char[] inputBuffer = new char[10];
    private int charIndex;
    private int rangeA;
    private int rangeB;
    private int focusIndex2;
    /**
     * Filled by applyMove as the inverse of the normalised order: playOrder[v] is the position j
     * where order[j] == v.
     */
    private int[] playOrder = new int[4];
    private boolean hitTarget = false;
    private boolean awayMissing = false;
    private boolean fireHeld = false;
    private int[] spawnCounts = new int[4];
    private int[] bonusA = new int[8];
    private int[] bonusB = new int[8];
    private int[] columnCounts = new int[8];
    private int[] columnFlags = new int[8];
    /**
     * Entry [i][j] is mirrored at state index 170 + i*8 + j.
     */
    private int[][] grid = new int[8][8];
    /**
     * resetState writes -1 to state indices 274 to 279 for these entries but does not change the
     * array itself.
     */
    private int[] bestScores = new int[6];
    private int[] counters = new int[8];
    private boolean[] achievedFlags2 = new boolean[8];
    private int bufferLength = 0;
    private int bufferOffset = 0;
    private int counter = 0;
    private boolean finished = false;
    private boolean[] slotFlags = new boolean[4];
    private int bonusCount;
    private int hitCount;
    private int detailIndex;
    public int difficultyLevel;
    private int highScore;
    private int bestScore;
    private int targetSlot;
    private boolean busy;

    /**
     * Any Throwable from release is swallowed, so currentSlot is always set to -1 afterwards
     * whenever a slot was set.
     */
    private void releaseCurrent() {
        if (currentSlot != -1) {
            try {
                if (currentSlot > -1 && currentSlot < slots.length
                        && slots != null && slots[currentSlot] != null) {
                    slots[currentSlot].release();
                }
            } catch (Throwable _t) {
            }
            currentSlot = -1;
        }
    }

    /**
     * Passing -1 only stops the current player. A refused slot returns before anything is
     * released, so the old music keeps playing.
     */
    private void selectSlot(int slot) {
        if (mode != 2 && (slot == 3 || slot == 4 || slot == 6 || slot == 5)) {
            return;
        }
        if (mode == 2 && (slot == 0 || slot == 1)) {
            return;
        }
        // Selecting slot 0, 1 or 2 again while it is current returns early, so its looping
        // playback is not restarted.
        if (slot != -1 && slot == this.currentSlot && (slot == 0 || slot == 1 || slot == 2)) {
            return;
        }
        // The old player must be released first, because starting the new one below depends on
        // currentSlot being -1.
        releaseCurrent();
        if (this.currentSlot == -1 && slot != -1 && active) {
            // In mode 2, slots 3 to 5 play with count 1 and are skipped if missing. currentSlot is
            // still set to that slot even when nothing started.
            if (mode == 2 && (slot == 3 || slot == 4 || slot == 5)) {
                if (slots[slot] != null) {
                    slots[slot].playLooped(1);
                }
            } else if (mode != 3 || slot == 2) {
                // A missing player falls back to slot 0. For example, selecting slot 6 in mode 2
                // with no player there plays slot 0 looped with -1 and records 0.
                if (slots[slot] == null) {
                    slot = 0;
                }
                // Slots 0 to 2 pass -1 to playLooped and every other slot passes 1; mode 2's slots
                // 3 to 5 also pass 1 above.
                if (slot == 0 || slot == 1 || slot == 2) {
                    slots[slot].playLooped(-1);
                } else {
                    slots[slot].playLooped(1);
                }
            }
            this.currentSlot = slot;
        }
    }

    // Each reset value is mirrored into the shared state array at its fixed index
    private void resetState(int kind) {
        {
            {
                int value1 = 0;
                int index2 = 5;
                Game self = this;
                {
                    super.state[index2] = value1;
                }
            }

            // Both kind 0 and kind 2 take this branch, so a kind 2 reset keeps the player input
            // buffer, ammo, ratings and flags.
            if (kind == 0 || kind == 2) {
                this.cursorX = 0;
                int cursorX = this.cursorX;
                int index3 = 13;
                Game self1 = this;
                {
                    super.state[index3] = cursorX;
                }

                for (int i = 0; i < bonusA.length; i++) {
                    bonusA[i] = 0;
                    bonusB[i] = 0;
                    int value = 0;
                    // bonusA is mirrored at state indices 153 to 160 and bonusB at 161 to 168.
                    int index = i + 153;
                    Game self2 = this;
                    {
                        super.state[index] = value;
                    }

                    {
                        int value5 = 0;
                        int index5 = i + 161;
                        Game self3 = this;
                        {
                            super.state[index5] = value5;
                        }
                    }
                }

                for (int i = 0; i < columnCounts.length; i++) {
                    columnCounts[i] = 0;
                    columnFlags[i] = 0;
                    int value = 0;
                    // columnCounts is mirrored at state indices 472 to 479 and columnFlags at 480
                    // to 487.
                    int index = i + 472;
                    Game self2 = this;
                    {
                        super.state[index] = value;
                    }

                    {
                        int value5 = 0;
                        int index5 = i + 480;
                        Game self3 = this;
                        {
                            super.state[index5] = value5;
                        }
                    }
                }

                // Replacing the array already zeroes it. The loop is there to write each zero to
                // its state index.
                grid = new int[8][8];
                for (int i = 0; i < grid.length; i++) {
                    for (int j = 0; j < grid[0].length; j++) {
                        grid[i][j] = 0;
                        int value = 0;
                        // Example: row 2, column 3 gives 170 + 16 + 3 = 189. The last cell,
                        // [7][7], lands on 233.
                        int index7 = 170 + (i << 3) + j;
                        Game self2 = this;
                        {
                            super.state[index7] = value;
                        }
                    }

                }

                for (int i = 0; i < counters.length; i++) {
                    counters[i] = 0;
                    int value = 0;
                    // counters is mirrored at state indices 178 to 185.
                    int index = i + 178;
                    Game self2 = this;
                    {
                        super.state[index] = value;
                    }
                }

                for (int i = 0; i < bestScores.length; i++) {
                    int value = -1;
                    int index = i + 274;
                    Game self2 = this;
                    {
                        super.state[index] = value;
                    }
                }

            }

            // Only a full reset reaches here. bonusScore gets 3010 and bonusLow 0, and neither is
            // written to the state array.
            if (kind == 0) {
                bonusLow = 0;
                bonusScore = 3010;
                {
                    {
                        int value3 = 0;
                        int index4 = 244;
                        Game self1 = this;
                        {
                            super.state[index4] = value3;
                        }
                    }
                    emptyText = "";
                    // These spaces are replaced by '-' further down, so after a full reset the
                    // buffer and its state entries hold '-'.
                    for (int i = 0; i < inputBuffer.length; i++) {
                        inputBuffer[i] = ' ';
                        char letter1 = inputBuffer[i];
                        int index6 = i + 36;
                        Game self2 = this;
                        {
                            super.state[index6] = letter1;
                        }
                    }

                    this.cursorY = 0;
                    int cursorY = this.cursorY;
                    int index5 = 14;
                    Game self2 = this;
                    {
                        super.state[index5] = cursorY;
                    }

                    for (int i = 0; i < ammo.length; i++) {
                        ammo[i] = 0;
                        int value7 = ammo[i];
                        int index8 = i + 15;
                        Game self3 = this;
                        {
                            super.state[index8] = value7;
                        }
                    }

                    for (int i = 0; i < baseRatings.length; i++) {
                        baseRatings[i] = 0;
                        int value7 = baseRatings[i];
                        int index8 = i + 21;
                        Game self3 = this;
                        {
                            super.state[index8] = value7;
                        }
                    }

                    // State index 293 receives 3, which matches the difficultyLevel field set
                    // next. The state index written right after that field, 294, receives 0.
                    int value6 = 3;
                    int index7 = 293;
                    Game self3 = this;
                    {
                        super.state[index7] = value6;
                    }

                    difficultyLevel = 3;
                    int value8 = 0;
                    int index9 = 294;
                    Game self4 = this;
                    {
                        super.state[index9] = value8;
                    }

                    highScore = 0;
                    int value10 = 0;
                    int index11 = 295;
                    Game self5 = this;
                    {
                        super.state[index11] = value10;
                    }

                    // bestScore is cleared only in the field. hitCount goes to state index 290,
                    // bonusCount to 291 and detailIndex to 292.
                    bestScore = 0;
                    this.hitCount = 0;
                    this.bonusCount = 0;
                    int hitCount = this.hitCount;
                    int index12 = 290;
                    Game self6 = this;
                    {
                        super.state[index12] = hitCount;
                    }

                    int bonusCount = this.bonusCount;
                    int index13 = 291;
                    Game self7 = this;
                    {
                        super.state[index13] = bonusCount;
                    }

                    this.detailIndex = 0;
                    int detailIndex = this.detailIndex;
                    int index14 = 292;
                    Game self8 = this;
                    {
                        super.state[index14] = detailIndex;
                    }

                    int value15 = 0;
                    int index16 = 30;
                    Game self9 = this;
                    {
                        super.state[index16] = value15;
                    }

                    // enabled has no state mirror, so only the field is cleared.
                    for (int i = 0; i < enabled.length; i++) {
                        enabled[i] = false;
                    }

                    // Only entries 9 and 10 start unlocked; the set is stored as a bit mask
                    int achievedUnlock = 0;
                    for (int i = 0; i < achievedFlags.length; i++) {
                        if (i == 9 || i == 10) {
                            achievedFlags[i] = true;
                        } else {
                            achievedFlags[i] = false;
                        }
                        if (achievedFlags[i]) {
                            achievedUnlock |= (1 << i);
                        }
                    }

                    // With only entries 9 and 10 set, the mask is 512 + 1024 = 1536.
                    int value18 = achievedUnlock;
                    int index19 = 31;
                    Game self10 = this;
                    {
                        super.state[index19] = value18;
                    }

                    // This second pass sets the buffer's final contents and overwrites the spaces
                    // written at indices 36 to 45.
                    for (int i = 0; i < inputBuffer.length; i++) {
                        inputBuffer[i] = '-';
                        {
                            int value21 = '-';
                            int index22 = i + 36;
                            Game self11 = this;
                            {
                                super.state[index22] = value21;
                            }
                        }

                    }

                    this.charIndex = 0;
                    int value20 = this.charIndex;
                    int index21 = 56;
                    Game self11 = this;
                    {
                        super.state[index21] = value20;
                    }

                    // The loop bound comes from spawnCounts, so four cellValues entries are
                    // cleared. spawnCounts itself is not touched.
                    for (int i = 0; i < spawnCounts.length; i++) {
                        cellValues[i] = 0;
                        {
                            int value23 = 0;
                            int index24 = i + 75;
                            Game self12 = this;
                            {
                                super.state[index24] = value23;
                            }
                        }

                    }

                    int value22 = 0;
                    int index23 = 169;
                    Game self12 = this;
                    {
                        super.state[index23] = value22;
                    }

                    // achievedFlags2 has no state mirror and is only cleared in the field.
                    for (int i = 0; i < achievedFlags2.length; i++) {
                        achievedFlags2[i] = false;
                    }

                    // State indices 264 and 268 are each written twice in this block, both times
                    // with 0.
                    int value24 = 0;
                    int index25 = 264;
                    Game self13 = this;
                    {
                        super.state[index25] = value24;
                    }

                    this.bufferLength = 0;
                    int value26 = 0;
                    int index27 = 267;
                    Game self14 = this;
                    {
                        super.state[index27] = value26;
                    }

                    this.bufferOffset = 0;
                    int value28 = 0;
                    int index29 = 268;
                    Game self15 = this;
                    {
                        super.state[index29] = value28;
                    }

                    this.counter = 0;
                    int value30 = 0;
                    int index31 = 270;
                    Game self16 = this;
                    {
                        super.state[index31] = value30;
                    }

                    int value32 = 0;
                    int index33 = 488;
                    Game self17 = this;
                    {
                        super.state[index33] = value32;
                    }

                    int value34 = 0;
                    int index35 = 264;
                    Game self18 = this;
                    {
                        super.state[index35] = value34;
                    }

                    int value36 = 0;
                    int index37 = 266;
                    Game self19 = this;
                    {
                        super.state[index37] = value36;
                    }

                    int value38 = 0;
                    int index39 = 268;
                    Game self20 = this;
                    {
                        super.state[index39] = value38;
                    }

                    int value40 = 0;
                    int index41 = 271;
                    Game self21 = this;
                    {
                        super.state[index41] = value40;
                    }

                    int value42 = 0;
                    int index43 = 273;
                    Game self22 = this;
                    {
                        super.state[index43] = value42;
                    }
                }
            }
        }
        // Runs after every kind, once all state entries for that kind are written.
        saveState();
    }

    /**
     * order must have at most four entries, since counts has four, and at least three, because
     * order[1] and order[2] are read. flags must cover any non-negative slot. order is rewritten
     * in place, and flags gains a mark at the target when the target is not the cursor.
     */
    public final void applyMove(int slot, boolean missing, boolean fire, boolean forceMove, int low, int high,
                                int[] order, boolean[] flags) {
        Game p = this;
        // Counted on every call, including calls that return early. Only a confirmed switch zeroes
        // it.
        p.counter3++;
        p.setLabels(-1, -1, -1, false);

        int[] counts = new int[4];
        {
            for (int i = 0; i < order.length; i++) {
                {
                    counts[i] = 0;
                }
            }

        }
        {
            // counts[j] ends up holding how often j appears. Values outside 0 to order.length-1
            // are not counted.
            for (int i = 0; i < order.length; i++) {
                for (int j = 0; j < order.length; j++) {
                    if (order[i] == j) {
                        counts[j]++;
                    }
                }
            }

        }
        // Move duplicated order entries onto positions nobody uses yet
        for (int i = 0; i < counts.length; i++) {
            // Example: order {0,0,2,3} gives counts {2,0,1,1}. At j=0 the first free value is 1,
            // so order becomes {1,0,2,3} and counts {1,1,1,1}. At j=1 no zero count remains, so
            // that entry stays.
            if (counts[i] > 1) {
                for (int j = 0; j < order.length; j++) {
                    if (order[j] == i) {
                        for (int k = 0; k < counts.length; k++) {
                            if (counts[k] == 0) {
                                order[j] = k;
                                counts[k]++;
                                counts[i]--;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // These per-call flags are cleared first, so each call decides hit, miss and fire from its
        // own arguments.
        p.busy = false;
        p.hitTarget = false;
        p.awayMissing = missing;
        p.finished = false;
        boolean moveAllowed = forceMove;
        p.fireHeld = fire;
        p.targetSlot = -1;
        p.targetSlot = slot;
        if (p.targetSlot > -1) {
            // In phase 6, a call with a target only sets busy and shows screen 16. The order and
            // range are left unrecorded.
            if (p.phase2 == 6) {
                p.busy = true;
                p.switchScreen(16);
                return;
            } else {
                // The target matching the cursor counts as a hit, and focusIndex2 becomes -1. Any
                // other target is marked in flags and treated as missing.
                if (p.targetSlot == p.cursor) {
                    p.hitTarget = true;
                    p.busy = true;
                    p.focusIndex2 = -1;
                } else {
                    flags[p.targetSlot] = true;
                    p.awayMissing = true;
                    p.busy = true;
                    p.focusIndex2 = slot;
                }
            }
        } else {
            // With no target, focusIndex2 takes the slot value as given, for example -1.
            p.focusIndex2 = slot;
        }

        // A low value under 50 is replaced. With non-negative pseudoRandom results, low becomes 68
        // to 71. high advances by 1 to 99 and wraps at 100; for example, high 40 with remainder 9
        // gives (40 + 10) % 100 = 50.
        if (low < 50) {
            int sum;
            low = 0x44 + pseudoRandom(0x10f9 + order[1] * 0x1f) % 4;
            high = (sum = (high + (1 + pseudoRandom(0x1af + order[2] * 0xd) % 99))) % 100;
        }

        // Phases 0 to 6 always allow a move. From 7, any hit, miss or fire blocks it. From 9,
        // having none of the three allows it. Phases 7 and 8 with no flags, or negative phases,
        // keep forceMove.
        if (p.phase2 == 5 || p.phase2 == 3 || p.phase2 == 0 || p.phase2 == 1 || p.phase2 == 2 || p.phase2 == 4 || p.phase2 == 6) {
            moveAllowed = true;
        } else if (p.phase2 >= 7 && (p.hitTarget || p.awayMissing || p.fireHeld)) {
            moveAllowed = false;
        } else if (p.phase2 >= 9 && !p.hitTarget && !p.awayMissing && !p.fireHeld) {
            moveAllowed = true;
        }

        if (moveAllowed) {
            if (p.phase2 >= 7 && p.closing) {
                p.phase2++;
                p.closing = false;
            }

            p.rangeA = low;
            p.rangeB = high;
            if (p.hitTarget || p.awayMissing || p.fireHeld || p.phase2 >= 7) {
                // When screen 16 is already showing, this returns without confirming and without
                // zeroing counter3.
                if (p.screen == 16) {
                    return;
                }
                p.confirmed = true;
                // Example: order {1,0,2,3} gives playOrder {1,0,2,3}, since value 0 sits at
                // position 1. slotFlags copies flags only when a hit or miss occurred and is false
                // otherwise.
                for (int i = 0; i < order.length; i++) {
                    for (int j = 0; j < order.length; j++) {
                        if (i == order[j]) {
                            p.playOrder[i] = j;
                            p.slotFlags[i] = p.awayMissing || p.hitTarget ? flags[j] : false;
                        }
                    }
                }

                p.counter3 = 0;
                p.switchScreen(16);
                return;
            }

            // With no hit, miss or fire in early phases, only every 25th call confirms and opens
            // screen 16. Calls in between just store the range.
            if (p.counter3 % 25 == 0 && p.screen != 16) {
                p.confirmed = true;
                for (int i = 0; i < order.length; i++) {
                    for (int j = 0; j < order.length; j++) {
                        if (i == order[j]) {
                            p.playOrder[i] = j;
                            p.slotFlags[i] = p.awayMissing || p.hitTarget ? flags[j] : false;
                        }
                    }
                }

                p.counter3 = 0;
                p.switchScreen(16);
            }
        } else {
            // A blocked move always confirms, opens screen 17 and selects music slot 1.
            p.confirmed = true;
            p.counter3 = 0;
            p.switchScreen(17);
            p.selectSlot(1);
        }
    }

    /**
     * pause runs before any check. From screen 11 the menu is rebuilt and screen 19 is set
     * directly. Screen 19 only confirms. Any other screen restarts slot 0's music.
     */
    public final void advance() {
        pause();
        releaseCurrent();
        if (screen == 11) {
            buildMenu(false);
            screen = 19;
        } else {
            if (screen == 19) {
                confirmed = true;
            }
            if (screen != 19) {
                selectSlot(0);
            }
        }
    }

    /**
     * Works like advance but skips pause and never restarts music, so after leaving any screen but
     * 11 or 19 no player is running.
     */
    public final void dismiss() {
        releaseCurrent();
        if (screen == 11) {
            buildMenu(false);
            screen = 19;
        } else {
            if (screen == 19) {
                confirmed = true;
            }
        }
    }
}
