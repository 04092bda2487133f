/*
 * Loads a level from a resource stream one numbered step at a time, then answers per-frame queries
 * about that level. World space is split into a grid of 240-unit square StageLayer cells starting
 * at (originX, originY). Each object read from the stream is filed into the cell or cells that
 * cover it, so updates, drawing and collision only look at the 3x3 block of cells around a point.
 * loadStep must be called repeatedly in phase order, because each step reads the next section of
 * the stream opened in step 6 and later steps rely on the grid and resources built by earlier
 * ones. Each frame, queryVisible fills visibleCells, which the draw, advance, collision and
 * trigger methods then read, while updateViewers feeds each vehicle the colliders from its own
 * neighbourhood.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level
{
    /**
     * Pairs of (variant id, brightness scale) read by scaleForMode. Even indices are compared with
     * variant, and each following odd index is the scale. 256 leaves a colour unchanged, because
     * scaling multiplies a channel by the scale and then shifts right by 8.
     */
    private static final int[] SCALE_TABLE =
    {
        18432, 256,
        14336, 256,
        26624, 256,
        22528, 256,
        10240, 256,
        19456, 256,
        15360, 256,
        27648, 256,
        23552, 256,
        11264, 256,
        20480, 256,
        16384, 256,
        28672, 256,
        24576, 256,
        12288, 256,
        21504, 256,
        17408, 256,
        29696, 256,
        25600, 256,
        13312, 256
    };


    /**
     * Grid height in cells, read in load step 6. Together with cols it sizes cells, and every cell
     * index is cols * row + col.
     */
    public int rows;
    /**
     * Holds the vehicle that checkCollisions handled last.
     */
    private Vehicle viewer;
    /**
     * Loaded in step 1 and handed to every Seeker built in step 13, so step 13 must come after it.
     */
    private Image tileImage;
    /**
     * Built in step 8 and indexed by the short ids stored in each cell's heights, bumperStates and
     * hitterStates tables.
     */
    private Unit[] units;
    /**
     * Loaded in step 2 and passed to each Chaser built by loadObjects(4).
     */
    private SpriteFrame[] frames;
    /**
     * Built by loadGroups(7). Cells refer to entries by the ids in their thirdTable.
     */
    private Marker[] markers;
    /**
     * Built by loadGroups(6). Cells refer to entries by the ids in their secondTable.
     */
    private Renderer[] zones;
    /**
     * Row-major grid indexed by cols * row + col. A slot stays null when its flag byte in step 7
     * is zero, unless cellAt creates that cell later.
     */
    private StageLayer cells[];
    /**
     * Built in step 15 and indexed by the ids in each cell's firstTable.
     */
    private PathFollower[] meshes;
    /**
     * World x of the grid's left edge. All cell arithmetic subtracts it before dividing by 240.
     */
    public int originX;
    /**
     * Theme-specific frames chosen in step 5 and given to each PathFollower in step 15, so step 15
     * depends on step 5.
     */
    private SpriteFrame[] overlayFrames;
    public int originY;
    /**
     * minCol, maxCol, minRow and maxRow hold the clamped 3x3 range from the last queryVisible,
     * with both ends inclusive. advance uses them to decide whether a sensor is still near.
     */
    public int minCol;
    public int maxCol;
    public int minRow;
    public int maxRow;
    /**
     * Set to the object count of the loadObjects(1) section.
     */
    public int spawnIndex;
    /**
     * Read in step 14 and shifted left by 12 into the same fixed-point scale as vehicle positions.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Number of leading entries in visibleCells that are valid for this frame.
     */
    private int visibleCount;

    public int cols;
    /**
     * Number of meshes read in step 15. checkCollisions loops up to this count.
     */
    private int meshCount;
    /**
     * The goal rectangle in fixed point with 12 fractional bits, so checkTriggers can compare it
     * with vehicle posX and posY directly.
     */
    private int boundLeft;
    private int boundTop;
    private int boundRight;
    private int boundBottom;
    /**
     * Goal point in plain world units, not fixed point. x is the horizontal middle of the goal
     * rectangle and y is its bottom edge.
     */
    private int centerX;
    private int centerY;
    /**
     * The loadStep case that runs on the next call. The constructor starts it at 0.
     */
    private int phase;
    /**
     * Colour chosen by theme in step 5 and passed to each RotatingShield in step 18.
     */
    private int tint;
    /**
     * At most nine entries, because collectNearbyCells returns at most a 3x3 block.
     */
    private StageLayer visibleCells[];
    /**
     * Separate buffer for updateViewers, so gathering a vehicle's neighbourhood leaves
     * visibleCells untouched for the draw methods.
     */
    private StageLayer[] scratchCells;
    /**
     * Scratch buffer for cellsInRect and cellsInBox results during loading. It holds up to 40
     * cells and is dropped in step 23.
     */
    private StageLayer[] nearbyCells;
    /**
     * Kind-1 units claimed by tryHit. advance releases each one once no vehicle is near it.
     * Whether the vector is empty decides the flag that drawHaloMarkers passes on.
     */
    private Vector activeUnits;
    /**
     * Sensor2 objects that advance found overlapping a visible cell. drawFarLayer draws them until
     * advance finds one no longer overlaps any cell in the cached range.
     */
    private Vector visibleWalls;
    /**
     * Time of the last counted kind-2 hit. tryHit ignores kind-2 hits that come within 200 ms of
     * it.
     */
    private long lastHitTime;
    /**
     * engine is the instance passed in and receives gameplay callbacks. game is the shared
     * singleton, used here only to load and start animations.
     */
    private GameCanvas2 engine;
    private GameCanvas2 game;
    /**
     * The vehicles list, shared with the caller. checkTriggers reads element 0, so the list must
     * not be empty while it runs.
     */
    private Vector viewers;
    private int theme;
    private int variant;

    /**
     * Stores the inputs and allocates the per-frame buffers. Nothing is read from the stream until
     * loadStep runs. It also resets the shared play timer.
     */
    public Level(GameCanvas2 engine, int variant, Vector viewers, int theme) {
        super();
        phase = 0;
        tint = 0;
        visibleCells = new StageLayer[9];
        scratchCells = new StageLayer[9];
        nearbyCells = new StageLayer[40];
        activeUnits = new Vector();
        visibleWalls = new Vector();
        lastHitTime = 0;
        this.engine = engine;
        this.viewers = viewers;
        this.theme = theme;
        this.variant = variant;
        phase = 0;
        game = GameCanvas2.getInstance();
        GameCanvas2.playTime = 0;
        // One specific variant id switches the shared tutorialActive flag on. This constructor
        // never switches it off.
        if(variant == 18432) {
            GameCanvas2.tutorialActive = true;
        }
    }

    /**
     * Converts the rectangle's near and far edges to grid columns and rows, then copies each
     * existing cell in that inclusive range into buffer. Neither the range nor the buffer length
     * is clamped, so the rectangle must lie inside the grid.
     */
    private int cellsInRect(int oX, int oY, int oWidth, int oHeight, StageLayer[] buffer) {
        int oi = 0;
        StageLayer[] cells = this.cells;
        int newX = (oX - originX) / 240;
        int newRight = (oX - originX + oWidth) / 240;
        int newY = (oY - originY) / 240;
        int newBottom = (oY - originY + oHeight) / 240;
        // The far edges are exclusive. When width or height ends exactly on a cell boundary, the
        // last column or row steps back by one. Example: originX 0, oX 0, width 480 gives 480 /
        // 240 = 2, but 480 % 240 == 0, so the columns are 0 and 1 only.
        if((oX - originX + oWidth) % 240 == 0) {
            newRight--;
        }

        if((oY - originY + oHeight) % 240 == 0) {
            newBottom--;
        }

        int newX2 = newX;
        while(newY <= newBottom) {
            for(newX2 = newX; newX2 <= newRight; ++newX2) {
                // Only slots that hold a cell are counted, so callers read that many buffer
                // entries.
                if(cells[cols * newY + newX2] != null) {
                    buffer[oi] = cells[cols * newY + newX2];
                    ++oi;
                }
            }

            ++newY;
        }

        return oi;
    }

    /**
     * Finds the cell holding the point and its eight neighbours, clamped to the grid edges. Each
     * existing cell in that block is copied into buffer, and the count is returned. Example: a
     * point in column 0 gives oXmin -1, which is clamped to 0, so only two columns are scanned. A
     * point two or more cells outside the grid leaves the clamped range empty and returns 0.
     */
    private int collectNearbyCells(int oX, int oY, StageLayer[] buffer, boolean cacheBounds) {
        int oi = 0;
        int oX2 = (oX - originX) / 240;
        int oY2 = (oY - originY) / 240;
        int oCols = cols;
        int oRows = rows;
        int oXmin = oX2 - 1;
        int oXmax = oX2 + 1;
        int oYmin = oY2 - 1;
        int oYmax = oY2 + 1;
        if(oXmin < 0) {
            oXmin = 0;
        }

        if(oXmax >= oCols) {
            oXmax = oCols - 1;
        }

        if(oYmin < 0) {
            oYmin = 0;
        }

        if(oYmax >= oRows) {
            oYmax = oRows - 1;
        }

        // Only queryVisible passes true. updateViewers passes false, so per-vehicle lookups do not
        // move the range that advance uses.
        if(cacheBounds) {
            minCol = oXmin;
            maxCol = oXmax;
            minRow = oYmin;
            maxRow = oYmax;
        }

        StageLayer[] cellsref = cells;
        oY2 = oYmin;
        while(oY2 <= oYmax) {
            int loop;
            for(loop = oXmin; loop <= oXmax; ++loop) {
                int oIndex = oCols * oY2 + loop;
                if(cellsref[oIndex] != null) {
                    buffer[oi++] = cellsref[oIndex];
                }
            }

            ++oY2;
        }

        // Nulls the unused tail, so no cell from an earlier call stays behind past the returned
        // count.
        for(int loop = oi; loop < buffer.length; ++loop) {
            buffer[loop] = null;
        }

        return oi;
    }

    /**
     * Treats args[0..3] as cellsInRect's x, y, width and height. These come from a unit's cellBox
     * or an object's getBounds.
     */
    private int cellsInBox(int[] args, StageLayer[] buffer) {
        return cellsInRect(args[0], args[1], args[2], args[3], buffer);
    }

    // Returns the cell covering (x, y), creating it if missing.
    private StageLayer cellAt(int x, int y) {
        // The point must lie inside the grid. The column is never checked against cols, so an x
        // past the right edge would index into the next row.
        int col = (x - originX) / 240;
        int row = (y - originY) / 240;
        if(cells[cols * row + col] == null) {
            cells[col + cols * row] = new StageLayer(engine, originX + col * 240, originY + row * 240, 240, 240);
        }

        return cells[cols * row + col];
    }

    /**
     * For each unit id in one of a cell's tables, gives the unit's box to the vehicle as a
     * collider. A unit already stamped with this tag is skipped, and so is a claimed unit. A unit
     * listed in several of the nine cells is therefore added once per vehicle per call. A null
     * table means the cell has no units of that kind.
     */
    private void markUnits(short[] units, int tag, Vehicle vehicle) {
        Unit[] unitsref = this.units;
        if(units == null) {
            return;
        }

        int loop = 0;
        while(loop < units.length) {
            Unit oUnit = unitsref[units[loop]];
            if(oUnit.stamp != tag && !oUnit.claimed) {
                oUnit.stamp = tag;
                vehicle.addCollider(oUnit.box);
            }

            ++loop;
        }
    }

    // Positions are either absolute or run-length encoded as byte deltas from a start point.
    private void loadObjects(int kind) {
        clearCells();
        int oCurY = 0;
        short oCount = GameCanvas2.readShort();
        if(kind == 1) {
            spawnIndex = (oCount);
        }
        int oState = 1;
        int oRunX = 0;
        int oRunLen = 0;
        int loop = 0;
        while(loop < oCount) {
            int oCurX3;
            int oCurY3;
            if(oState == 1) {
                int oDelta = GameCanvas2.readByte();
                // With the high bit clear, this byte is the top 7 bits of an absolute x whose low
                // byte follows, so x runs from 0 to 32767. A short y comes next.
                if((oDelta & 0x80) == 0) {
                    oCurX3 = (0xFF & GameCanvas2.readByte()) | oDelta << 8;
                    oCurY3 = GameCanvas2.readShort();
                } else {
                    short oStartX = GameCanvas2.readShort();
                    short oStartY = GameCanvas2.readShort();
                    // With the high bit set, the low 7 bits are the length of a run that includes
                    // this start object. Example: 0x83 gives a run of 3, namely this absolute
                    // start point and then two objects placed by byte deltas.
                    oRunLen = (oDelta & 0x7F) - 1;
                    oState = 2;
                    oCurX3 = (oRunX = (oStartX));
                    oCurY3 = (oCurY = (oStartY));
                }
            } else if(oState == 2) {
                // Each delta is a signed byte added to the previous object's position. State
                // returns to absolute reads once the run's remaining count reaches zero.
                oCurX3 = (oRunX += GameCanvas2.readByte());
                oCurY3 = (oCurY += GameCanvas2.readByte());
                if(--oRunLen == 0) {
                    oState = 1;
                }
            } else {
                oCurX3 = 0;
                oCurY3 = 0;
            }

            // May create a cell that step 7 left empty.
            StageLayer oCell = cellAt(oCurX3, oCurY3);
            if(kind == 3) {
                byte oSub = GameCanvas2.readByte();
                Marker2 oMarker = new Marker2(oCurX3, oCurY3, oSub);
                oCell.add(oMarker);
            } else if(kind == 1) {
                Pointer oPtr = new Pointer(oCurX3, oCurY3);
                oCell.add(oPtr);
            } else if(kind == 4) {
                Chaser oBlob = new Chaser(oCurX3, oCurY3, frames);
                oCell.add(oBlob);
            } else if(kind == 2) {
                Bumper oBumper = new Bumper(oCurX3, oCurY3);
                oCell.add(oBumper);
            } else if(kind == 0) {
                RotaryIndicator oSwitch = new RotaryIndicator(oCurX3, oCurY3);
                oCell.add(oSwitch);
            } else if(kind == 5) {
                Seeker oFirst = new Seeker(oCurX3, oCurY3, engine, tileImage);
                oCell.add(oFirst);
            }

            ++loop;
        }
    }

    // Brightness scale (256 = unchanged) for the current level variant.
    private int scaleForMode() {
        // Scans the table two entries at a time and returns the scale paired with the first id
        // equal to variant. With no match it returns 256, which leaves every colour channel
        // unchanged.
        int i = 0;
        while (i < SCALE_TABLE.length) {
            if (variant == SCALE_TABLE[i]) return SCALE_TABLE[i + 1];
            i += 2;
        }
        return 256;
    }

    /**
     * Reads a byte count, then three shorts per entry. The first short is an x and the other two
     * are y values. Each entry stores its index in every cell of one column, from the row of the
     * first y down to the row of the second. Kind 6 fills zones and cell secondTables, and kind 7
     * fills markers and cell thirdTables.
     */
    private void loadGroups(int kind) {
        byte oCount = GameCanvas2.readByte();
        clearCells();
        if(kind == 6) {
            zones = new Renderer[oCount];
        } else if(kind == 7) {
            markers = new Marker[oCount];
        }

        int loop = 0;
        while(loop < oCount) {
            short oStartRow = GameCanvas2.readShort();
            short oStartCol = GameCanvas2.readShort();
            short oEndCol = GameCanvas2.readShort();
            if(kind == 6) {
                zones[loop] = new Renderer(oStartRow, oStartCol, oEndCol);
            } else if(kind == 7) {
                markers[loop] = new Marker(oStartRow, oStartCol);
            }

            // No cell is created here, so each cell in the span must already exist.
            int oCol = (oStartRow - originX) / 240;
            int oRowFrom = (oStartCol - originY) / 240;
            int oRowTo = (oEndCol - originY) / 240;
            int loop2 = oRowFrom;
            // The loop runs downward, so the first y must lie in the same row as the second or a
            // lower one, or no cell is tagged. Example: originY 0, first y 700 gives row 2 and
            // second y 100 gives row 0, so rows 2, 1 and 0 are tagged.
            while(loop2 >= oRowTo) {
                if(kind == 6) {
                    cells[cols * loop2 + oCol].addSecondValue(loop);
                } else if(kind == 7) {
                    cells[cols * loop2 + oCol].addThirdValue(loop);
                }

                --loop2;
            }

            ++loop;
        }
    }

    /**
     * Calls resetWriteIndex on every existing cell in the grid. Each loading section that files
     * objects calls this first, so it does not start from index state left by the previous
     * section.
     */
    private void clearCells() {
        int loop = 0;
        while(loop < rows) {
            int loop3 = 0;
            while(loop3 < cols) {
                if(cells[cols * loop + loop3] != null) {
                    cells[cols * loop + loop3].resetWriteIndex();
                }

                ++loop3;
            }

            ++loop;
        }
    }

    /**
     * Returned in world units, not in the shifted fixed-point scale of the goal bounds.
     */
    public final int getGoalX() {
        return centerX;
    }

    // Performs one loading step per call and advances to the next.
    public final void loadStep() {
        // Steps 6 through 22 read GameCanvas2's open resource in sequence, so skipping or
        // reordering a step misreads every section after it. Phase 0, and any phase above 23,
        // matches no case and only advances the counter.
        switch(phase) {
            case 1: {
                tileImage = ResourceBank.createImage(2070);
                break;
            }
            case 2: {
                frames = ResourceBank.loadFrames(2064);
                break;
            }
            case 3: {
                game.loadAnim(2053);
                game.startAnim(0, 2053, 0);
                game.startAnim(1, 2053, 1);
                break;
            }
            case 4: {
                game.startAnim(2, 2053, 2);
                game.startAnim(3, 2053, 3);
                game.startAnim(4, 2053, 4);
                game.startAnim(5, 2053, 5);
                GameCanvas2.extraSprites = ResourceBank.loadFrames(2055);
                // Screens narrower than 240 pixels also load a second sprite set.
                if(GameCanvasView.screenWidth < 240) {
                    GameCanvas2.auxSprites = ResourceBank.loadFrames(-1);
                }

                game.loadAnim(2049);
                game.startAnim(93, 2049, 0);
                break;
            }
            case 5: {
                // Each theme decodes the same frame set from a different byte block and picks a
                // shield tint. Any other theme value leaves overlayFrames null and tint at 0.
                switch(theme) {
                    case 0: {
                        overlayFrames = ResourceBank.decodeFrames(2065,ResourceBank.getBytes(2081));
                        tint = 0xFF8C00;
                        break;
                    }
                    case 1: {
                        overlayFrames = ResourceBank.decodeFrames(2065,ResourceBank.getBytes(2080));
                        tint = 0x7CC402;
                        break;
                    }
                    case 2: {
                        overlayFrames = ResourceBank.decodeFrames(2065,ResourceBank.getBytes(2083));
                        tint = 0;
                        break;
                    }
                    case 3: {
                        overlayFrames = ResourceBank.decodeFrames(2065,ResourceBank.getBytes(2082));
                        tint = 0xC60203;
                        break;
                    }
                    case 4: {
                        overlayFrames = ResourceBank.decodeFrames(2065,ResourceBank.getBytes(2079));
                        tint = 0x47232A;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 6: {
                // Opens the level stream for this variant. The first short is read and discarded,
                // and then come the grid size and origin.
                GameCanvas2.openResource(variant);
                GameCanvas2.readShort();
                cols = GameCanvas2.readByte();
                rows = GameCanvas2.readByte();
                originX = GameCanvas2.readShort();
                originY = GameCanvas2.readShort();
                break;
            }
            case 7: {
                // Reads one flag byte per grid slot in row-major order. Zero leaves the slot null.
                // Each set bit, tested from bit 0 upwards, is followed by count bytes that size
                // that cell's per-type arrays. Example: flag 0x05 reads the heights count and then
                // the firstTable count.
                cells = new StageLayer[cols * rows];
                int oRow = 0;
                while(oRow < rows) {
                    int oCol = 0;
                    while(oCol < cols) {
                        byte oState = GameCanvas2.readByte();
                        if(oState != 0) {
                            int x = originX + oCol * 240;
                            int y = originY + oRow * 240;
                            cells[oCol + cols * oRow] = new StageLayer(engine, x, y, 240, 240);

                            StageLayer oCell = cells[cols * oRow + oCol];
                            if((oState & 1) != 0) {
                                oCell.heights = new short[GameCanvas2.readByte()];
                            }

                            if((oState & 2) != 0) {
                                byte oSwitchCount = GameCanvas2.readByte();
                                byte oPlatformCount = GameCanvas2.readByte();
                                // bumperStates and hitterStates are filled later by step 8, one
                                // entry per unit of kind 2 or kind 1 that covers this cell.
                                oCell.bumperStates = new short[oSwitchCount];
                                oCell.hitterStates = new short[oPlatformCount];
                            }

                            if((oState & 4) != 0) {
                                oCell.firstTable = new short[GameCanvas2.readByte()];
                            }

                            if((oState & 8) != 0) {
                                byte oMarkerCount = GameCanvas2.readByte();
                                byte oSeekerCount = GameCanvas2.readByte();
                                oCell.secondTable = new short[oMarkerCount];
                                oCell.thirdTable = new short[oSeekerCount];
                            }

                            if((oState & 16) != 0) {
                                byte oRotaryCount = GameCanvas2.readByte();
                                byte oPointerCount = GameCanvas2.readByte();
                                byte oBumperCount = GameCanvas2.readByte();
                                byte oChaserCount = GameCanvas2.readByte();
                                byte oRingCount = GameCanvas2.readByte();
                                byte oHunterCount = GameCanvas2.readByte();
                                oCell.indicators = new RotaryIndicator[oRotaryCount];
                                oCell.pointers = new Pointer[oPointerCount];
                                oCell.bumpers = new Bumper[oBumperCount];
                                // Chasers live in a growable Vector, which exists only when the
                                // count is positive, because advance moves chasers between cells.
                                // The other types use fixed arrays.
                                if(oChaserCount > 0) {
                                    oCell.chasers = new Vector();
                                }

                                oCell.pickups = new Marker2[oRingCount];
                                oCell.effects = new Seeker[oHunterCount];
                            }

                            if((oState & 32) != 0) {
                                oCell.sceneries = new Zone[GameCanvas2.readByte()];
                            }

                            if((oState & 64) != 0) {
                                byte oDecoCount = GameCanvas2.readByte();
                                byte oRailCount = GameCanvas2.readByte();
                                byte oTurretCount = GameCanvas2.readByte();
                                byte oPortalCount = GameCanvas2.readByte();
                                oCell.blocks = new Block[oDecoCount];
                                oCell.wireframes = new WireframeShape[oRailCount];
                                oCell.shields = new RotatingShield[oTurretCount];
                                oCell.walls = new Wall[oPortalCount];
                            }

                            if((oState & 128) != 0) {
                                // The sensor count and the halo-marker count are two bytes read in
                                // this order.
                                oCell.sensors = new Sensor2[GameCanvas2.readByte()];
                                oCell.haloMarkers = new HaloMarker[GameCanvas2.readByte()];
                            }
                        }
                        ++oCol;
                    }

                    ++oRow;
                }

                break;
            }
            case 8: {
                // Builds each unit, scales its colour by the variant's brightness, and stores the
                // unit's id in the per-kind table of every cell its cellBox covers. The number of
                // ids stored in a table must not exceed the size that step 7 gave the table.
                int oModeScale = this.scaleForMode();
                short oCount = GameCanvas2.readShort();
                units = new Unit[oCount];
                int loop = 0;
                while(loop < oCount) {
                    units[loop] = new Unit(engine, loop);
                    Unit oUnit = units[loop];
                    oUnit.prepare();
                    oUnit.finish();
                    int oColor = oUnit.color;
                    int oR = oColor >> 16 & 0xFF;
                    int oG = oColor >> 8 & 0xFF;
                    int oB = oColor & 0xFF;
                    // Each channel is scaled and then capped at 255. Example: channel 200 with
                    // scale 384 gives 200 * 384 >> 8 = 300, which is capped to 255. With scale 256
                    // it stays 200.
                    oR = Math.min(oR * oModeScale >> 8, 0xFF);
                    oG = Math.min(oG * oModeScale >> 8, 0xFF);
                    oB = Math.min(oB * oModeScale >> 8, 0xFF);
                    oUnit.color = oR << 16 | oG << 8 | oB;
                    int oVisibleCount = cellsInBox(oUnit.cellBox, nearbyCells);
                    int loop2 = 0;
                    while(loop2 < oVisibleCount) {
                        StageLayer oCell = nearbyCells[loop2];
                        // Kind 0 goes to heights, kind 2 to bumperStates and kind 1 to
                        // hitterStates. Other kinds are not stored in any cell.
                        if(oUnit.kind == 0) {
                            oCell.heights[oCell.heightCount] = (short) loop;
                            ++oCell.heightCount;
                        } else if(oUnit.kind == 2) {
                            oCell.bumperStates[oCell.bumperStateCount] = (short) loop;
                            ++oCell.bumperStateCount;
                        } else if(oUnit.kind == 1) {
                            oCell.hitterStates[oCell.hitterStateCount] = (short) loop;
                            ++oCell.hitterStateCount;
                        }
                        ++loop2;
                    }

                    // The covering box is used only for this filing, so it is dropped afterwards.
                    oUnit.cellBox = null;
                    ++loop;
                }

                break;
            }
            case 9: {
                loadObjects(0);
                break;
            }
            case 10: {
                loadObjects(1);
                break;
            }
            case 11: {
                loadObjects(2);
                break;
            }
            case 12: {
                loadObjects(4);
                break;
            }
            case 13: {
                // The kind-3 section and the kind-5 section are two consecutive sections of the
                // stream.
                loadObjects(3);
                loadObjects(5);
                break;
            }
            case 14: {
                // The offsets and the goal rectangle are read as shorts. The bounds are shifted
                // into fixed point, and the centre stays in world units. Example: x 100, width 50
                // gives boundLeft 100 << 12 = 409600, boundRight 150 << 12 = 614400 and centerX
                // 125.
                offsetX = GameCanvas2.readShort() << 12;
                offsetY = GameCanvas2.readShort() << 12;
                short oX = GameCanvas2.readShort();
                short oY = GameCanvas2.readShort();
                short oWidth = GameCanvas2.readShort();
                short oHeight = GameCanvas2.readShort();
                boundLeft = oX << 12;
                boundTop = oY << 12;
                boundRight = oWidth << 12;
                boundRight += boundLeft;
                boundBottom = oHeight << 12;
                boundBottom += boundTop;
                centerX = (oX + oWidth / 2);
                centerY = (oY + oHeight);
                break;
            }
            case 15: {
                // Each mesh reads its rectangle and then stores its index in every covered cell's
                // firstTable, which drawFrontLayer uses. Meshes themselves are updated every frame
                // whether or not they are visible.
                meshCount = GameCanvas2.readByte();
                meshes = new PathFollower[meshCount];
                clearCells();
                int loop = 0;
                while(loop < meshCount) {
                    short oX = GameCanvas2.readShort();
                    short oY = GameCanvas2.readShort();
                    short oW = GameCanvas2.readShort();
                    short oH = GameCanvas2.readShort();
                    meshes[loop] = new PathFollower(overlayFrames, engine);
                    PathFollower oMesh = meshes[loop];
                    oMesh.buildCurves();
                    int oLen = cellsInRect(oX, oY, oW, oH, nearbyCells);
                    int loop2 = 0;
                    while(loop2 < oLen) {
                        StageLayer oCell = nearbyCells[loop2];
                        oCell.addFirstValue(loop);
                        ++loop2;
                    }

                    ++loop;
                }

                break;
            }
            case 16: {
                loadGroups(6);
                break;
            }
            case 17: {
                loadGroups(7);
                break;
            }
            case 18: {
                // Each wall is filed only into the cell under its rectangle's centre. Each shield
                // is filed into the cell under its own point and takes the theme tint from step 5.
                clearCells();
                int oCount = GameCanvas2.readByte();
                int oRemaining = oCount;
                int loop = 0;
                while(loop < oRemaining) {
                    short oX = GameCanvas2.readShort();
                    short oY = GameCanvas2.readShort();
                    short oWidth = GameCanvas2.readShort();
                    short oHeight = GameCanvas2.readShort();
                    int oThickness = GameCanvas2.readInt();
                    Wall oWall = new Wall(oX, oY, oX + oWidth, oY + oHeight, oThickness);
                    StageLayer oCell = cellAt(oX + oWidth / 2, oY + oHeight / 2);
                    oCell.add(oWall);
                    ++loop;
                }

                clearCells();
                int oRotaryCount = GameCanvas2.readByte();
                oRemaining = oRotaryCount;
                loop = 0;
                while(loop < oRemaining) {
                    short oX = GameCanvas2.readShort();
                    short oY = GameCanvas2.readShort();
                    byte oSpread = GameCanvas2.readByte();
                    int oLength = GameCanvas2.readInt();
                    // One byte is read between length and speed and is not used.
                    GameCanvas2.readByte();
                    byte oSpeed = GameCanvas2.readByte();
                    RotatingShield oTurret = new RotatingShield(oX, oY, oSpread, oLength, tint, oSpeed);
                    StageLayer oCell = cellAt(oX, oY);
                    oCell.add(oTurret);
                    ++loop;
                }

                break;
            }
            case 19: {
                clearCells();
                int oCount = GameCanvas2.readByte();
                int oRemaining = oCount;
                int loop = 0;
                while(loop < oRemaining) {
                    short oX = GameCanvas2.readShort();
                    short oY = GameCanvas2.readShort();
                    int oWidth = GameCanvas2.readInt();
                    // Each rail is filed into the cell under its start point.
                    WireframeShape oRail = new WireframeShape(oX, oY, oWidth);
                    StageLayer oCell = cellAt(oX, oY);
                    oCell.add(oRail);
                    ++loop;
                }

                break;
            }
            case 20: {
                clearCells();
                int oCount = GameCanvas2.readByte();
                int oRemaining = oCount;
                int loop = 0;
                while(loop < oRemaining) {
                    short oX = GameCanvas2.readShort();
                    short oY = GameCanvas2.readShort();
                    byte oType = GameCanvas2.readByte();
                    Block oDeco = new Block(oX, oY, oType);
                    // init runs before the block is filed into the cell under its point.
                    oDeco.init();
                    StageLayer oCell = cellAt(oX, oY);
                    oCell.add(oDeco);
                    ++loop;
                }

                break;
            }
            case 21: {
                clearCells();
                // Each sensor reads a kind byte, a group int and a position. Kind 12 also reads
                // two more shorts. Other kinds pass a fixed 75 in their place. Unlike walls, a
                // sensor is added to every cell its bounds cover.
                byte oTriggerCount = GameCanvas2.readByte();
                int loop = 0;
                while(loop < oTriggerCount) {
                    byte oKind2 = GameCanvas2.readByte();
                    int oGroup = GameCanvas2.readInt();
                    short oX = GameCanvas2.readShort();
                    short oY = GameCanvas2.readShort();
                    Sensor2 oSensor;
                    if(oKind2 == 12) {
                        short oRot = GameCanvas2.readShort();
                        short oLen2 = GameCanvas2.readShort();
                        oSensor = new Sensor2(engine, oX, oY, oRot, oLen2, oGroup, oKind2);
                    } else {
                        oSensor = new Sensor2(engine, oX, oY, 75, oGroup, oKind2);
                    }

                    oSensor.buildClippedShape();
                    int oLen3 = cellsInBox(oSensor.getBounds(), nearbyCells);
                    int loop2 = 0;
                    while(loop2 < oLen3) {
                        StageLayer oCell = nearbyCells[loop2];
                        oCell.add(oSensor);
                        ++loop2;
                    }

                    ++loop;
                }

                clearCells();
                // Each halo marker's colour is dimmed by the same variant scale as the units, and
                // the marker is added to every cell its bounds cover.
                short oHaloCount = GameCanvas2.readShort();
                loop = 0;
                while(loop < oHaloCount) {
                    short oX = GameCanvas2.readShort();
                    short oY = GameCanvas2.readShort();
                    short oRadius = GameCanvas2.readShort();
                    int oColor = GameCanvas2.readInt();
                    boolean oBright = GameCanvas2.readByte() != 0;
                    HaloMarker oCamera = new HaloMarker(oX, oY, oRadius, oColor, oBright);
                    oCamera.dimColor(scaleForMode());
                    int[] oBox = oCamera.getBounds();
                    new StringBuffer().append("========================================").append(loop).toString();
                    new StringBuffer().append(oBox[0]).append(" ").append(oBox[1]).append(" ").append(oBox[2]).append(" ").append(oBox[3]).toString();
                    int oLen3 = cellsInBox(oBox, nearbyCells);
                    new StringBuffer().append("Segments: ").append(oLen3).toString();
                    int loop2 = 0;
                    while(loop2 < oLen3) {
                        StageLayer oCell = nearbyCells[loop2];
                        oCell.add(oCamera);
                        ++loop2;
                    }

                    ++loop;
                }

                break;
            }
            case 22: {
                // Four sections follow. The first holds hints, filed into the cell under their
                // centre. The second holds kind-2 zones, added to every covered cell. The third
                // and fourth hold kind-3 and kind-4 zones, filed into the cell under their centre.
                // checkTriggers reacts differently to each kind.
                clearCells();
                byte oThemeCount = GameCanvas2.readByte();
                int loop = 0;
                while(loop < oThemeCount) {
                    short oX = GameCanvas2.readShort();
                    short oY = GameCanvas2.readShort();
                    short oWidth = GameCanvas2.readShort();
                    short oHeight = GameCanvas2.readShort();
                    byte oMinSpawns = GameCanvas2.readByte();
                    Hotspot oHint = new Hotspot(oX, oY, oWidth, oHeight, oMinSpawns);
                    StageLayer oCell = cellAt(oX + oWidth / 2, oY + oHeight / 2);
                    oCell.add(oHint);
                    ++loop;
                }

                oThemeCount = GameCanvas2.readByte();
                loop = 0;
                while(loop < oThemeCount) {
                    short oX = GameCanvas2.readShort();
                    short oY = GameCanvas2.readShort();
                    short oWidth = GameCanvas2.readShort();
                    short oHeight = GameCanvas2.readShort();
                    Zone oTrigger = new Zone(oX, oY, oWidth, oHeight, 2);
                    int oLen3 = cellsInRect(oX, oY, oWidth, oHeight, nearbyCells);
                    int loop2 = 0;
                    while(loop2 < oLen3) {
                        StageLayer oCell = nearbyCells[loop2];
                        oCell.add(oTrigger);
                        ++loop2;
                    }

                    ++loop;
                }

                oThemeCount = GameCanvas2.readByte();
                loop = 0;
                while(loop < oThemeCount) {
                    short oX = GameCanvas2.readShort();
                    short oY = GameCanvas2.readShort();
                    short oWidth = GameCanvas2.readShort();
                    short oHeight = GameCanvas2.readShort();
                    Zone oZone = new Zone(oX, oY, oWidth, oHeight, 3);
                    StageLayer oCell = cellAt(oX + oWidth / 2, oY + oHeight / 2);
                    oCell.add(oZone);
                    ++loop;
                }

                oThemeCount = GameCanvas2.readByte();
                loop = 0;
                while(loop < oThemeCount) {
                    short oX = GameCanvas2.readShort();
                    short oY = GameCanvas2.readShort();
                    short oWidth = GameCanvas2.readShort();
                    short oHeight = GameCanvas2.readShort();
                    Zone oZone = new Zone(oX, oY, oWidth, oHeight, 4);
                    StageLayer oCell = cellAt(oX + oWidth / 2, oY + oHeight / 2);
                    oCell.add(oZone);
                    ++loop;
                }

                break;
            }
            case 23: {
                // Loading ends here. nearbyCells is dropped, so cellsInRect and cellsInBox can no
                // longer be called, while cellAt still works for advance.
                nearbyCells = null;
                GameCanvas2.closeResource();
                break;
            }
            default: {
                break;
            }
        }
        // Runs after every call, including phases with no case.
        phase++;
    }

    /**
     * For each vehicle, gathers its 3x3 neighbourhood into scratchCells and gives it colliders.
     * These are unit boxes from the three unit tables, every block collider and every rail's edge
     * data. frame must differ between calls, because a unit still stamped with the previous tag is
     * skipped.
     */
    public final void updateViewers(int frame) {
        Vector oViewerList = viewers;
        int oViewerCount = oViewerList.size();
        int loop = 0;
        while(loop < oViewerCount) {
            Vehicle oVehicle = (Vehicle) oViewerList.elementAt(loop);
            StageLayer[] oScratch = scratchCells;
            // Vehicle positions carry 12 fractional bits, so they are shifted down to world units
            // before the cell lookup.
            int oVisibleCount = collectNearbyCells(oVehicle.posX >> 12, oVehicle.posY >> 12, oScratch, false);
            // The vehicle index goes in bits 27 and up, so each vehicle gets its own stamp. For
            // example, frame 5 and vehicle 1 give 5 | 0x08000000. frame must stay below 1
            // << 27 to keep the two parts apart.
            int oTag = frame | loop << 27;
            int loop2 = 0;
            while(loop2 < oVisibleCount) {
                StageLayer oCell = oScratch[loop2];
                markUnits(oCell.heights, oTag, oVehicle);
                markUnits(oCell.bumperStates, oTag, oVehicle);
                markUnits(oCell.hitterStates, oTag, oVehicle);
                if(oCell.blocks != null) {
                    int loop3 = 0;
                    while(loop3 < oCell.blocks.length) {
                        oVehicle.addCollider(oCell.blocks[loop3].getCollider());
                        ++loop3;
                    }

                }

                if(oCell.wireframes != null) {
                    int loop3 = 0;
                    while(loop3 < oCell.wireframes.length) {
                        oVehicle.addCollider(oCell.wireframes[loop3].getEdgeData());
                        ++loop3;
                    }

                }
                ++loop2;
            }

            ++loop;
        }
    }

    /**
     * Must run before the paint methods, advance, checkCollisions and checkTriggers each frame. They
     * all read visibleCells and visibleCount, and advance also reads the cached range.
     */
    public final void queryVisible(int queryX, int queryY) {
        // queryX and queryY are world units, the same scale updateViewers gets after shifting posX
        // and posY right by 12.
        visibleCount = collectNearbyCells(queryX, queryY, visibleCells, true);
    }

    public final void onEvent(Seeker seeker) {
        return;
    }

    /**
     * Hands drawing to each visible cell in visibleCells order.
     */
    public final void drawObjects(Graphics g, int x, int y, int angle) {
        StageLayer[] oCellArray = visibleCells;
        int oVisibleCount = visibleCount;
        int loop = 0;
        while(loop < oVisibleCount) {
            StageLayer oCell = oCellArray[loop];
            oCell.drawAll(g, x, y, angle);
            ++loop;
        }

    }

    /**
     * Draws every sensor advance keeps in visibleWalls, which can include sensors whose own cell
     * is not in visibleCells.
     */
    public final void drawFarLayer(Graphics g, int x, int y, int angle, int frame) {
        int loop = 0;
        while(loop < visibleWalls.size()) {
            Sensor2 oWall = (Sensor2) visibleWalls.elementAt(loop);
            if(oWall != null) {
                oWall.paint(g, x, y, angle, frame);
            }
            ++loop;
        }

    }

    /**
     * Renders each non-null rotary indicator held by the visible cells through the projector.
     */
    public final void renderShapes(Projector projector, int camX, int camY, int index) {
        StageLayer[] oCellArray = visibleCells;
        int oVisibleCount = visibleCount;
        int loop = 0;
        while(loop < oVisibleCount) {
            Object[] oPickups = oCellArray[loop].indicators;
            if(oPickups != null) {
                int oLength = oPickups.length;
                int loop2 = 0;
                while(loop2 < oLength) {
                    RotaryIndicator oIndicator = (RotaryIndicator) oPickups[loop2];
                    if(oIndicator != null) {
                        oIndicator.render(projector);
                    }
                    ++loop2;
                }

            }
            ++loop;
        }

    }

    /**
     * Renders the kind-0 units whose ids are listed in each visible cell's heights table.
     */
    public final void renderTerrain(Projector projector, int frame, int camX, int camY, int angle) {
        Unit[] oUnits = this.units;
        StageLayer[] oCellArray = visibleCells;
        int oVisibleCount = visibleCount;
        int loop = 0;
        while(loop < oVisibleCount) {
            StageLayer oCell = oCellArray[loop];
            short[] oUnitIds = oCell.heights;
            if(oUnitIds != null) {
                int loop2 = 0;
                while(loop2 < oUnitIds.length) {
                    Unit oUnit = oUnits[oUnitIds[loop2]];
                    oUnit.render(projector, frame, camX, camY, angle);
                    ++loop2;
                }

            }
            ++loop;
        }

    }

    /**
     * -1 means no unit. Units of kind 1 and kind 2 block, and all other kinds do not.
     */
    public final boolean isBlocking(int unitIndex) {
        if(unitIndex == -1) {
            return false;
        }

        Unit oUnit = units[unitIndex];
        return oUnit.kind == 2 || oUnit.kind == 1 ? true : false;
    }

    /**
     * A kind-2 unit counts a hit only when more than 200 ms have passed since the last counted hit
     * and force * force >> 12 exceeds 150. The third counted hit claims it and returns true.
     * Example: force 800 gives 640000 >> 12 = 156, which counts. Force 780 gives 148, which does
     * not.
     */
    public final boolean tryHit(int unitIndex, int force) {
        Unit oUnit = units[unitIndex];
        if(oUnit.kind == 2) {
            // lastHitTime is one value for the whole level, so a counted hit on any kind-2 unit
            // also blocks hits on every other kind-2 unit for 200 ms.
            if(System.currentTimeMillis() - lastHitTime <= 200) {
                return false;
            }

            if((force * force >> 12) > 150) {
                lastHitTime = System.currentTimeMillis();
                ++oUnit.hits;
                if(oUnit.hits == 3) {
                    oUnit.claimed = true;
                    return true;
                }

                return false;
            }
        } else if(oUnit.kind == 1) {
            // A kind-1 unit is claimed on any contact and joins activeUnits once. Claimed units
            // are skipped by markUnits until advance releases them.
            oUnit.claimed = true;
            if(activeUnits.contains(oUnit) == false) {
                activeUnits.addElement(oUnit);
            }

            return false;
        }

        return false;
    }

    /**
     * The bottom edge of the goal rectangle, in world units.
     */
    public final int getGoalY() {
        return centerY;
    }

    /**
     * Hands overlay drawing to each visible cell.
     */
    public final void drawOverlay(Graphics g, int x, int y, int angle) {
        StageLayer[] oCellArray = visibleCells;
        int oVisibleCount = visibleCount;
        int loop = 0;
        while(loop < oVisibleCount) {
            StageLayer oCell = oCellArray[loop];
            oCell.drawOverlays(g, x, y, angle);
            ++loop;
        }

    }

    public final void drawHaloMarkers(Graphics g, int x, int y, int angle, int frame) {
        // True while any kind-1 unit is claimed. Each visible cell receives this flag with its
        // halo markers.
        boolean oIsActive = activeUnits.size() > 0;
        StageLayer[] oCellArray = visibleCells;
        int oVisibleCount = visibleCount;
        int loop = 0;
        while(loop < oVisibleCount) {
            StageLayer oCell = oCellArray[loop];
            oCell.drawHaloMarkers(g, x, y, angle, frame, oIsActive);
            ++loop;
        }

    }

    /**
     * Updates the visible cells and the moving objects they hold. It then updates every mesh, zone
     * and marker whatever their visibility, releases claimed units that no vehicle is near, and
     * drops sensors that have left the cached range. It reads the range and visibleCells set by
     * queryVisible in the same frame.
     */
    public final void advance(int dt) {
        StageLayer[] oCellArray = visibleCells;
        int oVisibleCount = visibleCount;
        int loop = 0;
        while(loop < oVisibleCount) {
            StageLayer oCell = oCellArray[loop];
            oCell.tick(dt);
            if(oCell.chasers != null) {
                // From the end, so neither a removal nor a chaser added back to this cell's end
                // moves one that is still to be seen.
                int loop2 = oCell.chasers.size() - 1;
                while(loop2 >= 0) {
                    Chaser oChaser = (Chaser) oCell.chasers.elementAt(loop2);
                    int oX = oChaser.posX;
                    int oY = oChaser.posY;
                    if(oCell.chasers != null) {
                        oCell.chasers.removeElement(oChaser);
                    }

                    // A chaser whose mode is 6 is dropped. Any other chaser is re-added to the
                    // cell under its current position, which cellAt creates if needed.
                    if(oChaser.mode != 6) {
                        StageLayer oDest = cellAt(oX >> 12, oY >> 12);
                        oDest.add(oChaser);
                    }

                    --loop2;
                }
            }

            Sensor2[] oWalls = oCell.sensors;
            if(oWalls != null) {
                int oInd = 0;
                while(oInd < oWalls.length) {
                    int[] oBox = oWalls[oInd].getBounds();
                    // A sensor enters visibleWalls only once, even when it overlaps several
                    // visible cells.
                    if(oCell.overlaps(oBox[0], oBox[1], oBox[2], oBox[3]) && visibleWalls.contains(oWalls[oInd]) == false) {
                        visibleWalls.addElement(oWalls[oInd]);
                    }
                    ++oInd;
                }

            }
            ++loop;
        }

        PathFollower[] oMeshes = meshes;
        int loop2 = 0;
        while(loop2 < oMeshes.length) {
            PathFollower oMesh = oMeshes[loop2];
            oMesh.update(dt);
            ++loop2;
        }

        Renderer[] oRoutes = zones;
        Marker[] oSwitches = markers;
        int loop3 = 0;
        while(loop3 < oRoutes.length) {
            Renderer oRoute = oRoutes[loop3];
            // Zones get indices 0 up to zones.length - 1, and markers continue from there.
            // Example: with 3 zones and 2 markers, the markers get 3 and 4.
            oRoute.update(dt, loop3);
            ++loop3;
        }

        loop3 = 0;
        while(loop3 < oSwitches.length) {
            Marker oSwitch2 = oSwitches[loop3];
            oSwitch2.update(dt, oRoutes.length + loop3);
            ++loop3;
        }

        Vector oHitList = activeUnits;
        Vector oViewerList = viewers;
        int oCount = oHitList.size();
        int oViewerCount = oViewerList.size();
        int loop4 = 0;
        while(loop4 < oCount) {
            Unit oUnit = (Unit) oHitList.elementAt(loop4);
            int oInBounds = 0;
            int loop5 = 0;
            while(loop5 < oViewerCount) {
                Vehicle oVehicle = (Vehicle) oViewerList.elementAt(loop5);
                short[] oBox = oUnit.box;
                int oRadius = oVehicle.radius;
                // Each vehicle's test box extends three radii on every side in fixed point. The
                // unit box's shorts are shifted by 12 to match. Entries 1 and 2 act as left and
                // right, and entries 3 and 4 as top and bottom.
                int oMinX = oVehicle.posX - oRadius * 3;
                int oMinY = oVehicle.posY - oRadius * 3;
                int oMaxX = oVehicle.posX + oRadius * 3;
                int oMaxY = oVehicle.posY + oRadius * 3;
                if(oMinX < oBox[2] << 12 && oBox[1] << 12 < oMaxX && oMinY < oBox[4] << 12 && oBox[3] << 12 < oMaxY) {
                    oInBounds = 1;
                    break;
                }

                ++loop5;
            }

            // A unit that no vehicle's box overlaps is released. Both the count and the index step
            // back, so the element that shifts into this slot is still checked.
            if(oInBounds == 0) {
                oUnit.claimed = false;
                oHitList.removeElement(oUnit);
                --oCount;
                --loop4;
            }

            ++loop4;
        }

        int loop6 = 0;
        while(loop6 < visibleWalls.size()) {
            Sensor2 oWall = (Sensor2) visibleWalls.elementAt(loop6);
            int oStillNear = 0;
            // A sensor stays while its bounds overlap any existing cell in the cached 3x3 range.
            // Removal steps the index back, so the next sensor is not skipped.
            int loop7 = minRow;
            while(loop7 <= maxRow) {
                int loop8 = minCol;
                while(loop8 <= maxCol) {
                    int oIndex = cols * loop7 + loop8;
                    int[] oBox = oWall.getBounds();
                    if(cells[oIndex] != null && cells[oIndex].overlaps(oBox[0], oBox[1], oBox[2], oBox[3])) {
                        oStillNear = 1;
                    }
                    ++loop8;
                }

                ++loop7;
            }

            if(oStillNear == 0) {
                visibleWalls.removeElement(oWall);
                --loop6;
            }
            ++loop6;
        }

    }

    /**
     * Renders the units listed in each visible cell's hitterStates table.
     */
    public final void renderBlockingTerrain(Projector projector, int frame, int camX, int camY, int angle) {
        Unit[] oUnits = this.units;
        StageLayer[] oCellArray = visibleCells;
        int oVisibleCount = visibleCount;
        int loop = 0;
        while(loop < oVisibleCount) {
            StageLayer oCell = oCellArray[loop];
            short[] oUnitIds = oCell.hitterStates;
            if(oUnitIds != null) {
                int loop2 = 0;
                while(loop2 < oUnitIds.length) {
                    Unit oUnit = oUnits[oUnitIds[loop2]];
                    oUnit.render(projector, frame, camX, camY, angle);
                    ++loop2;
                }

            }

            oUnitIds = oCell.hitterStates;
            if(oUnitIds != null) {
                oUnitIds = oCell.bumperStates;
                int loop2 = 0;
                while(loop2 < oUnitIds.length) {
                    Unit oUnit = oUnits[oUnitIds[loop2]];
                    oUnit.render(projector, frame, camX, camY, angle);
                    ++loop2;
                }

            }
            ++loop;
        }

    }

    /**
     * Drops the level's arrays and the objects they hold, clears activeUnits and releases the
     * frame sets. The meshes, zones, markers, units and cells arrays must all exist, so loading
     * must have passed step 17. After this call every other method fails on the nulled arrays.
     */
    public final void dispose() {
        activeUnits.removeAllElements();
        viewers = null;
        PathFollower[] oMeshes = meshes;
        int loop = 0;
        while(loop < oMeshes.length) {
            PathFollower oMesh = oMeshes[loop];
            oMesh.samples = null;
            oMesh.tracks = null;
            oMesh.items = null;
            oMesh.scratch = null;
            oMeshes[loop] = null;
            ++loop;
        }

        meshes = null;
        Renderer[] oZones = zones;
        loop = 0;
        while(loop < oZones.length) {
            oZones[loop] = null;
            ++loop;
        }

        zones = null;
        Marker[] oMarkers = markers;
        loop = 0;
        while(loop < oMarkers.length) {
            oMarkers[loop] = null;
            ++loop;
        }

        markers = null;
        Unit[] oUnits = units;
        loop = 0;
        while(loop < oUnits.length) {
            Unit oUnit = oUnits[loop];
            oUnit.sprites = null;
            oUnit.animFrames = null;
            oUnit.cellBox = null;
            oUnit.layout = null;
            oUnit.box = null;
            oUnits[loop] = null;
            ++loop;
        }

        units = null;
        StageLayer[] oCellArray = cells;
        loop = 0;
        while(loop < oCellArray.length) {
            if(oCellArray[loop] != null) {
                oCellArray[loop].dispose();
                // Only cells that exist are disposed, and each one's slot is cleared afterwards.
                cells[loop] = null;
            }
            ++loop;
        }

        cells = null;
        tileImage = null;
        SpriteFrame.release(frames);
        frames = null;
        SpriteFrame.release(overlayFrames);
        overlayFrames = null;
    }

    /**
     * The variant id that was passed to the constructor and used to open the level stream.
     */
    public final int getLevelId() {
        return variant;
    }

    /**
     * Tests every vehicle against every visible cell. Each mesh receives the viewer list and is
     * tested only when exactly one vehicle is present. viewer ends up holding the last vehicle
     * tested.
     */
    public final void checkCollisions() {
        Vector oViewerList = viewers;
        StageLayer[] oCellArray = visibleCells;
        int oVisibleCount = visibleCount;
        int loop = 0;
        while(loop < oVisibleCount) {
            StageLayer oCell = oCellArray[loop];
            int loop2 = 0;
            while(loop2 < oViewerList.size()) {
                viewer = (Vehicle) oViewerList.elementAt(loop2);
                oCell.checkCollisions(viewer);
                ++loop2;
            }

            ++loop;
        }

        int loop3 = 0;
        while(loop3 < meshCount) {
            PathFollower oMesh = meshes[loop3];
            oMesh.items = oViewerList;
            if(oViewerList.size() == 1) {
                int loop2 = 0;
                while(loop2 < oViewerList.size()) {
                    viewer = (Vehicle) oViewerList.elementAt(loop2);
                    oMesh.checkCollision(viewer);
                    ++loop2;
                }
            }

            ++loop3;
        }

    }

    /**
     * Draws every shield held by the visible cells with the turret angle given.
     */
    public final void drawShields(Graphics g, int x, int y, int turretAngle) {
        StageLayer[] oCellArray = visibleCells;
        int oVisibleCount = visibleCount;
        int loop = 0;
        while(loop < oVisibleCount) {
            StageLayer oCell = oCellArray[loop];
            RotatingShield[] oTurrets = oCell.shields;
            if(oTurrets != null) {
                RotatingShield[] oTurretsref = oTurrets;
                int loop2 = 0;
                while(loop2 < oTurretsref.length) {
                    RotatingShield oTurret = oTurretsref[loop2];
                    oTurret.draw(g, x, y, turretAngle);
                    ++loop2;
                }

            }
            ++loop;
        }

    }

    /**
     * For each visible cell, draws its walls and rails, then the zones listed in secondTable and
     * the markers listed in thirdTable. An entry that covers several visible cells is painted once
     * for each of them.
     */
    public final void drawMidLayer(Graphics g, int x, int y, int angle, int frame) {
        StageLayer[] oCellArray = visibleCells;
        int oVisibleCount = visibleCount;
        int loop = 0;
        while(loop < oVisibleCount) {
            StageLayer oCell = oCellArray[loop];
            Wall[] oPortals = oCell.walls;
            if(oPortals != null) {
                Wall[] oPortalsref = oPortals;
                int loop2 = 0;
                while(loop2 < oPortalsref.length) {
                    Wall oPortal = oPortalsref[loop2];
                    oPortal.paint(g, x, y);
                    ++loop2;
                }

            }

            WireframeShape[] oTiles = oCell.wireframes;
            if(oTiles != null) {
                WireframeShape[] oTilesref = oTiles;
                int loop2 = 0;
                while(loop2 < oTilesref.length) {
                    WireframeShape oTile = oTilesref[loop2];
                    oTile.draw(g, x, y, angle);
                    ++loop2;
                }

            }

            short[] oRoutes = oCell.secondTable;
            if(oRoutes != null) {
                int oRouteCount = oRoutes.length;
                int loop2 = 0;
                while(loop2 < oRouteCount) {
                    Renderer oRoute = zones[oRoutes[loop2]];
                    oRoute.paint(g, x, y, frame);
                    ++loop2;
                }

            }

            short[] oSwitches = oCell.thirdTable;
            if(oSwitches != null) {
                int oSwitchCount = oSwitches.length;
                int loop2 = 0;
                while(loop2 < oSwitchCount) {
                    Marker oSwitch = markers[oSwitches[loop2]];
                    oSwitch.paint(g, x, y);
                    ++loop2;
                }

            }
            ++loop;
        }

    }

    /**
     * The goal test uses only the first vehicle, with strict inequalities, and calls endLevel on
     * every frame that vehicle is inside. Brake and listener are cleared on all vehicles before
     * the zones set them again, so each effect lasts only while a vehicle stays inside its zone.
     */
    public final void checkTriggers() {
        Vector oViewerList = viewers;
        Vehicle oFirst = (Vehicle) oViewerList.elementAt(0);
        int oX = oFirst.posX;
        int oY = oFirst.posY;
        if(oX > boundLeft && oX < boundRight && oY > boundTop && oY < boundBottom) {
            engine.endLevel(true);
        }

        StageLayer[] oCellArray = visibleCells;
        int oVisibleCount = visibleCount;
        int loop = 0;
        while(loop < oViewerList.size()) {
            Vehicle oViewer = (Vehicle) oViewerList.elementAt(loop);
            oViewer.releaseBrake();
            oViewer.setListener((Zone) null);
            ++loop;
        }

        int loop2 = 0;
        while(loop2 < oVisibleCount) {
            StageLayer oCell = oCellArray[loop2];
            Zone[] oGates = oCell.sceneries;
            if(oGates != null) {
                int loop3 = 0;
                while(loop3 < oGates.length) {
                    Zone oGate = oGates[loop3];
                    if(oGate != null) {
                        // Kind 1 shows a hint for the first vehicle only, and only while the hint
                        // is not yet visited. Kind 2 sets the listener, and a later zone overrides
                        // an earlier one. Kind 3 regroups using contains mode 1. Kind 4 applies
                        // the brake.
                        if(oGate.getKind() == 1) {
                            if(oGate.contains(oFirst, 0) && oGate.isVisited() == false) {
                                Hotspot oHint = (Hotspot) oGate;
                                engine.showHint(oHint);
                            }
                        } else if(oGate.getKind() == 2) {
                            int loop4 = 0;
                            while(loop4 < oViewerList.size()) {
                                Vehicle oViewer = (Vehicle) oViewerList.elementAt(loop4);
                                if(oGate.contains(oViewer, 0)) {
                                    oViewer.setListener(oGate);
                                }
                                ++loop4;
                            }

                        } else if(oGate.getKind() == 3) {
                            int loop4 = 0;
                            while(loop4 < oViewerList.size()) {
                                Vehicle oViewer = (Vehicle) oViewerList.elementAt(loop4);
                                if(oGate.contains(oViewer, 1)) {
                                    engine.regroup(oViewer);
                                }
                                ++loop4;
                            }

                        } else if(oGate.getKind() == 4) {
                            int loop4 = 0;
                            while(loop4 < oViewerList.size()) {
                                Vehicle oViewer = (Vehicle) oViewerList.elementAt(loop4);
                                if(oGate.contains(oViewer, 0)) {
                                    oViewer.applyBrake();
                                }
                                ++loop4;
                            }

                        }
                    }

                    ++loop3;
                }

            }

            ++loop2;
        }

    }

    /**
     * Draws the chasers currently held by each visible cell, in Vector order.
     */
    public final void drawForeground(Graphics g, int x, int y, int angle) {
        StageLayer[] oCellArray = visibleCells;
        int oVisibleCount = visibleCount;
        int loop = 0;
        while(loop < oVisibleCount) {
            StageLayer oCell = oCellArray[loop];
            Vector oEffects = oCell.chasers;
            if(oEffects != null) {
                int oSize = oEffects.size();
                int loop2 = 0;
                while(loop2 < oSize) {
                    Chaser oChaser = (Chaser) oEffects.elementAt(loop2);
                    oChaser.draw(g, x, y, angle);
                    ++loop2;
                }

            }
            ++loop;
        }

    }

    /**
     * For each visible cell, draws its meshes and then its blocks. A mesh listed in several
     * visible cells is drawn once per frame, through the drawnFrame check.
     */
    public final void drawFrontLayer(Graphics g, int camX, int camY, int angle, int frame) {
        StageLayer[] oCellArray = visibleCells;
        int oVisibleCount = visibleCount;
        int loop = 0;
        PathFollower oMesh;
        while(loop < oVisibleCount) {
            StageLayer oCell = oCellArray[loop];
            short[] oMeshIds = oCell.firstTable;
            if(oMeshIds != null) {
                int loop2 = 0;
                while(loop2 < oMeshIds.length) {
                    // Each id in firstTable indexes meshes, as stored in step 15.
                    oMesh = meshes[oMeshIds[loop2]];
                    // Each mesh is drawn only once per frame tag.
                    if(oMesh.drawnFrame != frame) {
                        // The caller must pass a different frame number each frame, or meshes
                        // stop drawing.
                        oMesh.drawnFrame = frame;
                        // These names stand swapped. The rotation works out to x' = (wx*cos -
                        // wz*sin) >> 12 and y' = (wx*sin + wz*cos) >> 12, where the shift removes
                        // the fixed-point scale of the Trig values. The result is centred on the
                        // canvas.
                        int oCos = Trig.sin(angle);
                        int oSin = Trig.cos(angle);
                        int loop3 = 0;
                        while(loop3 < oMesh.segments.length) {
                            int loop4 = 0;
                            while(loop4 < oMesh.segments[loop3].length) {
                                // Each segment row is read as triples, with x at the first slot
                                // and y at the second. The third value is not read here.
                                int oSegX = oMesh.segments[loop3][loop4];
                                int oY2 = oMesh.segments[loop3][loop4 + 1];
                                int oWx = oSegX - camX;
                                int oWz = oY2 - camY;
                                int oRx = oWx * oSin;
                                int oRz = oWz * oCos;
                                int oDotx = oWx * oCos;
                                int oDotz = oWz * oSin;
                                oRx = oRx - oRz >> 12;
                                oDotz = oDotx + oDotz >> 12;
                                int oFinalX = oRx + GameCanvasView.canvasWidth / 2;
                                int oFinalY = oDotz + GameCanvasView.canvasHeight / 2;
                                // The sprite cycles over three tracks by point number. Points 0, 1
                                // and 2 use tracks 0, 1 and 2, and point 3 uses track 0 again, so
                                // tracks must hold at least three frames.
                                int oIndex = loop4 / 3 % 3;
                                SpriteFrame oFrame = oMesh.tracks[oIndex];
                                oFrame.draw(g, oFinalX, oFinalY, 0);
                                loop4 += 3;
                            }

                            ++loop3;
                        }

                    }

                    ++loop2;
                }

            }

            Block[] oDecos = oCell.blocks;
            if(oDecos != null) {
                Block[] oDecosref = oDecos;
                int loop5 = 0;
                while(loop5 < oDecosref.length) {
                    Block oDeco = oDecosref[loop5];
                    oDeco.draw(g, camX, camY, angle);
                    ++loop5;
                }

            }
            ++loop;
        }

    }
}
