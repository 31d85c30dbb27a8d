//  BattleScreen.java -- battle map: scrolling, reach and path computation, occupancy grids
//
//  Key data structures:
//    mapLayout[y][x]       -- remaining reach per tile around the origin (-100 = not reachable)
//    spriteIdx[type]       -- base stats, scaled by level in getScaledStats()
//    blockGrid[y][x]       -- occupancy grid of one side (negative = free)
//    pathTiles[][]         -- movement route in tiles, from the unit toward the target

public final class BattleScreen implements Scene {

    // ================================================================
    //  Fields
    // ================================================================

    public GameState gameState;
    public int scrollX;
    public int scrollY;
    public int screenWidth;
    public int screenHeight;
    public int cursorX;                        // cursor position on the map
    public int cursorY;
    public byte actionMode;
    public int frame;
    public int lastActionTick;
    public int activeUnitIndex;
    public byte[][] mapLayout;
    public byte[][] pathTiles;
    /**
     * Left map column of mapLayout's window, set by markReachable and subtracted from columns by
     * spreadCost and tracePath.
     */
    public int firstColumn;
    /**
     * Top map row of mapLayout's window, set by markReachable alongside firstColumn.
     */
    public int enemyCount;
    public byte[][] blockGrid;
    public byte[][] blockGridAlt;
    public byte mode;
    public int lastAction;
    public byte animOffset;
    public byte[] scaleGrowth;
    public byte[][] terrainStats;              // per terrain type; [0] is the move cost
    public int[][] spriteIdx;
    public byte[][] tierTable;
    public byte[][] terrainMap;
    public Unit[] enemyUnits;
    public static int guardKey0 = 20086;
    public static int checkKey4 = 30280;
    public static int guardKey5 = 2316;
    public static int checksumKey = 8740;
    public static int checkKey7 = 62459;

    // scrollTo() -- move the cursor to pos, keeping its offset on screen.
    public final void scrollTo(int[] pos) {
        // Each method returns early, doing nothing or returning 0 or null, when its static key
        // differs from the matching GuardTable.keys entry.
        if (BattleScreen.guardKey0 != GuardTable.keys[0]) {
            return;
        }
        // Anchor the view on the cursor, then shift it by the cursor's move
        this.scrollX = this.cursorX - (this.screenWidth - 24) / 2;
        this.scrollY = this.cursorY - (this.screenHeight - 24 - 22) / 2;
        this.scrollX = pos[0] - (this.cursorX - this.scrollX);
        this.scrollY = pos[1] - (this.cursorY - this.scrollY);
        this.cursorX = pos[0];
        this.cursorY = pos[1];
        // One tile of margin is allowed past each map edge, two at the bottom. Example: 20 columns
        // on a 240-wide screen cap scrollX at 480-240+24=264.
        if (this.scrollX < -24) {
            this.scrollX = -24;
        }
        if (this.scrollX > this.terrainMap[0].length * 24 - this.screenWidth + 24) {
            this.scrollX = this.terrainMap[0].length * 24 - this.screenWidth + 24;
        }
        if (this.scrollY < -24) {
            this.scrollY = -24;
        }
        if (this.scrollY > this.terrainMap.length * 24 - this.screenHeight + 48) {
            this.scrollY = this.terrainMap.length * 24 - this.screenHeight + 48;
        }
        return;
    }

    // getTierValue() -- Get the level tier value (0 if beyond max tier).
    public final byte getTierValue(Unit unit) {
        if (BattleScreen.checksumKey != GuardTable.keys[6]) {
            return 0;
        }
        byte tier = 0;
        int index = 0;
        for (int i = 0; i < this.scaleGrowth.length; i++) {
            // index is one past the last threshold that progress/100 exceeds. Integer division
            // makes 399 count as 3, so {2,5,9} gives index 1.
            if (unit.progress / 100 > this.scaleGrowth[i]) {
                index = i + 1;
            }
        }
        // An index past the end of the kind's row yields tier 0.
        if (index < this.tierTable[unit.kind].length) {
            tier = this.tierTable[unit.kind][index];
        }
        return tier;
    }

