/*
 * Simulates a deformable box as nine particles in one flat float array, ten slots per particle,
 * held in shape by one distance constraint over 36 particle pairs, and wraps eight collision
 * spheres in a PhysicsState. The eight corners define the box frame: corner 0 is the origin, and
 * the edges to corners 1, 4 and 3 are the X, Y and Z axes, read from current-position slots 4-6 by
 * isInverted, fillTransform, computeAxes and run. applyPose works the other way and places every
 * particle by a fixed-point transform of its rest position in slots 1-3. run rebuilds the sphere
 * centres from the frame, and apply pushes corner particles apart where spheres of two bodies
 * overlap, so apply sees the centres from the latest run.
 */
package Physics;

import TelviNex.Camera;
import TelviNex.Matrix;

// box body made of 9 particles bound by distance constraints
public class BoxBody extends Effect {
  /**
   * Has one slot, filled at the end of the constructor with the DistanceConstraint; the array goes
   * to ParticleState before that slot is filled.
   */
  private Steppable[] springs;
  private float sizeX;
  private float sizeY;
  private float sizeZ;
  /**
   * 4096 divided by the box size on each axis, so an unstretched edge maps to 4096, which is 1.0
   * in 12-bit fixed point; a width of 4 gives 1024.
   */
  private float scaleX;
  private float scaleY;
  private float scaleZ;
  /**
   * Float counterparts of the scale fields: an unstretched edge times one of these gives exactly
   * 1.
   */
  private float invSizeX;
  private float invSizeY;
  private float invSizeZ;
  /**
   * Read here only by the constructor, so a change affects boxes built afterwards and not existing
   * ones.
   */
  public static float defaultMass = 0.5f;
  /**
   * Twelve ints filled by Matrix.toIntArray in applyPose, read there as a 3x4 transform in 12-bit
   * fixed point.
   */
  private int[] pose;

