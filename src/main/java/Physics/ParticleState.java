/*
 * Holds one body's particles as a flat float array, plus per-particle ground flags and the springs
 * tied to the body, and links to other bodies through next. reset restores rest positions and
 * springs; applySprings runs each spring's update in array order.
 */
package Physics;

// Each particle takes 10 floats: rest position at 1-3, current at 4-6, previous at 7-9.
public class ParticleState
{
  public ParticleState next;
  private Steppable[] springs;
  public float[] coords;
  public float friction;
  public float damping;
  public int particleCount;
  public boolean[] grounded;
  public boolean collided;
  private boolean active;
  /**
   * Visitor applies its colliders only to bodies that are locked.
   */
  private boolean locked = false;
  private int[] scratch;

  public ParticleState(float[] coords, float friction, float damping, Steppable[] springs)
  {
    this.next = null;
    this.springs = springs;
    this.coords = coords;
    this.friction = friction;
    this.damping = damping;
    // Integer division, so trailing floats that do not fill a whole 10-slot particle are ignored.
    this.particleCount = (coords.length / 10);
    this.grounded = new boolean[this.particleCount];
    this.active = true;
    this.scratch = null;
  }

  public void reset() {
    for (int i = 0; i < this.particleCount; i++) {
      // Current and previous both take the rest value, so the particle starts with zero Verlet
      // velocity.
      this.coords[(10 * i + 4)] = (this.coords[(10 * i + 7)] = this.coords[(10 * i + 1)]);
      this.coords[(10 * i + 5)] = (this.coords[(10 * i + 8)] = this.coords[(10 * i + 2)]);
      this.coords[(10 * i + 6)] = (this.coords[(10 * i + 9)] = this.coords[(10 * i + 3)]);
      // Every ground contact is also cleared on reset.
      this.grounded[i] = false;
    }
    if (this.springs != null)
      for (int i = 0; i < this.springs.length; i++)
        this.springs[i].reset();
  }

  public void applySprings()
  {
    if (this.springs != null)
      for (int i = 0; i < this.springs.length; i++)
        this.springs[i].update();
  }

  public boolean isActive() {
    return this.active;
  }
  public void setActive(boolean active) { this.active = active; }
  public boolean isLocked() {
    return this.locked;
  }
  public void setLocked(boolean locked) {
    this.locked = locked;
  }
}
