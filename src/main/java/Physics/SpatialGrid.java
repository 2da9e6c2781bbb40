/*
 * Divides the world into a cols by rows grid of 4096-unit cells; cellIndex maps each cell to a
 * constraint list that several cells may share. render draws the cell nodes within radius of the
 * scene's position. getHeight and the setRange, nextCell, isFinished walk shift each list to the
 * cell's origin before use.
 */
package Physics;

import TelviNex.Camera;
import TelviNex.Node;
import TelviNex.Renderer;
import TelviNex.Scene3D;

public class SpatialGrid {
  private int cols, rows, radius;
  private Node[] nodes;
  private Camera viewPosition;
  private Constraint[][] constraints;
  private int[] cellIndex;
  private int minCol, minRow, maxCol, maxRow, curCol, curRow;
  public boolean[] active;

  public SpatialGrid(Node[] nodes, int[] cellIndex, Constraint[][] constraints, int cols, int rows, int radius) {
    this.nodes = nodes;
    this.cellIndex = cellIndex;
    this.constraints = constraints;
    this.curRow = this.curCol = this.maxRow = this.maxCol = this.minRow = this.minCol = 0;
    this.cols = cols;
    this.rows = rows;
    this.radius = radius;
    active = new boolean[cols * rows];
    for (int i = 0; i < active.length; i++) {
      active[i] = true;
    }
    viewPosition = new Camera();
  }

  public void render(Scene3D scene, Renderer renderer) {
    viewPosition = scene.copyWorldTranslationTo(viewPosition);
    // Adding 2048 before shifting rounds to the nearest cell. Example: x 6000 gives 8048 >> 12 =
    // 1, and x 6200 gives 2.
    int minX = ( (viewPosition.x + 2048) >> 12) - radius;
    int minZ = ( (viewPosition.z + 2048) >> 12) - radius;
    // Visits a square of 2*radius+1 cells per side and skips any cells that fall off the grid.
    for (int cx = minX; cx <= minX + 2 * radius; cx++) {
      for (int cz = minZ; cz <= minZ + 2 * radius; cz++) {
        if (cx >= 0 && cx < cols && cz >= 0 && cz < rows) {
          if (nodes[cx + cz * cols] != null) {
            renderer.render(nodes[cx + cz * cols]);
          }
        }

      }
    }
  }

  public int getHeight(int x, int z) {
    // Starts at Integer.MIN_VALUE, which is returned if no constraint in the cell covers the
    // point.
    int y = Integer.MIN_VALUE;
    int cx = (x + 2048) >> 12;
    int cz = (z + 2048) >> 12;
    // x and z must map to a cell inside the grid, because the indices are not range-checked here.
    Constraint[] list = constraints[cellIndex[cx + cz * cols]];
    for (int cn = 0; cn < list.length; cn++) {
      // Lists are shared between cells, so each one is shifted to this cell before it is queried.
      // A later constraint that covers the point overrides the y passed in.
      list[cn].shift(cx << 12, cz << 12);
      y = list[cn].heightAt(x, z, y);
    }
    return y;
  }

  public void setRange(int x, int z, int radius) {
    // Operator precedence adds 2048 before the shift, matching the rounding in getHeight.
    this.minCol = x - radius + 2048 >> 12;
    this.minRow = z - radius + 2048 >> 12;
    this.maxCol = x + radius + 2048 >> 12;
    this.maxRow = z + radius + 2048 >> 12;
    // Clamping to the grid lets a range that reaches past the edges still walk valid cells.
    minCol = Math.max(Math.min(minCol, this.cols - 1), 0);
    minRow = Math.max(Math.min(minRow, this.rows - 1), 0);
    maxCol = Math.max(Math.min(maxCol, this.cols - 1), 0);
    maxRow = Math.max(Math.min(maxRow, this.rows - 1), 0);
    this.curCol = minCol;
    this.curRow = minRow;
  }

  public Constraint[] nextCell() {
    Constraint[] list = constraints[this.cellIndex[this.curCol + this.curRow * this.cols]];
    for (int cn = 0; cn < list.length; cn++) {
      list[cn].shift(this.curCol << 12, this.curRow << 12);
    }
    // Walks the range row by row. Example: columns 1..2 on row 3 visit (1,3) and then (2,3), after
    // which curCol becomes 3. setRange must run before the first call.
    if (this.curCol == this.maxCol && this.curRow < this.maxRow) {
      this.curCol = minCol;
      this.curRow++;
    }
    else {
      this.curCol++;
    }
    return list;
  }

  public boolean isFinished() {
    // Becomes true only after the last row's final cell has been returned.
    return this.curCol > this.maxCol && this.curRow >= this.maxRow;
  }
}
