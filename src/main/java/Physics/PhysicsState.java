package Physics;

/**
 * Arrays for a group of particles; centres is sized to match localCentres, and tags starts as
 * null.
 */
public class PhysicsState {
  public ParticleState particles;
  public float[] radiiSquared, localCentres, centres;
  public int[] indices, tags;

  public PhysicsState(ParticleState particles, float[] radiiSquared, float[] localCentres, int[] indices) {
    this.particles = particles;
    this.radiiSquared = radiiSquared;
    this.localCentres = localCentres;
    this.indices = indices;
    this.centres = new float[localCentres.length];
    this.tags = null;
  }
}
