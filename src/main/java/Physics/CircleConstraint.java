/*
 * Keeps particles on one side of a vertical circular wall in the X–Z plane, acting only inside an
 * axis-aligned box; shift relocates box and centre together, and heightAt passes the height
 * through unchanged.
 */
package Physics;

public class CircleConstraint implements Constraint {
  private float minX, minZ, maxX, maxZ, baseMinX, baseMinZ, baseMaxX, baseMaxZ;
  private float centerX, centerZ, baseCenterX, baseCenterZ, radius;
  private boolean inside;
  private int[] indexCache;

  public CircleConstraint(float minX, float maxX, float minZ, float maxZ, float radius, float centerX, float centerZ, boolean inside) {
    this.minX = minX;
    this.baseMinX = minX;
    this.maxX = maxX;
    this.baseMaxX = maxX;
    this.minZ = minZ;
    this.baseMinZ = minZ;
    this.maxZ = maxZ;
    this.baseMaxZ = maxZ;
    this.radius = radius;
    this.centerX = centerX;
    this.baseCenterX = centerX;
    this.centerZ = centerZ;
    this.baseCenterZ = centerZ;
    this.inside = inside;
    indexCache = null;
  }

  public boolean constrain(ParticleState p, int offset) {
    if (p.coords[offset + 4] > minX && p.coords[offset + 4] < maxX &&
        p.coords[offset + 6] > minZ && p.coords[offset + 6] < maxZ) {
      float dx = p.coords[offset + 4] - centerX;
      float dz = p.coords[offset + 6] - centerZ;
      float dist = (float)Math.sqrt(dx * dx + dz * dz);
      // With inside set, particles within the circle are moved out to its rim; with inside clear,
      // particles beyond the rim are moved back onto it.
      if (dist < radius && inside || dist > radius && !inside) {

        // Moves the particle radially by radius minus dist. Example: centre (0,0), radius 10,
        // particle at x 6 gives x += 4 * 6 / 6, so x becomes 10.
        p.coords[offset + 4] += (radius - dist) * dx / dist;
        p.coords[offset + 6] += (radius - dist) * dz / dist;
        // Offsets 7..9 are pulled toward the corrected position by the particle's damping.
        p.coords[offset + 7] += (p.coords[offset + 4] - p.coords[offset + 7]) *
            p.
            damping;
        p.coords[offset + 8] += (p.coords[offset + 5] - p.coords[offset + 8]) *
            p.
            damping;
        p.coords[offset + 9] += (p.coords[offset + 6] - p.coords[offset + 9]) *
            p.
            damping;
        p.collided = true;

      }
    }
    // Returns false even after a correction; contact is reported only through collided.
    return false;
  }

  /**
   * Offsets are applied to the base values, so repeated calls do not accumulate.
   */
  public void shift(int x, int z) {
    minX = baseMinX + x;
    maxX = baseMaxX + x;
    centerX = baseCenterX + x;
    minZ = baseMinZ + z;
    maxZ = baseMaxZ + z;
    centerZ = baseCenterZ + z;
  }

  public int heightAt(int x, int z, int y) {
    return y;
  }
}
