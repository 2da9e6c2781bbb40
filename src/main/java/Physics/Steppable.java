/*
 * BoxBody stores its DistanceConstraint as a Steppable in the array passed to ParticleState.
 */
package Physics;

public interface Steppable {
  void update();
  void reset();
}
