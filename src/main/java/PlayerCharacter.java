/*
 * Runs the player sprite, one tick per update call. Each tick takes this path: remember the
 * position, stop a rise at ceilings, steer in the air and apply gravity, act on the current state
 * and the held keys, move along the ground, then collect items. setState maps a state and a facing
 * to an animation sequence, and costs a hit point after a long fall. Collision reads the tile grid
 * Stage.mapTiles, using a body 10 pixels wide around xPos with the feet at yPos. paint draws
 * relative to GameScreen.camera, steps the animations, blinks while flashing and runs the death
 * exit; the class shares state with GameScreen through its static fields.
 */
import javax.microedition.lcdui.Graphics;

/**
 * stateCode holds the state code and direction is 3 or 4. Each animation sequence for
 * direction 3 is the one for direction 4 plus 18.
 */
public final class PlayerCharacter extends Animator {
    /**
     * Short-lived overlay animation: the takeoff puff (sequence 16) or a pickup burst (34 or 17).
     * paint keeps the pickup bursts on the player and drops the overlay once it finishes.
     */
    Animator effect;
    /**
     * Counts standing ticks; setState(0) resets it. At 30 the standing loop gives way to its
     * one-shot variant (19 or 1).
     */
    int idleTicks;
    /**
     * Added to speedX after each ground move while speedX is positive, so negative values brake a
     * slide.
     */
    int speedDelta;
    /**
     * Set to 20 by startFlash and counted down in update; paint toggles visibility when the count
     * is even.
     */
    int flashTicks;
    /**
     * While true, probeTile ignores special floor tiles and paint blinks the sprite.
     */
    boolean flashing;
    /**
     * Facing recorded on first stepping onto tile 9, 0 when none; it decides whether floorPush 2
     * speeds or slows a walk.
     */
    int pushDirection;
    /**
     * Speed change from the floor under the player: 2 on tile 9, negative on tile 14, 0 elsewhere.
     */
    int floorPush;
    /**
     * At 0 or below, update starts the exit state 12; create sets it to 5.
     */
    int hitPoints;
    /**
     * cellRow at the last landing; setState compares it with the new cellRow to measure a fall.
     */
    int lastGroundRow;
    /**
     * When true, ground movement is refused as if a wall were there, and isBlockedAt never snaps
     * yPos.
     */
    boolean blocked;
    /**
     * Set to 2 on a hard landing; while nonzero, state 0 keeps the hurt sequence (27 or 9)
     * showing. Each standing tick lowers it by one.
     */
    int cooldown;
    /**
     * x position paint uses instead of xPos for the edge poses, sequences 25 and 7.
     */
    int edgeDrawX;
    /**
     * Static, so one count is shared by every instance; setState(1) clears it.
     */
    public static int walkTicks;
    int savedDelta;
    boolean landed;
    /**
     * 0 while alive; 1 while the exit arc rises and falls in paint; 2 once the exit sound has
     * started.
     */
    int exitPhase;
    /**
     * Position at the start of update; checkPickups sweeps a box from here to the current
     * position.
     */
    int lastX;
    int lastY;
    // Nothing sets it; at 0 the '9' key toggles the camera pan.
    int moveMode;

    public PlayerCharacter() {
    }

    /**
     * Shared.frameSets[0] holds the player's sequences; the effect overlays use the same set.
     */
    public PlayerCharacter(FrameSet board) {
        super(board);
    }

    /**
     * direction is stored plus one, so only 2 and 3 select an animation in setState. With
     * tileWidth 16 and column 3, xPos is 56, the column's centre. yPos sits on the top of row
     * cellRow, the row below the given one.
     */
    public static final PlayerCharacter create(int column, int row, int direction, int state) {
        PlayerCharacter player = new PlayerCharacter(Shared.frameSets[0]);
        player.cellColumn = column;
        player.cellRow = row + 1;
        // highestRow starts at the spawn row, so climbing scores only for rows above it.
        GameScreen.highestRow = player.cellRow;
        player.lastGroundRow = player.cellRow;
        player.xPos = player.cellColumn * Stage.tileWidth + (Stage.tileWidth >> 1);
        player.yPos = player.cellRow * Stage.tileHeight;
        // With stateCode at -1, the setState call below runs fully for any state other than -1.
        player.stateCode = -1;
        player.setState(state, direction + 1);
        player.flashing = false;
        player.flashTicks = 0;
        player.blocked = false;
        player.landed = false;
        player.exitPhase = 0;
        player.hitPoints = 5;
        // One slot per hit point, so the slot count matches the starting 5.
        GameScreen.hitPointSlots = new int[player.hitPoints];
        return player;
    }

