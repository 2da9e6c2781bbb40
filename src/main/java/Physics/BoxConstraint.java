package Physics;

public class BoxConstraint
  implements Constraint
{
  /**
   * Bounds from construction, kept so that shift is absolute rather than cumulative.
   */
  private float initMaxX;
  private float initMaxY;
  private float initMinX;
  private float initMinY;
  private float minX;
  private float maxX;
  private float minY;
  private float maxY;
  private int[] indexCache;

  public BoxConstraint(float minX, float maxX, float minY, float maxY)
  {
    this.minX = minX;
    this.initMinX = minX;
    this.maxX = maxX;
    this.initMaxX = maxX;
    this.minY = minY;
    this.initMinY = minY;
    this.maxY = maxY;
    this.initMaxY = maxY;
    this.indexCache = null;
  }

  // Pushes a particle inside the box out through the nearest edge.
  public boolean constrain(ParticleState state, int offset) {
    if ((state.coords[(offset + 4)] > this.minX) && (state.coords[(offset + 4)] < this.maxX) && (state.coords[(offset + 6)] > this.minY) && (state.coords[(offset + 6)] < this.maxY)) {
      if (Math.min(state.coords[(offset + 4)] - this.minX, this.maxX - state.coords[(offset + 4)]) < Math.min(state.coords[(offset + 6)] - this.minY, this.maxY - state.coords[(offset + 6)]))
      {
        if (state.coords[(offset + 4)] - this.minX < this.maxX - state.coords[(offset + 4)])
          state.coords[(offset + 4)] = this.minX;
        else {
          state.coords[(offset + 4)] = this.maxX;
        }
      }
      else if (state.coords[(offset + 6)] - this.minY < this.maxY - state.coords[(offset + 6)])
        state.coords[(offset + 6)] = this.minY;
      else {
        state.coords[(offset + 6)] = this.maxY;
      }
      // Pulls the previous position toward the current one; damping 1 zeroes the velocity, damping
      // 0 keeps it.
      state.coords[(offset + 7)] += (state.coords[(offset + 4)] - state.coords[(offset + 7)]) * state.damping;
      state.coords[(offset + 8)] += (state.coords[(offset + 5)] - state.coords[(offset + 8)]) * state.damping;
      state.coords[(offset + 9)] += (state.coords[(offset + 6)] - state.coords[(offset + 9)]) * state.damping;
      state.collided = true;
      return false;
    }
    return false;
  }

  /**
   * For example, with minX 0, calling shift(10, 0) twice gives minX 10, not 20.
   */
  public void shift(int offsetX, int offsetY)
  {
    this.minX = (this.initMinX + offsetX);
    this.maxX = (this.initMaxX + offsetX);
    this.minY = (this.initMinY + offsetY);
    this.maxY = (this.initMaxY + offsetY);
  }

  public int heightAt(int x, int y, int defaultHeight) {
    return defaultHeight;
  }
}