    public final int moveCost(Unit unit, int[] pos) {
        if (BattleScreen.checkKey4 != GuardTable.keys[4]) {
            return 0;
        }
        // pos here is in tiles, not pixels. Edge checks keep every neighbour read inside the map.
        byte[][] blk  = this.blockGrid;
        byte[][] blk2 = this.blockGridAlt;
        // Side 1 sees the two grids swapped
        switch (unit.count) {
            case 1:
                blk  = this.blockGridAlt;
                blk2 = this.blockGrid;
                break;
        }
        int blocked  = 0;
        int friendly = 0;
        if (pos[1] > 0 && blk[pos[1] - 1][pos[0]] >= 0 && blk[pos[1] - 1][pos[0]] != this.activeUnitIndex) {
            ++friendly;
        }
        if (pos[1] < this.terrainMap.length - 1 && blk[pos[1] + 1][pos[0]] >= 0 && blk[pos[1] + 1][pos[0]] != this.activeUnitIndex) {
            ++friendly;
        }
        if (pos[0] > 0 && blk[pos[1]][pos[0] - 1] >= 0 && blk[pos[1]][pos[0] - 1] != this.activeUnitIndex) {
            ++friendly;
        }
        if (pos[0] < this.terrainMap[0].length - 1 && blk[pos[1]][pos[0] + 1] >= 0 && blk[pos[1]][pos[0] + 1] != this.activeUnitIndex) {
            ++friendly;
        }
        // Result is (100+33f)·(100-25b)/100 - 100, with integer division. Example: f=2, b=1 gives
        // 166·75/100=124, returning 24. No neighbours gives 0, and four in the second grid gives
        // -100. Cells equal to activeUnitIndex in the first grid are not counted.
        int cost = 100 * (100 + 33 * friendly) / 100;  // +33% per friendly neighbor
        if (pos[1] > 0 && blk2[pos[1] - 1][pos[0]] >= 0) {
            ++blocked;
        }
        if (pos[1] < this.terrainMap.length - 1 && blk2[pos[1] + 1][pos[0]] >= 0) {
            ++blocked;
        }
        if (pos[0] > 0 && blk2[pos[1]][pos[0] - 1] >= 0) {
            ++blocked;
        }
        if (pos[0] < this.terrainMap[0].length - 1 && blk2[pos[1]][pos[0] + 1] >= 0) {
            ++blocked;
        }
        cost = cost * (100 - 25 * blocked) / 100;
        return cost - 100;
    }

    // buildPath() -- trace the movement path from target back toward the unit, then reverse it.
    public final void buildPath(Unit unit, int[] target) {
        if (BattleScreen.guardKey5 != GuardTable.keys[5]) {
            return;
        }
        // target is in pixels. Off-grid targets leave pathTiles unchanged.
        if (target[0] % 24 != 0 || target[1] % 24 != 0) {
            return;
        }
        short steps = unit.frames[4];
        this.pathTiles = new byte[steps][];
        this.tracePath(target, new int[]{unit.posX, unit.posY}, steps, 0);
        byte[][] path = this.pathTiles;
        int count = 0;
        for (int i1 = 0; i1 < path.length; i1++) {
            if (path[i1] != null) {
                ++count;
            }
        }
        // tracePath filled slots from the target outward, so unused slots are null. The copy drops
        // them and reverses the order, putting the tile next to the unit first and the target
        // last.
        this.pathTiles = new byte[count][];
        int i1 = 0;
        for (int i2 = path.length - 1; i2 >= 0; --i2) {
            if (path[i2] != null) {
                this.pathTiles[i1] = path[i2];
                i1++;
            }
        }
        return;
    }