    /**
     * Moves along the ground by amount toward direction 3 (x falls) or 4 (x rises). It tests the
     * columns under both body edges, 5 pixels either side of the new centre. If the feet row is
     * empty under both edges, the player steps off and starts falling. Otherwise the leading
     * column of the body row is checked for a wall. It ends with probeTile for the floor effects.
     */
    public final void moveHorizontal(int dir, int amount) {
        int leftCol = -1;
        int rightCol = -1;

        // An amount of 0 or less leaves both columns at -1, so probeTile returns without touching
        // the floor effects.
        if (amount > 0) {
            int tileRow = yPos / Stage.tileHeight;

            if (dir == 3) {
                // With tileWidth 16, xPos 56 and amount 6, leftCol is 45/16 = 2 and rightCol is
                // 55/16 = 3.
                leftCol = (xPos - 5 - amount) / Stage.tileWidth;
                rightCol = (xPos + 5 - amount) / Stage.tileWidth;

                if (leftCol >= 0) {
                    // Nothing under either edge: walk off the ledge into the falling state 3 with
                    // speedY 0, so the fall starts from rest.
                    if (Stage.mapTiles[tileRow][leftCol] == 0 && Stage.mapTiles[tileRow][rightCol] == 0 && !blocked) {
                        xPos -= amount;
                        speedY = 0;
                        setState(3, 3);
                        return;
                    }

                    // The wall test uses the row above the feet row, where the body is.
                    // isBlockedAt may also lift yPos onto the current row's top.
                    if (isBlockedAt(tileRow - 1, leftCol)) {
                        // Flush against the wall: with leftCol 2, xPos becomes 53, so the left
                        // edge sits on x 48, the column boundary.
                        xPos = Stage.tileWidth * (leftCol + 1) + 5;
                    } else {
                        xPos -= amount;
                    }
                }

                // Integer division truncates toward zero, so an edge a few pixels past the left
                // border still gives column 0. The clamp keeps the centre at half a tile from the
                // border.
                if (leftCol <= 0 && xPos < Stage.tileWidth >> 1) {
                    xPos = Stage.tileWidth >> 1;
                }
            }
            else if (dir == 4) {
                leftCol = (xPos - 5 + amount) / Stage.tileWidth;
                rightCol = (xPos + 5 + amount) / Stage.tileWidth;

                // Past the right border the centre is clamped half a tile inside the map;
                // probeTile skips a rightCol beyond the map.
                if (rightCol >= Stage.mapWidth) {
                    xPos = Stage.mapWidth * Stage.tileWidth - (Stage.tileWidth >> 1);
                    probeTile(leftCol, rightCol);
                    return;
                }

                if (Stage.mapTiles[tileRow][rightCol] == 0 && Stage.mapTiles[tileRow][leftCol] == 0 && !blocked) {
                    xPos += amount;
                    speedY = 0;
                    setState(3, 4);
                    return;
                }

                if (isBlockedAt(tileRow - 1, rightCol)) {
                    // Flush against the wall on the right: the right body edge lands on the wall
                    // column's left boundary.
                    xPos = Stage.tileWidth * rightCol - 5;
                } else {
                    xPos += amount;
                }
            }
        }

        probeTile(leftCol, rightCol);
    }

