/*
 * Drives a soft-body box along a spline path and keeps a scene node matched to it. addToWorld
 * registers the body with the physics world, and spawn places it at the first path point. Each
 * update copies the body's transform to the node, then pushes grounded particles toward the
 * current target and moves the target on once it is close. The current position of particle 0
 * stands for the body's position throughout.
 */
package Physics;

import java.util.Random;
import TelviNex.Matrix;
import TelviNex.Node;
import ZenmeLix.SplinePath;

/**
 * A soft box steered along a spline path, with the car node following its transform.
 */
public class Vehicle
{
  private SoftBox body;
  private Node node;
  private Matrix pose;
  /**
   * Grows by accel each update up to maxSpeed. After stop it decays by a factor of 0.98 each
   * update, so 10 becomes 9.8 and then about 9.6.
   */
  private float speed = 0.0F;

  private static float accel = 0.5F;
  public static float maxSpeed = 26.0F;
  private SplinePath path;
  private int pathIndex;
  private float[] target;
  private float[] direction;
  Random random;
  private boolean finished;

  public Vehicle(float sizeX, float sizeY, float sizeZ, float originX, float originY, float originZ, Node carNode, SplinePath splinePath, Node[] wheels)
  {
    this.node = carNode;
    this.path = splinePath;
    this.body = new SoftBox(sizeX, sizeY, sizeZ, originX, originY, originZ, 0.2F, 0.75F);
    // Locking makes the world's colliders apply to this body.
    this.body.particles.setLocked(true);
    this.pathIndex = 0;
    this.pose = new Matrix();
    this.target = new float[3];
    this.direction = new float[3];
    this.random = new Random();
    this.finished = false;
  }

  public void addToWorld(Visitor world) {
    this.body.register(world);
  }

  public void onPlaced() {
  }

  public void onTick() {
  }

  public void spawn(int positionX, int positionZ, int angle) {
    if (this.path != null) {
      this.pathIndex = 0;
      this.pose.reset();
      this.target = this.path.getPoint(0, this.target);
      this.pose.setAngles(0, angle, 0);
      // Lifts the body 50 units above the first path point and offsets it on X and Z.
      this.pose.setTranslation((int)this.target[0] + positionX, (int)this.target[1] + 50, (int)this.target[2] + positionZ);

      this.body.applyPose(this.pose);
      this.node.getTransform().copyFrom(this.body.fillTransform(this.node.getTransform()));
      this.node.translate(0, 0, 0);
      this.node.update(true);
      onPlaced();
    }
  }

  public float[] transform(float[] axes) {
    return this.body.computeAxes(axes);
  }

  /**
   * The time argument is not used; only the node's own state is refreshed.
   */
  public void updateNode(long time) {
    this.node.translate(0, 0, 0);
    this.node.update(true);
  }

  public void update() {
    this.node.getTransform().copyFrom(this.body.fillTransform(this.node.getTransform()));
    this.node.translate(0, 0, 0);
    this.node.update(true);
    onTick();
    if (this.path != null) {
      float pulseX;
      float pulseY;
      float pulseZ;
      if (this.body.particles.isActive())
      {
        int jitter;

        if ((this.speed < maxSpeed) && (!this.finished)) {
          this.speed += accel;
        } else if (this.finished)
          this.speed *= 0.98F;
        else {
          this.speed = maxSpeed;
        }
        float dx = this.target[0] - this.body.particles.coords[4];
        float dy = this.target[1] - this.body.particles.coords[5];
        float dz = this.target[2] - this.body.particles.coords[6];
        // Scaling by speed over distance gives a push vector of length speed toward the target:
        // speed 3 and a gap of (30, 0, 40), whose length is 50, give (1.8, 0, 2.4).
        float scale = this.speed / (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
        pulseX = dx * scale;
        pulseY = dy * scale;
        pulseZ = dz * scale;
        // Slots 24 and 34 are the current positions of particles 2 and 3. They are pushed only
        // while grounded.
        if (this.body.particles.grounded[2]) {
          this.body.particles.coords[24] += pulseX;
          this.body.particles.coords[25] += pulseY;
          this.body.particles.coords[26] += pulseZ;
        }
        if (this.body.particles.grounded[3]) {
          this.body.particles.coords[34] += pulseX;
          this.body.particles.coords[35] += pulseY;
          this.body.particles.coords[36] += pulseZ;
        }

        // Once close to the target, advance along the path and add a random sideways offset.
        if ((Math.abs((int)this.body.particles.coords[4] - this.target[0]) < 1000.0F) && (Math.abs((int)this.body.particles.coords[6] - this.target[2]) < 1000.0F))
        {
          // The loop skips every following point still within 1000 on both X and Z, wrapping to
          // index 0 after the last point.
          while ((Math.abs((int)this.body.particles.coords[4] - this.target[0]) < 1000.0F) && (Math.abs((int)this.body.particles.coords[6] - this.target[2]) < 1000.0F))
          {
            this.pathIndex += 1;
            if (this.pathIndex >= this.path.getPointCount()) {
              this.pathIndex = 0;
            }
            this.target = this.path.getPoint(this.pathIndex, this.target);
          }
          this.direction = this.path.getTangent(this.pathIndex, this.direction);
          // Jitter falls between -256 and just under 256 and is applied along the path tangent at
          // the new index.
          jitter = (int)(512.0F * this.random.nextFloat() - 256.0F);
          this.target[0] += jitter * this.direction[0];
          this.target[1] += jitter * this.direction[1];
          this.target[2] += jitter * this.direction[2];
        }
      }
    }
  }

  public int getDistance() {
    // Takes the larger of the X and Z gaps between particle 0 and the target, after truncating
    // both to int.
    return Math.max(Math.abs((int)this.body.particles.coords[4] - (int)this.target[0]), Math.abs((int)this.body.particles.coords[6] - (int)this.target[2]));
  }

  public int getSegment()
  {
    return this.pathIndex;
  }

  public void stop()
  {
    this.finished = true;
  }
}
