/*
 * Keeps particles out of an axis-aligned rectangle on the X-Z plane, ignoring height. shift moves
 * the rectangle by an offset from its constructed bounds, and heightAt passes the given height
 * back unchanged.
 */
package Physics;

public class BoxConstraint
  implements Constraint
{
  private float baseMaxX;
  private float baseMaxZ;
  private float baseMinX;
  private float baseMinZ;
  private float minX;
  private float maxX;
  private float minZ;
  private float maxZ;
  private int[] indexCache;

  public BoxConstraint(float minX, float maxX, float minZ, float maxZ)
  {
    this.minX = minX;
    this.baseMinX = minX;
    this.maxX = maxX;
    this.baseMaxX = maxX;
    this.minZ = minZ;
    this.baseMinZ = minZ;
    this.maxZ = maxZ;
    this.baseMaxZ = maxZ;
    this.indexCache = null;
  }

  // Pushes a particle inside the box out through the nearest edge.
  public boolean constrain(ParticleState state, int offset) {
    // Only strictly interior points move, and the axis with the smaller penetration wins: with x
    // and z both 0 to 100 and the point at (10, 50), x needs 10 and z needs 50, so x snaps to 0.
    if ((state.coords[(offset + 4)] > this.minX) && (state.coords[(offset + 4)] < this.maxX) && (state.coords[(offset + 6)] > this.minZ) && (state.coords[(offset + 6)] < this.maxZ)) {
      if (Math.min(state.coords[(offset + 4)] - this.minX, this.maxX - state.coords[(offset + 4)]) < Math.min(state.coords[(offset + 6)] - this.minZ, this.maxZ - state.coords[(offset + 6)]))
      {
        if (state.coords[(offset + 4)] - this.minX < this.maxX - state.coords[(offset + 4)])
          state.coords[(offset + 4)] = this.minX;
        else {
          state.coords[(offset + 4)] = this.maxX;
        }
      }
      else if (state.coords[(offset + 6)] - this.minZ < this.maxZ - state.coords[(offset + 6)])
        state.coords[(offset + 6)] = this.minZ;
      else {
        state.coords[(offset + 6)] = this.maxZ;
      }
      // Moving the previous position toward the current one by damping shrinks the Verlet
      // velocity; damping 1 stops the particle, and 0 leaves its velocity as it was.
      state.coords[(offset + 7)] += (state.coords[(offset + 4)] - state.coords[(offset + 7)]) * state.damping;
      state.coords[(offset + 8)] += (state.coords[(offset + 5)] - state.coords[(offset + 8)]) * state.damping;
      state.coords[(offset + 9)] += (state.coords[(offset + 6)] - state.coords[(offset + 9)]) * state.damping;
      state.collided = true;
      // Both paths return false, so a caller's loop never stops early on this constraint.
      return false;
    }
    return false;
  }

  public void shift(int offsetX, int offsetZ)
  {
    // Offsets apply to the base bounds, not the current ones, so repeated shifts do not
    // accumulate.
    this.minX = (this.baseMinX + offsetX);
    this.maxX = (this.baseMaxX + offsetX);
    this.minZ = (this.baseMinZ + offsetZ);
    this.maxZ = (this.baseMaxZ + offsetZ);
  }

  public int heightAt(int x, int z, int defaultHeight) {
    return defaultHeight;
  }
}
