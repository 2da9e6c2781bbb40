package Physics;

public class FloorWall implements Constraint {
  private float limit;
  private float initialMinX;
  private float initialMaxX;
  private float initialMinY;
  private float initialMaxY;
  private float minX;
  private float maxX;
  private float minY;
  private float maxY;

  public FloorWall(
    float minX,
    float maxX,
    float minY,
    float maxY,
    float limit
  ) {
    this.minX = minX;
    this.initialMinX = minX;
    this.maxX = maxX;
    this.initialMaxX = maxX;
    this.minY = minY;
    this.initialMinY = minY;
    this.maxY = maxY;
    this.initialMaxY = maxY;
    this.limit = limit;
  }

  /**
   * A floor at height limit that applies only inside the rectangle. When it clips a particle, it
   * drags the previous position toward the current one by the friction factor, which removes
   * velocity.
   */
  public boolean constrain(ParticleState particles, int i) {
    if (
      particles.coords[i + 4] > minX &&
      particles.coords[i + 4] < maxX &&
      particles.coords[i + 6] > minY &&
      particles.coords[i + 6] < maxY
    ) {
      if (particles.coords[i + 5] < limit) {
        // clip
        particles.coords[i + 5] = limit;
        particles.coords[i + 7] +=
          (particles.coords[i + 4] - particles.coords[i + 7]) * particles.friction;
        particles.coords[i + 8] +=
          (particles.coords[i + 5] - particles.coords[i + 8]) * particles.friction;
        particles.coords[i + 9] +=
          (particles.coords[i + 6] - particles.coords[i + 9]) * particles.friction;
        particles.grounded[i / 10] = true;
        return true;
      }

      // A particle above the floor has its contact flag cleared only while it is inside this
      // rectangle; outside, the flag keeps whatever it held before.
      particles.grounded[i / 10] = false;
    }
    return false;
  }

  public void shift(int x, int z) {
    minX = initialMinX + x;
    maxX = initialMaxX + x;
    minY = initialMinY + z;
    maxY = initialMaxY + z;
  }

  public int heightAt(int x, int z, int prevY) {
    // The bounds are strict, so a point on an edge keeps prevY. The floor only ever raises the
    // height.
    if (x > minX && x < maxX && z > minY && z < maxY && prevY < limit)
      return (int) limit;
    return prevY;
  }
}
