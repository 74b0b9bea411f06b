import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene extends BaseScreen {
    /**
     * Selects what renderFrame calls: 1 renderViewport, 2 drawGrid, 3 drawItemScreen, 4
     * drawScrollList.
     */
    public static byte mode2 = 1;
    
    public static final int screenHeight2 = screenHeight;
    public static final int halfWidth = (BattleScene.screenWidth2 >> 1);
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Rounds the screen width up to an even number so it is exactly twice centerX. A width of 175
     * gives 176 and a centerX of 88.
     */
    public static final int cacheWidth = ((screenWidth + 1) >> 1) << 1;
    public static final int cacheHeight = ((screenHeight + 1) >> 1) << 1;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] mapData;
    private static byte[][] tileMap;

    private static final int[] tileWidths = new int[] {200, 200, 200, 200, 200, 200, 333, 333, 200, 333, 333, 333, 200};
    public static final int centerX = (screenWidth + 1) >> 1;
    public static final int halfCacheHeight = (screenHeight + 1) >> 1;

    public static Image backgroundImage = null;
    public static Graphics backGraphics = null;
    public static boolean dirty2 = false;
    public static int viewCenterX;
    public static int viewCenterY;
    public static int frameCounter;
    public static int cursorY2;
    public static int lastGoalY;
    private static boolean[] active3;
    public static int[] itemIds;
    public static int[] entityX;
    public static int[] openCosts;
    public static int[] entityY;
    public static int openCount;
    public static int[] closedNodes;
    public static int[] closedParents;
    public static int[] closedCosts;
    public static int[] closedHeuristics;
    public static int closedCount;
    public static boolean loaded;
    private static int[][] pathPoints;
    private static byte[] entryStateZ;
    private static byte[] pathLength;
    private static int[] entryDistance;
    private static int[] entityPixelX;
    private static int[] entityPixelY;
    public static int maxLightLevel;

    static {
        itemIds = new int[80];
        entityX = new int[80];
        openCosts = new int[80];
        entityY = new int[80];
        closedNodes = new int[80];
        closedParents = new int[80];
        closedCosts = new int[80];
        closedHeuristics = new int[80];
        loaded = false;
    }
    
    /**
     * Fills pathPoints[entity] from the closed list left by findPath and sets pathLength.
     * pathPoints[entity] needs at least two slots when the path has more than one step.
     */
    public static final void addWaypoint(int entity, int goalX, int goalY, boolean exactGoal) {
        int stepCount = 0;
        int skip = 0;
        int length = 0;
        int node = 0;
        int writeIndex = 0;
        int cellX = 0;
        int cellY = 0;
        int pixelX = 0;
        int pixelY = 0;
        int parent = 0;
        int pointIndex = 0;
        int sumX = 0;
        int sumY = 0;
        // A result of 1 means only the start was usable. A result of 0 means the parent chain
        // broke. Both give a single point.
        if((stepCount = countPathSteps()) <= 1) {
            if(loaded) {
                // Points are packed as x<<16|y. y must lie in 0..65535, or it spills into x when
                // read back with & 0xffff.
                pathPoints[entity][0] = goalX << 16 | goalY;
            } else {
                active3[entity] = true;
                entryDistance[entity] = 2000;
                // entityPixelX and entityPixelY keep the whole pixel in their upper 16 bits, and
                // masking one while shifting the other packs both as x<<16|y. For example
                // 0x00320000 and 0x001E8000 give x 50 and y 30; the fraction is dropped.
                pathPoints[entity][0] = entityPixelX[entity] & -65536 | entityPixelY[entity] >> 16;
            }
            pathLength[entity] = 1;
            entryStateZ[entity] = 0;
        } else {
            // One slot of the point array is kept for the goal, so at most length-1 steps fit. The
            // walk below runs from the path end back to the start, so a positive skip drops the
            // steps nearest the end. With 6 slots and 8 steps, skip is 3 and the 5 steps from the
            // start are kept.
            if((skip = stepCount - (pathPoints[entity].length - 1)) > 0) {
                length = pathPoints[entity].length - 1;
            } else {
                length = stepCount;
            }
            pathLength[entity] = (byte)length;
            entryStateZ[entity] = 0;
            // The goal entry is closed with heuristic 0, so this finds the goal when the search
            // reached it. After a failed search it is the reached cell nearest the goal, and the
            // path heads there instead.
            node = indexOfMinHeuristic();
            writeIndex = length - 1;
            // Walk from the last closed node back to the start, filling the path from its end
            while(true) {
                if(skip > 0) {
                    skip--;
                } else {
                    cellX = closedNodes[node] >> 16;
                    cellY = closedNodes[node] & '\uffff';
                    // Each cell becomes its left and top pixel edge, offset by frameCounter and
                    // cursorY2.
                    pixelX = cellX * cellWidth + frameCounter;
                    pixelY = cellY * cellHeight + cursorY2;
                    pathPoints[entity][writeIndex--] = pixelX << 16 | pixelY;
                }
                if(closedNodes[node] == closedParents[node]) {
                    break;
                }
                parent = 0;
                while(parent < closedCount && closedNodes[parent] != closedParents[node]) {
                    parent++;
                }
                if(parent == closedCount) {
                    return;
                }
                node = parent;
            }
            if(loaded && pathLength[entity] < pathPoints[entity].length) {
                pathPoints[entity][pathLength[entity]++] = goalX << 16 | goalY;
                if(!exactGoal) {
                    // Move the point before the goal halfway towards the one preceding it
                    pointIndex = pathLength[entity] - 3;
                    sumX = pathPoints[entity][pointIndex] >> 16;
                    sumY = pathPoints[entity][pointIndex++] & '\uffff';
                    sumX = sumX + (pathPoints[entity][pointIndex] >> 16);
                    sumY = sumY + (pathPoints[entity][pointIndex] & '\uffff');
                    // For example, points (40,40) followed by (60,40) turn the second into
                    // (50,40). This needs at least three points.
                    pathPoints[entity][pointIndex] = (sumX >> 1) << 16 | sumY >> 1;
                }
            }
            // Move the first point halfway towards the second
            sumX = pathPoints[entity][0] >> 16;
            sumY = pathPoints[entity][0] & '\uffff';
            sumX = sumX + (pathPoints[entity][1] >> 16);
            sumY = sumY + (pathPoints[entity][1] & '\uffff');
            pathPoints[entity][0] = (sumX >> 1) << 16 | sumY >> 1;
        }
    }
    
    public static final int countPathSteps() {
        int node = 0;
        int steps = 0;
        int parent = 0;
        // Index 0 is the start node, or the closed list is empty; either way the result counts as
        // one step.
        if((node = indexOfMinHeuristic()) <= 0) {
            return 1;
        }
        steps = 0;
        while(true) {
            ++steps;
            if(closedNodes[node] == closedParents[node]) {
                break;
            }
            parent = 0;
            while(parent < closedCount && closedNodes[parent] != closedParents[node]) {
                parent++;
            }
            if(parent == closedCount) {
                // A parent missing from the closed list breaks the chain. Returning 0 makes
                // addWaypoint fall back to a single point.
                steps = 0;
                break;
            }
            node = parent;
        }
        return steps;
    }
    
    /**
     * With ties the lowest index wins. When closedCount is 0 this still reads closedHeuristics[0]
     * and returns 0.
     */
    public static final int indexOfMinHeuristic() {
        int bestIndex = 0;
        int bestValue = 0;
        int index = 0;
        bestIndex = 0;
        bestValue = closedHeuristics[0];
        index = 1;
        while(index < closedCount) {
            if(closedHeuristics[index] < bestValue) {
                bestValue = closedHeuristics[index];
                bestIndex = index;
            }
            index++;
        }
        return bestIndex;
    }
    
    /**
     * A* search over map cells, taking pixel coordinates. The open list holds the cell in itemIds,
     * the cost so far in openCosts, the heuristic in entityY and the parent in entityX; the closed
     * arrays mirror them. Cells are packed as x<<16|y.
     */
    public static final boolean findPath(int fromX, int fromY, int toX, int toY) {
        // Declare local variables
        int startX = 0;
        int startY = 0;
        int goalX = 0;
        int goalY = 0;
        int bestScore = 0;
        int bestIndex = 0;
        int index = 0;
        int score = 0;
        int current = 0;
        int nodeX = 0;
        int nodeY = 0;
        int dy = 0;
        int dx = 0;
        int neighborX = 0;
        int neighborY = 0;
        int neighbor = 0;
        int search = 0;
        int stepCost = 0;
        int cost = 0;
        int terrainCost = 0;
        int closedSlot = 0;
        int openSlot = 0;

        // Calculate start and goal coordinates
        startX = fromX / cellWidth;
        startY = fromY / cellHeight;
        goalX = toX / cellWidth;
        goalY = toY / cellHeight;

        // Initialize loaded flag
        loaded = false;

        // Add start node to open nodes
        itemIds[0] = startX << 16 | startY;
        openCosts[0] = 0;
        // The heuristic is the Manhattan distance in cells times 10, matching the cost of a
        // straight step. A cell 3 columns and 4 rows away gives 70.
        entityY[0] = (Math.abs(goalX - startX) + Math.abs(goalY - startY)) * 10;
        // The start node is its own parent. This self-link is what stops the backward walks in
        // countPathSteps and addWaypoint.
        entityX[0] = startX << 16 | startY;
        openCount = 1;
        closedCount = 0;

        // Check if start equals goal
        if (startX == goalX && startY == goalY) {
            closedNodes[0] = itemIds[0];
            closedCosts[0] = openCosts[0];
            closedHeuristics[0] = entityY[0];
            closedParents[0] = entityX[0];
            loaded = true;
            closedCount++;
            return true;
        }

       //تا زمان خالی شدن اوپن نود ها
        while (openCount != 0) {
            bestScore = openCosts[0] + entityY[0];
            bestIndex = 0;
            index = 1;
            //یافتن نود با کمترین هزینه
            while (index < openCount) {
                if ((score = openCosts[index] + entityY[index]) < bestScore) {
                    bestScore = score;
                    bestIndex = index;
                }
                index++;
            }
            //قرار دادن نود با کمترین هزینه در لیست بسته
            if (closedCount >= 79) {
                return false;
            }
            closedNodes[current = closedCount++] = itemIds[bestIndex];
            closedCosts[current] = openCosts[bestIndex];
            closedHeuristics[current] = entityY[bestIndex];
            closedParents[current] = entityX[bestIndex];
            //حذف نود با کمترین هزینه از لیست اوپن
            itemIds[bestIndex] = itemIds[--openCount];
            openCosts[bestIndex] = openCosts[openCount];
            entityY[bestIndex] = entityY[openCount];
            entityX[bestIndex] = entityX[openCount];
            //استخراج مختصات نود فعلی از لیست بسته
            nodeX = closedNodes[current] >> 16;
            nodeY = closedNodes[current] & '\uffff';
            //بررسی همسایگان نود فعلی
            dy = -1;
            while (dy <= 1) {
                dx = -1;
                while (dx <= 1) {
                    if (dy != 0 || dx != 0) {
                        neighborX = nodeX + dx;
                        neighborY = nodeY + dy;
                        // Only cells for which isWalkable returns false are expanded. A straight
                        // step needs just the target cell. A diagonal step (dx equal to dy or to
                        // -dy) also needs at least one of the two orthogonal cells beside it to
                        // return false, so the search cannot slip diagonally between two cells
                        // that both return true.
                        if (!isWalkable(neighborX, neighborY) && (dx != dy && dx != -dy || !isWalkable(neighborX, nodeY) || !isWalkable(nodeX, neighborY))) {
                            neighbor = neighborX << 16 | neighborY;
                            //بررسی بسته بودن همسایه
                            for (search = 0; search < closedCount && closedNodes[search] != neighbor; search++) {
                            }
                            if (search < closedCount) {
                                //همسایه قبلا بررسی شده
                            } else {
                                //محاسبه هزینه
                                stepCost = neighborX != nodeX && neighborY != nodeY ? 14 :10;
                                cost = stepCost + closedCosts[current];
                                //محاسبه هزینه اکتشاف
                                terrainCost = 120 - terrainScoreAt(neighborX,  neighborY, false);
                                cost += terrainCost;
                                //قرار دادن همسایه در لیست اوپن
                                search = 0;
                                while (search < openCount) {
                                    if (itemIds[search] != neighbor) {
                                        search++;
                                        continue;
                                    }
                                    // A cheaper route to a cell that is already open replaces its
                                    // cost and parent.
                                    if (openCosts[search] > cost) {
                                        openCosts[search] = cost;
                                        entityX[search] = nodeX << 16 | nodeY;
                                    }
                                    break;
                                }

                                if (search >= openCount) {
                                    // The goal is closed as soon as it is first generated while
                                    // not yet open, with cost and heuristic 0, and the search
                                    // stops without popping it.
                                    if (neighborX == goalX && neighborY == goalY) {
                                        if ((closedSlot = closedCount++) >= 79) {
                                            return false;
                                        }
                                        closedNodes[closedSlot] = neighbor;
                                        closedCosts[closedSlot] = 0;
                                        closedHeuristics[closedSlot] = 0;
                                        closedParents[closedSlot] = nodeX << 16 | nodeY;
                                        loaded = true;
                                        return true;
                                    }
                                    if ((openSlot = openCount++) >= 80) {
                                        return false;
                                    }
                                    itemIds[openSlot] = neighbor;
                                    openCosts[openSlot] = cost;
                                    entityY[openSlot] = (Math.abs(goalX - neighborX) + Math.abs(goalY - neighborY)) * 10;
                                    entityX[openSlot] = nodeX << 16 | nodeY;
                                } else {
                                    //همسایه قبلا در لیست اوپن است
                                }
                            }
                        }
                    }
                    dx++;
                }
                dy++;
            }
        }
        return false;
    }

    
    /**
     * findPath only expands cells where this returns false, so cells outside the map, which return
     * true, are never entered.
     */
    private static boolean isWalkable(int x, int y) {
        int tileType = 0;

        // Check if the given coordinates are within the map boundaries
        if (!(x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)) {
            // A non-negative flag at this cell gives true
            if (getTileFlag(y * mapWidth + x) >= 0) {
                return true;
            }
            // Tile types 6, 3 and 0 give true as well
            if ((tileType = tileTypeAt(x, y)) == 6 || tileType == 3 || tileType == 0) {
                return true;
            }
            return false;
        }

        return true; // Coordinates outside the map give true
    }
    
    /**
     * The cache is a wrapping buffer. The world point (x, y) maps to (x % cacheWidth, y %
     * cacheHeight), and the view around it is copied out in four pieces. x and y must be
     * non-negative, or % yields negative offsets.
     */
    public static final void drawWrapped(Graphics g, int x, int y) {
        // Declare local variables for clipping and positioning
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        int wrapX = 0;
        int wrapY = 0;
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        int bottomOverflow = 0;
        int rightOverflow = 0;
        int cornerOverflowX = 0;
        int cornerOverflowY = 0;

        // Check if backGraphics is null, if yes, return
        if (backGraphics == null) {
            return;
        }

        // Store current clipping values
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();

        // Calculate offset within cache
        wrapX = x % cacheWidth;
        wrapY = y % cacheHeight;

        // Calculate relative position within the view
        left = wrapX - centerX;
        top = wrapY - halfCacheHeight;
        right = wrapX + centerX;
        bottom = wrapY + halfCacheHeight;

        // Handle wrapping based on relative position;
        // exactly one of the branches below runs
        if (left <= 0 && top <= 0) {
            // View wraps past the left and top edges
            g.setClip(-left, -top, cacheWidth + left, cacheHeight + top);
            g.drawImage(backgroundImage, -left, -top, 0);

            g.setClip(0, -top, -left, cacheHeight + top);
            g.drawImage(backgroundImage, -cacheWidth - left, -top, 0);

            g.setClip(0, 0, -left, -top);
            g.drawImage(backgroundImage, -cacheWidth - left, -cacheHeight - top, 0);

            g.setClip(-left, 0, cacheWidth + left, -top);
            g.drawImage(backgroundImage, -left, -cacheHeight - top, 0);
        }
        else if (left <= 0 && bottom >= cacheHeight) {
            // View wraps past the left and bottom edges
            bottomOverflow = bottom - cacheHeight;

            g.setClip(-left, 0, cacheWidth + left, cacheHeight - bottomOverflow);
            g.drawImage(backgroundImage, -left, -bottomOverflow, 0);

            g.setClip(0, 0, -left, cacheHeight - bottomOverflow);
            g.drawImage(backgroundImage, -cacheWidth - left, -bottomOverflow, 0);

            g.setClip(0, cacheHeight - bottomOverflow, -left, bottomOverflow);
            g.drawImage(backgroundImage, -cacheWidth - left, cacheHeight - bottomOverflow, 0);

            g.setClip(-left, cacheHeight - bottomOverflow, cacheWidth + left, bottomOverflow);
            g.drawImage(backgroundImage, -left, cacheHeight - bottomOverflow, 0);
        }
        else if (right >= cacheWidth && top <= 0) {
            // View wraps past the right and top edges
            rightOverflow = right - cacheWidth;

            // For example, with cacheWidth 176 and wrapX 124, rightOverflow is 36. Cache columns
            // 36..175 land on screen 0..139, and columns 0..35 land on 140..175.
            g.setClip(0, -top, cacheWidth - rightOverflow, cacheHeight + top);
            g.drawImage(backgroundImage, -rightOverflow, -top, 0);

            g.setClip(cacheWidth - rightOverflow, -top, rightOverflow, cacheHeight + top);
            g.drawImage(backgroundImage, cacheWidth - rightOverflow, -top, 0);

            g.setClip(cacheWidth - rightOverflow, 0, rightOverflow, -top);
            g.drawImage(backgroundImage, cacheWidth - rightOverflow, -cacheHeight - top, 0);

            g.setClip(0, 0, cacheWidth - rightOverflow, -top);
            g.drawImage(backgroundImage, -rightOverflow, -cacheHeight - top, 0);
        }
        else {
            // Otherwise the view wraps past the right and bottom edges
            cornerOverflowX = right - cacheWidth;
            cornerOverflowY = bottom - cacheHeight;

            g.setClip(0, 0, cacheWidth - cornerOverflowX, cacheHeight - cornerOverflowY);
            g.drawImage(backgroundImage, -cornerOverflowX, -cornerOverflowY, 0);

            g.setClip(cacheWidth - cornerOverflowX, 0, cornerOverflowX, cacheHeight - cornerOverflowY);
            g.drawImage(backgroundImage, cacheWidth - cornerOverflowX, -cornerOverflowY, 0);

            g.setClip(cacheWidth - cornerOverflowX, cacheHeight - cornerOverflowY, cornerOverflowX, cornerOverflowY);
            g.drawImage(backgroundImage, cacheWidth - cornerOverflowX, cacheHeight - cornerOverflowY, 0);

            g.setClip(0, cacheHeight - cornerOverflowY, cacheWidth - cornerOverflowX, cornerOverflowY);
            g.drawImage(backgroundImage, -cornerOverflowX, cacheHeight - cornerOverflowY, 0);
        }

        // Restore original clipping values
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Draws the map cells overlapping the inclusive world rectangle left..right, top..bottom into
     * the cache at their positions modulo the cache size. A cell can therefore straddle a cache
     * edge and be split.
     */
    public static final void drawMapRegion(int left, int top, int right, int bottom, byte[] tiles) {
        // Declare local variables for map iteration, clipping, and drawing
        int firstCol = 0;
        int firstRow = 0;
        int lastCol = 0;
        int lastRow = 0;
        int columnOffset = 0;
        int rowOffset = 0;
        int row = 0;
        int col = 0;
        int clipTop = 0;
        int clipBottom = 0;
        int clipHeight = 0;
        int tileY = 0;
        int drawY = 0;
        int tile = 0;
        int clipLeft = 0;
        int clipRight = 0;
        int clipWidth = 0;
        int tileX = 0;
        int drawX = 0;
        int wraps = 0;
        int cornerX = 0;
        int cornerWidth = 0;
        int cornerY = 0;
        int cornerHeight = 0;

        // Check if backGraphics is null, if yes, return
        if (backGraphics == null) {
            return;
        }

        // Calculate map coordinates and adjust if out of bounds
        Graphics g = backGraphics;
        firstCol = left / cellWidth;
        firstRow = top / cellHeight;
        lastCol = right / cellWidth;
        lastRow = bottom / cellHeight;

        // Columns and rows are clamped so the index into tiles stays inside the map. The pixel
        // clips still use the unclamped rectangle.
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (lastCol >= mapWidth) {
            lastCol = mapWidth - 1;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastRow >= mapHeight) {
            lastRow = mapHeight - 1;
        }

        columnOffset = 0;
        rowOffset = 0;

        // Iterate through each row of the map within the specified coordinates
        row = firstRow;
        while (row <= lastRow) {
            // Adjust vertical clipping
            if ((clipTop = top - row * cellHeight) < 0) {
                clipTop = 0;
            }
            // The +1 is there because bottom is inclusive. clipTop..clipBottom is the part of this
            // cell row inside the rectangle, measured from the cell's top.
            if ((clipBottom = bottom - row * cellHeight + 1) > cellHeight) {
                clipBottom = cellHeight;
            }
            clipHeight = clipBottom - clipTop;
            tileY = (cellHeight * row + cacheHeight) % cacheHeight;
            drawY = tileY + clipTop;

            // Iterate through each column of the map within the specified coordinates
            col = firstCol;
            while (col <= lastCol) {
                // Get the index of the current cell from the map data
                tile = toUnsigned((tiles)[row * mapWidth + col]);
                // A value of 255 is skipped, leaving those cache pixels as they were.
                if (tile != 255) {
                    // Calculate horizontal clipping
                    if ((clipLeft = left - col * cellWidth) < 0) {
                        clipLeft = 0;
                    }
                    if ((clipRight = right - col * cellWidth + 1) > cellWidth) {
                        clipRight = cellWidth;
                    }
                    clipWidth = clipRight - clipLeft;
                    tileX = (cellWidth * col + cacheWidth) % cacheWidth;
                    drawX = tileX + clipLeft;
                    g.setClip(drawX, drawY, clipWidth, clipHeight);
                    GfxAssets.drawTile(tileX, tileY, tile, g);

                    // Check for wrapping
                    wraps = 0;
                    // A cell crossing the right edge of the cache is drawn again, shifted left by
                    // cacheWidth. When drawX is still inside the cache, only the spilled part is
                    // clipped; otherwise the whole visible part lies past the edge.
                    if (drawX + clipWidth >= cacheWidth) {
                        // Adjust for wrapping scenarios
                        if (drawX < cacheWidth) {
                            g.setClip(0, drawY, drawX + clipWidth - cacheWidth, clipHeight);
                        } else {
                            g.setClip(drawX - cacheWidth, drawY, clipWidth, clipHeight);
                        }
                        GfxAssets.drawTile(tileX - cacheWidth, tileY, tile, g);
                        wraps++;
                    }

                    if (drawY + clipHeight >= cacheHeight) {
                        // Adjust for wrapping scenarios
                        if (drawY < cacheHeight) {
                            g.setClip(drawX, 0, clipWidth, drawY + clipHeight - cacheHeight);
                        } else {
                            g.setClip(drawX, drawY - cacheHeight, clipWidth, clipHeight);
                        }
                        GfxAssets.drawTile(tileX, tileY - cacheHeight, tile, g);
                        wraps++;
                    }

                    // A cell crossing both edges needs a fourth draw for the part that wraps into
                    // the top-left corner.
                    if (wraps == 2) {
                        if (drawX < cacheWidth) {
                            cornerX = 0;
                            cornerWidth = drawX + clipWidth - cacheWidth;
                        } else {
                            cornerX = drawX - cacheWidth;
                            cornerWidth = clipWidth;
                        }

                        if (drawY < cacheHeight) {
                            cornerY = 0;
                            cornerHeight = drawY + clipHeight - cacheHeight;
                        } else {
                            cornerY = drawY - cacheHeight;
                            cornerHeight = clipHeight;
                        }

                        g.setClip(cornerX, cornerY, cornerWidth, cornerHeight);
                        GfxAssets.drawTile(tileX - cacheWidth, tileY - cacheHeight, tile, g);
                    }
                }
                col++;
            }
            row++;
        }
    }
    
    public static final void renderFrame() {
        // Check if backGraphics is null, if yes, return
        if (backGraphics == null) {
            return;
        }

        // Set the clipping area to the cache dimensions
        backGraphics.setClip(0, 0, cacheWidth, cacheHeight);

        // Render the appropriate content based on mode2
        if (mode2 == 1) {
            renderViewport();
        } else if (mode2 == 2) {
            drawGrid();
        }else if (mode2 == 4) {
            drawScrollList();
        }else if (mode2 == 3) {
            drawItemScreen();
        }

        // Reset dirty2 flag to indicate that the frame has been rendered
        dirty2 = false;
    }
    
    private static void renderViewport() {
        // Declare local variables for viewport bounds
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        // Calculate the viewport bounds based on the center coordinates and cache dimensions
        left = viewCenterX - centerX;
        top = viewCenterY - halfCacheHeight;
        // The -1 makes the bounds inclusive, so right - left + 1 equals cacheWidth: one full cache
        // of columns.
        right = viewCenterX + centerX - 1;
        bottom = viewCenterY + halfCacheHeight - 1;

        // Draw the map region based on these calculated bounds
        drawMapRegion(left, top, right, bottom, mapData);
    }
    
    /**
     * Redraws only the strips uncovered by moving the view centre. For example, with centerX 88,
     * moving from x 100 to 110 draws columns 188..197. The first strip uses the new vertical range
     * and the second the new horizontal range, so the shared corner is drawn twice.
     */
    public static final void updateViewport(int oldX, int oldY, int newX, int newY) {
        // Declare local variables for the region bounds
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;

        // Check if backGraphics is null, if yes, return
        if (backGraphics == null) {
            return;
        }

        // Initialize variables for calculation
        left = right = 0;
        top = newY - halfCacheHeight;
        bottom = newY + halfCacheHeight - 1;

        // Determine the newly exposed columns
        if (newX < oldX) {
            left = newX - centerX;
            right = oldX - centerX - 1;
        } else if (newX > oldX) {
            left = oldX + centerX;
            right = newX + centerX - 1;
        }

        // Draw the map region if the x position has changed
        if (oldX != newX) {
            drawMapRegion(left, top, right, bottom, mapData);
        }

        // Reset variables for new calculations
        left = newX - centerX;
        right = newX + centerX - 1;

        // Determine the newly exposed rows
        if (newY < oldY) {
            top = newY - halfCacheHeight;
            bottom = oldY - halfCacheHeight - 1;
        } else if (newY > oldY) {
            top = oldY + halfCacheHeight;
            bottom = newY + halfCacheHeight - 1;
        }

        // Draw the map region if the y position has changed
        if (oldY != newY) {
            drawMapRegion(left, top, right, bottom, mapData);
        }
    }
    
    public static final void rebuildCache() {
        // Check if backGraphics is null or backgroundImage is null
        if (backGraphics == null || backgroundImage == null) {
            // Reset backgroundImage and backGraphics to null
            BattleScene.backgroundImage = null;
            BattleScene.backGraphics = null;

            // Run garbage collection
            System.gc();

            // Create a new image with cacheWidth and cacheHeight
            BattleScene.backgroundImage = Image.createImage(cacheWidth, cacheHeight);
            if (BattleScene.backgroundImage != null) {
                // Get the Graphics object from backgroundImage
                BattleScene.backGraphics = BattleScene.backgroundImage.getGraphics();
                if (BattleScene.backGraphics == null) {
                    BattleScene.backgroundImage = null;
                } else {
                    renderFrame();
                }
            }
        }
        // Check if dirty flag is set to true
        if (dirty2) {
            renderFrame();
        }
    }
}
