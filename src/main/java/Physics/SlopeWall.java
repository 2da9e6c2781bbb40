package Physics;

/**
 * A sloped wall spanning the x range and the z range of a rectangle. Side picks the
 * slope direction and which way a particle is pushed.
 */
public class SlopeWall implements Constraint {
  private float baseMaxX;
  private float baseMinX;
  private float baseMinZ;
  private float baseMaxZ;
  private float minX;
  private float maxX;
  private float minZ;
  private float maxZ;
  private float dx;
  private float dz;
  private float slope;
  private float invSlope;
  private short side;
  private int[] links;

  public SlopeWall(
    float minX,
    float maxX,
    float minZ,
    float maxZ,
    short side
  ) {
    this.minX = minX;
    this.baseMinX = minX;
    this.minZ = minZ;
    this.baseMinZ = minZ;
    this.maxX = maxX;
    this.baseMaxX = maxX;
    this.maxZ = maxZ;
    this.baseMaxZ = maxZ;
    dx = maxX - minX;
    dz = maxZ - minZ;
    // If the rectangle is degenerate on either axis, the division gives an infinite or NaN value,
    // and the projection below stops working.
    this.slope = dx / dz;
    this.invSlope = dz / dx;
    this.side = side;
    this.links = null;
  }

  /**
   * Only particles whose current x and z lie strictly inside the rectangle are tested. Positions
   * are corrected in place, but the method always returns false, so callers never count this wall
   * as a contact.
   */
  public boolean constrain(ParticleState particles, int i) {
    if (
      particles.coords[i + 4] > minX &&
      particles.coords[i + 4] < maxX &&
      particles.coords[i + 6] > minZ &&
      particles.coords[i + 6] < maxZ
    )
      switch (side) {
        case 0:
          {
            float prevX = particles.coords[i + 4];
            // determine x where the particle meets the wall line
            float x =
              (particles.coords[i + 6] -
                slope * prevX -
                (minZ + invSlope * maxX)) /
              (-invSlope - slope);
            // determine corresponding position along slope
            float z = -invSlope * x + minZ + invSlope * maxX;
            // For sides 0 and 1 the particle is moved only when that reduces its x; for sides 2
            // and 3, only when that increases it.
            if (x < prevX) {
              particles.coords[i + 4] = x;
              particles.coords[i + 6] = z;
              particles.collided = true;
            }
            break;
          }
        case 1:
          {
            float prevX = particles.coords[i + 4];
            // determine x where the particle meets the wall line
            float x =
              (particles.coords[i + 6] +
                slope * prevX -
                (minZ - invSlope * minX)) /
              (invSlope + slope);
            // determine corresponding position along slope
            float z = invSlope * x + minZ - invSlope * minX;
            if (x < prevX) {
              particles.coords[i + 4] = x;
              particles.coords[i + 6] = z;
              particles.collided = true;
            }
            break;
          }
        case 2:
          {
            float prevX = particles.coords[i + 4];
            // determine x where the particle meets the wall line
            float x =
              (particles.coords[i + 6] +
                slope * prevX -
                (minZ - invSlope * minX)) /
              (invSlope + slope);
            // determine corresponding position along slope
            float z = invSlope * x + minZ - invSlope * minX;
            if (x > prevX) {
              particles.coords[i + 4] = x;
              particles.coords[i + 6] = z;
              particles.collided = true;
            }
            break;
          }
        case 3:
          {
            float prevX = particles.coords[i + 4];
            // determine x where the particle meets the wall line
            float x =
              (particles.coords[i + 6] -
                slope * prevX -
                (minZ + invSlope * maxX)) /
              (-invSlope - slope);
            // determine corresponding position along slope
            float z = -invSlope * x + minZ + invSlope * maxX;
            if (x > prevX) {
              particles.coords[i + 4] = x;
              particles.coords[i + 6] = z;
              particles.collided = true;
            }
            break;
          }
      }
    return false;
  }

  /**
   * Offsets are applied to the rectangle from construction, so repeated calls do not add up.
   */
  public void shift(int x, int z) {
    minX = baseMinX + x;
    maxX = baseMaxX + x;
    minZ = baseMinZ + z;
    maxZ = baseMaxZ + z;
  }

  /**
   * The wall never changes the reported height.
   */
  public int heightAt(int x, int z, int prevY) {
    return prevY;
  }
}
