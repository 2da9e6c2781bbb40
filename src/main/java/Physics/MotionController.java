package Physics;

import TelviNex.Camera;
import TelviNex.Matrix;
import TelviNex.Node;
import ZenmeLix.SplinePath;
import javax.microedition.lcdui.Display;

/**
 * Drives a BoxBody rig along a SplinePath, turning speed and side offset into a push on particles,
 * and snaps the rig back onto the track after staying low or inverted for 2500 ms.
 */
public class MotionController {

  private Node node;
  private Node[] wheels;
  private BoxBody rig;
  private Matrix matrix;
  private float dirX, dirY, dirZ, speed, sideOffset;
  private int gear;
  public static float maxSpeed = 0.5f, friction = 0.3f, acceleration = 0.004f, groundFriction = 0.1f;
  private static final float[] gearRatios = {-3, 0, 3, 2, 1.5f, 1.2f, 1};
  private static float vibrateThreshold = 0.2f, wallDamping = 0.1f;
  private int steering;
  private static int maxSteering = 512;
  public static Display display;
  public static boolean vibrateEnabled, manualGearbox, autoAccelerate, coasting;
  SplinePath track;
  int trackIndex = 0;
  boolean frontFacing = true;
  private static boolean stopped;
  private long respawnTimer = 2500;

  public MotionController(float width, float height, float depth, float originX, float originY, float originZ, Node node, Node[] wheels) {
    this.node = node;
    this.wheels = wheels;
    // Wheels 2 and 3 are later turned by decaySteering, so the array needs at least four
    // entries.
    this.wheels[2].setRotationOrder((short) 3);
    this.wheels[3].setRotationOrder((short) 3);
    this.rig = new BoxBody(width, height, depth, originX, originY, originZ, groundFriction, wallDamping);
    this.sideOffset = 0;
    this.speed = 0;
    this.dirX = dirY = dirZ = 0;
    this.rig.particles.setActive(true);
    this.matrix = new Matrix();
    // The gear starts at 2, the ceiling shiftUp allows without the manual gearbox.
    this.gear = 2;
    this.stopped = false;
    this.coasting = false;
  }

  public void reset() {

  }

  public void attach(Visitor v) {
    rig.register(v);
  }

  /**
   * In the manual gearbox branch speed only grows while below maxSpeed divided by the ratio for the
   * gear, so higher gears cap lower; with maxSpeed 0.5 and gear 3 (ratio 2) the cap is 0.25. Gear 0
   * has a negative ratio, so speed falls toward maxSpeed/-3 and is clamped at or below zero.
   * deltaTime is not used.
   */
  public void accelerate(long deltaTime) {
    if (this.stopped) {
      return;
    }
    if (!manualGearbox) {
      if (autoAccelerate) {
        if (gear == 1) {
          return;
        }
        if (gear == 2) {
          if (speed < maxSpeed) {
            speed += 2 * acceleration;
          }
          if (speed < 0) {
            speed = 0;
          }
        }
        else {
          if (speed > -0.25f * maxSpeed) {
            speed -= acceleration * 0.5f;
          }
        }
      }
      else {
        if (speed < maxSpeed) {
          speed += 2 * acceleration;
        }
        if (speed < 0) {
          speed = 0;
        }
      }
    }
    else {
      if (gear == 1) {
        return;
      }
      if (gear == 0) {
        // gearRatios[0] is -3, so the bound and step are negative here.
        if (speed > maxSpeed / gearRatios[gear]) {
          speed += 2 * acceleration * gearRatios[gear];
        }
        if (speed > 0) {
          speed = 0;
        }
      }
      else {
        if (speed < maxSpeed / gearRatios[gear]) {
          speed += 2 * acceleration * gearRatios[gear];
        }
        if (speed < 0) {
          speed = 0;
        }
      }
    }
  }

  public void brake(long deltaTime) {
    if (speed > -0.25f * maxSpeed) {
      speed -= acceleration * 0.5f;
    }
  }

  public void steerRight(long deltaTime) {
    // Steering strength grows as speed falls: with maxSpeed 0.5 and speed 0, sideOffset is 0.85.
    sideOffset = maxSpeed - speed + 0.35f;
    // Steering moves in steps of 40 and stops changing once it reaches maxSteering or more; a
    // negative steering is lifted straight to 0.
    if (steering < maxSteering) {
      steering += 40;
    }
    if (steering < 0) {
      steering = 0;
    }
  }

  public void steerLeft(long deltaTime) {
    sideOffset = -maxSpeed + speed - 0.35f;
    if (steering > -maxSteering) {
      steering -= 40;
    }
    if (steering > 0) {
      steering = 0;
    }
  }

  public int getSteering() {
    return this.steering;
  }

  public int getSpeed() {
    // Speed is scaled by 500 to engine units, the same factor spinWheels uses.
    return (int) (speed * 500);
  }