    /**
     * Greedy walk back from pos (pixels) toward the unit. At each tile it tries remaining-reach
     * values from fuel down to step+1 and moves to the first neighbour holding that value,
     * checking up, down, left, right in that order. It stops at the unit's tile, which is not
     * recorded, or when no neighbour qualifies. mapLayout must come from markReachable around the
     * same unit.
     */
    public final void tracePath(int[] pos, int[] unit, int fuel, int step) {
        if (BattleScreen.guardKey5 != GuardTable.keys[5]) {
            return;
        }
        if (pos[0] == unit[0] && pos[1] == unit[1]) {
            return;
        }
        this.pathTiles[step] = new byte[]{(byte)(pos[0] / 24), (byte)(pos[1] / 24)};
        for (int i = fuel; i >= step + 1; --i) {
            if (pos[1] / 24 - 1 - this.enemyCount >= 0 && this.mapLayout[pos[1] / 24 - 1 - this.enemyCount][pos[0] / 24 - this.firstColumn] == i) {
                this.tracePath(new int[]{pos[0], pos[1] - 24}, unit, fuel, step + 1);
                return;
            }
            if (pos[1] / 24 + 1 - this.enemyCount < this.mapLayout.length && this.mapLayout[pos[1] / 24 + 1 - this.enemyCount][pos[0] / 24 - this.firstColumn] == i) {
                this.tracePath(new int[]{pos[0], pos[1] + 24}, unit, fuel, step + 1);
                return;
            }
            if (pos[0] / 24 - 1 - this.firstColumn >= 0 && this.mapLayout[pos[1] / 24 - this.enemyCount][pos[0] / 24 - 1 - this.firstColumn] == i) {
                this.tracePath(new int[]{pos[0] - 24, pos[1]}, unit, fuel, step + 1);
                return;
            }
            if (pos[0] / 24 + 1 - this.firstColumn < this.mapLayout[0].length && this.mapLayout[pos[1] / 24 - this.enemyCount][pos[0] / 24 + 1 - this.firstColumn] == i) {
                this.tracePath(new int[]{pos[0] + 24, pos[1]}, unit, fuel, step + 1);
                return;
            }
        }
        return;
    }

