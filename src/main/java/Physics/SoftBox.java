/*
 * Models a deformable box as eight corner particles braced by 28 distance constraints, with eight
 * spheres used for collisions. The box frame comes from corners 0, 1, 4 and 3: their differences,
 * divided by width, height and depth, give three axes, and corner 0 is the origin. run rebuilds
 * the sphere centres from that frame, and apply pushes overlapping spheres apart through their
 * corner particles. fillTransform and applyPose convert between the frame and a 4096-scaled
 * fixed-point Matrix with y and z negated.
 */
package Physics;

import TelviNex.Matrix;

public class SoftBox extends Effect {

  private float width;

  private float height;

  private float depth;

  /**
   * 4096 divided by each dimension, so a full-length undeformed edge maps to 4096, which is
   * fixed-point 1.0.
   */
  private float fixedInvWidth;

  private float fixedInvHeight;

  private float fixedInvDepth;

  /**
   * Reciprocal dimensions that make the edge-derived axes unit length while the box is undeformed.
   */
  private float invWidth;

  private float invHeight;

  private float invDepth;

  /**
   * Read only by the constructor, so a change affects only boxes built afterwards. It is the
   * offset-0 weight of the four bottom corners; the top four use 1.0.
   */
  public static float defaultMass = 0.5f;

  private int[] pose;

  private Steppable[] constraints;

  public SoftBox(float w, float h, float d, float x, float y, float z, float friction, float damping) {
    this.width = w;
    this.height = h;
    this.depth = d;

    this.fixedInvWidth = (1.0f / w) * 4096.0f;
    this.fixedInvHeight = (1.0f / h) * 4096.0f;
    this.fixedInvDepth = (1.0f / d) * 4096.0f;
    this.invWidth = 1.0f / w;
    this.invHeight = 1.0f / h;
    this.invDepth = 1.0f / d;

    // Twelve ints receive the 3x4 values of a Matrix in applyPose; toIntArray may return this
    // array or a new one, so the result is stored back.
    pose = new int[12];

    // Ten floats per particle: mass, rest x/y/z, then two runtime position triples.
    particles = new ParticleState(new float[]{
        defaultMass, x - w * 0.5f, y - h * 0.5f, z - d * 0.5f, 0, 0, 0, 0, 0, 0,
        defaultMass, x + w * 0.5f, y - h * 0.5f, z - d * 0.5f, 0, 0, 0, 0, 0, 0,
        defaultMass, x + w * 0.5f, y - h * 0.5f, z + d * 0.5f, 0, 0, 0, 0, 0, 0,
        defaultMass, x - w * 0.5f, y - h * 0.5f, z + d * 0.5f, 0, 0, 0, 0, 0, 0,
        1.0f, x - w * 0.5f, y + h * 0.5f, z - d * 0.5f, 0, 0, 0, 0, 0, 0,
        1.0f, x + w * 0.5f, y + h * 0.5f, z - d * 0.5f, 0, 0, 0, 0, 0, 0,
        1.0f, x + w * 0.5f, y + h * 0.5f, z + d * 0.5f, 0, 0, 0, 0, 0, 0,
        1.0f, x - w * 0.5f, y + h * 0.5f, z + d * 0.5f, 0, 0, 0, 0, 0, 0}, friction, damping,
        constraints = new Steppable[1]);

    // Offsets are particle index times ten. The first twelve pairs are the box edges, the next
    // twelve are two diagonals per face, and the last four are the body diagonals.
    constraints[0] = new DistanceConstraint(particles, new int[] {
        0, 10,
        10, 20,
        20, 30,
        30, 0,
        40, 50,
        50, 60,
        60, 70,
        70, 40,
        0, 40,
        10, 50,
        20, 60,
        30, 70,
        0, 20,
        10, 30,
        40, 60,
        50, 70,
        0, 50,
        10, 40,
        20, 70,
        30, 60,
        0, 70,
        30, 40,
        20, 50,
        10, 60,
        0, 60,
        10, 70,
        20, 40,
        30, 50});

    // The radius is a sixth of the summed dimensions; a cube of side 2 gets radius 1 and radius
    // squared 1.
    float r = (w + h + d) / 6.0f;
    float radiusSquared = r * r;
    // Local centres sit at quarter and three-quarter points, so sphere k lies in corner k's
    // octant. Indices 4, 14 … 74 point at each corner's current position triple.
    state = new PhysicsState(particles,
        new float[]{radiusSquared, radiusSquared, radiusSquared, radiusSquared, radiusSquared, radiusSquared, radiusSquared, radiusSquared},
        new float[]{w * 0.25f, h * 0.25f, d * 0.25f,
            w * 0.75f, h * 0.25f, d * 0.25f,
            w * 0.75f, h * 0.25f, d * 0.75f,
            w * 0.25f, h * 0.25f, d * 0.75f,
            w * 0.25f, h * 0.75f, d * 0.25f,
            w * 0.75f, h * 0.75f, d * 0.25f,
            w * 0.75f, h * 0.75f, d * 0.75f,
            w * 0.25f, h * 0.75f, d * 0.75f},
        new int[]{4, 14, 24, 34, 44, 54, 64, 74});
  }

