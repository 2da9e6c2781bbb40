package Physics;

/**
 * Arrays for a group of particles; prevPositions is sized to match velocities, and tags starts as
 * null.
 */
public class PhysicsState {
  public ParticleState particles;
  public float[] positions, velocities, prevPositions;
  public int[] indices, tags;

  public PhysicsState(ParticleState particles, float[] positions, float[] velocities, int[] indices) {
    this.particles = particles;
    this.positions = positions;
    this.velocities = velocities;
    this.indices = indices;
    this.prevPositions = new float[velocities.length];
    this.tags = null;
  }
}
