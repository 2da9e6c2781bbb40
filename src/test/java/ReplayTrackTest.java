import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReplayTrackTest {

	/** Row-major 3x3 rotation about Y by 0, 90 or 180 degrees, then the translation x, y, z. */
	private static float[] pose(int quarterTurns, float x, float y, float z) {
		// c and s are the cosine and sine: 0 turns gives (1,0), 1 gives (0,1), 2 gives (-1,0).
		float c = quarterTurns == 0 ? 1 : quarterTurns == 1 ? 0 : -1;
		float s = quarterTurns == 1 ? 1 : 0;
		return new float[] { c, 0, s, 0, 1, 0, -s, 0, c, x, y, z };
	}

	private static void assertPose(float[] expected, float[] actual) {
		for (int i = 0; i < 12; i++) {
			// Rotation entries must match within 1e-4; blended translations within 1e-2.
			assertEquals("entry " + i, expected[i], actual[i], i < 9 ? 1e-4f : 1e-2f);
		}
	}

	@Test
	public void recordedPosesArePlayedBackAndBlended() {
		// The first argument is the recording interval: a frame under 500 ms after the last kept
		// one is skipped.
		ReplayTrack replay = new ReplayTrack(500L, 300000L);
		replay.setStartPose(pose(0, 0, 0, 0));
		replay.record(pose(0, 111, 0, 0), 100L, 0, 0, false, 0); // before one interval: skipped
		replay.record(pose(0, 1000, 10, 0), 500L, 50, 25, true, 1);
		replay.record(pose(1, 3000, 10, 400), 1000L, 0, 10, true, 2);
		replay.record(pose(1, 9999, 0, 0), 1200L, 0, 0, true, 3); // too soon after 1000: skipped
		// The finish frame is written at once, and nothing is recorded after it.
		replay.recordFirst(pose(2, 5000, 20, 800), 1300L, 0, 0, false, 4);
		replay.record(pose(0, 7777, 0, 0), 1900L, 0, 0, true, 5);

		replay.rewind();
		float[] m = new float[12];
		// Halfway between the start pose (time 0) and the first frame.
		assertPose(pose(0, 500, 5, 0), replay.interpolate(m, 250L));
		assertTrue(replay.isMoving());
		assertEquals(25, replay.getSteering());
		// Exactly on a frame: its pose, including a 90 degree turn.
		assertPose(pose(1, 3000, 10, 400), replay.interpolate(m, 1000L));
		// The finish frame, with a 180 degree turn.
		assertPose(pose(2, 5000, 20, 800), replay.interpolate(m, 1300L));
		assertFalse(replay.isMoving());
		// Past the last frame: the end marker in the height slot.
		assertEquals(-10000f, replay.interpolate(m, 1900L)[10], 0f);

		// Rewinding plays the same recording again from the start pose.
		replay.rewind();
		// 375/500 of the way: x 750, y 7.5.
		assertPose(pose(0, 750, 7.5f, 0), replay.interpolate(new float[12], 375L));
	}

	@Test
	public void withoutRecordingTheMatrixIsLeftAlone() {
		ReplayTrack replay = new ReplayTrack(500L, 300000L);
		replay.loadRecording(null);
		float[] m = pose(1, 1, 2, 3);
		// With no recording, interpolate returns the matrix it was given, unchanged.
		assertPose(pose(1, 1, 2, 3), replay.interpolate(m, 400L));
	}
}
