/*
 * Snaps any particle found inside an axis-aligned X–Z box onto one chosen face of that box, then
 * damps its previous position and flags a collision; shift moves the box from its base bounds.
 */
package Physics;

public class EdgeConstraint implements Constraint {
  private float baseMinX, baseMaxX, baseMinZ, baseMaxZ;
  private float minX, maxX, minZ, maxZ;
  private short edge = 0;
  private int[] indexCache;

  public EdgeConstraint(float minX, float maxX, float minZ, float maxZ, short edge) {
    this.minX = minX;
    this.baseMinX = minX;
    this.maxX = maxX;
    this.baseMaxX = maxX;
    this.minZ = minZ;
    this.baseMinZ = minZ;
    this.maxZ = maxZ;
    this.baseMaxZ = maxZ;
    this.edge = edge;
    indexCache = null;
  }

  public boolean constrain(ParticleState p, int offset) {
    if (p.coords[offset + 4] > minX && p.coords[offset + 4] < maxX &&
        p.coords[offset + 6] > minZ && p.coords[offset + 6] < maxZ) {

      // Edges 0 and 1 set x to minX or maxX, and edges 2 and 3 set z to minZ or maxZ. Example: a
      // box spanning x 0..100 with edge 1 moves a particle at x 30 to x 100. Any other edge value
      // moves nothing but still damps and flags the particle.
      switch (edge) {
        case 0:
          p.coords[offset + 4] = minX;
          break;
        case 1:
          p.coords[offset + 4] = maxX;
          break;
        case 2:
          p.coords[offset + 6] = minZ;
          break;
        case 3:
          p.coords[offset + 6] = maxZ;
          break;
      }
      // Previous position is pulled toward the clamped one by damping.
      p.coords[offset + 7] += (p.coords[offset + 4] - p.coords[offset + 7]) *
          p.damping;
      p.coords[offset + 8] += (p.coords[offset + 5] - p.coords[offset + 8]) *
          p.damping;
      p.coords[offset + 9] += (p.coords[offset + 6] - p.coords[offset + 9]) *
          p.damping;
      p.collided = true;
    }
    // Always returns false; contact is reported through collided instead.
    return false;
  }

  /**
   * Bounds are rebuilt from the base values, so each shift is absolute, not cumulative.
   */
  public void shift(int x, int z) {
    minX = baseMinX + x;
    maxX = baseMaxX + x;
    minZ = baseMinZ + z;
    maxZ = baseMaxZ + z;
  }

  public int heightAt(int x, int z, int y) {
    return y;
  }
}