  public BoxBody(
    float width,
    float height,
    float depth,
    float originX,
    float originY,
    float originZ,
    float friction,
    float damping) {
    pose = new int[12];
    sizeX = width;
    sizeY = height;
    sizeZ = depth;
    scaleX = (1.0f / width) * 0x1000;
    scaleY = (1.0f / height) * 0x1000;
    scaleZ = (1.0f / depth) * 0x1000;
    invSizeX = 1.0f / width;
    invSizeY = 1.0f / height;
    invSizeZ = 1.0f / depth;
    // 8 corners plus one extra particle, 10 floats each
    float[] particleData = new float[9 * 10];
    // first value of particles 0-3
    particleData[10 * 0] =
      particleData[10 * 1] =
        particleData[10 * 2] =
          particleData[10 * 3] =
            defaultMass;
    // first value of particles 4-8
    particleData[10 * 4] =
      particleData[10 * 5] =
        particleData[10 * 6] =
          particleData[10 * 7] =
            particleData[10 * 8] = 1.0f;
    // assign positions of vertices
    particleData[10 * 0 + 1] = -width * 0.5f + originX;
    // Corners 0-3 form the face at -height/2 and corners 4-7 the face at +height/2; within each
    // face the order runs -x-z, +x-z, +x+z, -x+z, so corner 4 sits straight above corner 0.
    particleData[10 * 1 + 1] = width * 0.5f + originX;
    particleData[10 * 2 + 1] = width * 0.5f + originX;
    particleData[10 * 3 + 1] = -width * 0.5f + originX;
    particleData[10 * 4 + 1] = -width * 0.5f + originX;
    particleData[10 * 5 + 1] = width * 0.5f + originX;
    particleData[10 * 6 + 1] = width * 0.5f + originX;
    particleData[10 * 7 + 1] = -width * 0.5f + originX;
    // The extra particle is centred in x, 0.4 of the height below the origin and 0.7 of the depth
    // forward, which puts it outside the box in z: for depth 2 it is at originZ + 1.4, against a
    // face at originZ + 1.
    particleData[10 * 8 + 1] = originX;
    particleData[10 * 0 + 2] = -height * 0.5f + originY;
    particleData[10 * 1 + 2] = -height * 0.5f + originY;
    particleData[10 * 2 + 2] = -height * 0.5f + originY;
    particleData[10 * 3 + 2] = -height * 0.5f + originY;
    particleData[10 * 4 + 2] = height * 0.5f + originY;
    particleData[10 * 5 + 2] = height * 0.5f + originY;
    particleData[10 * 6 + 2] = height * 0.5f + originY;
    particleData[10 * 7 + 2] = height * 0.5f + originY;
    particleData[10 * 8 + 2] = -height * 0.4f + originY;
    particleData[10 * 0 + 3] = -depth * 0.5f + originZ;
    particleData[10 * 1 + 3] = -depth * 0.5f + originZ;
    particleData[10 * 2 + 3] = depth * 0.5f + originZ;
    particleData[10 * 3 + 3] = depth * 0.5f + originZ;
    particleData[10 * 4 + 3] = -depth * 0.5f + originZ;
    particleData[10 * 5 + 3] = -depth * 0.5f + originZ;
    particleData[10 * 6 + 3] = depth * 0.5f + originZ;
    particleData[10 * 7 + 3] = depth * 0.5f + originZ;
    particleData[10 * 8 + 3] = depth * 0.7f + originZ;
    // The array is created empty so ParticleState can take it now; the constraint needs the
    // finished particles object, so it is stored later.
    springs = new Steppable[1];
    particles =
      new ParticleState(particleData, friction, damping, springs);
    // create links between particles
    int[] edgeIndices = new int[72];
    // edges among particles 0-3
    edgeIndices[0] = 0;
    // Values are particle offsets (particle index times 10), read in pairs, so 0 and 10 join
    // corners 0 and 1.
    edgeIndices[1] = 10;
    edgeIndices[2] = 10;
    edgeIndices[3] = 20;
    edgeIndices[4] = 20;
    edgeIndices[5] = 30;
    edgeIndices[6] = 30;
    edgeIndices[7] = 0;
    // edges among particles 4-7
    edgeIndices[8] = 40;
    edgeIndices[9] = 50;
    edgeIndices[10] = 50;
    edgeIndices[11] = 60;
    edgeIndices[12] = 60;
    edgeIndices[13] = 70;
    edgeIndices[14] = 70;
    edgeIndices[15] = 40;
    // edges linking the two faces
    edgeIndices[16] = 0;
    edgeIndices[17] = 40;
    edgeIndices[18] = 10;
    edgeIndices[19] = 50;
    edgeIndices[20] = 20;
    edgeIndices[21] = 60;
    edgeIndices[22] = 30;
    edgeIndices[23] = 70;
    // diagonals
    edgeIndices[24] = 0;
    // Indices 24-47 hold the twelve face diagonals, two per face, and indices 48-55 hold the four
    // body diagonals from each corner to the opposite one, such as 0 to 60, so those lengths are
    // held as well as the twelve edges.
    edgeIndices[25] = 20;
    edgeIndices[26] = 10;
    edgeIndices[27] = 30;
    edgeIndices[28] = 40;
    edgeIndices[29] = 60;
    edgeIndices[30] = 50;
    edgeIndices[31] = 70;
    edgeIndices[32] = 0;
    edgeIndices[33] = 50;
    edgeIndices[34] = 10;
    edgeIndices[35] = 40;
    edgeIndices[36] = 20;
    edgeIndices[37] = 70;
    edgeIndices[38] = 30;
    edgeIndices[39] = 60;
    edgeIndices[40] = 0;
    edgeIndices[41] = 70;
    edgeIndices[42] = 30;
    edgeIndices[43] = 40;
    edgeIndices[44] = 20;
    edgeIndices[45] = 50;
    edgeIndices[46] = 10;
    edgeIndices[47] = 60;
    edgeIndices[48] = 0;
    edgeIndices[49] = 60;
    edgeIndices[50] = 10;
    edgeIndices[51] = 70;
    edgeIndices[52] = 20;
    edgeIndices[53] = 40;
    edgeIndices[54] = 30;
    edgeIndices[55] = 50;
    // links to the extra particle
    edgeIndices[56] = 20;
    // All eight corners link to offset 80, tying the extra particle to the box.
    edgeIndices[57] = 80;
    edgeIndices[58] = 30;
    edgeIndices[59] = 80;
    edgeIndices[60] = 60;
    edgeIndices[61] = 80;
    edgeIndices[62] = 70;
    edgeIndices[63] = 80;
    edgeIndices[64] = 0;
    edgeIndices[65] = 80;
    edgeIndices[66] = 10;
    edgeIndices[67] = 80;
    edgeIndices[68] = 40;
    edgeIndices[69] = 80;
    edgeIndices[70] = 50;
    edgeIndices[71] = 80;
    // Built only now, because it needs particles, and stored in the slot reserved above.
    springs[0] = new DistanceConstraint(particles, edgeIndices);
    // The squared radius depends on the mean edge length, squared: for a 3x3x3 box, (9/6)^2 = 2.25.
    float[] radiiSquared = new float[8];
    float radiusSquared =
      ((width + height + depth) / 6.0f) *
      ((width + height + depth) / 6.0f);
    radiiSquared[7] =
      radiusSquared;
    radiiSquared[6] = radiusSquared;
    radiiSquared[5] = radiusSquared;
    radiiSquared[4] = radiusSquared;
    radiiSquared[3] = radiusSquared;
    radiiSquared[2] = radiusSquared;
    radiiSquared[1] = radiusSquared;
    radiiSquared[0] = radiusSquared;
    // Eight triples of local offsets, one per sphere, each measured from corner 0 in units of
    // width, height and depth.
    float[] offsets = new float[24];
    // Each triple lies a quarter or three quarters along every axis, so the spheres fill the box's
    // eight octants in corner order; triple 1 is (0.75w, 0.25h, 0.25d), next to corner 1 at
    // +x-y-z.
    offsets[0] = width * 0.25f;
    offsets[1] = height * 0.25f;
    offsets[2] = depth * 0.25f;
    offsets[3] = width * 0.75f;
    offsets[4] = height * 0.25f;
    offsets[5] = depth * 0.25f;
    offsets[6] = width * 0.75f;
    offsets[7] = height * 0.25f;
    offsets[8] = depth * 0.75f;
    offsets[9] = width * 0.25f;
    offsets[10] = height * 0.25f;
    offsets[11] = depth * 0.75f;
    offsets[12] = width * 0.25f;
    offsets[13] = height * 0.75f;
    offsets[14] = depth * 0.25f;
    offsets[15] = width * 0.75f;
    offsets[16] = height * 0.75f;
    offsets[17] = depth * 0.25f;
    offsets[18] = width * 0.75f;
    offsets[19] = height * 0.75f;
    offsets[20] = depth * 0.75f;
    offsets[21] = width * 0.25f;
    offsets[22] = height * 0.75f;
    offsets[23] = depth * 0.75f;
    int[] particleIndices = new int[8];
    // Each value is the offset of corner k's slot 4, the start of its current position; apply
    // moves slots 4-6 of that corner when sphere k overlaps.
    particleIndices[0] = 0 * 10 + 4;
    particleIndices[1] = 1 * 10 + 4;
    particleIndices[2] = 2 * 10 + 4;
    particleIndices[3] = 3 * 10 + 4;
    particleIndices[4] = 4 * 10 + 4;
    particleIndices[5] = 5 * 10 + 4;
    particleIndices[6] = 6 * 10 + 4;
    particleIndices[7] = 7 * 10 + 4;
    state =
      new PhysicsState(particles, radiiSquared, offsets, particleIndices);
  }