    // Switches to a new state/direction and picks the matching animation sequence.
    public final void setState(int state, int dir) {
        // Repeating the current pair does nothing, so calling every tick does not restart the
        // animation.
        if (stateCode == state && direction == dir) {
            return;
        }

        // -1 keeps the current sequence; states 12 and the direction-3 hard landing set their
        // sequences directly.
        int seq = -1;
        switch (dir) {
            case 3: {
                    if (state == 12) {
                        setSequence(28);
                        break;
                    }
                    if (state == 0) {
                        idleTicks = 0;
                        if (lastGroundRow != cellRow) {
                            // cellRow grows downward. Landing 8 or more rows below lastGroundRow
                            // costs a hit point, sets cooldown 2 and starts the flash. Example:
                            // from row 3, landing on row 11 hurts; landing on row 10 does not.
                            if (cellRow - lastGroundRow >= 8) {
                                GameScreen.loseHitPoint();
                                cooldown = 2;
                                startFlash();
                                setSequence(27);
                            } else {
                                seq = 18;
                            }
                            lastGroundRow = cellRow;
                            break;
                        }
                        seq = 18;
                        break;
                    }
                    if (state == 1) {
                        walkTicks = 0;
                        seq = 20;
                        break;
                    }
                    if (state == 13) {
                        seq = 21;
                        break;
                    }
                    if (state == 2) {
                        seq = 22;
                        break;
                    }
                    if (state == 3) {
                        // A running ceiling-bump sequence 26 is kept; update's state 3 swaps it
                        // for 23 when it finishes.
                        if (getSequence() != 26) {
                            seq = 23;
                        }
                        break;
                    }
                    if (state == 4) {
                        seq = 24;
                        break;
                    }
                    if (state == 5) {
                        seq = 26;
                        break;
                    }
                    if (state == 6) {
                        // Sequence 10 is the direction-4 counterpart of 28, so a turn keeps the
                        // second phase of this animation.
                        if (getSequence() == 10) {
                            seq = 28;
                        } else {
                            seq = 27;
                        }
                        // Resets GameScreen.player's ground row, so a later landing measures the
                        // fall from this row.
                        GameScreen.player.lastGroundRow = GameScreen.player.cellRow;
                        break;
                    }
                    if (state == 10) {
                        seq = 30;
                        break;
                    }
                    if (state == 7) {
                        seq = 32;
                    }
                    break;
                }
            case 4: {
                    if (state == 12) {
                        setSequence(10);
                        break;
                    }
                    if (state == 0) {
                        idleTicks = 0;
                        if (lastGroundRow != cellRow) {
                            if (cellRow - lastGroundRow >= 8) {
                                GameScreen.loseHitPoint();
                                cooldown = 2;
                                startFlash();
                                seq = 9;
                            } else {
                                seq = 0;
                            }
                            lastGroundRow = cellRow;
                            break;
                        }
                        seq = 0;
                        break;
                    }
                    if (state == 1) {
                        walkTicks = 0;
                        seq = 2;
                        break;
                    }
                    if (state == 13) {
                        seq = 3;
                        break;
                    }
                    if (state == 2) {
                        seq = 4;
                        break;
                    }
                    if (state == 3) {
                        // Keeps the ceiling-bump sequence 8 running, as state 3 does with 26 for
                        // direction 3.
                        if (getSequence() != 8) {
                            seq = 5;
                        }
                        break;
                    }
                    if (state == 4) {
                        seq = 6;
                        break;
                    }
                    if (state == 5) {
                        seq = 8;
                        break;
                    }
                    if (state == 6) {
                        if (getSequence() == 28) {
                            seq = 10;
                        } else {
                            seq = 9;
                        }
                        GameScreen.player.lastGroundRow = GameScreen.player.cellRow;
                        break;
                    }
                    if (state == 10) {
                        seq = 12;
                        break;
                    }
                    if (state == 7) {
                        seq = 14;
                    }
                    break;
                }
        }
        // Stored even when no new sequence is chosen, so the early-return check above matches next
        // time.
        stateCode = state;
        direction = dir;

        if (seq >= 0) {
            setSequence(seq);
        }
    }

