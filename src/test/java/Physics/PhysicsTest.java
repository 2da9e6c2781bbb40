/*
 * Tests the particle physics: walls, planes and distance constraints move particles in place,
 * bodies settle in a floor world, and controllers drive, steer, shift gears, respawn and follow
 * paths. Several tests build a Visitor whose grid repeats one floor constraint, register or attach
 * bodies, call start, then advance in 50 ms steps and read positions back. A particle's floats
 * start with its weight at index 0; the tests move and read the triple at 4 to 6.
 * MotionController's manualGearbox and autoAccelerate are statics, so they are cleared after every
 * test.
 */
package Physics;

import static org.junit.Assert.*;

import TelviNex.Node;
import TelviNex.SceneGroup;
import ZenmeLix.SplinePath;
import org.junit.After;
import org.junit.Test;

public class PhysicsTest {

  /** 5x5 cells of 4096, each holding the same constraint (shifted to the cell by the grid). */
  private static SpatialGrid grid(Constraint c) {
    // The 25 null nodes and zeroed int array fill a 5x5 grid, and every cell is given the one
    // constraint list {c}.
    return new SpatialGrid(new Node[25], new int[25], new Constraint[][] {{c}}, 5, 5, 1);
  }

  private static Visitor floorWorld() {
    Visitor v = new Visitor();
    // The floor covers -2048 to 2048 in x and z at height 0.
    v.attach(grid(new FloorWall(-2048, 2048, -2048, 2048, 0)));
    return v;
  }

  /** One particle at rest at (x,y,z). */
  private static ParticleState particle(float x, float y, float z) {
    // Weight 1 followed by three equal copies of the position, so the particle has no velocity.
    return new ParticleState(new float[] {1, x, y, z, x, y, z, x, y, z}, 0.5f, 0.5f, null);
  }

  private static Node[] nodes() {
    Node[] n = new Node[4];
    for (int i = 0; i < 4; i++) n[i] = new SceneGroup();
    return n;
  }

  /** Centre of a box from the 12 floats of computeAxes (unit axes, corner 0). */
  private static float[] centre(float[] f, float w, float h, float d) {
    float[] c = new float[3];
    // Corner 0 plus half of each axis scaled by its size: with identity axes, w 100, h 50, d 200
    // and corner (4046, 5, 3996), the centre is (4096, 30, 4096).
    for (int k = 0; k < 3; k++) c[k] = f[9 + k] + (f[k] * w + f[3 + k] * h + f[6 + k] * d) * 0.5f;
    return c;
  }

  @After
  public void clearStatics() {
    // Without this, a test that leaves manualGearbox true would make later controllers cap speed
    // by gear.
    MotionController.manualGearbox = false;
    MotionController.autoAccelerate = false;
  }

  @Test
  public void boxDroppedOnFloorComesToRestAndMarksGroundContact() {
    Visitor v = floorWorld();
    BoxBody box = new BoxBody(100, 50, 200, 4096, 100, 4096, 0.1f, 0.1f);
    box.register(v);
    v.start();
    // 200 steps of 50 ms give the box ten simulated seconds to fall and stop bouncing.
    for (int i = 0; i < 200; i++) v.step(50);
    float[] p = box.particles.coords;
    for (int k = 0; k < 4; k++) {
      // Particles 0 to 3 are the bottom corners; index 10k+5 is the y of particle k, and rest is
      // judged by comparing it with index 10k+8.
      assertEquals("bottom corner " + k + " on the floor", 0, p[10 * k + 5], 2f);
      assertTrue("ground contact of " + k, box.particles.grounded[k]);
      assertEquals("at rest", p[10 * k + 8], p[10 * k + 5], 0.5f);
    }
    assertEquals("top face stays up", 50, p[45], 3f);
    assertFalse(box.particles.grounded[4]);
  }

