/*
 * Runs the overworld scene. It loads a map's header, object tables, tile layers and event scripts
 * from record stores and packed resources. Each tick it interprets the scripts, moves the player
 * one tile at a time and paints the map, objects and text boxes. While playing, per-map object
 * tables live in a cache record (8 + 2*map + 1), and only saveState copies them to the save record
 * (8 + 2*map); visited marks which maps have cached data. The byte field state links the parts:
 * key handling, collision and scripts set codes that updateEvents and paint act on. enterMap must
 * run first, since the other methods read the flags, visited, mapIndex and tables it loads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene extends GameScreen {
    /**
     * Ground and overlay decoders. Their chunk arrays give each tile's type code and their
     * chunkImages give its picture. Type 5 counts toward encounters, other non-zero types block
     * movement, and overlay types 2 and 3 also open a confirm menu.
     */
    GridDecoder bgLayer;
    GridDecoder spriteLayer;
    Image dialogImage;
    byte mapCols;
    byte mapRows;
    /**
     * First map column and row that drawMap draws, recomputed from camX and camY on every paint.
     */
    byte camTileX;
    byte camTileY;
    /**
     * Tile grids indexed [col][row], holding chunk indices; -1 is an empty cell.
     */
    byte[][] bgTiles;
    byte[][] spriteTiles;
    Painter renderer;
    Graphics graphics;
    /**
     * Direction 1 to 4, or -53 for the action key. Door rows compare their direction byte against
     * it, so a door only triggers when walked into from its side.
     */
    byte pendingKey;
    /**
     * Offset added to world pixel coordinates to get screen coordinates. It is positive only when
     * the map is smaller than the 176x208 view and is centered; otherwise it is zero or negative.
     */
    int camX;
    int camY;
    /**
     * Player pixel band inside which a step also scrolls the camera; outside it the player moves
     * on screen and the camera stays put.
     */
    short scrollMinX;
    short scrollMaxX;
    short scrollMinY;
    short scrollMaxY;
    /**
     * Pixel position of the player's 16x16 top-left corner; a multiple of 16 whenever no step is
     * in progress.
     */
    int playerX;
    int playerY;
    /**
     * Scratch tile coordinates set by checkCollision, tryAction and tryMove, then read by
     * findObjectAt, useTile and the state 13 handler in paint.
     */
    byte tileCol;
    byte tileRow;
    /**
     * 1 up, 2 down, 3 left, 4 right, matching the rows of dirOffsets.
     */
    byte facing;
    byte baseFrame;
    byte frameIndex;
    /**
     * Scene mode: 0 idle, 1 text box open, 2 NPC talk requested, 5 door reached, 6 map loading, 8
     * encounter due, 10 scripted walk, 11 waiting on a message, 13 confirm menu, 14 page turn
     * requested, 16 portrait dialog.
     */
    byte state;
    /**
     * Map and door index the player left by; a door whose target is -1 sends the player back
     * through these.
     */
    byte prevMap;
    byte prevDoor;
    /**
     * Row index in whichever object table was last hit, or a unit index after selectIndex, where
     * -1 means none found.
     */
    byte selected;
    byte moveDx;
    byte moveDy;
    /**
     * 1 or 2; it selects the stepPattern row and scales dirOffsets, so either speed covers exactly
     * 16 pixels per move.
     */
    byte moveSpeed = 2;
    /**
     * Toggles after each finished step at speed 2, so alternate steps show the other leg frame.
     */
    byte stepPhase = 0;
    byte pauseTicks;
    byte stepCount;
    /**
     * A step runs while stepIndex < stepCount; 100 is the idle value and exceeds any step count,
     * so input is accepted.
     */
    byte stepIndex = 100;
    /**
     * Per-tick frame offsets added to baseFrame. Row 0 gives four ticks of 4 pixels and row 1
     * gives two ticks of 8 pixels.
     */
    byte[][] stepPattern = {{1, 0, 2, 0}, {1, 0}};
    /**
     * One byte per map; 1 means the cache record holds newer tables than the save record.
     */
    byte[] visited;
    /**
     * Two bytes per map: [2m] is positive once the map has cached tables, and [2m+1] is a bit mask
     * of finished scripts, bit i for script i.
     */
    byte[] flags;
    byte mapIndex = 0;
    byte introShown;
    /**
     * Grass steps taken since the last encounter, compared against encounterLimit.
     */
    byte encounterCounter;
    byte encounterLimit = 4;
    /**
     * Set to 1 by opcodes that finish in one go, so runScripts goes on to the next opcode in the
     * same tick instead of waiting.
     */
    byte scriptContinue = 0;
    int scriptCount;
    byte[][] scripts;
    /**
     * Read position of each script of the current map. It is the same array as
     * scriptStates[mapIndex], so progress is saved along with scriptStates.
     */
    short[] scriptPos;
    /**
     * One row per map (19 rows); 24224 marks a script as finished, because it is past any script
     * length.
     */
    short[][] scriptStates;
    /**
     * Per-opcode scratch values, such as a call result, a loop counter or a byte offset;
     * resetScript zeroes both.
     */
    byte scriptTemp1;
    byte scriptTemp2;
    String message;
    /**
     * First text line of the current page in the message box, or -1 when no box is shown.
     */
    byte menuCursor = -1;
    byte lastChoice = -1;
    /**
     * Lines revealed on the current page; it grows by one per paint up to resources.eventFlag.
     */
    byte menuVisible;
    /**
     * 0 while an opcode still has to start its action, 1 while it waits for that action to finish.
     */
    byte waitFlag;
    int frameCounter = 0;
    int lastFrame = 0;
    int gameTick = 0;
    int hudTick = 0;
    int saveFlag = 0;
    int enemyCount = 0;
    byte walkCounter = 0;
    /**
     * Per-direction pixel offsets in units of 4, indexed by facing; row 0 is no direction.
     */
    byte[][] dirOffsets = {{0, 0}, {0, -4}, {0, 4}, {-4, 0}, {4, 0}};

    public MapScene(CardBattleCanvas resources, GameCanvas owner, Graphics graphics, Painter renderer) {
        this.graphics = graphics;
        this.renderer = renderer;
        this.resources = resources;
        this.owner = owner;
    }

    void enterMap() {
        loadHeader();
        // Fresh random encounter threshold; for example randomInt(6) giving 3 and randomInt(2)
        // giving 1 yield 5 + 3 - 1 = 7.
        encounterLimit = (byte) (5 + GameCanvas.randomInt(6) - GameCanvas.randomInt(2));
        flags = resources.accessStore(7, null, 1);
        visited = resources.accessStore(1, null, 1);
        resources.loadBadgeImage();

        // loadObjectTables reads the cache slot and markEventDone writes it, so both must start
        // from the last saved copy.
        for (int i = 0; i < visited.length; i++) { //已标记的地图：存档槽复制到缓存槽
            if (visited[i] == 1) {
                byte[] data = resources.accessStore(8 + i * 2, null, 1);
                resources.accessStore(8 + i * 2 + 1, data, 2);
            }
        }

        // Order matters: the tables come first, loadLayers then centres the camera on the player
        // position set by loadHeader, and loadScripts reads the flags loaded above.
        loadObjectTables();
        loadLayers();
        loadScripts();
    }

    void loadHeader() {
        resources.accessStore(2, null, 0);
        byte[] header = resources.accessStore(2, null, 1);
        // A first byte of -1 means no header has been saved yet, so a new game starts.
        if (header[0] == -1) {
            // Map 0, tile (4,3), facing down, previous map 1 and door 2, zero gold, speed 1;
            // baseFrame is overwritten by updateFrame below.
            byte[] defaultHeader = new byte[]{0, 4, 3, 2, 0, 1, 2, 0, 0, 0, 0, 1};
            header = defaultHeader;
            resources.accessStore(2, defaultHeader, 2);
            // Nineteen null rows, which writeTiles stores as a count byte followed by nineteen
            // zero lengths.
            scriptStates = new short[19][];
            resources.accessStore(3, writeTiles(scriptStates), 2);
        } else {
            scriptStates = readTiles();
        }
        mapIndex = header[0];
        // Header stores tile coordinates; multiplying by 16 gives the pixel corner.
        playerX = header[1] * 16;
        playerY = header[2] * 16;
        prevMap = header[5];
        prevDoor = header[6];
        facing = header[3];
        baseFrame = header[4];
        moveSpeed = header[11];
        updateFrame();
        // Gold is stored little-endian in bytes 7 to 10, so bytes 16, 39, 0, 0 give 16 + 39*256 =
        // 10000.
        resources.gold = (header[10] & 255) << 24 | (header[9] & 255) << 16 | (header[8] & 255) << 8 | header[7] & 255;
    }

    void saveHeader() {
        byte[] header = new byte[15];
        header[0] = mapIndex;
        header[5] = prevMap;
        header[6] = prevDoor;
        // Division truncates, so a save made partway through a step stores the tile the top-left
        // corner is on. Bytes 12 to 14 stay zero.
        header[1] = (byte) (playerX / 16);
        header[2] = (byte) (playerY / 16);
        header[3] = facing;
        header[4] = baseFrame;
        header[7] = (byte) (resources.gold & 255);
        header[8] = (byte) (resources.gold >> 8 & 255);
        header[9] = (byte) (resources.gold >> 16 & 255);
        header[10] = (byte) (resources.gold >> 24 & 255);
        header[11] = moveSpeed;
        resources.accessStore(2, header, 2);
    }

    void saveState() {
        saveHeader();
        // Writes the current map's live tables into its cache slot and marks it visited, so the
        // loop below copies it too.
        markEventDone();
        // Every visited map's cache slot is copied to its save slot, and its visited byte is
        // cleared so a later save only copies maps touched since.
        for (int i = 0; i < flags.length / 2; i++) {
            if (visited[i] == 1) {
                visited[i] = 0; //缓存槽写回存档槽
                byte[] data = resources.accessStore(8 + i * 2 + 1, null, 1);
                resources.accessStore(8 + i * 2, data, 2);
            }
        }
        resources.accessStore(7, flags, 2);
        resources.accessStore(3, writeTiles(scriptStates), 2); //保存脚本状态
        resources.accessStore(1, visited, 2);
        resources.accessStore(1, null, 4);
    }

    void loadScripts() {
        buildSmallIcons();
        byte[] data = resources.getPackedChunk(4);

        int base = 0;
        // Byte offsets of each map's script block in chunk 4; a block one byte long (maps 10 and
        // 11 here: 2691 - 2690 and 2692 - 2691) holds no scripts.
        short[] starts = new short[]{0, 863, 905, 953, 1222, 1540, 1750, 2267, 2344, 2528, 2690, 2691, 2692, 2726, 2874, 3120, 3345};
        if (starts[mapIndex + 1] - starts[mapIndex] == 1) {
            scriptCount = 0;
            return;
        }
        // The script count sits one byte past the block start, and the scripts follow it back to
        // back.
        int pos = base + (starts[mapIndex] + 1);
        scriptCount = data[pos++];
        // Map has saved progress: scripts whose bit is set in the mask get the finished sentinel,
        // so they are not loaded below.
        if (flags[mapIndex * 2] > 0) {
            // 24224 标记已完成的脚本
            for (int slot = 0; slot < scriptStates[mapIndex].length; slot++) {
                if ((flags[mapIndex * 2 + 1] & 1 << slot) != 0) {
                    scriptStates[mapIndex][slot] = 24224;
                }
            }
            scriptPos = scriptStates[mapIndex];
        } else {
            // First visit: every script starts at position 0, and the completion mask is cleared.
            scriptPos = new short[scriptCount];
            scriptStates[mapIndex] = scriptPos;
            flags[mapIndex * 2 + 1] = 0;
        }
        scripts = new byte[scriptCount][];
        for (int index = 0; index < scriptCount; index++) {
            // Two-byte big-endian length, so bytes 1 and 44 give 300.
            short len = (short) (data[pos++] << 8 | data[pos++] & 255);
            // Finished scripts stay null; the length is still skipped so the next script's header
            // is found.
            if (scriptPos[index] < len) {
                scripts[index] = new byte[len];
                System.arraycopy(data, pos, scripts[index], 0, scripts[index].length);
            }
            pos += len;
        }
    }

    void loadLayers() {
        bgLayer = new GridDecoder(this);
        spriteLayer = new GridDecoder(this);
        // Byte offsets of each map inside rawData; the last entry is the total size read from the
        // resource.
        short[] starts = new short[]{0, 208, 1336, 2856, 4640, 7456, 8600, 9132, 11212, 13968, 15892, 16748, 17290, 17490, 21038, 23546, 25360};
        byte[] data = new byte[starts[mapIndex + 1] - starts[mapIndex]];
        // rawData is read once and kept for later map changes.
        if (resources.rawData == null) {
            resources.rawData = new byte[starts[starts.length - 1]];
            owner.readResource(resources.rawData, 1, 1);
        }
        System.arraycopy(resources.rawData, starts[mapIndex], data, 0, data.length);
        // resources.stringCursor is a read cursor shared with readTable and the decoders; the
        // first two bytes are the grid size.
        resources.stringCursor = 0;
        mapCols = data[resources.stringCursor++];
        mapRows = data[resources.stringCursor++];
        // Both layers are decoded from the same slice in this order, ground first.
        bgTiles = bgLayer.decodeGrid(data, mapCols, mapRows);
        spriteTiles = spriteLayer.decodeGrid(data, mapCols, mapRows);

        // Example: player x 160 on a 20-column map (320 px) gives 88 - 160 - 8 = -80, so the
        // player's centre sits at screen x 160 - 80 + 8 = 88.
        camX = centerCamera(playerX, mapCols * 16, 176, 8);
        camY = centerCamera(playerY, mapRows * 16, 208, 8);
        scrollMinX = 80;
        // For 20 columns this is 320 - 96 = 224: past x 224 the camera has reached its -144 limit
        // and the player moves on screen instead.
        scrollMaxX = (short) (mapCols * 16 - 88 - 8);
        scrollMinY = 96;
        scrollMaxY = (short) (mapRows * 16 - 104 - 8);
    }

    void loadObjectTables() {
        byte[] data;
        resources.stringCursor = 0;
        // Before the first visit the map's pristine tables come from packed chunk 0. Afterwards
        // the cache slot is used, so taken items and rewritten dialogue persist.
        if (flags[mapIndex * 2] <= 0) {
            byte[] chunk = resources.getPackedChunk(0);
            short[] starts = new short[]{0, 51, 262, 442, 667, 1073, 1109, 1274, 1443, 1627, 1738, 1769, 1786, 1845, 1894, 2062, 2152};
            data = new byte[starts[mapIndex + 1] - starts[mapIndex]];
            System.arraycopy(chunk, starts[mapIndex] + 1, data, 0, data.length);
        } else {
            data = resources.accessStore(8 + mapIndex * 2 + 1, null, 1);
        }
        // indexTable holds NPC rows, tileData pickup rows and mapData door rows. The order must
        // match serializeState, which writes them in the same sequence.
        indexTable = readTable(data, indexTable);
        tileData = readTable(data, tileData);
        mapData = readTable(data, mapData);
    }

    /**
     * Reads a count byte, then each row as a length byte plus that many bytes, advancing the
     * shared cursor so successive calls read consecutive tables. The previous argument is not
     * read.
     */
    byte[][] readTable(byte[] data, byte[][] previous) {
        byte[][] table = new byte[data[resources.stringCursor++]][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new byte[data[resources.stringCursor++]];
            int pos = 0;
            while (pos < table[i].length) {
                table[i][pos] = data[resources.stringCursor];
                pos++;
                resources.stringCursor++;
            }
        }
        return table;
    }

    void markEventDone() {
        // Stores the current map's live tables in its cache slot and flags the map so
        // loadObjectTables and loadScripts use the saved state next time.
        resources.accessStore(8 + (mapIndex * 2 + 1), serializeState(), 2);
        flags[mapIndex * 2] = 1;
        visited[mapIndex] = 1;
    }

    void markAndSave() {
        markEventDone();
        visited[mapIndex] = 1;
        // Unlike saveState, only the visited record is written here; the save slots are left as
        // they were.
        resources.accessStore(1, visited, 2);
    }

    void releaseLayers() {
        // Dropping these references lets the arrays and images be garbage collected. paint and
        // collision read them, so they must be loaded again before the scene is used.
        bgLayer = null;
        spriteLayer = null;
        icons = null;
        smallIcons = null;
    }

    void releaseAll() {
        bgLayer = null;
        spriteLayer = null;
        indexTable = null;
        tileData = null;
        mapData = null;
        bgTiles = null;
        smallIcons = null;
        spriteTiles = null;
        scripts = null;
        dialogImage = null;
    }

    void resetInput() {
        CardBattleCanvas resources = this.resources;
        // Clears the canvas's shared repaint flag; callers invoke this whenever an object, door or
        // script step is hit.
        GameCanvas.repaintNeeded = false;
    }

    void setFade(int i) {
        resources.animFrame = (byte) i;
        resources.loader.repaint();
        // serviceRepaints blocks until the requested paint has run, so the new animFrame is on
        // screen when this returns.
        resources.loader.serviceRepaints();
    }

    void changeMap() {
        resetInput();
        // The current map's tables must be saved before useDoor changes mapIndex, or they would be
        // written under the new map's slot.
        markAndSave();
        // Captured first because useDoor overwrites prevDoor; a return door (-1) needs the door
        // the player originally entered by.
        byte savedDoor = this.prevDoor;
        byte door = useDoor(mapData);
        resources.releaseImages();
        // Reloads the object tables for the new mapIndex; setPosition below reads the new mapData.
        loadObjectTables();
        if (door == -1) {
            door = savedDoor;
        }
        setPosition(door, mapData);
        updateFrame();
        // Layers load after setPosition so centerCamera sees the arrival position.
        loadLayers();
        loadScripts();
        resources.loadTables();
        introShown = 0;
        if (mapIndex < resources.badgeLabels.length) {
            resources.badgeTimer = 3;
        }
        // Doors flagged 1 in byte 5 push the player one tile onward in the arrival direction so
        // they do not stand on the door.
        if (mapData[door][5] == 1) {
            pendingKey = facing;
            dispatchKey();
        }
        state = 0;
        resources.animFrame = 0;
    }

    void setPosition(byte index, byte[][] table) {
        // Reverses the door direction: 1 and 2 swap, as do 3 and 4. For d = 3: (2/2)*2 + 1 + 1 =
        // 4, so a door entered moving left is exited facing right.
        facing = (byte) ((table[index][2] - 1) / 2 * 2 + 1 + table[index][2] % 2);
        playerX = table[index][0] << 4;
        playerY = table[index][1] << 4;
    }

    /**
     * Returns the offset that keeps the player centred, clamped so the view never shows past
     * either map edge. pos + margin is the player's centre.
     */
    int centerCamera(int pos, int total, int view, int margin) {
        int result;
        if (total <= view) {
            // Map fits the view: centre it, so a 160 px map in a 176 px view gets offset 8.
            result = view - total >> 1;
        } else if (pos + margin <= view / 2) {
            result = 0;
        } else if (pos + margin >= total - view / 2) {
            // Near the far edge the offset pins the map's last pixel to the view edge, e.g. 176 -
            // 320 = -144.
            result = view - total;
        } else {
            result = view / 2 - pos - margin;
        }
        return result;
    }

    void resetScript() {
        scriptTemp1 = 0;
        scriptTemp2 = 0;
        waitFlag = 0;
        // Lets the interpreter carry on to the next opcode in the same tick, and returns the scene
        // to idle.
        scriptContinue = 1;
        state = 0;
    }

    /**
     * Interprets each loaded script from its saved position. Opcodes that wait return after one
     * pass and are retried next tick. Most instructions are laid out as opcode, payload length,
     * payload, and are skipped by length + 2.
     */
    void runScripts() {
        for (int i = 0; scripts != null && i < scripts.length; i++) {
            if (scripts[i] != null && scriptPos[i] < scripts[i].length) {
                do {
                    scriptContinue = 0;
                    // A script that ran off its end is dropped, and its bit is set in the
                    // completion mask so it is not reloaded.
                    if (scriptPos[i] >= scripts[i].length) {
                        scripts[i] = null;
                        flags[mapIndex * 2 + 1] |= 1 << i;
                        break;
                    }
                    switch (scripts[i][scriptPos[i]]) {
                        case -120:
                            // Creates the enemy on the first pass and then waits for the message
                            // to clear; success skips the instruction, and failure restarts the
                            // script from its start.
                            if (waitFlag == 0) {
                                scriptTemp1 = resources.createEnemy(scripts[i][scriptPos[i] + 2], scripts[i][scriptPos[i] + 3]);
                                waitFlag = 1;
                                state = 11;
                            } else if (resources.messageTimer == 0) {
                                if (scriptTemp1 == 1) {
                                    scriptPos[i] += scripts[i][scriptPos[i] + 1] + 2;
                                    resetScript();
                                } else {
                                    scriptPos[i] = 0;
                                    state = 0;
                                }
                            }
                            break;
                        case -110:
                            if (waitFlag == 0) {
                                // Resolves a unit from the argument, then removes it with a
                                // message; it waits the same way as the enemy opcode.
                                scriptTemp2 = resources.findIndex(scripts[i][scriptPos[i] + 2]);
                                scriptTemp1 = resources.removeUnitWithMessage(scriptTemp2);
                                waitFlag = 1;
                                state = 11;
                            } else if (resources.messageTimer == 0) {
                                if (scriptTemp1 == 1) {
                                    scriptPos[i] += scripts[i][scriptPos[i] + 1] + 2;
                                    resetScript();
                                } else {
                                    scriptPos[i] = 0;
                                    state = 0;
                                }
                            }
                            break;
                        case -100:
                            // Guard: it only passes once the player has talked to NPC row arg - 1.
                            // updateEvents runs scripts before turning state 2 into 1, so the talk
                            // request is still visible here.
                            if (state == 2 && selected + 1 == scripts[i][scriptPos[i] + 2]) {
                                scriptPos[i] += 3;
                                scriptContinue = 1;
                            }
                            break;
                        case -80:
                            // Guard: waits until script arg3 of map arg2 has its completion bit
                            // set.
                            if ((flags[scripts[i][scriptPos[i] + 2] * 2 + 1] & 1 << scripts[i][scriptPos[i] + 3]) != 0) {
                                scriptPos[i] += 4;
                                scriptContinue = 1;
                            }
                            break;
                        case -60:
                            // Guard: waits until the player's top-left pixel lies on tile (arg2,
                            // arg3).
                            if (playerX / 16 == scripts[i][scriptPos[i] + 2] && playerY / 16 == scripts[i][scriptPos[i] + 3]) {
                                resetInput();
                                scriptPos[i] += 4;
                                resetScript();
                            }
                            break;
                        case -50:
                            // Payload is a list of (a, b) byte pairs copied into unitTemplates; a
                            // 6-byte payload gives 3 templates. No continue is set, so the next
                            // opcode runs next tick.
                            resources.allUnitCount = (byte) (scripts[i][scriptPos[i] + 1] >> 1);
                            resources.unitTemplates = new byte[scripts[i][scriptPos[i] + 1] >> 1][2];
                            for (scriptTemp2 = 0; scriptTemp2 < scripts[i][scriptPos[i] + 1] >> 1; scriptTemp2++) {
                                resources.unitTemplates[scriptTemp2][0] = scripts[i][scriptPos[i] + 2 + scriptTemp2 * 2];
                                resources.unitTemplates[scriptTemp2][1] = scripts[i][scriptPos[i] + 3 + scriptTemp2 * 2];
                            }
                            scriptPos[i] += 2 + scripts[i][scriptPos[i] + 1];
                            resources.setModeOff();
                            resources.resetMenu();
                            break;
                        case -40:
                            if (waitFlag == 0) {
                                scriptTemp2 = scripts[i][scriptPos[i] + 1];
                                resources.menuItems = new String[scriptTemp2];

                                for (int k = 0; k < scriptTemp2; k++) {
                                    // Each option is stored as a char count followed by two bytes
                                    // per char. scriptTemp1 accumulates the bytes consumed, so
                                    // options "A" and "B" of one char each end with scriptTemp1 =
                                    // 6.
                                    resources.menuItems[k] = resources.decodeChars(scripts[i], scriptPos[i] + 2 + scriptTemp1 + 1, scripts[i][scriptPos[i] + 2 + scriptTemp1]);
                                    scriptTemp1 += (scripts[i][scriptPos[i] + 2 + scriptTemp1] << 1) + 1;
                                }
                                resources.menuCursor = 0;
                                resources.battleMode = 0;
                                waitFlag = 1;
                                state = 11;
                            } else if (resources.battleMode == 12) {
                                scriptTemp1 += 2;
                                // After the options comes one offset byte per option, counted from
                                // the end of that table. With two one-char options, position + 8 +
                                // 2 + table[cursor] is the next instruction.
                                scriptPos[i] += scriptTemp1 + scriptTemp2 + scripts[i][scriptPos[i] + scriptTemp1 + resources.menuCursor];
                                resources.menuCursor = -1;
                                resetScript();
                            }
                            break;
                        case -39:
                            // Skips the payload without running it.
                            scriptPos[i] += 2 + scripts[i][scriptPos[i] + 1];
                            resetScript();
                            break;
                        case -30:
                            if (waitFlag == 0) {
                                // Grants the item and then waits like the enemy opcode; on failure
                                // the script restarts from position 0.
                                scriptTemp1 = resources.addItem(scripts[i][scriptPos[i] + 2], scripts[i][scriptPos[i] + 3]);
                                waitFlag = 1;
                                state = 11;
                            } else if (resources.messageTimer == 0) {
                                if (scriptTemp1 == 1) {
                                    scriptPos[i] += scripts[i][scriptPos[i] + 1] + 2;
                                    resetScript();
                                } else {
                                    state = 0;
                                    scriptPos[i] = 0;
                                }
                            }
                            break;
                        case -21:
                            // introShown limits this message to once per map, as changeMap resets
                            // it to 0.
                            if (introShown == 0) {
                                state = 11;
                                introShown = 1;
                                resources.postMessage("外边可没有这么好的怪兽!", 0);
                            }
                            if (resources.messageTimer == 0) {
                                scriptPos[i] += 3;
                                resetScript();
                                resources.setupShop();
                            }
                            break;
                        case -20:
                            scriptTemp1 = scripts[i][scriptPos[i] + 2];
                            scriptTemp2 = scripts[i][scriptPos[i] + 3];
                            // Force-finishes script arg3 of map arg2 by setting its mask bit and
                            // its position to the finished sentinel.
                            flags[scriptTemp1 * 2 + 1] |= 1 << scriptTemp2;
                            scriptStates[scriptTemp1][scriptTemp2] = 24224;
                            scriptPos[i] += 4;
                            resetScript();
                            break;
                        case -19: {
                            if (waitFlag == 0) {
                                System.gc();
                                // Records free memory in kilobytes on the owner after a
                                // collection, before the portrait image is loaded.
                                owner.selected = (int) Runtime.getRuntime().freeMemory() / 1000;
                                dialogImage = GameCanvas.loadImage("/cwa" + scripts[i][scriptPos[i] + 2] + ".png");
                                // Text is a char count at +3 followed by two bytes per char at +4;
                                // lines wrap at 150 pixels.
                                owner.wrapText(resources.decodeChars(scripts[i], scriptPos[i] + 4, scripts[i][scriptPos[i] + 3]), 150);

                                waitFlag = 1;
                                state = 16;
                                resources.animFrame = 0;
                            } else {
                                // paint slides the portrait in, and onKey returns state to 0 once
                                // the slide is done; that is the signal to clear the image and
                                // advance.
                                if (state == 0) {
                                    dialogImage = null;
                                    owner.textLines = null;
                                    resources.animFrame = 0;
                                    scriptPos[i] += (scripts[i][scriptPos[i] + 3] << 1) + 4;
                                    resetScript();
                                }
                            }
                            break;
                        }
                        case -18: {
                            byte unitIndex = resources.findIndex(scripts[i][scriptPos[i] + 2]);
                            resources.applyItem(resources.party[unitIndex], scripts[i][scriptPos[i] + 3]);
                            scriptPos[i] += 4;
                            resetScript();
                            break;
                        }
                        case -16:
                            resources.menuItems = null;
                            resources.stateCode = 50;
                            scriptPos[i] += 3;
                            resetScript();
                            break;
                        case -13:
                            resetInput();
                            resources.openItem();
                            scriptPos[i] += 3;
                            resetScript();
                            break;
                        case -10: {
                            scriptTemp2 = scripts[i][scriptPos[i] + 2];
                            // New NPC row: the 6 header bytes and the name (2 bytes per char),
                            // then a dialogue count byte and 2 bytes per char taken from the
                            // script. New dialogue of 3 chars with a 2-char name needs 7 + 4 + 6 =
                            // 17 bytes.
                            byte[] rebuilt = new byte[7 + indexTable[scriptTemp2][5] * 2 + (scripts[i][scriptPos[i] + 3] << 1)];
                            for (int k = 0; k < 6 + indexTable[scriptTemp2][5] * 2; k++) {
                                rebuilt[k] = indexTable[scriptTemp2][k];
                            }
                            int pos = 6 + indexTable[scriptTemp2][5] * 2;
                            // Copies the count byte at +3 and the 2n char bytes after it.
                            for (int j = 0; j < (scripts[i][scriptPos[i] + 3] << 1) + 1; j++) {
                                rebuilt[pos] = scripts[i][scriptPos[i] + 3 + j];
                                pos++;
                            }
                            indexTable[scriptTemp2] = null;
                            indexTable[scriptTemp2] = rebuilt;
                            scriptPos[i] += (scripts[i][scriptPos[i] + 3] << 1) + 4;
                            resetScript();
                            break;
                        }
                        case 0:
                            if (waitFlag != 0) {
                                break;
                            }
                            // The payload is (key, repeat) pairs: scriptTemp1 is the byte offset
                            // of the current pair and scriptTemp2 is the repeats done. [3,2,1,1]
                            // walks left twice, then up once. A repeat that only turns the player
                            // moves nothing.
                            if (scriptTemp1 < scripts[i][scriptPos[i] + 1]) {
                                // State 10 makes onKey ignore the keypad while the walk runs.
                                state = 10;
                                if (stepIndex >= stepCount) {
                                    if (scriptTemp2 < scripts[i][scriptPos[i] + 2 + scriptTemp1 + 1]) {
                                        scriptTemp2++;
                                        pendingKey = scripts[i][scriptPos[i] + 2 + scriptTemp1];
                                        dispatchKey();
                                    } else {
                                        scriptTemp1 += 2;
                                        scriptTemp2 = 0;
                                    }
                                }
                            } else {
                                scriptPos[i] += scripts[i][scriptPos[i] + 1] + 2;
                                resetScript();
                            }
                            break;
                        case 20:
                            if (waitFlag == 0) {
                                if (scripts[i][scriptPos[i] + 2] == 0) {
                                    message = null;
                                } else {
                                    // A speaker argument of 0 means no name plate; otherwise the
                                    // name comes from NPC row arg - 1.
                                    message = resources.decodeChars(indexTable[scripts[i][scriptPos[i] + 2] - 1], 6, indexTable[scripts[i][scriptPos[i] + 2] - 1][5]);
                                }
                                owner.wrapText(resources.decodeChars(scripts[i], scriptPos[i] + 4, scripts[i][scriptPos[i] + 3]), 150);

                                menuCursor = 0;
                                waitFlag = 1;
                                state = 1;
                            } else {
                                if (state == 0) {
                                    scriptPos[i] += (scripts[i][scriptPos[i] + 3] << 1) + 4;
                                    resetScript();
                                }
                            }
                            break;
                        case 40:
                            // introShown is not changed here, so healAll is called on each tick
                            // until the message timer reaches 0.
                            if (introShown == 0) {
                                state = 11;
                                resources.healAll();
                            }
                            if (resources.messageTimer == 0) {
                                scriptPos[i] += 3;
                                resetScript();
                                resources.setupSell();
                            }
                            break;
                        case 47:
                            // Loops the script back to its start.
                            scriptPos[i] = 0;
                            state = 0;
                            break;
                        case 50:
                            // Guard: if no unit matches the argument the script rewinds to 0, so
                            // it is checked again from the top each tick.
                            if (resources.findIndex(scripts[i][scriptPos[i] + 2]) != -1) {
                                scriptPos[i] += 3;
                                resetScript();
                            } else {
                                scriptPos[i] = 0;
                                scriptContinue = 0;
                            }
                            break;
                    }
                } while (scriptContinue == 1);
            }
        }

    }

    void updateEvents() {
        // Scripts run first so guard opcodes see state 2 before it is replaced below.
        runScripts();
        // State 6 was set one tick earlier, so paint has shown the loading screen before the
        // blocking reload.
        if (state == 6) {
            walkCounter = 0;
            changeMap();
        }
        if (state == 2) {
            // Byte 4 of 1 means the NPC is shown with its name; the dialogue count byte follows
            // the name at 6 + 2*nameLength.
            if (indexTable[selected][4] == 1) {
                message = resources.decodeChars(indexTable[selected], 6, indexTable[selected][5]);
            } else {
                message = null;
            }
            owner.wrapText(resources.decodeChars(indexTable[selected], 7 + indexTable[selected][5] * 2, indexTable[selected][6 + indexTable[selected][5] * 2]), 150);

            menuCursor = 0;
            state = 1;
        }
        // Encounter and door handling wait until the step that triggered them has finished.
        if ((state == 8) && stepIndex >= stepCount) {
            // The encounter roll only happens when resources.sortIndex is 0; either way the
            // counter resets and a new threshold is drawn.
            if (resources.sortIndex == 0) {
                resources.setModeOn();
                resources.unitTemplates = new byte[1][2];
                resources.rollEncounter(mapIndex, resources.unitTemplates[0], playerX, playerY);
                resources.resetMenu();
            }
            encounterCounter = 0;
            encounterLimit = (byte) (5 + GameCanvas.randomInt(6) - GameCanvas.randomInt(2));
            state = 0;
        }

        if (state == 5 && stepIndex >= stepCount) {
            state = 6;
        }

    }

    void activateObject() {
        resources.addItem(tileData[selected][3], tileData[selected][4]);
        // -1 marks the pickup as taken: paint skips it, collision lets the player through and
        // tryAction ignores it.
        tileData[selected][2] = -1;
        state = 11;
    }

    void drawMap(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        int drawX;
        // When the map is centred the offset is positive and drawing starts at column 0. Otherwise
        // it starts at the first column scrolled into view. For camX -40 that is column 2, with
        // its centre at x -40 + 32 + 8 = 0.
        if (camX >= 0) {
            this.camTileX = 0;
            drawX = camX + 8;
        } else {
            this.camTileX = (byte) (-camX / 16);
            drawX = camX + this.camTileX * 16 + 8;
        }
        int drawY;
        if (camY >= 0) {
            this.camTileY = 0;
            drawY = camY + 16 - 1;
        } else {
            this.camTileY = (byte) (-camY / 16);
            drawY = camY + this.camTileY * 16 + 16 - 1;
        }
        int rowY = drawY;
        // Anchors are bottom-centre, so each tile is drawn at its centre x and its bottom row. The
        // bounds 184 and 224 are the screen size plus one tile.
        for (int row = this.camTileY; rowY < 224 && row < mapRows; row++, rowY += 16) {
            int colX = drawX;
            for (int col = this.camTileX; colX < 184 && col < mapCols; col++, colX += 16) {
                if (bgTiles[col][row] != -1) {
                    // Overlay tiles are drawn after ground tiles so they appear on top.
                    graphics.drawImage(bgLayer.chunkImages[bgTiles[col][row]], colX, rowY, 1 | 32);
                }
                if (spriteTiles[col][row] != -1) {
                    graphics.drawImage(spriteLayer.chunkImages[spriteTiles[col][row]], colX, rowY, 1 | 32);
                }
            }
        }
    }

    void paint(Graphics graphics) {
        if (state == 16) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            // The portrait slides up 10 pixels per paint from y 40 to y 10, then the text panel
            // appears.
            if (resources.animFrame >= 4) {
                graphics.drawImage(dialogImage, 0, 10, 20);
                graphics.setColor(2179149);
                graphics.fillRect(0, 102, 176, 106);
                for (int i = 0; i < owner.textLines.length; i++) {
                    owner.drawText(owner.textLines[i].toString(), 14, 117 + 18 * i, 20, 3, 7854847, 18687);
                }
            } else {
                graphics.drawImage(dialogImage, 0, 40 - resources.animFrame * 10, 20);
                resources.animFrame++;
            }
            return;
        }
        if (state == 6) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(0xffffff);
            graphics.drawString("数据装载...", 160, 176, 8 | 0x10);
            return;
        }
        // Movement advances once per paint, so step speed follows the repaint rate.
        stepMove();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        drawMap(graphics);
        for (int i = 0; indexTable != null && i < indexTable.length; i++) {
            // Only NPCs with byte 4 set to 1 and within one tile of the screen bounds are drawn.
            if (indexTable[i][4] == 1 && camX + (indexTable[i][0] << 4) >= -16 && camX + (indexTable[i][0] << 4) < 176 && camY + (indexTable[i][1] << 4) >= -16 && camY + (indexTable[i][1] << 4) < 208) {
                resources.drawImageDirect(smallIcons[indexTable[i][2]], camX + (indexTable[i][0] << 4) + 8, camY + (indexTable[i][1] << 4) + 16, 1 | 32);
            }
        }
        for (int i = 0; tileData != null && i < tileData.length; i++) {
            // Pickups are drawn only while byte 2 is 1; taken ones (-1) are skipped.
            if (tileData[i][2] == 1 && camX + (tileData[i][0] << 4) >= -16 && camX + (tileData[i][0] << 4) < 176 && camY + (tileData[i][1] << 4) >= -16 && camY + (tileData[i][1] << 4) < 208) {
                resources.drawImageDirect(resources.frameImages[2], camX + (tileData[i][0] << 4) + 8, camY + (tileData[i][1] << 4) + 16, 1 | 32);
            }
        }

        if (icons == null) {
            buildIcons();
        }
        resources.drawImageDirect(icons[frameIndex], camX + playerX + 8, camY + playerY + 15 + 1, 1 | 32);
        if (menuCursor >= 0) {
            if (message != null) {
                // The name plate is sized at 14 pixels per char plus 12 of padding.
                resources.drawButtonFrame(0, 143, message.length() * 14 + 12, 18 + 8, -9023, 0x808080, 0xFD9066);
                graphics.setColor(0);
                graphics.drawString(message, 2, 145, 20);
            }
            drawMessageBox(10, 169, 176, 42);
            // drawMessageBox sets menuCursor to -1 when the last page is dismissed, which returns
            // the scene to idle here.
            if (menuCursor < 0) {
                state = 0;
            }
        }
        if (state == 13) {
            resources.showMessage(resources.strings[45] + resources.pendingMessage + resources.strings[131]);
            if (resources.battleMode == 12) {
                // The first confirm option clears the overlay tile the player bumped into, and
                // half the time also adds 5 plus 5 times randomInt(3) gold.
                if (resources.menuCursor == 0) {
                    resources.showMessage(resources.pendingMessage);
                    spriteTiles[tileCol][tileRow] = -1;
                    walkCounter = 0;
                    resources.setWaitTime(100);
                    if (GameCanvas.randomInt(2) == 1) {
                        byte gold = (byte) (5 + 5 * GameCanvas.randomInt(3));
                        resources.gold += gold;
                        resources.postMessage(resources.strings[132] + resources.strings[98] + gold, 0);
                    }
                }
                resources.menuCursor = -1;
                resources.battleMode = 0;
                state = 0;
                selected = 0;
            }
        }
        resources.flushMessage();
        if (resources.menuCursor != -1) {
            // Centres a panel 64 pixels wide with 18 pixels per menu item.
            resources.drawPanel(172 - (14 + 1) * 4 >> 1, 208 - 18 * resources.menuItems.length - 4 >> 1, 4 + (14 + 1) * 4, 18 * resources.menuItems.length + 4);
        }
    }

    void onKey(int key) {
        // Scripted walks ignore the keypad.
        if (state == 10) {
            return;
        }
        if (resources.menuCursor != -1) {
            // While a resources menu is open: soft-left or 5 confirms, soft-right does nothing and
            // other keys are passed to handleCommand.
            if (key != KEY_SOFT_LEFT && key != KEY_NUM5) {
                if (key != KEY_SOFT_RIGHT) {
                    resources.handleCommand();
                }
            } else {
                resources.battleMode = 12;
            }
            return;
        }
        if (state == 11) {
            // A confirm key cuts the message short; any key returns to idle once the timer is 0.
            if (key == KEY_SOFT_LEFT || key == KEY_NUM5) {
                resources.messageTimer = 0;
            }
            if (resources.messageTimer == 0) {
                state = 0;
            }
        } else {
            if (state == 16 && resources.animFrame >= 4) {
                state = 0;
                resetInput();
                return;
            }
            if (state == 1) {
                // State 14 asks drawMessageBox to turn the page or close the box on its next
                // paint.
                state = 14;
                resetInput();
            }
            // Input only moves or acts when idle and no step is in progress.
            if (stepIndex >= stepCount && state == 0) {
                if ((key == KEY_SOFT_LEFT || key == KEY_SOFT_RIGHT) && state == 0) {
                    resources.openSystemMenu();
                }
                // Negated so direction key codes -1 to -4 become 1 to 4, and key code 53 becomes
                // -53, the action case.
                pendingKey = (byte) -key;
                dispatchKey();

                return;
            }
        }
    }

    void dispatchKey() {
        switch (pendingKey) {
            case -53:
                // Action looks one tile ahead: dirOffsets is in units of 4, so 16 * offset / 4
                // gives ±16 pixels.
                tryAction(16 * dirOffsets[facing][0] / 4, 16 * dirOffsets[facing][1] / 4);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // The first press in a new direction only turns the player; pressing again moves.
                if (facing != pendingKey) {
                    startMove(pendingKey);
                } else {
                    tryMove(dirOffsets[pendingKey][0] * moveSpeed, dirOffsets[pendingKey][1] * moveSpeed);
                }
                break;
        }

    }

    void updateFrame() {
        // Selects the first frame of the facing's three-frame walk strip.
        if (facing == 2) {
            baseFrame = 0;
            frameIndex = 0;
        } else if (facing == 1) {
            baseFrame = 6;
            frameIndex = 6;
        } else if (facing == 3) {
            baseFrame = 3;
            frameIndex = 3;
        } else {
            baseFrame = 9;
            frameIndex = 9;
        }
    }

    void startMove(int dir) {
        facing = (byte) dir;
        updateFrame();
        // A turn plays two animation ticks with no movement, and input waits until they end.
        stepCount = 2;
        stepIndex = 0;
        moveDx = 0;
        moveDy = 0;
    }

    void stepMove() {
        if (stepIndex < stepCount) {
            // The camera follows only while the player is inside the scroll band, so it stops at
            // the map edges set by centerCamera.
            if (moveDx > 0 && playerX >= scrollMinX && playerX < scrollMaxX || moveDx < 0 && playerX > scrollMinX && playerX <= scrollMaxX) {
                camX -= moveDx;
            }
            if (moveDy > 0 && playerY >= scrollMinY && playerY < scrollMaxY || moveDy < 0 && playerY > scrollMinY && playerY <= scrollMaxY) {
                camY -= moveDy;
            }
            playerX += moveDx;
            playerY += moveDy;
            if (pauseTicks == 0) {
                frameIndex = baseFrame;
                // Adds the pattern offset, doubled on the alternate phase at speed 2; at speed 2
                // the offsets are 1 then 0, and 2 then 0 on the next step.
                frameIndex = (byte) (frameIndex + stepPattern[moveSpeed - 1][stepIndex] * (stepPhase + 1));
                pauseTicks = 0;
            } else {
                pauseTicks--;
            }
            stepIndex++;
            if (stepIndex == stepCount && moveSpeed == 2) {
                stepPhase = (byte) (stepPhase ^ 1);
            }
        } else {
            // Idle ticks restore the sentinel and reset the leg phase.
            stepIndex = 100;
            stepPhase = 0;
        }
    }

    byte findObjectAt(byte[][] table) {
        // Returns the first row whose tile matches (tileCol, tileRow); rows are [col, row, ...] in
        // all three object tables.
        for (byte index = 0; index < table.length; index++) {
            if (table[index][0] == tileCol && table[index][1] == tileRow) {
                resetInput();
                return index;
            }
        }
        return -1;
    }

    void selectIndex(int i) {
        // Finds a unit holding item i; -1 means none, and openMenu then does nothing.
        selected = resources.findUnitWithItem(i);
    }

    void openMenu() {
        if (selected != -1) {
            state = 13;
            String[] items = new String[]{resources.strings[113], resources.strings[112]};
            resources.menuItems = items;
            resources.menuCursor = 0;
        }
    }

    byte useTile() {
        // Overlay tile types 2 and 3 look for units with items 7 and 6 and ask for confirmation.
        // Any non-zero type is returned so checkCollision treats it as blocking.
        if (spriteTiles[tileCol][tileRow] != -1) {
            byte type = spriteLayer.chunk[spriteTiles[tileCol][tileRow]];
            switch (type) {
                case 2:
                    selectIndex(7);
                    openMenu();
                    return 2;
                case 3:
                    selectIndex(6);
                    openMenu();
                    return 3;
                default:
                    return type;
            }
        }
        return 0;
    }

    byte useDoor(byte[][] table) {
        byte result;
        // Target door -1 means go back to prevMap and its door; otherwise byte 4 is the target map
        // and byte 3 the arrival door.
        if (table[selected][3] == -1) {
            byte oldIndex = this.mapIndex;
            this.mapIndex = prevMap;
            prevMap = oldIndex;
            prevDoor = selected;
            result = -1;
        } else {
            byte oldIndex = this.mapIndex;
            this.mapIndex = table[selected][4];
            prevMap = oldIndex;
            prevDoor = selected;
            result = table[selected][3];
        }
        return result;
    }

    void drawMessageBox(int x, int y, int w, int h) {
        resources.drawButtonFrame(x - 10, y - 5, w, h - 1, -9023, 0x808080, 0xFD9066);
        graphics.setColor(0x494949);
        y -= 5;
        // Draws the revealed lines of the current page. With 5 lines and 2 per page, pages start
        // at 0, 2 and 4, and the page at 4 is the last.
        for (byte b1 = 0; b1 < menuVisible && b1 + menuCursor < owner.textLines.length; b1++) {
            if (menuCursor + resources.eventFlag >= owner.textLines.length) {
                graphics.drawString(owner.textLines[menuCursor + b1].toString(), x, y + b1 * 18 + 18, 4 | 0x40);
                // On the last page a key press closes the box at once, even before every line is
                // revealed.
                if (state == 14) {
                    menuCursor = -1;
                    menuVisible = 1;
                    owner.textLines = null;
                    break;
                }
            } else {
                graphics.drawString(owner.textLines[menuCursor + b1].toString(), x, y + b1 * 18 + 18, 4 | 0x40);
                // On other pages the turn happens only when the page's last line has been drawn,
                // so pressing early waits for the reveal to finish.
                if (state == 14 && b1 == resources.eventFlag - 1) {
                    menuVisible = 1;
                    menuCursor += resources.eventFlag;
                    state = 1;
                }
            }
        }
        if (menuVisible < resources.eventFlag) {
            menuVisible++;
        }
    }

    void tryMove(int dx, int dy) {
        moveDx = (byte) dx;
        moveDy = (byte) dy;
        // The move is allowed only if the 16x16 box stays on the map; a blocked move clears the
        // step deltas so stepMove moves nothing.
        if (playerX + moveDx >= 0 && playerX + moveDx + 15 < mapCols * 16 && playerY + moveDy >= 0 && playerY + moveDy + 15 < mapRows * 16) {
            if (0 == checkCollision(moveDx, moveDy)) {
                stepCount = (byte) stepPattern[moveSpeed - 1].length;
                stepIndex = 0;
            } else {
                moveDx = 0;
                moveDy = 0;
            }
        } else {
            moveDx = 0;
            moveDy = 0;
            // Walking off the map edge can still trigger a door on the player's tile, provided the
            // door is not an auto-step door and faces the same way.
            tileCol = (byte) (playerX / 16);
            tileRow = (byte) (playerY / 16);
            byte index = findObjectAt(mapData);
            if (index != -1 && mapData[index][5] == 0 && pendingKey == mapData[index][2]) {
                state = 5;
                selected = index;
            }
        }
    }

    byte checkCollision(int dx, int dy) {
        // Tests the tile under the leading edge: from x 32, dx 4 gives (32 + 15 + 4) / 16 = 3, and
        // dx -4 gives 28 / 16 = 1. tryMove's bounds check keeps these sums non-negative.
        tileCol = dx >= 0 ? (byte) ((playerX + 15 + dx) / 16) : (byte) ((playerX + dx) / 16);
        tileRow = dy >= 0 ? (byte) ((playerY + 15 + dy) / 16) : (byte) ((playerY + dy) / 16);
        byte eventIndex = findObjectAt(mapData);
        // A door returns 0 so the step is taken; updateEvents switches maps once it ends.
        if (eventIndex != -1 && pendingKey == mapData[eventIndex][2]) {
            state = 5;
            selected = eventIndex;
            return 0;
        }
        byte talkIndex = findObjectAt(indexTable);
        if (talkIndex != -1) {
            // NPCs with byte 4 of -1 are passable.
            if (indexTable[talkIndex][4] != -1) {
                return 1;
            }
            return 0;
        }
        byte itemIndex = findObjectAt(tileData);
        if (itemIndex != -1) {
            if (tileData[itemIndex][2] == 1) {
                return 1;
            }
            return 0;
        }
        if (spriteTiles[tileCol][tileRow] != -1) {
            switch (spriteLayer.chunk[spriteTiles[tileCol][tileRow]]) {
                // Encounter tiles are walkable and count toward the next fight.
                case 5:
                    countEncounter();
                    return 0;
                default: {
                    byte result = useTile();
                    if (result != 0) {
                        return result;
                    }
                }
            }
        }
        if (bgTiles[tileCol][tileRow] != -1) {
            byte type = bgLayer.chunk[bgTiles[tileCol][tileRow]];
            switch (type) {
                case 5:
                    countEncounter();
                    return 0;
                default:
                    return type;
            }
        }
        return 0;
    }

    void countEncounter() {
        // The counter stops at the limit; the next grass step sets state 8, so a limit of 7
        // triggers on the eighth step.
        if (encounterCounter < encounterLimit) {
            encounterCounter++;
        } else {
            state = 8;
        }
    }

    byte tryAction(int dx, int dy) {
        tileCol = (byte) ((playerX + dx) / 16);
        tileRow = (byte) ((playerY + dy) / 16);
        // Acts on the tile under the point one tile ahead of the top-left corner; off-map targets
        // do nothing.
        if (tileCol >= 0 && tileCol < mapCols && tileRow >= 0 && tileRow < mapRows) {
            byte talkIndex = findObjectAt(indexTable);
            // Talking requires idle state and a visible NPC. 99 is returned here, but dispatchKey
            // ignores the value.
            if (state == 0 && talkIndex != -1 && indexTable[talkIndex][4] != -1) {
                state = 2;
                selected = talkIndex;
                return 99;
            }
            byte itemIndex = findObjectAt(tileData);
            if (itemIndex != -1 && tileData[itemIndex][2] != -1) {
                selected = itemIndex;
                activateObject();
                return 0;
            }
            return useTile();
        }
        return 0;
    }

    void writeTable(ByteArrayOutputStream stream, byte[][] table) {
        try {
            // write(int) keeps only the low 8 bits, so counts and lengths above 255 wrap. The try
            // is needed because write(byte[]) declares IOException.
            stream.write(table.length);
            for (int i = 0; i < table.length; i++) {
                stream.write(table[i].length);
                stream.write(table[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    short[][] readTiles() {
        short[][] result;
        ByteArrayInputStream stream = new ByteArrayInputStream(resources.accessStore(3, null, 1));
        // Format from writeTiles: a row count, then per row a length byte (0 reads back as null)
        // and little-endian shorts.
        result = new short[stream.read()][];
        for (int i = 0; i < result.length; i++) {
            int count = stream.read();
            if (count != 0) {
                result[i] = new short[count];
                for (int j = 0; j < result[i].length; j++) {
                    // Java evaluates the left read first, so the low byte comes first: bytes 44
                    // and 1 give 300.
                    result[i][j] = (short) (stream.read() | stream.read() << 8);
                }
            }
        }
        return result;
    }

    byte[] writeTiles(short[][] tiles) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(tiles.length);
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] != null) {
                stream.write(tiles[i].length);
                for (int j = 0; j < tiles[i].length; j++) {
                    stream.write(tiles[i][j] & 255);
                    stream.write(tiles[i][j] >> 8 & 255);
                }
            } else {
                // Null and empty rows are both written as 0, so both read back as null.
                stream.write(0);
            }
        }
        return stream.toByteArray();
    }

    byte[] serializeState() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The three tables are written in the same order that loadObjectTables reads them.
        writeTable(stream, indexTable);
        writeTable(stream, tileData);
        writeTable(stream, mapData);
        return stream.toByteArray();
    }

    void copyBlock(Pixmap src, Pixmap dst, int x, int y) {
        // Copies a 16-pixel-wide block into tile cell (x, y) of dst. With dst width 64, cell (1,
        // 2) starts at 64*32 + 16 = 2064, and each source row is one dst width further on.
        int dstPos = dst.width * y * 16 + x * 16;
        for (int row = 0; row < src.height; row++) {
            System.arraycopy(src.pixels, row * 16, dst.pixels, dstPos, 16);
            dstPos += dst.width;
        }
    }
}