    /**
     * Order matters. Later phases read the states and speeds set by earlier ones. Several branches
     * return early and then skip the ground move, the pickup check and the flash countdown for
     * that tick.
     */
    public final void update() {
        lastX = xPos;
        lastY = yPos;

        // The stateCode check runs the exit setup once; otherwise exitPhase would go back to 1
        // every tick.
        if (hitPoints <= 0 && stateCode != 12) {
            exitPhase = 1;
            setState(12, direction);
        }

        // --- rising: stop at ceilings ---
        if (stateCode == 2 || stateCode == 6 || stateCode == 10 || stateCode == 7) {
            // row is the tile the top of the head reaches after rising speedY pixels.
            int leftCol, rightCol, row;
            rightCol = (xPos + 5) / Stage.tileWidth;
            leftCol = (xPos - 5) / Stage.tileWidth;
            row = (yPos - frameHeight - speedY) / Stage.tileHeight;

            if (leftCol < 0) {
                leftCol = 0;
            }
            if (rightCol >= Stage.mapWidth) {
                rightCol = Stage.mapWidth - 1;
            }
            // Above the map top the position is not moved up, but gravity below still slows the
            // rise.
            if (row >= 0) {
                // A rise of more than two rows in one tick is scanned row by row upward from two
                // above cellRow, so a thin ceiling can't be skipped.
                if (cellRow - row > 2) {
                    for (int scanRow = cellRow - 2; scanRow >= row; scanRow--) {
                        if (Stage.mapTiles[scanRow][leftCol] != 0 || Stage.mapTiles[scanRow][rightCol] != 0) {
                            yPos = Stage.tileHeight * scanRow + frameHeight + 22;
                            // State 5 zeroes speedY on the next tick and turns the bump into a
                            // fall.
                            setState(5, direction);
                            return;
                        }
                    }
                }
                if (Stage.mapTiles[row][leftCol] == 0 && Stage.mapTiles[row][rightCol] == 0) {
                    yPos -= speedY;
                } else {
                    yPos = Stage.tileHeight * row + frameHeight + 22;
                    setState(5, direction);
                }
            }
            // Once the upward speed is spent, switch to falling and end the tick. Without a boost,
            // a jump rises 16, 11, 6 and 1 pixels on successive ticks.
            if (speedY <= 0) {
                setState(3, direction);
                return;
            }
        }

        // --- airborne horizontal ---
        if (stateCode == 2 || stateCode == 3 || stateCode == 6 || stateCode == 10 || stateCode == 7) {
            // Key 32784 steers toward direction 3 at 10 pixels a tick, checking the head and feet
            // rows of the column just past the left body edge.
            if (GameScreen.isKeyHeld(32784)) {
                setState(stateCode, 3);
                int leftCol = (xPos - 5 - 10) / Stage.tileWidth;
                int headRow = (yPos - frameHeight) / Stage.tileHeight;
                int footRow = yPos / Stage.tileHeight;

                if (leftCol >= 0) {
                    // Sequence 33 shows while pressed against the left border; away from it, 29
                    // returns.
                    if (getSequence() == 33) {
                        setSequence(29);
                    }
                    if (Stage.mapTiles[headRow][leftCol] == 0 && Stage.mapTiles[footRow][leftCol] == 0) {
                        speedX = 10;
                        xPos -= speedX;
                    } else {
                        // Blocked: snap the left edge onto the boundary of the blocking column.
                        xPos = (leftCol + 1) * Stage.tileWidth + 5;
                    }
                }
                // Truncating division keeps leftCol at 0 for slightly negative edges, so the
                // centre is clamped here too.
                if (leftCol <= 0) {
                    if (xPos < frameWidth >> 1) {
                        xPos = frameWidth >> 1;
                        setSequence(33);
                    } else if (getSequence() == 33) {
                        setSequence(29);
                    }
                }
            } else if (GameScreen.isKeyHeld(8256)) {
                setState(stateCode, 4);
                int rightCol = (xPos + 5 + 10) / Stage.tileWidth;
                int headRow = (yPos - frameHeight) / Stage.tileHeight;
                int footRow = yPos / Stage.tileHeight;

                // Mirrors the left case; sequence 15 shows against the right border and 11
                // replaces it elsewhere.
                if (rightCol < Stage.mapWidth) {
                    if (getSequence() == 15) {
                        setSequence(11);
                    }
                    if (Stage.mapTiles[headRow][rightCol] == 0 && Stage.mapTiles[footRow][rightCol] == 0) {
                        speedX = 10;
                        xPos += speedX;
                    } else {
                        xPos = rightCol * Stage.tileWidth - 5;
                    }
                } else {
                    setSequence(15);
                    xPos = Stage.mapWidth * Stage.tileWidth - (frameWidth >> 1);
                }
            }

            // speedX is cleared only with no key at all, so a held jump key keeps air speed.
            if (GameScreen.keyState == 0 && GameScreen.keyPressedNow == 0) {
                speedX = 0;
            }
            // Gravity of 5 per tick for every airborne state; a negative speedY is a fall in state
            // 3.
            speedY -= 5;
        }

        // --- per-state handling ---
        switch (stateCode) {
            case 0: {
                    // highestRow keeps the highest row reached, which is the smallest cellRow; create
                    // starts it at the spawn row. Each new higher row scores 10.
                    if (GameScreen.highestRow > cellRow) {
                        GameScreen.highestRow = cellRow;
                        GameScreen.roundScore += 10;
                    }

                    // Facing 3 checks ground under both edges on the feet row. A column left of
                    // the map or blocked counts as standing; with no ground the player falls.
                    if (direction == 3) {
                        int leftCol = (xPos - 5) / Stage.tileWidth;
                        int rightCol = (xPos + 5) / Stage.tileWidth;
                        int row = yPos / Stage.tileHeight;

                        if (leftCol < 0 || Stage.mapTiles[row][leftCol] != 0 || Stage.mapTiles[row][rightCol] != 0 || blocked) {
                            // Positive speed while standing is a slide, shown with 31 until speedX
                            // reaches 0.
                            if (speedX > 0) {
                                setSequence(31);
                            }
                            if (getSequence() == 27 && cooldown == 0) {
                                setSequence(18);
                            }
                            if ((getSequence() == 19 && isFinished()) || (getSequence() == 31 && speedX <= 0)) {
                                setSequence(18);
                            }
                            // After 30 standing ticks the one-shot 19 plays once; when it
                            // finishes, the check above returns to 18.
                            if (idleTicks >= 30 && getSequence() == 18) {
                                setSequence(19);
                                idleTicks = 0;
                            }

                            // Edge pose: standing within 10 pixels of a column boundary beside an
                            // empty cell. Sequence 25 is set once and kept while it runs.
                            if (getSequence() != 25 && !blocked) {
                                if (cellColumn + 1 < Stage.mapWidth && Stage.mapTiles[cellRow][cellColumn + 1] == 0) {
                                    // Signed distance from the boundary between columns cellColumn
                                    // and cellColumn+1; Java % keeps the dividend's sign. With
                                    // tileWidth 16 and cellColumn 2, xPos 52 gives 4 and xPos 44
                                    // gives -4. Within 10 pixels of an empty neighbour, the edge
                                    // pose is drawn at edgeDrawX.
                                    int dist = (xPos - (cellColumn + 1) * Stage.tileWidth) % Stage.tileWidth;
                                    if (dist >= 0 && dist < 10) {
                                        edgeDrawX = (cellColumn + 1) * Stage.tileWidth - 2;
                                        setSequence(25);
                                    }
                                } else if (Stage.mapTiles[cellRow][cellColumn] == 0) {
                                    int dist = (xPos - (cellColumn + 1) * Stage.tileWidth) % Stage.tileWidth;
                                    if (dist <= 0 && dist > -10) {
                                        edgeDrawX = (cellColumn + 1) * Stage.tileWidth;
                                        setSequence(25);
                                    }
                                }
                            }
                        } else {
                            setState(3, 3);
                            return;
                        }
                    } else if (direction == 4) {
                        // Mirror of the direction-3 branch with sequences 13, 9, 1, 0 and 7;
                        // edgeDrawX is shifted 2 pixels the other way.
                        int leftCol = (xPos - 5) / Stage.tileWidth;
                        int rightCol = (xPos + 5) / Stage.tileWidth;
                        int row = yPos / Stage.tileHeight;

                        if (rightCol >= Stage.mapWidth || Stage.mapTiles[row][rightCol] != 0 || Stage.mapTiles[row][leftCol] != 0 || blocked) {
                            if (speedX > 0) {
                                setSequence(13);
                            }
                            if (getSequence() == 9 && cooldown == 0) {
                                setSequence(0);
                            }
                            if ((getSequence() == 1 && isFinished()) || (getSequence() == 13 && speedX <= 0)) {
                                setSequence(0);
                            }
                            if (idleTicks >= 30 && getSequence() == 0) {
                                setSequence(1);
                                idleTicks = 0;
                            }

                            if (getSequence() != 7 && !blocked) {
                                if (cellColumn + 1 < Stage.mapWidth && Stage.mapTiles[cellRow][cellColumn + 1] == 0) {
                                    int dist = (xPos - (cellColumn + 1) * Stage.tileWidth) % Stage.tileWidth;
                                    if (dist >= 0 && dist < 10) {
                                        edgeDrawX = (cellColumn + 1) * Stage.tileWidth;
                                        setSequence(7);
                                    }
                                } else if (Stage.mapTiles[cellRow][cellColumn] == 0) {
                                    int dist = (xPos - (cellColumn + 1) * Stage.tileWidth) % Stage.tileWidth;
                                    if (dist <= 0 && dist > -10) {
                                        edgeDrawX = (cellColumn + 1) * Stage.tileWidth + 2;
                                        setSequence(7);
                                    }
                                }
                            }
                        } else {
                            setState(3, 4);
                            return;
                        }
                    }

                    // Holding a horizontal key from standing starts a walk at speed 6.
                    if (GameScreen.isKeyHeld(32784)) {
                        speedX = 6;
                        setState(1, 3);
                    } else if (GameScreen.isKeyHeld(8256)) {
                        speedX = 6;
                        setState(1, 4);
                    }

                    // Either jump key enters state 13, which launches the jump on the next tick.
                    if (GameScreen.isKeyDown(4100) || GameScreen.isKeyDown(262176)) {
                        setState(13, direction);
                    }

                    idleTicks++;
                    if (cooldown > 0) {
                        cooldown--;
                    }
                    break;
                }

            case 1: {
                    // walkTicks counts walking ticks. On release it sets the braking: up to 1 tick
                    // stops after one more step, up to 4 brakes 2 per tick, longer brakes 1 per
                    // tick. From speed 6, braking 1 slides 6+5+4+3+2+1 = 21 pixels. savedDelta
                    // lets probeTile restore the braking after a special tile.
                    if (GameScreen.keyState == 0 && GameScreen.keyPressedNow == 0) {
                        if (walkTicks <= 1) {
                            speedDelta = -speedX;
                        } else if (walkTicks <= 4) {
                            speedDelta = -2;
                        } else {
                            speedDelta = -1;
                        }
                        savedDelta = speedDelta;
                        // The state returns to 0 but speedX stays, so the ground move below keeps
                        // sliding while braking applies.
                        setState(0, direction);
                    }

                    if (GameScreen.isKeyHeld(32784)) {
                        walkTicks++;
                        setState(stateCode, 3);
                        speedX = 6;
                        // Negative floorPush always slows. Positive floorPush adds when walking in
                        // the push direction and subtracts otherwise, so speed 6 becomes 8 or 4.
                        if (floorPush < 0) {
                            speedX += floorPush;
                        } else {
                            speedX += pushDirection == 3 ? floorPush : -floorPush;
                        }
                    } else if (GameScreen.isKeyHeld(8256)) {
                        walkTicks++;
                        setState(stateCode, 4);
                        speedX = 6;
                        if (floorPush < 0) {
                            speedX += floorPush;
                        } else {
                            speedX += pushDirection == 4 ? floorPush : -floorPush;
                        }
                    }

                    if (GameScreen.isKeyDown(4100) || GameScreen.isKeyDown(262176)) {
                        setState(13, direction);
                    }
                    break;
                }

            case 2: {
                    // Jump boost: holding a jump key adds 12 to speedY only while heldFrames,
                    // zeroed at takeoff, is at most 1.
                    if ((!GameScreen.isKeyHeld(4100) && !GameScreen.isKeyHeld(262176)) || GameScreen.heldFrames > 1) {
                        break;
                    }
                    speedY += 12;
                    break;
                }

            // Falling state; it lands on the first solid row the feet reach.
            case 3: {
                    if (getSequence() == 26 && isFinished()) {
                        setSequence(23);
                    } else if (getSequence() == 8 && isFinished()) {
                        setSequence(5);
                    }

                    // Here leftCol holds the column of the right body edge and rightCol that of
                    // the left; the clamps below follow that.
                    int leftCol = (xPos + 5) / Stage.tileWidth;
                    int rightCol = (xPos - 5) / Stage.tileWidth;
                    // speedY is negative while falling, so subtracting it moves the feet down.
                    int row = (yPos - speedY) / Stage.tileHeight;

                    if (rightCol < 0) {
                        rightCol = 0;
                    }
                    if (leftCol >= Stage.mapWidth) {
                        leftCol = Stage.mapWidth - 1;
                    }

                    if (row < Stage.mapHeight) {
                        if (Stage.mapTiles[row][rightCol] == 0 && Stage.mapTiles[row][leftCol] == 0) {
                            yPos -= speedY;
                            int newRow = yPos / Stage.tileHeight;

                            // A drop of more than one row in a tick is scanned downward, so the
                            // player lands on the first solid row instead of passing through.
                            if (newRow - cellRow > 1) {
                                for (int scanRow = cellRow + 1; scanRow <= newRow; scanRow++) {
                                    if (Stage.mapTiles[scanRow][rightCol] != 0 || Stage.mapTiles[scanRow][leftCol] != 0) {
                                        cellRow = scanRow;
                                        yPos = Stage.tileHeight * cellRow;
                                        setState(4, direction);
                                        return;
                                    }
                                }
                            }
                            break;
                        }
                        // The target row is solid: put the feet on its top, collect items and
                        // enter the landing state 4.
                        yPos = Stage.tileHeight * row;
                        cellRow = row;
                        checkPickups();
                        setState(4, direction);
                        return;
                    }

                    // Below the map: fall out unless the bottom row has ground here.
                    if (Stage.mapTiles[Stage.mapHeight - 1][rightCol] == 0 && Stage.mapTiles[Stage.mapHeight - 1][leftCol] == 0) {
                        // A fall below the map with no ground under it empties hit points; the
                        // next update starts the exit.
                        hitPoints = 0;
                        return;
                    }
                    yPos = (Stage.mapHeight - 1) * Stage.tileHeight;
                    cellRow = Stage.mapHeight - 1;
                    checkPickups();
                    setState(4, direction);
                    return;
                }

            case 4: {
                    if (GameScreen.isKeyDown(4100) || GameScreen.isKeyDown(262176)) {
                        setState(13, direction);
                    }

                    // After a landing, braking is 4 per tick, so a slide from speed 6 moves 6,
                    // then 2, then stops. savedDelta lets probeTile restore this value.
                    speedDelta = -4;
                    savedDelta = speedDelta;

                    // When the landing animation ends, setState(0) also runs the fall-damage
                    // check.
                    if (isFinished()) {
                        setState(0, direction);
                    }
                    break;
                }

            case 5: {
                    // Ceiling bump: drop all upward speed and fall; setState(3) keeps the bump
                    // sequence until it finishes.
                    speedY = 0;
                    setState(3, direction);
                    break;
                }

            case 6: {
                    if (direction == 3) {
                        if (getSequence() == 27 && isFinished()) {
                            setSequence(28);
                        }
                    } else if (getSequence() == 9 && isFinished()) {
                        setSequence(10);
                    }
                    break;
                }

            case 10: {
                    if (direction == 3) {
                        setSequence(30);
                    } else {
                        setSequence(12);
                    }
                    break;
                }

            case 13: {
                    // Zeroing heldFrames opens the boost window that state 2 checks.
                    GameScreen.heldFrames = 0;
                    speedY = 16;
                    // The takeoff puff stays where it was created; paint only moves pickup bursts.
                    effect = new Animator(Shared.frameSets[0]);
                    effect.setSequence(16);
                    effect.xPos = xPos;
                    effect.yPos = yPos;
                    setState(2, direction);
                    break;
                }

            default:
                break;
        }

        // --- horizontal movement ---
        if (stateCode == 1 || stateCode == 0 || stateCode == 4) {
            // Standing is included so slides continue after release. speedX can go below zero, as
            // 6 braked by -4 gives 2 then -2; moveHorizontal ignores amounts of 0 or less.
            moveHorizontal(direction, speedX);
            if (speedX > 0) {
                speedX += speedDelta;
            }
        }

        if (stateCode != 5 && stateCode != 4) {
            checkPickups();
        }

        // The flash lasts 20 completed ticks; early returns in update skip this countdown.
        if (flashing) {
            flashTicks--;
            if (flashTicks <= 0) {
                flashing = false;
            }
        }
    }