  @Test
  public void wallsPushParticleOutToTheirSurface() {
    ParticleState p = particle(10, 0, 40);
    // At (10, 40) the nearest side is min x, 10 away, so x goes to 0; the call returns false yet
    // sets collided.
    assertFalse(new BoxConstraint(0, 100, 0, 100).constrain(p, 0));
    assertEquals(0, p.coords[4], 0f); // nearest edge is min x
    assertEquals(40, p.coords[6], 0f);
    assertTrue(p.collided);

    p = particle(30, 0, 40);
    new EdgeConstraint(0, 100, 0, 100, (short) 3).constrain(p, 0);
    assertEquals(100, p.coords[6], 0f);
    assertEquals(30, p.coords[4], 0f);

    p = particle(30, 0, 40);
    // With the flag true the particle at (30, 40), 50 from the centre, goes out along its radius
    // to 100: (30, 40) * 100 / 50 = (60, 80). With false, (300, 400) at 500 comes in to the same
    // point.
    new CircleConstraint(-500, 500, -500, 500, 100, 0, 0, true).constrain(p, 0);
    assertEquals(60, p.coords[4], 0.01f);
    assertEquals(80, p.coords[6], 0.01f);
    p = particle(300, 0, 400);
    new CircleConstraint(-500, 500, -500, 500, 100, 0, 0, false).constrain(p, 0);
    assertEquals(60, p.coords[4], 0.01f);
    assertEquals(80, p.coords[6], 0.01f);

    // Slope side 0: wall line x + z = 100; the particle goes onto it, moving x down.
    p = particle(80, 0, 50);
    // x + z is 130, 30 past the line, and the particle moves along the normal (1, 1), 15 off each
    // axis: (65, 35).
    new SlopeWall(0, 100, 0, 100, (short) 0).constrain(p, 0);
    assertEquals(65, p.coords[4], 0.01f);
    assertEquals(35, p.coords[6], 0.01f);
    // Side 2: wall line z = x, x only grows.
    p = particle(20, 0, 50);
    // z - x is 30, so each coordinate moves 15 to (35, 35); below the line, as at (50, 20),
    // nothing changes.
    new SlopeWall(0, 100, 0, 100, (short) 2).constrain(p, 0);
    assertEquals(35, p.coords[4], 0.01f);
    assertEquals(35, p.coords[6], 0.01f);
    p = particle(50, 0, 20);
    new SlopeWall(0, 100, 0, 100, (short) 2).constrain(p, 0);
    assertEquals(50, p.coords[4], 0f);

    // Plane y = z/2 through (0,0,0), (1000,0,0), (0,500,1000).
    PlaneConstraint plane = new PlaneConstraint(-500, 500, -500, 500, 0, 0, 0, 1000, 0, 0, 0, 500, 1000);
    // The height is z / 2, so z = 200 gives 100.
    assertEquals(100, plane.heightAt(100, 200, 7));
    p = particle(100, 0, 200);
    // y = 0 lies under the plane, so the call returns true and marks the particle grounded; at y =
    // 150 it returns false and leaves y alone.
    assertTrue(plane.constrain(p, 0));
    assertTrue(p.grounded[0]);
    assertTrue("no longer below the plane", p.coords[5] >= p.coords[6] * 0.5f - 0.01f);
    p = particle(100, 150, 200);
    assertFalse(plane.constrain(p, 0));
    assertEquals(150, p.coords[5], 0f);
  }

