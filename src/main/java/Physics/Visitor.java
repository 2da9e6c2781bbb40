/*
 * Runs the physics world: it keeps linked lists of bodies and effects, start resets every body,
 * and step advances the simulation. Each step integrates active bodies, runs effects and their
 * pairwise interactions, applies the static colliders to locked bodies, applies grid-cell
 * constraints near each body, and updates springs last, so constraints correct positions before
 * springs act on them.
 */
package Physics;

public class Visitor
{
  private int version = 1;
  private ParticleState bodies = null;
  private float gravityX = 0.0F;
  private float gravityY = -2.0F;
  private float gravityZ = 0.0F;
  private PhysicsNode root = null;
  private Constraint[] colliders = null;
  private SpatialGrid contactGenerator = null;
  private Effect effects = null;
  private float[] scratch = new float[3];

  public void start() {
    for (ParticleState current = this.bodies; current != null; current = current.next)
      current.reset();
  }

  public void step(long deltaTime)
  {
    // Gravity scales with the square of the time step: deltaTime 20 gives 400 times 0.0005, or
    // 0.2, so gY is -0.4 for that step.
    float gX = this.gravityX * ((float)deltaTime * (float)deltaTime * 0.0005F);
    float gY = this.gravityY * ((float)deltaTime * (float)deltaTime * 0.0005F);
    float gZ = this.gravityZ * ((float)deltaTime * (float)deltaTime * 0.0005F);

    // Verlet integration: new = current + (current - previous) + gravity.
    for (ParticleState current = this.bodies; current != null; current = current.next) {
      if (current.isActive()) {
        int index = 0;
        for (int p = 0; p < current.particleCount; p++) {
          float oldX = current.coords[(index + 7)];
          float oldY = current.coords[(index + 8)];
          float oldZ = current.coords[(index + 9)];

          current.coords[(index + 7)] = current.coords[(index + 4)];
          current.coords[(index + 8)] = current.coords[(index + 5)];
          current.coords[(index + 9)] = current.coords[(index + 6)];

          current.coords[(index + 4)] += current.coords[(index + 4)] - oldX + gX;
          current.coords[(index + 5)] += current.coords[(index + 5)] - oldY + gY;
          current.coords[(index + 6)] += current.coords[(index + 6)] - oldZ + gZ;

          index += 10;
        }
        // Constraints set collided again if they move a particle during this step.
        current.collided = false;
      }
    }

    if (this.effects != null)
      this.effects.run();
    Effect effect = this.effects;
    // Each unordered pair is visited once, since other starts after effect. apply runs one way,
    // from the earlier effect in the list onto the later one, and only when both are active and
    // their first particles are within 300 on X and Z.
    while ((effect != null) && (effect.next != null)) {
      for (Effect other = effect.next; other != null; other = other.next) {
        if ((effect.particles.isActive()) && (other.particles.isActive()) && (Math.abs(effect.particles.coords[4] - other.particles.coords[4]) < 300.0F) && (Math.abs(effect.particles.coords[6] - other.particles.coords[6]) < 300.0F))
        {
          effect.apply(other.state);
        }
      }

      effect = effect.next;
    }

    if (this.colliders != null) {
      for (ParticleState current = this.bodies; current != null; current = current.next) {
        if ((current.isActive()) && (current.isLocked())) {
          int index = 0;
          for (int p = 0; p < current.particleCount; p++) {
            for (int c = 0; c < this.colliders.length; c++) {
              // A constraint returning true ends the checks for that particle, and later colliders
              // in the array are skipped.
              if (this.colliders[c].constrain(current, index)) {
                break;
              }
            }
            index += 10;
          }
        }
      }
    }

    if (this.contactGenerator != null) {
      Constraint[] consts = null;
      for (ParticleState current = this.bodies; current != null; current = current.next) {
        if (current.isActive()) {
          // The grid is queried around particle 0 with range 500, and each returned cell's
          // constraints are tried on every particle of the body.
          this.contactGenerator.setRange((int)current.coords[4], (int)current.coords[6], 500);

          while (!this.contactGenerator.isFinished()) {
            consts = this.contactGenerator.nextCell();
            int index = 0;
            for (int p = 0; p < current.particleCount; p++) {
              for (int c = 0; c < consts.length; c++) {
                if (consts[c].constrain(current, index)) {
                  break;
                }
              }
              index += 10;
            }
          }
        }
      }
    }

    for (ParticleState current = this.bodies; current != null; current = current.next)
      if (current.isActive())
        current.applySprings();
  }

  public void addBody(ParticleState particleState)
  {
    // Prepends, so bodies are stepped newest first; a null argument becomes the head and leaves
    // the list empty.
    if (particleState != null)
      particleState.next = this.bodies;
    this.bodies = particleState;
  }

  public void addEffect(Effect effect)
  {
    if (effect != null) {
      effect.next = this.effects;
    }
    this.effects = effect;
  }

  public void attach(SpatialGrid grid) {
    this.contactGenerator = grid;
  }
}