  public void register(Visitor visitor) {
    visitor.addBody(particles);
    visitor.addEffect(this);
  }

  /**
   * Each group of four holds the x components (then negated y, then negated z) of the three axes
   * scaled to 4096, followed by the origin component. The origin component is truncated to int
   * without scaling. An undeformed, world-aligned box gives 4096 as the first entry.
   */
  public Matrix fillTransform(Matrix m) {
    m.reset();
    m.setMatrix(
        (int) ((particles.coords[14] - particles.coords[4]) * fixedInvWidth),
        (int) ((particles.coords[44] - particles.coords[4]) * fixedInvHeight),
        (int) ((particles.coords[34] - particles.coords[4]) * fixedInvDepth),
        (int) (particles.coords[4]),
        -(int) ((particles.coords[15] - particles.coords[5]) * fixedInvWidth),
        -(int) ((particles.coords[45] - particles.coords[5]) * fixedInvHeight),
        -(int) ((particles.coords[35] - particles.coords[5]) * fixedInvDepth),
        -(int) (particles.coords[5]),
        -(int) ((particles.coords[16] - particles.coords[6]) * fixedInvWidth),
        -(int) ((particles.coords[46] - particles.coords[6]) * fixedInvHeight),
        -(int) ((particles.coords[36] - particles.coords[6]) * fixedInvDepth),
        -(int) (particles.coords[6]));
    return m;
  }

  /**
   * Same frame as run: three axes in axes[0..8] and corner 0's position in axes[9..11]. The array
   * needs at least twelve slots.
   */
  public float[] computeAxes(float[] axes) {
    axes[0] = (particles.coords[14] - particles.coords[4]) * invWidth;
    axes[1] = (particles.coords[15] - particles.coords[5]) * invWidth;
    axes[2] = (particles.coords[16] - particles.coords[6]) * invWidth;

    axes[3] = (particles.coords[44] - particles.coords[4]) * invHeight;
    axes[4] = (particles.coords[45] - particles.coords[5]) * invHeight;
    axes[5] = (particles.coords[46] - particles.coords[6]) * invHeight;

    axes[6] = (particles.coords[34] - particles.coords[4]) * invDepth;
    axes[7] = (particles.coords[35] - particles.coords[5]) * invDepth;
    axes[8] = (particles.coords[36] - particles.coords[6]) * invDepth;

    axes[9] = particles.coords[4];
    axes[10] = particles.coords[5];
    axes[11] = particles.coords[6];

    return axes;
  }

  /**
   * Reverses fillTransform's encoding: 0.00024414062 is 1/4096, and the y and z rows and
   * translations are negated back.
   */
  public void applyPose(Matrix m) {
    pose = m.toIntArray(pose);

    float xa0 = pose[0] * 0.00024414062f;
    float ya0 = -(float) pose[4] * 0.00024414062f;
    float za0 = -(float) pose[8] * 0.00024414062f;

    float xa1 = pose[1] * 0.00024414062f;
    float ya1 = -(float) pose[5] * 0.00024414062f;
    float za1 = -(float) pose[9] * 0.00024414062f;

    float xa2 = pose[2] * 0.00024414062f;
    float ya2 = -(float) pose[6] * 0.00024414062f;
    float za2 = -(float) pose[10] * 0.00024414062f;

    // Rest coordinates already include the construction centre. Both current triples receive the
    // same transformed value, so they start equal at the pose.
    for (int count = 0; count < particles.coords.length; count += 10) {
      particles.coords[count + 4] = particles.coords[count + 7] = (xa0 * particles.coords[count + 1] + xa1 * particles.coords[count + 2] + xa2
          * particles.coords[count + 3]) + pose[3];
      particles.coords[count + 5] = particles.coords[count + 8] = (ya0 * particles.coords[count + 1] + ya1 * particles.coords[count + 2] + ya2
          * particles.coords[count + 3]) - pose[7];
      particles.coords[count + 6] = particles.coords[count + 9] = (za0 * particles.coords[count + 1] + za1 * particles.coords[count + 2] + za2
          * particles.coords[count + 3]) - pose[11];
    }
  }