  /**
   * Returns true when the triple product of the three box edges is negative, which means the frame
   * has flipped handedness, for example after corner 1 crosses the plane spanned by the Y and Z
   * edges.
   */
  public boolean isInverted() {
    // box axes from corner 0 to corners 1, 4 and 3, scaled to 12-bit fixed point
    int u0 =
      (int) (
      (particles.coords[10 * 1 + 4] - particles.coords[10 * 0 + 4]) *
      scaleX
    );
    int u1 =
      (int) (
      (particles.coords[10 * 1 + 5] - particles.coords[10 * 0 + 5]) *
      scaleX
    );
    int u2 =
      (int) (
      (particles.coords[10 * 1 + 6] - particles.coords[10 * 0 + 6]) *
      scaleX
    );
    int v0 =
      (int) (
      (particles.coords[10 * 4 + 4] - particles.coords[10 * 0 + 4]) *
      scaleY
    );
    int v1 =
      (int) (
      (particles.coords[10 * 4 + 5] - particles.coords[10 * 0 + 5]) *
      scaleY
    );
    int v2 =
      (int) (
      (particles.coords[10 * 4 + 6] - particles.coords[10 * 0 + 6]) *
      scaleY
    );
    // For an undeformed box u, v and w are (4096,0,0), (0,4096,0) and (0,0,4096); then v1*w2 >> 12
    // is 4096 and the sum is 4096*4096 = 16777216, which is positive, so the result is false.
    int w0 =
      (int) (
      (particles.coords[10 * 3 + 4] - particles.coords[10 * 0 + 4]) *
      scaleZ
    );
    int w1 =
      (int) (
      (particles.coords[10 * 3 + 5] - particles.coords[10 * 0 + 5]) *
      scaleZ
    );
    int w2 =
      (int) (
      (particles.coords[10 * 3 + 6] - particles.coords[10 * 0 + 6]) *
      scaleZ
    );
    // triple product u . (v x w), 12-bit precision
    if (
      u0 * ((v1 * w2 >> 12) - (v2 * w1 >> 12)) +
      u1 * ((v2 * w0 >> 12) - (v0 * w2 >> 12)) +
      u2 * ((v0 * w1 >> 12) - (v1 * w0 >> 12)) <
      0
    )
    return true;
    return false;
  }