  @Test
  public void distanceConstraintRestoresStretchedEdge() {
    // Two particles at offsets 0 and 10: their first triples lie 100 apart, matching the rest
    // length the asserts expect, while the positions at 4 and 14 are 150 apart.
    float[] d = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 100, 0, 0, 150, 0, 0, 150, 0, 0};
    ParticleState ps = new ParticleState(d, 0, 0, null);
    DistanceConstraint c = new DistanceConstraint(ps, new int[] {0, 10});
    c.reset();
    for (int i = 0; i < 6; i++) c.update();
    assertEquals(100, d[14] - d[4], 0.5f);
    // The extra 50 is split evenly, each end moving 25, so the midpoint stays at 75.
    assertEquals("equal weights keep the midpoint", 75, (d[14] + d[4]) * 0.5f, 0.01f);
    // With end 0 weightless, end 1 alone moves, from 150 back to 100.
    d[0] = 0; // weight 0: that end stays
    d[4] = 0;
    d[14] = 150;
    for (int i = 0; i < 6; i++) c.update();
    assertEquals(0, d[4], 0f);
    assertEquals(100, d[14], 0.5f);
  }

  private static MotionController car(Visitor v, Node[] wheels) {
    MotionController m = new MotionController(100, 50, 200, 0, 0, 0, new SceneGroup(), wheels);
    m.attach(v);
    v.start();
    // Places the car in its own started world at x, z = 4096.
    m.applyTransform(4096, 30, 4096, 0);
    return m;
  }

  @Test
  public void playerAcceleratesWithThrottleAndSteers() {
    Visitor v = floorWorld();
    MotionController idle = car(v, nodes());
    Visitor v2 = floorWorld();
    MotionController gas = car(v2, nodes());
    Visitor v3 = floorWorld();
    Node[] wheels = nodes();
    MotionController steer = car(v3, wheels);
    float[] f = new float[12];
    // Each car has its own world; inputs come first, then the controller step, then the world
    // step, 40 times (two seconds).
    for (int i = 0; i < 40; i++) {
      gas.accelerate(50);
      steer.accelerate(50);
      steer.steerRight(50);
      idle.step(50);
      gas.step(50);
      steer.step(50);
      v.step(50);
      v2.step(50);
      v3.step(50);
    }
    assertTrue(gas.getSpeed() > 0);
    float[] still = centre(idle.transform(f), 100, 50, 200);
    assertEquals(4096, still[2], 5f);
    float[] moved = centre(gas.transform(f), 100, 50, 200);
    assertTrue("drives forward (+z): " + moved[2], moved[2] > 4096 + 300);
    assertEquals(4096, moved[0], 20f);
    float[] turned = centre(steer.transform(f), 100, 50, 200);
    assertTrue("steering right moves sideways (+x): " + turned[0], turned[0] > 4096 + 50);
    // Steering settles where +40 per input meets the 10% decay per step; the front wheels (2, 3)
    // take the offset as their Y angle, and every wheel spins about X with the throttle.
    int o = steer.getSteering();
    // +40 per input with 10% decay levels out where o = (o + 40) * 0.9, which is 360.
    assertTrue("offset settles below the cap: " + o, o > 300 && o <= 360);
    // Sets the front wheels' Y angle to o and cuts steering to int(o * 0.9), e.g. 360 to 324.
    steer.decaySteering(50, o);
    assertEquals(o, wheels[2].getTransform().getAngles().y);
    assertEquals(o, wheels[3].getTransform().getAngles().y);
    assertEquals((int) (o * 0.9f), steer.getSteering());
    assertEquals(0, wheels[0].getTransform().getAngles().y);
    assertTrue(wheels[0].getTransform().getAngles().x > 0);
    assertEquals(wheels[0].getTransform().getAngles().x, wheels[2].getTransform().getAngles().x);
    for (int i = 0; i < 30; i++) steer.steerLeft(50);
    // Thirty inputs of -40 from about 324 would reach about -876; the cap holds it at -520.
    assertEquals("left steering is capped", -520, steer.getSteering());
  }

  @Test
  public void manualGearsCapSpeed() {
    MotionController m = new MotionController(100, 50, 200, 0, 0, 0, new SceneGroup(), nodes());
    MotionController.manualGearbox = true;
    for (int i = 0; i < 100; i++) m.accelerate(50);
    // The expected values are a third and a half of the automatic cap of 252, plus the overshoot
    // of the last step.
    assertEquals("gear 1 caps at maxSpeed/3 (+ one step)", 89, m.getSpeed(), 6);
    assertEquals(1, m.getGear());
    m.shiftUp();
    for (int i = 0; i < 100; i++) m.accelerate(50);
    assertEquals("gear 2 caps at maxSpeed/2 (+ one step)", 129, m.getSpeed(), 4);
    m.shiftDown();
    // The first shiftDown returns to gear 1 and the second reaches neutral.
    m.shiftDown(); // neutral: throttle does nothing
    int before = m.getSpeed();
    m.accelerate(50);
    assertEquals(before, m.getSpeed());
    m.shiftDown(); // reverse: speed goes to zero then stays at or below it
    for (int i = 0; i < 100; i++) m.accelerate(50);
    assertEquals("reverse caps at -maxSpeed/3", -89, m.getSpeed(), 6);
    MotionController.manualGearbox = false;
    MotionController a = new MotionController(100, 50, 200, 0, 0, 0, new SceneGroup(), nodes());
    for (int i = 0; i < 100; i++) a.accelerate(50);
    assertEquals("automatic caps at maxSpeed", 252, a.getSpeed(), 2);
  }

  @Test
  public void automaticProgressRunsTowardTheNextLevel() {
    MotionController m = new MotionController(100, 50, 200, 0, 0, 0, new SceneGroup(), nodes());
    for (int i = 0; i < 19; i++) m.accelerate(50); // speed 0.152: gear 1, gear 2 starts at 0.25
    assertEquals(1, m.getGear());
    // Progress is speed over the next gear's start: 0.152 / 0.25 = 0.608.
    assertEquals(0.152f / 0.25f, m.getProgress(), 0.01f);
    for (int i = 0; i < 100; i++) m.accelerate(50); // top gear: progress toward maxSpeed
    assertEquals(5, m.getGear());
    assertEquals(1, m.getProgress(), 0f);
  }

  @Test
  public void boxCollisionReachesEveryCorner() {
    // s = -1 and s = 1 put the small box at (-40, -40, -40) and (40, 40, 40), near opposite
    // corners of the large box, which is centred at the origin.
    for (int s = -1; s <= 1; s += 2) {
      // A small box inside the near (s = -1) or far (s = 1) corner of a 100-unit box.
      Effect[] e = {
        new BoxBody(100, 100, 100, 0, 0, 0, 0.1f, 0.1f), new BoxBody(6, 6, 6, 40 * s, 40 * s, 40 * s, 0.1f, 0.1f),
        new SoftBox(100, 100, 100, 0, 0, 0, 0.1f, 0.1f), new SoftBox(6, 6, 6, 40 * s, 40 * s, 40 * s, 0.1f, 0.1f)};
      for (int i = 0; i < 4; i++) {
        e[i].particles.reset();
        e[i].run();
      }
      // Each large body's apply gets the small body's state and must mark the small one's
      // particles as collided.
      e[0].apply(e[1].state);
      e[2].apply(e[3].state);
      assertTrue("BoxBody corner " + s + " is pushed out", e[1].particles.collided);
      assertTrue("SoftBox corner " + s + " is pushed out", e[3].particles.collided);
    }
  }

  @Test
  public void respawnsOnTrackAfterLyingInverted() {
    MotionController m = new MotionController(100, 50, 200, 0, 0, 0, new SceneGroup(), nodes());
    SplinePath path = new SplinePath();
    path.addPoint(0, 0, 0);
    path.addPoint(0, 0, 10000);
    path.addPoint(0, 0, 20000);
    m.setTrack(path);
    m.applyTransform(5000, 100, 5000, 0);
    // The first step sees the car upright and starts the 2500 ms countdown.
    m.step(50); // upright: the countdown starts at 2500
    m.applyTransformPivot(5000, 100, 5000, 2048, 0); // upside down
    float[] f = new float[12];
    // 51 steps cover 0 to 2500 ms inclusive; the car stays put throughout.
    for (int t = 0; t <= 2500; t += 50) {
      assertEquals("still lying at " + t + " ms", 5000, centre(m.transform(f), 100, 50, 200)[0], 1f);
      m.step(50);
    }
    float[] c = centre(m.transform(f), 100, 50, 200);
    // Waypoint 0 is next, so the car is put at the last point (the segment before it), raised 50.
    assertEquals(0, c[0], 2f);
    assertEquals(20000, c[2], 2f);
    assertEquals(50, c[1], 2f);
    // f[3..5] is the up axis and f[6..8] the forward axis, so f[4] > 0.9 means upright and f[8] <
    // -0.9 means facing -z.
    assertTrue("upright", f[4] > 0.9f);
    assertTrue("faces the next waypoint (-z)", f[8] < -0.9f);
  }

  @Test
  public void opponentDrivesAlongPathAndAdvancesWaypoint() {
    SplinePath path = new SplinePath();
    // Six waypoints in a straight line along +z, 2500 apart, starting in the floor cell at (4096,
    // 4096).
    for (int i = 0; i < 6; i++) path.addPoint(4096, 0, 4096 + 2500 * i);
    path.rebuild();
    Visitor v = floorWorld();
    Vehicle car = new Vehicle(100, 50, 200, 0, 0, 0, new SceneGroup(), path, nodes());
    car.addToWorld(v);
    v.start();
    car.spawn(0, 0, 0);
    assertEquals(0, car.getSegment());
    float[] f = new float[12];
    float[] start = centre(car.transform(f), 100, 50, 200);
    assertEquals(4096, start[2], 1f);
    int lastSegment = 0;
    // 120 updates of 50 ms; the segment must never go back, and each new waypoint must be over
    // 1000 away.
    for (int i = 0; i < 120; i++) {
      car.update();
      v.step(50);
      assertTrue(car.getSegment() >= lastSegment);
      if (car.getSegment() != lastSegment)
        assertTrue("a reached waypoint is replaced by a farther one", car.getDistance() > 1000);
      lastSegment = car.getSegment();
    }
    float[] c = centre(car.transform(f), 100, 50, 200);
    assertTrue("moved along the path: " + c[2], c[2] > 4096 + 2500);
    assertEquals(4096, c[0], 400f);
    assertTrue("waypoint advanced", car.getSegment() >= 2);
    // stop(): the speed decays, so the car slows down.
    car.stop();
    // 200 steps let the speed decay; one further step must then move the car less than 5 units.
    for (int i = 0; i < 200; i++) {
      car.update();
      v.step(50);
    }
    float z0 = centre(car.transform(f), 100, 50, 200)[2];
    car.update();
    v.step(50);
    assertEquals("stopped", z0, centre(car.transform(f), 100, 50, 200)[2], 5f);
  }
}