    /**
     * Recomputes cellColumn from the left body edge and cellRow from the feet, both clamped to the
     * map, unless the position equals (newX, newY).
     */
    public final void updateCell(int newX, int newY) {
        if (newX == xPos && newY == yPos) {
            return;
        }

        // The column comes from the left body edge, 5 pixels left of centre, matching the edge
        // tests used elsewhere.
        cellColumn = (xPos - 5) / Stage.tileWidth;
        cellRow = yPos / Stage.tileHeight;

        if (cellColumn > Stage.mapWidth - 1) {
            cellColumn = Stage.mapWidth - 1;
        } else if (cellColumn < 0) {
            cellColumn = 0;
        }

        // Below the map, cellRow stays on the bottom row.
        if (cellRow > Stage.mapHeight - 1) {
            cellRow = Stage.mapHeight - 1;
            return;
        } else if (cellRow < 0) {
            cellRow = 0;
        }
    }

    // Applies the effect of special floor tiles (9 and 14) in the given columns of the current row.
    public final int probeTile(int leftCol, int rightCol) {
        // While flashing, floor tiles have no effect, and the current braking and floorPush are
        // kept.
        if (flashing) {
            return -1;
        }

        if (leftCol != -1 && rightCol != -1) {
            // Tile 9 records the entry direction once, pushes with floorPush 2 and turns off
            // braking, so speed does not bleed off.
            if (Stage.mapTiles[cellRow][leftCol] == 9 || (rightCol < Stage.mapWidth && Stage.mapTiles[cellRow][rightCol] == 9)) {
                // The direction is recorded only on first entering; leaving the special tiles
                // clears it below.
                if (pushDirection == 0) {
                    pushDirection = direction;
                }
                floorPush = 2;
                speedDelta = 0;
                return 9;
            }

            if (Stage.mapTiles[cellRow][leftCol] == 14 || (rightCol < Stage.mapWidth && Stage.mapTiles[cellRow][rightCol] == 14)) {
                // Tile 14 sets a negative floorPush of two thirds of the speed, rounded toward
                // zero. Speed 6 gives -4, so the next walking tick moves 2.
                floorPush = -(speedX * 2 / 3);
                return 14;
            }

            // Off special tiles: restore the braking saved by state 1 or 4 and clear the push.
            speedDelta = savedDelta;
            floorPush = 0;
            pushDirection = 0;
            return -1;
        }

        return -1;
    }