  /**
   * One call enrols the box twice with the same visitor: its particles as a body and itself as an
   * effect.
   */
  public void register(Visitor visitor) {
    visitor.addBody(particles);
    visitor.addEffect(this);
  }

  /**
   * Writes twelve fixed-point values: the first four are the x components of the X, Y and Z edges,
   * scaled so an unstretched edge gives 4096, followed by corner 0's x; the next four hold y and
   * the last four z, all negated. Translations are truncated coordinates and are not scaled, so a
   * corner 0 at y = 2.7 yields -2.
   */
  public Matrix fillTransform(Matrix matrix) {
    matrix.reset();
    matrix.setMatrix(
      (int) (
      (particles.coords[10 * 1 + 4] - particles.coords[10 * 0 + 4]) *
      scaleX
    ),
      (int) (
      (particles.coords[10 * 4 + 4] - particles.coords[10 * 0 + 4]) *
      scaleY
    ),
      (int) (
      (particles.coords[10 * 3 + 4] - particles.coords[10 * 0 + 4]) *
      scaleZ
    ),
      (int) particles.coords[10 * 0 + 4],
      -(int) (
      (particles.coords[10 * 1 + 5] - particles.coords[10 * 0 + 5]) *
      scaleX
    ),
      -(int) (
      (particles.coords[10 * 4 + 5] - particles.coords[10 * 0 + 5]) *
      scaleY
    ),
      -(int) (
      (particles.coords[10 * 3 + 5] - particles.coords[10 * 0 + 5]) *
      scaleZ
    ),
      -(int) particles.coords[10 * 0 + 5],
      -(int) (
      (particles.coords[10 * 1 + 6] - particles.coords[10 * 0 + 6]) *
      scaleX
    ),
      -(int) (
      (particles.coords[10 * 4 + 6] - particles.coords[10 * 0 + 6]) *
      scaleY
    ),
      -(int) (
      (particles.coords[10 * 3 + 6] - particles.coords[10 * 0 + 6]) *
      scaleZ
    ),
      -(int) particles.coords[10 * 0 + 6]
    );
    return matrix;
  }