  public void spinWheels(float speed) {
    for (int count = 0; count < wheels.length; count++) {
      wheels[count].rotate( (int) (speed * 500), 0, 0);
    }
  }

  public void decaySteering(long deltaTime, int target) {
    wheels[2].setRotation(wheels[2].getTransform().getAngles().x, target, wheels[2].getTransform().getAngles().z);
    wheels[3].setRotation(wheels[3].getTransform().getAngles().x, target, wheels[3].getTransform().getAngles().z);
    wheels[2].translate(0, 0, 0);
    wheels[3].translate(0, 0, 0);
    // Offset shrinks by a tenth per call; the float product truncates back to int, so small values
    // like 9 drop to 8 and then settle at zero.
    steering *= 0.9f;
  }

  public void updateNode(long deltaTime) {
    node.translate(0, 0, 0);
    node.update(true);
  }

  /**
   * Order matters: the node is synced from the rig before the push is applied, so the push shows
   * on the next frame.
   */
  public void step(long deltaTime) {
    node.getTransform().copyFrom(rig.fillTransform(node.getTransform()));
    node.translate(0, 0, 0);
    node.update(true);
    decaySteering(deltaTime, steering);
    spinWheels(speed);
    if (autoAccelerate) {
      accelerate(50);
    }
    // Direction blends the forward edge (particle 3 minus particle 0) with the side edge (particle
    // 1 minus particle 0) by sideOffset; each particle's position starts at index count+4, with
    // count = 10 per particle.
    dirX = (rig.particles.coords[34] - rig.particles.coords[4]) * (1 - Math.abs(sideOffset))
        + (rig.particles.coords[14] - rig.particles.coords[4]) * sideOffset;
    dirY = (rig.particles.coords[35] - rig.particles.coords[5]) * (1 - Math.abs(sideOffset))
        + (rig.particles.coords[15] - rig.particles.coords[5]) * sideOffset;
    dirZ = (rig.particles.coords[36] - rig.particles.coords[6]) * (1 - Math.abs(sideOffset))
        + (rig.particles.coords[16] - rig.particles.coords[6]) * sideOffset;
    //scale reduction--------------------------------------------
    float scale = speed / (float) Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
    dirX *= scale;
    dirY *= scale;
    dirZ *= scale;
    // Only particles whose flag was set by a ground contact are pushed.
    if (rig.particles.grounded[2]) {
      rig.particles.coords[24] += deltaTime * dirX;
      rig.particles.coords[25] += deltaTime * dirY;
      rig.particles.coords[26] += deltaTime * dirZ;
    }
      if (rig.particles.grounded[3]) {
        rig.particles.coords[34] += deltaTime * dirX;
        rig.particles.coords[35] += deltaTime * dirY;
        rig.particles.coords[36] += deltaTime * dirZ;
      }

      if (speed > 0) {
      speed -= acceleration;
    }
    if (speed < 0) {
      speed += acceleration * 0.25f;
    }
    // Steering applies for one step only and must be set again each frame.
    sideOffset = 0;
     if(track!=null){
       if(trackIndex<track.getPointCount()){
        float toTargetX=track.getCoord(trackIndex,0)-rig.particles.coords[4];
        float toTargetY=track.getCoord(trackIndex,1)-rig.particles.coords[5];
        float toTargetZ=track.getCoord(trackIndex,2)-rig.particles.coords[6];
        float headingX=rig.particles.coords[34]-rig.particles.coords[4];
        float headingY=rig.particles.coords[35]-rig.particles.coords[5];
        float headingZ=rig.particles.coords[36]-rig.particles.coords[6];
        float targetInvLength=1/(float)Math.sqrt(toTargetX*toTargetX+toTargetY*toTargetY+toTargetZ*toTargetZ);
        float headingInvLength=1/(float)Math.sqrt(headingX*headingX+headingY*headingY+headingZ*headingZ);
        // facing away when the heading and the direction to the next point differ by more than 120 degrees
        if((toTargetX*targetInvLength)*(headingX*headingInvLength)+(toTargetY*targetInvLength)*(headingY*headingInvLength)+(toTargetZ*targetInvLength)*(headingZ*headingInvLength)<-0.5f){
          frontFacing=false;
        } else{
          frontFacing=true;
        }
        // The waypoint counts as reached when the rig is within 1000 units on every axis; the
        // index wraps to 0 after the last point.
        if(Math.abs( (int)rig.particles.coords[4]-track.getCoord(trackIndex,0))<1000&&
          Math.abs( (int)rig.particles.coords[5]-track.getCoord(trackIndex,1))<1000&&
          Math.abs( (int)rig.particles.coords[6]-track.getCoord(trackIndex,2))<1000 ){
          trackIndex++;
          if(trackIndex==track.getPointCount()){
            trackIndex=0;
           }
       }
      }
     }
    // collided is set by wall constraints or another car on contact; a hit halves speed's excess
    // over vibrateThreshold.
    if (rig.particles.collided) {
      if (vibrateEnabled) {
        display.vibrate(100);
      }
      if (speed > vibrateThreshold) {
        speed -= (speed-vibrateThreshold)*0.5f;
      }
    }
    // after 2500 ms in this state the rig is put back onto the current track segment
    if (rig.particles.coords[45] < rig.particles.coords[5] + 20 || rig.isInverted()) {
      respawnTimer -= deltaTime;
      if (respawnTimer < 0) {
        // This code requires track to be set.
        int i = trackIndex - 1;
        if (i < 0) {
          i = track.getPointCount() - 1;
        }
        float sx = track.getCoord(i, 0);
        float sy = track.getCoord(i, 1);
        float sz = track.getCoord(i, 2);
        float ex = track.getCoord(trackIndex, 0);
        float ey = track.getCoord(trackIndex, 1);
        float ez = track.getCoord(trackIndex, 2);
        float dx = ex - sx;
        float dy = ey - sy;
        float dz = ez - sz;
        // The segment direction is normalised to 4096, the fixed-point unit used in the matrix.
        float axisScale = 4096.0f / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx *= axisScale;
        dy *= axisScale;
        dz *= axisScale;
        // Builds a pose facing along the segment from the previous point, raised 50 units above
        // it.
        matrix.setMatrix( (int) dz, 0, (int) dx, (int) sx, 0, -4096, - (int) dy, - ( (int) sy + 50), (int) dx, 0, - (int) dz, - (int) sz);
        this.rig.applyPose(matrix);
        node.getTransform().copyFrom(rig.fillTransform(node.getTransform()));
        node.translate(0, 0, 0);
        node.update(true);
      }
     } else{
       // The countdown restarts whenever the rig is upright again.
       respawnTimer = 2500;
     }
  }