    // Whether the cell blocks sideways movement; when free, may snap yPos to the current row.
    public final boolean isBlockedAt(int row, int col) {
        // Cells outside the map count as walls, so the borders stop movement.
        if (col < 0 || col >= Stage.mapWidth) {
            return true;
        }
        if (row < 0 || row >= Stage.mapHeight) {
            return true;
        }

        // off is how far the feet sit below the top of their row.
        int off = yPos % Stage.tileHeight;
        // With the feet more than 8 pixels into a row, that row's cell in the column also blocks.
        // With tileHeight 16, yPos 250 gives off 10.
        if (Stage.mapTiles[row][col] != 0 || (off > 8 && Stage.mapTiles[cellRow][col] != 0)) {
            return true;
        }
        if (!blocked && off != 0) {
            // The way is free, so the feet snap up to the top of cellRow: yPos 250 with cellRow 15
            // becomes 240.
            yPos = Stage.tileHeight * cellRow;
        }
        return false;
    }

    // Collects pickups (item types 0 and 1) and checks contact with the other items.
    public final void checkPickups() {
        for (int i = 0; i < Stage.itemPos.length; i++) {
            // Each itemPos row holds a sprite index, x and y; sprite -1 marks an item already
            // taken, which the loop skips.
            int sprite = Stage.itemPos[i][0];
            if (sprite < 0) {
                continue;
            }

            int itemX = Stage.itemPos[i][1];
            int itemY = Stage.itemPos[i][2];
            // Width and height come from itemRects at columns 2 and 3, indexed by the sprite.
            int itemW = Stage.itemRects[sprite][2];
            int itemH = Stage.itemRects[sprite][3];

            if (sprite < 2) {
                // A 24 by 24 box is swept from the last position to the current one, so an item
                // passed over in one fast tick still counts.
                int px0 = lastX - 12;
                int py0 = lastY - 24;
                int px1 = xPos - 12;
                int py1 = yPos - 24;

                if (Shared.rectsOverlap(xPos - (frameWidth >> 1), yPos - frameHeight, frameWidth, frameHeight, itemX, itemY, itemW, itemH)
                        || overlaps(px0, py0, px1, py1, 24, 24, itemX, itemY, itemW, itemH)) {
                    // Marking the item -1 stops it from being taken again.
                    Stage.itemPos[i][0] = -1;
                    effect = new Animator(Shared.frameSets[0]);

                    // Sprite 0 scores 20 and sprite 1 scores 10, each with its own burst sequence.
                    if (sprite == 0) {
                        effect.setSequence(34);
                        GameScreen.roundScore += 20;
                    } else if (sprite == 1) {
                        effect.setSequence(17);
                        GameScreen.roundScore += 10;
                    }
                }
            } else {
                // Other items use a smaller contact test: a 10 by 20 body against the item's
                // central half width and lower half height. For a 32 by 32 item at (100, 200),
                // that box spans x 108 to 124 and y 216 to 232.
                if (Shared.rectsOverlap(xPos - 5, yPos - 20, 10, 20, itemX + (itemW >> 2), itemY + (itemH >> 1), itemW >> 1, itemH >> 1)) {
                    GameScreen.setScreenState(19);
                }
            }
        }
    }

