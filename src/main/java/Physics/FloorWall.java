/*
 * Clamps particles up to a horizontal floor at a fixed height inside an x-z rectangle and reports
 * that height to heightAt queries. shift moves the rectangle relative to its constructed bounds,
 * and constrain and heightAt both test against the moved bounds.
 */
package Physics;

public class FloorWall implements Constraint {
  private float height;
  /**
   * These are the construction bounds, and shift offsets from them, so repeated shifts do not add
   * up: shift(5,0) twice leaves minX at baseMinX + 5.
   */
  private float baseMinX;
  private float baseMaxX;
  private float baseMinZ;
  private float baseMaxZ;
  private float minX;
  private float maxX;
  private float minZ;
  private float maxZ;

  public FloorWall(
    float minX,
    float maxX,
    float minZ,
    float maxZ,
    float height
  ) {
    this.minX = minX;
    this.baseMinX = minX;
    this.maxX = maxX;
    this.baseMaxX = maxX;
    this.minZ = minZ;
    this.baseMinZ = minZ;
    this.maxZ = maxZ;
    this.baseMaxZ = maxZ;
    this.height = height;
  }

  /**
   * A floor at this height that applies only inside the rectangle. When it clips a particle, it
   * drags the previous position toward the current one by the friction factor, which removes
   * velocity.
   */
  public boolean constrain(ParticleState particles, int i) {
    // The bounds are strict, so a particle exactly on an edge is outside, and outside particles
    // keep their grounded flag as it was.
    if (
      particles.coords[i + 4] > minX &&
      particles.coords[i + 4] < maxX &&
      particles.coords[i + 6] > minZ &&
      particles.coords[i + 6] < maxZ
    ) {
      if (particles.coords[i + 5] < height) {
        // clip
        particles.coords[i + 5] = height;
        particles.coords[i + 7] +=
          (particles.coords[i + 4] - particles.coords[i + 7]) * particles.friction;
        particles.coords[i + 8] +=
          (particles.coords[i + 5] - particles.coords[i + 8]) * particles.friction;
        particles.coords[i + 9] +=
          (particles.coords[i + 6] - particles.coords[i + 9]) * particles.friction;
        // i is a slot offset, so i / 10 is the particle index.
        particles.grounded[i / 10] = true;
        return true;
      }

      particles.grounded[i / 10] = false;
    }
    return false;
  }

  public void shift(int x, int z) {
    minX = baseMinX + x;
    maxX = baseMaxX + x;
    minZ = baseMinZ + z;
    maxZ = baseMaxZ + z;
  }

  public int heightAt(int x, int z, int prevY) {
    // The int cast truncates, so a floor at 2.7 reports 2.
    if (x > minX && x < maxX && z > minZ && z < maxZ && prevY < height)
      return (int) height;
    return prevY;
  }
}