  public float[] transform(float[] axes) {
    return this.rig.computeAxes(axes);
  }

  public Camera getBounds() {
    return this.rig.halfExtents();
  }

  public void applyTransform(int x, int y, int z, int rot) {
    Matrix m = new Matrix();
    m.reset();
    m.addAngles(0, rot, 0);
    m.translate(x, y, z);
    this.rig.applyPose(m);
    this.node.getTransform().copyFrom(rig.fillTransform(this.node.getTransform()));
    this.node.translate(0, 0, 0);
  }

  public void applyTransformPivot(int x, int y, int z, int aX, int aY) {
    Matrix m = new Matrix();
    m.reset();
    m.addAngles(aX, aY, 0);
    m.translate(x, y, z);
    this.rig.applyPose(m);
    this.node.getTransform().copyFrom(rig.fillTransform(this.node.getTransform()));
    this.node.translate(0, 0, 0);
  }

  public void setTrack(SplinePath track) {
    this.track = track;
    this.trackIndex = 0;
  }

  public boolean isFrontFacing() {
    return this.frontFacing;
  }

  /**
   * The manual gearbox allows gears up to 6, the last gearRatios index; otherwise up to 2.
   */
  public void shiftUp() {
    if (manualGearbox) {
      if (gear < 6) {
        gear++;
      }
    }
    else {
      if (gear < 2) {
        gear++;
      }
    }
  }

  public void shiftDown() {
    if (gear > 0) {
      gear--;
    }
  }

  /**
   * Returns the highest i-1 whose threshold maxSpeed/gearRatios[i] minus 0.05 speed exceeds;
   * checking from index 6 down means the smallest threshold is tried first.
   */
  public int getGear() {
    if (!manualGearbox) {
      if (this.speed == 0) {
        return 0;
      }
      if (this.speed < 0) {
        return -1;
      }
      for (int i = 6; i > 1; i--) {
        if (this.speed > maxSpeed / this.gearRatios[i] - 0.05f) {
          return i - 1;
        }
      }
      return 0;
    }
    else {
      return gear - 1;
    }
  }

  /**
   * Progress is speed as a fraction of the threshold for the next gear (the top gear's own, and
   * with the manual gearbox the gear's cap), clamped to 0..1.
   */
  public float getProgress() {
    if (getGear() > 0) {
      return Math.min(1, Math.max(0, speed / (maxSpeed / gearRatios[manualGearbox ? getGear() + 1 : Math.min(getGear() + 2, 6)])));
    }
    else {
      return 0;
    }
  }

  public int getTrackIndex() {
    return this.trackIndex;
  }

  /**
   * Uses the larger of the x and z gaps to the current waypoint, ignoring height.
   */
  public int getDistance() {
    return Math.max(Math.abs( (int) rig.particles.coords[4] - (int) track.getCoord(trackIndex, 0)),
                    Math.abs( (int) rig.particles.coords[6] - (int) track.getCoord(trackIndex, 2)));
  }
  
  public void stop()
  {
      this.stopped=true;
  }

}