  /**
   * This is the float form of fillTransform without the sign flips: nine normalized axis
   * components, then corner 0 in slots 9-11. The caller's array needs at least 12 slots.
   */
  public float[] computeAxes(float[] axes) {
    // On an undeformed, unrotated box corner 1 lies exactly width along x from corner 0, so
    // axes[0] is 1 and axes[1] and axes[2] are 0; rotation or stretch shows directly in these nine
    // values.
    axes[0] =
      (particles.coords[10 * 1 + 4] - particles.coords[10 * 0 + 4]) *
      invSizeX;
    axes[1] =
      (particles.coords[10 * 1 + 5] - particles.coords[10 * 0 + 5]) *
      invSizeX;
    axes[2] =
      (particles.coords[10 * 1 + 6] - particles.coords[10 * 0 + 6]) *
      invSizeX;
    axes[3] =
      (particles.coords[10 * 4 + 4] - particles.coords[10 * 0 + 4]) *
      invSizeY;
    axes[4] =
      (particles.coords[10 * 4 + 5] - particles.coords[10 * 0 + 5]) *
      invSizeY;
    axes[5] =
      (particles.coords[10 * 4 + 6] - particles.coords[10 * 0 + 6]) *
      invSizeY;
    axes[6] =
      (particles.coords[10 * 3 + 4] - particles.coords[10 * 0 + 4]) *
      invSizeZ;
    axes[7] =
      (particles.coords[10 * 3 + 5] - particles.coords[10 * 0 + 5]) *
      invSizeZ;
    axes[8] =
      (particles.coords[10 * 3 + 6] - particles.coords[10 * 0 + 6]) *
      invSizeZ;
    // Corner 0 is copied as a float, without the int truncation that fillTransform applies.
    axes[9] = particles.coords[10 * 0 + 4];
    axes[10] = particles.coords[10 * 0 + 5];
    axes[11] = particles.coords[10 * 0 + 6];
    return axes;
  }

  /**
   * Places the particles from their rest positions in slots 1-3 and writes each result to both the
   * current slots 4-6 and the previous slots 7-9, so no motion from before the call carries over.
   */
  public void applyPose(Matrix matrix) {
    pose = matrix.toIntArray(pose);
    // The Y and Z rows are negated here and their translations subtracted below, which mirrors the
    // negation in fillTransform.
    float m00 = pose[0] * 0.00024414062f; // 1 / 4096
    // The matrix is read as rows of four: pose[0..3] give the new x, pose[4..7] y and pose[8..11]
    // z; pose[0] = 2048 gives m00 = 0.5.
    float m10 = -(float) pose[4] * 0.00024414062f;
    float m20 = -(float) pose[8] * 0.00024414062f;
    float m01 = pose[1] * 0.00024414062f;
    float m11 = -(float) pose[5] * 0.00024414062f;
    float m21 = -(float) pose[9] * 0.00024414062f;
    float m02 = pose[2] * 0.00024414062f;
    float m12 = -(float) pose[6] * 0.00024414062f;
    float m22 = -(float) pose[10] * 0.00024414062f;
    // Stepping by 10 over the whole array covers all nine particles, the extra one included.
    for (int i = 0; i < particles.coords.length; i += 10) {
      // calculate next vertex location
      particles.coords[i + 7] = particles.coords[i + 4] =
        (m00 * particles.coords[i + 1] +
          m01 * particles.coords[i + 2] +
          m02 * particles.coords[i + 3]) +
        pose[3];
      // The y and z translations are subtracted, which undoes fillTransform's negation: pose[7] =
      // -5 shifts y by +5.
      particles.coords[i + 8] = particles.coords[i + 5] =
        (m10 * particles.coords[i + 1] +
          m11 * particles.coords[i + 2] +
          m12 * particles.coords[i + 3]) -
        pose[7];
      particles.coords[i + 9] = particles.coords[i + 6] =
        (m20 * particles.coords[i + 1] +
          m21 * particles.coords[i + 2] +
          m22 * particles.coords[i + 3]) -
        pose[11];
    }
  }

  /**
   * Each half size is truncated toward zero by the int cast, so a width of 3 gives 1, not 1.5.
   */
  public Camera halfExtents() {
    return new Camera(
      (int) (sizeX * 0.5f),
      (int) (sizeY * 0.5f),
      (int) (sizeZ * 0.5f)
    );
  }

