/*
 * Interface for particle constraints that can be relocated and asked for a ground height.
 */
package Physics;

public interface Constraint {
  boolean constrain(ParticleState p, int offset);
  void shift(int dx, int dz);
  int heightAt(int x, int z, int y);
}
