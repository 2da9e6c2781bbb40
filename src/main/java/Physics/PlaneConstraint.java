/*
 * Keeps particles above a sloped plane defined by three points, acting only inside an axis-aligned
 * X–Z box. constrain pushes a particle that lies on the wrong side, damps it and sets its grounded
 * flag. heightAt gives the plane's height at a point. shift moves both the box and the plane.
 */
package Physics;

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
    float length = (float)Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
    normalX /= length;
    normalY /= length;
    normalZ /= length;
    // Rewrites the plane as y + slopeX*x + slopeZ*z + planeOffset = 0. This requires normalY to be
    // nonzero, so a vertical plane cannot be expressed.
    planeOffset = ( -normalX * x - normalY * y - normalZ * z) / normalY;
    slopeX = normalX / normalY;
    slopeZ = normalZ / normalY;
    indexCache = null;
  }

  public boolean constrain(ParticleState p, int offset) {
    if (p.coords[offset + 4] > minX && p.coords[offset + 4] < maxX &&
        p.coords[offset + 6] > minZ && p.coords[offset + 6] < maxZ) {
      // dist equals the normal's dot product with (particle minus anchor), divided by normalY.
      // Example: anchor at the origin, a = (1,0,0), b = (0,0,1) gives normal (0,-1,0), so dist is
      // y, and a particle at y -5 is moved to y 0.
      float dist = slopeX * p.coords[offset + 4] + p.coords[offset + 5] +
          slopeZ * p.coords[offset + 6] + planeOffset;
      if (dist < 0) {

        // Pushes the particle out along the normal and pulls the previous position toward the new
        // one by friction to damp its motion.
        p.coords[offset + 4] += dist * normalX;
        p.coords[offset + 5] += dist * normalY;
        p.coords[offset + 6] += dist * normalZ;
        p.coords[offset + 7] += (p.coords[offset + 4] - p.coords[offset + 7]) * p.
            friction;
        p.coords[offset + 8] += (p.coords[offset + 5] - p.coords[offset + 8]) * p.
            friction;
        p.coords[offset + 9] += (p.coords[offset + 6] - p.coords[offset + 9]) * p.
            friction;
        // Flags are stored one per particle, at index offset/10.
        p.grounded[offset / 10] = true;
        // Returns true only when the particle was moved.
        return true;
      }
      else {
        // A particle on the correct side gets its flag cleared. A particle outside the box keeps
        // whatever flag was set earlier.
        p.grounded[offset / 10] = false;
      }
    }
    return false;
  }

  public void shift(int x, int z) {
    minX = baseMinX + x;
    maxX = baseMaxX + x;
    minZ = baseMinZ + z;
    maxZ = baseMaxZ + z;
    // Only the anchor's X and Z move; the normal and slopes stay the same, so the plane is
    // translated without tilting.
    planeOffset = ( -normalX * (anchorX + x) - normalY * anchorY - normalZ * (anchorZ + z)) / normalY;
  }

  public int heightAt(int x, int z, int y) {
    // The bounds are truncated to int before they are compared.
    if (x > (int)minX && x < (int)maxX && z > (int)minZ && z < (int)maxZ) {
      // Solves the plane equation for y at (x, z), truncated to int. Outside the box the incoming
      // y is returned, so calls can be chained.
      return (int) ( -slopeX * x - slopeZ * z - planeOffset);
    }
    else {
      return y;
    }
  }
}