    // Whether a box moving from (x1, y1) to (x2, y2) crossed an edge of the box at (x3, y3).
    public final boolean overlaps(int x1, int y1, int x2, int y2, int w1, int h1, int x3, int y3, int w2, int h2) {
        // The end boxes overlap horizontally, and the moving box's bottom went from above the
        // target's top to at or below it, or its top went from below the target's bottom to at or
        // above it.
        if (x2 + w1 >= x3 && x3 + w2 >= x2) {
            if ((y1 + h1 <= y3 && y2 + h1 >= y3) || (y1 >= y3 + h2 && y2 <= y3 + h2)) {
                return true;
            }
        }
        // The same test on the other axis: vertical extents overlap at the end, and a side edge
        // crossed between the two positions.
        if (y2 + h1 >= y3 && y3 + h2 >= y2) {
            if ((x1 + w1 <= x3 && x2 + w1 >= x3) || (x1 >= x3 + w2 && x2 <= x3 + w2)) {
                return true;
            }
        }
        return false;
    }

    public final void paint(Graphics g) {
        int drawX, drawY;
        // The edge pose is drawn at edgeDrawX instead of xPos. Positions become screen coordinates
        // by subtracting the camera origin.
        if (getSequence() == 7 || getSequence() == 25) {
            drawX = edgeDrawX - GameScreen.camera.x;
            drawY = yPos - GameScreen.camera.y;
        } else {
            drawX = xPos - GameScreen.camera.x;
            drawY = yPos - GameScreen.camera.y;
        }

        paint(g, drawX, drawY);

        // Only the standing loop and walking repeat; the other sequences play once, so isFinished
        // can end them.
        if ((stateCode == 0 && getSequence() != 1 && getSequence() != 19) || stateCode == 1) {
            setLoop(true);
        } else {
            setLoop(false);
        }

        // The exit arc runs here, in paint: the sprite rises and falls with gravity 5 per frame.
        // The sound starts once speedY drops below -30.
        if (stateCode == 12) {
            if (exitPhase == 1 || exitPhase == 2) {
                yPos -= speedY;
                speedY -= 5;
                if (speedY < -30 && exitPhase == 1) {
                    Shared.playSound(2, false, 2, 0);
                    exitPhase = 2;
                }
            }

            // After the exit sound ends, the screen state depends on the stage: 19 for the three
            // bonus stages, 18 while more than one life remains, otherwise 11. The return skips
            // the animation step.
            if (exitPhase == 2 && Shared.isSoundDone()) {
                if (GameScreen.stageIndex == GameScreen.bonusStages[0]
                        || GameScreen.stageIndex == GameScreen.bonusStages[1]
                        || GameScreen.stageIndex == GameScreen.bonusStages[2]) {
                    GameScreen.setScreenState(19);
                } else if (GameScreen.lives > 1) {
                    GameScreen.setScreenState(18);
                } else {
                    GameScreen.setScreenState(11);
                }
                return;
            }
        }

        if (effect != null) {
            // Pickup bursts follow the player; the takeoff puff stays where it was made.
            if (effect.getSequence() == 17 || effect.getSequence() == 34) {
                effect.xPos = xPos;
                effect.yPos = yPos;
            }
            effect.paint(g, effect.xPos - GameScreen.camera.x, effect.yPos - GameScreen.camera.y);
            effect.nextFrame();
            if (effect.isFinished()) {
                effect = null;
            }
        }

        // The player's own frame advances after drawing, so this paint shows the current frame.
        nextFrame();

        if (flashing) {
            // flashTicks changes in update, so visibility flips on each paint that sees an even
            // count.
            if (flashTicks % 2 == 0) {
                setVisible(!isVisible());
            }
        } else {
            // Visibility is restored after a flash, in case the blink ended on a hidden frame.
            setVisible(true);
        }
    }

    public final void startFlash() {
        flashing = true;
        flashTicks = 20;
    }
}