    // markReachable() -- mark all reachable tiles from origin using a recursive flood-fill.
    public final void markReachable(int[] origin, byte fuel, byte terrain, byte team) {
        if (BattleScreen.checkKey7 != GuardTable.keys[7]) {
            return;
        }
        byte[][] grid = team == 1 ? this.blockGrid : this.blockGridAlt;
        int rows = 0;
        int cols = 0;
        byte radius = 0;
        switch (terrain) {
            case 1:
            case 2:
                radius = fuel;
                break;
            case 3:
            case 4:
                switch (fuel) {
                    case 0:
                        radius = 1;
                        break;
                    case 1:
                    case 2:
                    case 4:
                        radius = 2;
                        break;
                    case 3:
                    case 5:
                        radius = 3;
                        break;
                    case 6:
                        radius = 4;
                        break;
                }
                break;
            case 5:
                if (fuel == 10) {
                    radius = 4;
                }
                break;
        }
        // Window of (2r+1)² cells centred on origin, clipped to the map. Example: origin column 1,
        // radius 3 gives firstColumn -2, so cols becomes 7-2=5 and firstColumn becomes 0.
        this.firstColumn = origin[0] - radius;
        this.enemyCount = origin[1] - radius;
        rows = radius * 2 + 1;
        cols = radius * 2 + 1;
        if (this.firstColumn < 0) {
            cols += this.firstColumn;
            this.firstColumn = 0;
        }
        if (this.enemyCount < 0) {
            rows += this.enemyCount;
            this.enemyCount = 0;
        }
        if (this.firstColumn + cols > this.terrainMap[0].length) {
            cols -= this.firstColumn + cols - this.terrainMap[0].length;
        }
        if (this.enemyCount + rows > this.terrainMap.length) {
            rows -= this.enemyCount + rows - this.terrainMap.length;
        }
        this.mapLayout = new byte[rows][];
        for (int i4 = 0; i4 < this.mapLayout.length; i4++) {
            this.mapLayout[i4] = new byte[cols];
            for (int i5 = 0; i5 < this.mapLayout[i4].length; ++i5) {
                this.mapLayout[i4][i5] = -100;
            }
        }
        // The fill starts from the four neighbours, never from the origin itself. In mode 1,
        // occupied neighbours in the team's grid are skipped, while the other modes pass through
        // them.
        if (origin[0] > 0) {
            final int[] adj = {origin[0] - 1, origin[1]};
            if (grid[adj[1]][adj[0]] < 0 || terrain != 1) {
                this.spreadCost(adj, radius, terrain, team);
            }
        }
        if (origin[0] < this.terrainMap[0].length - 1) {
            final int[] adj = {origin[0] + 1, origin[1]};
            if (grid[adj[1]][adj[0]] < 0 || terrain != 1) {
                this.spreadCost(adj, radius, terrain, team);
            }
        }
        if (origin[1] > 0) {
            final int[] adj = {origin[0], origin[1] - 1};
            if (grid[adj[1]][adj[0]] < 0 || terrain != 1) {
                this.spreadCost(adj, radius, terrain, team);
            }
        }
        if (origin[1] < this.terrainMap.length - 1) {
            final int[] adj = {origin[0], origin[1] + 1};
            if (grid[adj[1]][adj[0]] < 0 || terrain != 1) {
                this.spreadCost(adj, radius, terrain, team);
            }
        }
        // The origin gets the highest value, radius, which tracePath homes in on. Modes 2 and 3
        // exclude the origin tile instead.
        switch (terrain) {
            case 1:
            case 4:
            case 5:
                this.mapLayout[origin[1] - this.enemyCount][origin[0] - this.firstColumn] = radius;
                break;
            case 2:
            case 3:
                this.mapLayout[origin[1] - this.enemyCount][origin[0] - this.firstColumn] = -100;
                break;
        }
        // Clear the cells that the shape of this mode and range leaves out
        switch (terrain) {
            case 3:
            case 4:
                switch (fuel) {
                    case 1: {
                        if (origin[1] - this.enemyCount - 2 >= 0) {
                            this.mapLayout[origin[1] - this.enemyCount - 2][origin[0] - this.firstColumn] = -100;
                        }
                        if (origin[1] - this.enemyCount + 2 < this.mapLayout.length) {
                            this.mapLayout[origin[1] - this.enemyCount + 2][origin[0] - this.firstColumn] = -100;
                        }
                        if (origin[0] - this.firstColumn - 2 >= 0) {
                            this.mapLayout[origin[1] - this.enemyCount][origin[0] - this.firstColumn - 2] = -100;
                        }
                        if (origin[0] - this.firstColumn + 2 < this.mapLayout[0].length) {
                            this.mapLayout[origin[1] - this.enemyCount][origin[0] - this.firstColumn + 2] = -100;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (origin[1] - this.enemyCount - 2 >= 0) {
                            if (origin[0] - this.firstColumn - 1 >= 0) {
                                this.mapLayout[origin[1] - this.enemyCount - 2][origin[0] - this.firstColumn - 1] = -100;
                            }
                            if (origin[0] - this.firstColumn + 1 < this.mapLayout[0].length) {
                                this.mapLayout[origin[1] - this.enemyCount - 2][origin[0] - this.firstColumn + 1] = -100;
                            }
                        }
                        if (origin[1] - this.enemyCount + 2 < this.mapLayout.length) {
                            if (origin[0] - this.firstColumn - 1 >= 0) {
                                this.mapLayout[origin[1] - this.enemyCount + 2][origin[0] - this.firstColumn - 1] = -100;
                            }
                            if (origin[0] - this.firstColumn + 1 < this.mapLayout[0].length) {
                                this.mapLayout[origin[1] - this.enemyCount + 2][origin[0] - this.firstColumn + 1] = -100;
                            }
                        }
                        if (origin[1] - this.enemyCount - 1 >= 0) {
                            if (origin[0] - this.firstColumn - 2 >= 0) {
                                this.mapLayout[origin[1] - this.enemyCount - 1][origin[0] - this.firstColumn - 2] = -100;
                            }
                            if (origin[0] - this.firstColumn + 2 < this.mapLayout[0].length) {
                                this.mapLayout[origin[1] - this.enemyCount - 1][origin[0] - this.firstColumn + 2] = -100;
                            }
                        }
                        if (origin[1] - this.enemyCount + 1 < this.mapLayout.length) {
                            if (origin[0] - this.firstColumn - 2 >= 0) {
                                this.mapLayout[origin[1] - this.enemyCount + 1][origin[0] - this.firstColumn - 2] = -100;
                            }
                            if (origin[0] - this.firstColumn + 2 < this.mapLayout[0].length) {
                                this.mapLayout[origin[1] - this.enemyCount + 1][origin[0] - this.firstColumn + 2] = -100;
                            }
                        }
                    }
                    case 2: {
                        if (origin[1] - this.enemyCount - 1 >= 0) {
                            if (origin[0] - this.firstColumn - 1 >= 0) {
                                this.mapLayout[origin[1] - this.enemyCount - 1][origin[0] - this.firstColumn - 1] = -100;
                            }
                            if (origin[0] - this.firstColumn + 1 < this.mapLayout[0].length) {
                                this.mapLayout[origin[1] - this.enemyCount - 1][origin[0] - this.firstColumn + 1] = -100;
                            }
                        }
                        if (origin[1] - this.enemyCount + 1 < this.mapLayout.length) {
                            if (origin[0] - this.firstColumn - 1 >= 0) {
                                this.mapLayout[origin[1] - this.enemyCount + 1][origin[0] - this.firstColumn - 1] = -100;
                            }
                            if (origin[0] - this.firstColumn + 1 < this.mapLayout[0].length) {
                                this.mapLayout[origin[1] - this.enemyCount + 1][origin[0] - this.firstColumn + 1] = -100;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
                break;
            case 5:
                if (fuel == 10) {
                    if (origin[1] - this.enemyCount - 4 >= 0) {
                        this.mapLayout[origin[1] - this.enemyCount - 4][origin[0] - this.firstColumn] = -100;
                    }
                    if (origin[1] - this.enemyCount + 4 < this.mapLayout.length) {
                        this.mapLayout[origin[1] - this.enemyCount + 4][origin[0] - this.firstColumn] = -100;
                    }
                    if (origin[0] - this.firstColumn - 4 >= 0) {
                        this.mapLayout[origin[1] - this.enemyCount][origin[0] - this.firstColumn - 4] = -100;
                    }
                    if (origin[0] - this.firstColumn + 4 < this.mapLayout[0].length) {
                        this.mapLayout[origin[1] - this.enemyCount][origin[0] - this.firstColumn + 4] = -100;
                        break;
                    }
                    break;
                }
                break;
        }

        if (this.mode == 6) {
            this.animOffset = -3;
            return;
        }
        this.animOffset = 0;
    }

    /**
     * Depth-first relaxation over tile coordinates. A cell is overwritten only when it is still
     * -100 or the new remaining reach is larger. Recursion continues either way, and it ends only
     * because every step subtracts a positive cost. A zero move cost in terrainStats would recurse
     * without end.
     */
    public final void spreadCost(int[] pos, int cost, int terrain, byte team) {
        if (BattleScreen.checkKey4 != GuardTable.keys[4]) {
            return;
        }
        final byte[][] grid = team == 1 ? this.blockGrid : this.blockGridAlt;
        Object marker = null;
        byte cost2 = 0;
        switch (terrain) {
            case 1:
                cost2 = this.terrainStats[this.terrainMap[pos[1]][pos[0]]][0];
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                cost2 = 1;
                break;
        }
        // A tile reached with exactly 0 left is still marked. A negative remainder is dropped
        // without marking.
        if ((cost -= cost2) < 0) {
            return;
        }

        // Walking stops next to an occupied tile
        if (terrain == 1) {
            // Mode 1 only: any occupied neighbour cuts the remainder to 0, so the tile is marked
            // but nothing spreads past it.
            if (pos[0] > 0 && grid[pos[1]][pos[0] - 1] >= 0) {
                cost = 0;
            }
            if (pos[0] < this.terrainMap[0].length - 1 && grid[pos[1]][pos[0] + 1] >= 0) {
                cost = 0;
            }
            if (pos[1] > 0 && grid[pos[1] - 1][pos[0]] >= 0) {
                cost = 0;
            }
            if (pos[1] < this.terrainMap.length - 1 && grid[pos[1] + 1][pos[0]] >= 0) {
                cost = 0;
            }
        }
        if (this.mapLayout[pos[1] - this.enemyCount][pos[0] - this.firstColumn] == -100 || cost > this.mapLayout[pos[1] - this.enemyCount][pos[0] - this.firstColumn]) {
            this.mapLayout[pos[1] - this.enemyCount][pos[0] - this.firstColumn] = (byte)cost;
        }
        if (cost == 0) {
            return;
        }
        if (pos[0] > 0) {
            final int[] adj = {pos[0] - 1, pos[1]};
            if (grid[adj[1]][adj[0]] < 0 || terrain != 1) {
                this.spreadCost(adj, cost, terrain, team);
            }
        }
        if (pos[0] < this.terrainMap[0].length - 1) {
            final int[] adj = {pos[0] + 1, pos[1]};
            if (grid[adj[1]][adj[0]] < 0 || terrain != 1) {
                this.spreadCost(adj, cost, terrain, team);
            }
        }
        if (pos[1] > 0) {
            final int[] adj = {pos[0], pos[1] - 1};
            if (grid[adj[1]][adj[0]] < 0 || terrain != 1) {
                this.spreadCost(adj, cost, terrain, team);
            }
        }
        if (pos[1] < this.terrainMap.length - 1) {
            final int[] adj = {pos[0], pos[1] + 1};
            if (grid[adj[1]][adj[0]] < 0 || terrain != 1) {
                this.spreadCost(adj, cost, terrain, team);
            }
        }
    }

    // getScaledStats() -- recalculate the scaled stats for a given type and level.
    public final short[] getScaledStats(int type, int level) {
        if (BattleScreen.checksumKey != GuardTable.keys[6]) {
            return null;
        }
        final int[] row = this.spriteIdx[type];
        // Each level above 1 adds 20% of the base: level 3 gives scale 14, turning 50 into 70.
        // Level 0 gives 80%. row[0] is not read, and row[5] is copied unscaled.
        final int scale = (level - 1) * 2 + 10;
        final short[] base;
        (base = new short[5])[0] = (short)(row[1] * scale / 10);
        base[1] = (short)(row[2] * scale / 10);
        base[2] = (short)(row[3] * scale / 10);
        base[3] = (short)(row[4] * scale / 10);
        base[4] = (short)row[5];
        return base;
    }

    public final void updateOccupancy(Unit unit) {
        if (BattleScreen.checkKey4 != GuardTable.keys[4]) {
            return;
        }
        byte[][] grid = this.blockGrid;
        byte[] map = (byte[])null;
        int unused = 0;
        boolean found = false;
        final byte rank = unit.rank;
        switch (unit.count) {
            case 1:
                grid = this.blockGridAlt;
                break;
        }
        // Only the first cell holding rank is cleared. rank must be non-negative, since negative
        // means free.
        for (int i3 = 0; i3 < grid.length; i3++) {
            for (int i4 = 0; i4 < grid[0].length; i4++) {
                if (grid[i3][i4] == rank) {
                    grid[i3][i4] = -1;
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        // Moods 3, 4 and 5 leave the unit off the grid after clearing.
        if (unit.mood == 3 || unit.mood == 4 || unit.mood == 5) {
            return;
        }
        grid[unit.posY / 24][unit.posX / 24] = rank;
        for (int k2 = 0; k2 < this.enemyUnits.length; k2++) {
            if (this.enemyUnits[k2].mood != 3 && this.enemyUnits[k2].mood != 4) {
                switch (unit.count) {
                    case 0:
                        map = this.enemyUnits[k2].bufC;
                        break;
                    case 1:
                        map = this.enemyUnits[k2].bufA;
                        break;
                }
                // The entry is reset first, so it ends as rank only while the unit is within that
                // enemy's flags range.
                map[rank] = -1;
                // Manhattan distance in whole tiles, floored: 47 pixels counts as 1.
                final int dist = Math.abs(unit.posX - this.enemyUnits[k2].posX) + Math.abs(unit.posY - this.enemyUnits[k2].posY);
                final int tiles = dist / 24;
                if (this.enemyUnits[k2].flags >= tiles) {
                    map[rank] = (byte)rank;
                    if (unit.count == 0) {
                        // On side 0, flags becomes Byte.MAX_VALUE, so afterwards every unit within
                        // 127 tiles passes for this enemy.
                        this.enemyUnits[k2].flags = Byte.MAX_VALUE;
                    }
                }
            }
        }
        return;
    }
}
