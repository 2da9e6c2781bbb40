/*
 * Keeps pairs of particles near their rest separation without taking square roots. Particles sit
 * ten floats apart in the shared coords array: reset records squared lengths from offsets 1-3, and
 * update corrects offsets 4-6. restLengths starts at zero, so reset must run before update.
 */
package Physics;

public class DistanceConstraint implements Steppable {

  private ParticleState particles;

  /**
   * Base offsets of the particles (multiples of ten), two per edge; an odd trailing entry is
   * dropped by edgeCount.
   */
  private int[] edges;

  private float[] restLengths;

  private int edgeCount;

  private int[] auxIndices;

  public DistanceConstraint(ParticleState particles, int[] edges) {
    this.particles = particles;
    this.edges = edges;
    this.edgeCount = edges.length / 2;
    this.restLengths = new float[edgeCount];
    this.auxIndices = null;
  }

  public void reset() {
    for (int count = 0; count < edgeCount; count++) {
      float dx = particles.coords[edges[2 * count] + 1] - particles.coords[edges[2 * count + 1] + 1];
      float dy = particles.coords[edges[2 * count] + 2] - particles.coords[edges[2 * count + 1] + 2];
      float dz = particles.coords[edges[2 * count] + 3] - particles.coords[edges[2 * count + 1] + 3];
      restLengths[count] = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
      // Stored squared so that update can compare it with the squared current length directly.
      restLengths[count] *= restLengths[count];
    }
  }

  public void update() {
    for (int count = 0, offset = 0; count < edgeCount; count++, offset += 2) {
      float dx = particles.coords[edges[offset + 1] + 4] - particles.coords[edges[offset] + 4];
      float dy = particles.coords[edges[offset + 1] + 5] - particles.coords[edges[offset] + 5];
      float dz = particles.coords[edges[offset + 1] + 6] - particles.coords[edges[offset] + 6];

      float squaredCurrentLength = dx * dx + dy * dy + dz * dz;

      // c is zero at rest length. With rest² 4, a current² of 1 gives 0.3, which pushes the pair
      // apart, and a current² of 16 gives -0.3, which pulls them together.
      float c = restLengths[count] / (squaredCurrentLength + restLengths[count]) - 0.5f;

      float meanMass = (particles.coords[edges[offset]] + particles.coords[edges[offset + 1]]) * 0.5f;
      c /= meanMass;

      // Each end moves in proportion to its own offset-0 weight divided by the pair's mean weight.
      // Edges are handled in order, so later edges see the earlier corrections.
      particles.coords[edges[offset] + 4] -= c * dx * particles.coords[edges[offset]];
      particles.coords[edges[offset] + 5] -= c * dy * particles.coords[edges[offset]];
      particles.coords[edges[offset] + 6] -= c * dz * particles.coords[edges[offset]];

      particles.coords[edges[offset + 1] + 4] += c * dx * particles.coords[edges[offset + 1]];
      particles.coords[edges[offset + 1] + 5] += c * dy * particles.coords[edges[offset + 1]];
      particles.coords[edges[offset + 1] + 6] += c * dz * particles.coords[edges[offset + 1]];
    }

  }

}