  /**
   * For every sphere in other, only the first overlapping sphere in this body gets a response. The
   * test compares squared distance with the squared radii, and both bodies are
   * pushed apart by half of the overlap.
   */
  public void apply(PhysicsState other) {
    // i walks the other body's spheres and k walks this body's.
    for (int i = 0; i < other.indices.length; ++i) {
      for (int k = 0; k < state.indices.length; ++k) {
        float dx = other.centres[3 * i] - state.centres[3 * k];
        float dy =
          other.centres[3 * i + 1] - state.centres[3 * k + 1];
        float dz =
          other.centres[3 * i + 2] - state.centres[3 * k + 2];
        // calculate magnitude squared of distance and penetration distance
        float squaredLength = dx * dx + dy * dy + dz * dz;
        // Example: with both squared radii at 2.25 and centres 2 apart, overlap = 4 - 4.5 = -0.5,
        // so the spheres count as intersecting.
        float overlap = squaredLength - other.radiiSquared[i] - state.radiiSquared[k];
        // test if particles intersect
        if (overlap < 0) {
          // apply reverse position change required to clear intersection
          float s = (1.0f / squaredLength) * overlap * 0.5f;
          dx *= s;
          dy *= s;
          dz *= s;
          // The push lands on the particle each sphere is tied to through indices, not on the
          // centre; the centres stay as they are until the next run.
          other.particles.coords[other.indices[i]] -= dx;
          other.particles.coords[other.indices[i] + 1] -= dy;
          other.particles.coords[other.indices[i] + 2] -= dz;
          state.particles.coords[state.indices[k]] += dx;
          state.particles.coords[state.indices[k] + 1] += dy;
          state.particles.coords[state.indices[k] + 2] += dz;
          state.particles.collided = true;
          other.particles.collided = true;
          // Only the first overlapping sphere of this body answers for sphere i.
          break;
        }
      }
    }
  }

  /**
   * Rebuilds each sphere's world centre from its local offset, using the box frame spanned by
   * corner 0, and then passes control to the next effect in the chain.
   */
  public void run() {
    // Corner 0's current position is the frame origin.
    float ox = particles.coords[10 * 0 + 4];
    float oy = particles.coords[10 * 0 + 5];
    float oz = particles.coords[10 * 0 + 6];
    // a, b and c are the X, Y and Z edges divided by their sizes; they are unit axes while the box
    // keeps its shape, and stretching lengthens them, which spreads the spheres.
    float ax =
      (particles.coords[10 * 1 + 4] - particles.coords[10 * 0 + 4]) *
      invSizeX;
    float ay =
      (particles.coords[10 * 1 + 5] - particles.coords[10 * 0 + 5]) *
      invSizeX;
    float az =
      (particles.coords[10 * 1 + 6] - particles.coords[10 * 0 + 6]) *
      invSizeX;
    float bx =
      (particles.coords[10 * 4 + 4] - particles.coords[10 * 0 + 4]) *
      invSizeY;
    float by =
      (particles.coords[10 * 4 + 5] - particles.coords[10 * 0 + 5]) *
      invSizeY;
    float bz =
      (particles.coords[10 * 4 + 6] - particles.coords[10 * 0 + 6]) *
      invSizeY;
    float cx =
      (particles.coords[10 * 3 + 4] - particles.coords[10 * 0 + 4]) *
      invSizeZ;
    float cy =
      (particles.coords[10 * 3 + 5] - particles.coords[10 * 0 + 5]) *
      invSizeZ;
    float cz =
      (particles.coords[10 * 3 + 6] - particles.coords[10 * 0 + 6]) *
      invSizeZ;
    for (int k = 0; k < state.indices.length; ++k) {
      // With an unrotated, unstretched box a, b and c are (1,0,0), (0,1,0) and (0,0,1), so the
      // local offset (0.25w, 0.25h, 0.25d) lands exactly that far from corner 0.
      state.centres[3 * k] =
        state.localCentres[3 * k] * ax +
        state.localCentres[3 * k + 1] * bx +
        state.localCentres[3 * k + 2] * cx +
        ox;
      state.centres[3 * k + 1] =
        state.localCentres[3 * k] * ay +
        state.localCentres[3 * k + 1] * by +
        state.localCentres[3 * k + 2] * cy +
        oy;
      state.centres[3 * k + 2] =
        state.localCentres[3 * k] * az +
        state.localCentres[3 * k + 1] * bz +
        state.localCentres[3 * k + 2] * cz +
        oz;
    }
    // A null next ends the chain here.
    if (next != null)
      next.run();
  }
}
