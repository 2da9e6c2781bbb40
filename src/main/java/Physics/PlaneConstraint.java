package Physics;

/**
 * Height-field plane bounded by an x/z box; the plane comes from three points.
 */
public class PlaneConstraint implements Constraint {
  private float minX, minZ, maxX, maxZ, baseMinX, baseMinZ, baseMaxX, baseMaxZ;
  private float anchorX, anchorY, anchorZ, normalX, normalY, normalZ, planeOffset, slopeX, slopeZ;
  private int[] indexCache;

  public PlaneConstraint(float minX, float maxX, float minZ, float maxZ, float x, float y, float z, float aX, float aY, float aZ, float bX, float bY, float bZ) {
    this.minX = minX;
    this.baseMinX = minX;
    this.maxX = maxX;
    this.baseMaxX = maxX;
    this.minZ = minZ;
    this.baseMinZ = minZ;
    this.maxZ = maxZ;
    this.baseMaxZ = maxZ;
    anchorX = x;
    anchorY = y;
    anchorZ = z;
    // plane normal from the cross product of the two edge vectors
    normalX = (aY - y) * (bZ - z) - (aZ - z) * (bY - y);
    normalY = (aZ - z) * (bX - x) - (aX - x) * (bZ - z);
    normalZ = (aX - x) * (bY - y) - (aY - y) * (bX - x);
    float md = (float)Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
    normalX /= md;
    normalY /= md;
    normalZ /= md;
    // Solved for y so that dist is the signed height above the plane; a vertical plane (normalY 0)
    // divides by zero.
    planeOffset = ( -normalX * x - normalY * y - normalZ * z) / normalY;
    slopeX = normalX / normalY;
    slopeZ = normalZ / normalY;
    indexCache = null;
  }

  public boolean constrain(ParticleState p, int count) {
    if (p.coords[count + 4] > minX && p.coords[count + 4] < maxX &&
        p.coords[count + 6] > minZ && p.coords[count + 6] < maxZ) {
      float dist = slopeX * p.coords[count + 4] + p.coords[count + 5] +
          slopeZ * p.coords[count + 6] + planeOffset;
      if (dist < 0) {

        // Pushes the particle out along the normal and pulls the previous position toward the new
        // one by friction to damp its motion.
        p.coords[count + 4] += dist * normalX;
        p.coords[count + 5] += dist * normalY;
        p.coords[count + 6] += dist * normalZ;
        p.coords[count + 7] += (p.coords[count + 4] - p.coords[count + 7]) * p.
            friction;
        p.coords[count + 8] += (p.coords[count + 5] - p.coords[count + 8]) * p.
            friction;
        p.coords[count + 9] += (p.coords[count + 6] - p.coords[count + 9]) * p.
            friction;
        // Flags are stored one per particle, at index count/10.
        p.grounded[count / 10] = true;
        return true;
      }
      else {
        p.grounded[count / 10] = false;
      }
    }
    return false;
  }

  public void shift(int x, int z) {
    minX = baseMinX + x;
    maxX = baseMaxX + x;
    minZ = baseMinZ + z;
    maxZ = baseMaxZ + z;
    // The offset must be recomputed because the anchor moved with the cell.
    planeOffset = ( -normalX * (anchorX + x) - normalY * anchorY - normalZ * (anchorZ + z)) / normalY;
  }

  public int heightAt(int x, int z, int y) {
    if (x > (int)minX && x < (int)maxX && z > (int)minZ && z < (int)maxZ) {
      // Outside the box the caller's y passes through unchanged.
      return (int) ( -slopeX * x - slopeZ * z - planeOffset);
    }
    else {
      return y;
    }
  }
}
