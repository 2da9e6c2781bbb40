/*
 * Base class for effects chained through next over a physics state.
 */
package Physics;

public abstract class Effect {

  public PhysicsState state;
  public Effect next = null;
  public ParticleState particles;

  public abstract void apply(PhysicsState other);

  public abstract void run();
}