  /**
   * Uses the centres from the last run, which are not recomputed inside these loops. Each sphere
   * of other is corrected at most once, against the first overlapping sphere of this box.
   */
  public void apply(PhysicsState other) {
    for (int i = 0; i < other.indices.length; i++) {
      for (int k = 0; k < state.indices.length; k++) {
        float dx = other.centres[3 * i] - state.centres[3 * k];
        float dy = other.centres[3 * i + 1] - state.centres[3 * k + 1];
        float dz = other.centres[3 * i + 2] - state.centres[3 * k + 2];

        float squaredLength = dx * dx + dy * dy + dz * dz;

        // Overlap means the squared distance is below the sum of squared radii. For example,
        // radii² of 1 each and distance 1 along x give c = -1, then -0.5, so xi = -0.5. other's
        // corner moves +0.5 and this corner moves -0.5, widening the gap by one.
        float c = squaredLength - other.radiiSquared[i] - state.radiiSquared[k];
        if (c < 0.0f) {
          float invSquaredLength = 1.0f / squaredLength;
          c = invSquaredLength * c;
          c *= 0.5f;

          float xi = dx * c;
          float yi = dy * c;
          float zi = dz * c;

          // The push moves the corner particle behind each sphere; the centres follow on the next
          // run.
          other.particles.coords[other.indices[i]] -= xi;
          other.particles.coords[other.indices[i] + 1] -= yi;
          other.particles.coords[other.indices[i] + 2] -= zi;

          state.particles.coords[state.indices[k]] += xi;
          state.particles.coords[state.indices[k] + 1] += yi;
          state.particles.coords[state.indices[k] + 2] += zi;

          state.particles.collided = true;
          other.particles.collided = true;

          break;
        }
      }
    }
  }

  /**
   * Rebuilds the world sphere centres from the current corner positions, then runs the next effect
   * in the chain if there is one.
   */
  public void run() {
    float originX = particles.coords[4];
    float originY = particles.coords[5];
    float originZ = particles.coords[6];

    float axis0x = (particles.coords[14] - particles.coords[4]) * invWidth;
    float axis0y = (particles.coords[15] - particles.coords[5]) * invWidth;
    float axis0z = (particles.coords[16] - particles.coords[6]) * invWidth;
    float axis1x = (particles.coords[44] - particles.coords[4]) * invHeight;
    float axis1y = (particles.coords[45] - particles.coords[5]) * invHeight;
    float axis1z = (particles.coords[46] - particles.coords[6]) * invHeight;
    float axis2x = (particles.coords[34] - particles.coords[4]) * invDepth;
    float axis2y = (particles.coords[35] - particles.coords[5]) * invDepth;
    float axis2z = (particles.coords[36] - particles.coords[6]) * invDepth;

    // Local (0.25w, 0.25h, 0.25d) on an undeformed box lands a quarter of the way along each edge
    // from corner 0.
    for (int k = 0; k < state.indices.length; k++) {
      state.centres[3 * k] = state.localCentres[3 * k] * axis0x + state.localCentres[3 * k + 1] * axis1x
          + state.localCentres[3 * k + 2] * axis2x + originX;
      state.centres[3 * k + 1] = state.localCentres[3 * k] * axis0y + state.localCentres[3 * k + 1] * axis1y
          + state.localCentres[3 * k + 2] * axis2y + originY;
      state.centres[3 * k + 2] = state.localCentres[3 * k] * axis0z + state.localCentres[3 * k + 1] * axis1z
          + state.localCentres[3 * k + 2] * axis2z + originZ;
    }

    if (next != null) {
      next.run();
    }
  }

}
