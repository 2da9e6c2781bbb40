/*
 * Records a car's pose at a fixed time interval into an in-memory byte stream and plays it back by
 * interpolating between the stored key frames. Each pose matrix holds a 3x3 rotation in entries 0
 * to 8 and a position in entries 9 to 11, and the rotation is stored as a normalized quaternion.
 * setStartPose fixes the pose that rewind returns to, recordFirst starts writing, and rewind or
 * loadRecording prepare reading. During playback interpolate reads frames lazily, shifting the
 * target key to the previous one whenever time passes it, then blends rotation and position by the
 * elapsed fraction into the caller's matrix.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ReplayTrack {

	private ByteArrayOutputStream recordBuffer;

	private DataOutputStream recordWriter;

	private ByteArrayInputStream playbackInput;

	private DataInputStream playbackReader;

	/**
	 * Recording cutoff: record writes only while time is below it, and endTime keeps the value to
	 * restore.
	 */
	long duration;

	private boolean moving;

	/**
	 * Rotation of the target key frame during playback, and the last quaternion computed while
	 * recording.
	 */
	float qw;

	float qx;

	float qy;

	float qz;

	/**
	 * Blended output rotation, computed from the previous and target key rotations.
	 */
	float ow;

	float ox;

	float oy;

	float oz;

	/**
	 * Rotation of the previous key frame, where the current blend starts.
	 */
	float pw;

	float px;

	float py;

	float pz;

	/**
	 * Position of the target key frame; prevX to prevZ hold the previous one.
	 */
	float nextX;

	float nextY;

	float nextZ;

	float blendX;

	float blendY;

	float blendZ;

	/**
	 * Time of the last written frame, against which recordInterval spaces the next one.
	 */
	long lastRecordTime;

	/**
	 * Times bracketing the current blend, both 0 before the first frame is read.
	 */
	long nextKeyTime;

	long prevKeyTime;

	long recordInterval;

	long endTime;

	private String errorMessage;

	private int speedFactor;

	private int progress;

	private int steeringFactor;

	float prevX;

	float prevY;

	float prevZ;

	/**
	 * Start rotation from setStartPose, restored by rewind as the first blend origin.
	 */
	float iw;

	float ix;

	float iy;

	float iz;

	float startX;

	float startY;

	float startZ;

	/**
	 * Scratch quaternion in x, y, z, w order for the branch where the trace is not positive.
	 */
	float[] scratchRotation;

	/**
	 * Next axis in cyclic order: 0 to 1, 1 to 2, 2 to 0.
	 */
	int[] axisOrder = { 1, 2, 0 };

	public ReplayTrack(long recordInterval, long duration) {
		errorMessage = "";
		this.recordInterval = recordInterval;
		this.duration = duration;
		endTime = duration;
		recordBuffer = null;
		recordWriter = null;
		playbackReader = null;
		playbackInput = null;
		scratchRotation = new float[4];
		lastRecordTime = 0L;
		moving = false;
		progress = 0;
	}

	public void release() {
		recordBuffer = null;
		recordWriter = null;
		playbackInput = null;
		playbackReader = null;
		scratchRotation = null;
	}

	public void setStartPose(float[] matrix) {
		// converts the rotation part of the matrix into a unit quaternion
		float value = matrix[0] + matrix[4] + matrix[8];

		// With a positive trace, w comes from sqrt(trace+1)/2; the identity gives trace 3, value
		// 2, qw 1 and zero x, y and z.
		if (value > 0.0F) {
			value = (float) Math.sqrt(value + 1.0F);
			qw = value / 2.0F;
			value = 0.5F / value;
			qx = (matrix[7] - matrix[5]) * value;
			qy = (matrix[2] - matrix[6]) * value;
			qz = (matrix[3] - matrix[1]) * value;
		} else {
			// Otherwise the largest diagonal entry picks the axis to solve first, which keeps the
			// square root away from zero.
			int major = 0;

			if (matrix[4] > matrix[0])
				major = 1;

			if (matrix[8] > matrix[major * 4])
				major = 2;

			int next = axisOrder[major];
			int last = axisOrder[next];

			float root = (float) Math.sqrt(matrix[major * 4]
					- (matrix[next * 4] + matrix[last * 4]) + 1.0D);
			scratchRotation[major] = root * 0.5F;

			// A zero root is left as is, so the other components become 0 instead of being divided
			// by zero.
			if (root != 0.0D)
				root = 0.5F / root;

			scratchRotation[3] = (matrix[next + last * 3] - matrix[last + next
					* 3])
					* root;
			scratchRotation[next] = (matrix[major + next * 3] + matrix[next
					+ major * 3])
					* root;
			scratchRotation[last] = (matrix[major + last * 3] + matrix[last
					+ major * 3])
					* root;
			qx = scratchRotation[0];
			qy = scratchRotation[1];
			qz = scratchRotation[2];
			qw = scratchRotation[3];
		}

		// Renormalizing removes float drift so the blend in interpolate starts from unit
		// quaternions.
		value = (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
		qx /= value;
		qy /= value;
		qz /= value;
		qw /= value;
		// The start pose is kept apart from the working quaternion so rewind can restore it after
		// playback has moved on.
		ix = qx;
		iy = qy;
		iz = qz;
		iw = qw;
		startX = matrix[9];
		nextX = startX;
		startY = matrix[10];
		nextY = startY;
		startZ = matrix[11];
		nextZ = startZ;
		prevKeyTime = 0L;
		nextKeyTime = 0L;
		duration = endTime;
		moving = false;
		progress = 0;
	}

	public void loadRecording(byte[] data) {
		if (data == null) {
			recordBuffer = null;
			recordWriter = null;
			playbackReader = null;
			playbackInput = null;
		} else {
			playbackInput = new ByteArrayInputStream(data);
			playbackReader = new DataInputStream(playbackInput);
			recordBuffer = null;
			recordWriter = null;
		}

		prevKeyTime = 0L;
		nextKeyTime = 0L;
		lastRecordTime = 0L;
		duration = endTime;
		moving = false;
		progress = 0;
	}

	public void recordFirst(float[] matrix, long time, int speed, int steering,
			boolean moving, int progress) {
		// Setting lastRecordTime one interval back makes the interval test pass for this first
		// frame. Afterwards duration is 0, so later record calls write nothing until setStartPose,
		// loadRecording or rewind restore it from endTime.
		lastRecordTime = time - recordInterval;
		record(matrix, time, speed, steering, moving, progress);
		duration = 0L;
	}

	public void record(float[] matrix, long time, int speed, int steering,
			boolean moving, int progress) {
		if (time < duration) {
			// With interval 100 after a frame at 150, a call at 220 is skipped and one at 250
			// writes.
			if (time < duration && time - lastRecordTime >= recordInterval) {
				lastRecordTime = time;
				// The first written frame creates the buffer and drops any playback stream.
				if (recordBuffer == null) {
					recordBuffer = new ByteArrayOutputStream();
					recordWriter = new DataOutputStream(recordBuffer);
					playbackReader = null;
					playbackInput = null;
				}

				float value = matrix[0] + matrix[4] + matrix[8];

				if (value > 0.0F) {
					value = (float) Math.sqrt(value + 1.0F);
					qw = value / 2.0F;
					value = 0.5F / value;
					qx = (matrix[7] - matrix[5]) * value;
					qy = (matrix[2] - matrix[6]) * value;
					qz = (matrix[3] - matrix[1]) * value;
				} else {
					int major = 0;
					if (matrix[4] > matrix[0])
						major = 1;

					if (matrix[8] > matrix[major * 4])
						major = 2;

					int next = axisOrder[major];
					int last = axisOrder[next];
					float root = (float) Math.sqrt(matrix[major * 4]
							- (matrix[next * 4] + matrix[last * 4]) + 1.0D);
					scratchRotation[major] = root * 0.5F;

					if (root != 0.0D)
						root = 0.5F / root;

					scratchRotation[3] = (matrix[next + last * 3] - matrix[last
							+ next * 3])
							* root;
					scratchRotation[next] = (matrix[major + next * 3] + matrix[next
							+ major * 3])
							* root;
					scratchRotation[last] = (matrix[major + last * 3] + matrix[last
							+ major * 3])
							* root;
					qx = scratchRotation[0];
					qy = scratchRotation[1];
					qz = scratchRotation[2];
					qw = scratchRotation[3];
				}

				value = (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
				qx /= value;
				qy /= value;
				qz /= value;
				qw /= value;

				// Each frame is 46 bytes: seven floats, a long time, speed/5 and steering/5 as bytes
				// (so values wrap outside -640 to 635), a boolean and an int.
				try {
					recordWriter.writeInt(Float.floatToIntBits(qx));
					recordWriter.writeInt(Float.floatToIntBits(qy));
					recordWriter.writeInt(Float.floatToIntBits(qz));
					recordWriter.writeInt(Float.floatToIntBits(qw));
					recordWriter.writeInt(Float.floatToIntBits(matrix[9]));
					recordWriter.writeInt(Float.floatToIntBits(matrix[10]));
					recordWriter.writeInt(Float.floatToIntBits(matrix[11]));
					recordWriter.writeLong(time);
					recordWriter.writeByte(speed / 5);
					recordWriter.writeByte(steering / 5);
					recordWriter.writeBoolean(moving);
					recordWriter.writeInt(progress);
				} catch (Exception e) {
					// A write failure is kept in errorMessage and recording carries on with the
					// next frame.
					errorMessage = e.getMessage();
				}
			}
		}
	}

	public void rewind() {
		// Without a reader the recorded bytes are wrapped once, and reset then returns to the
		// start, since a ByteArrayInputStream's mark is its start unless mark is called.
		if (playbackReader == null && recordBuffer != null) {
			playbackInput = new ByteArrayInputStream(recordBuffer
					.toByteArray());
			playbackReader = new DataInputStream(playbackInput);
		}

		if (playbackReader != null) {
			try {
				playbackReader.reset();
			} catch (Exception e) {
				errorMessage = e.getMessage();
			}
		}

		// Restoring the start pose as the target key makes the first frame read blend from it.
		qx = ix;
		qy = iy;
		qz = iz;
		qw = iw;
		nextX = startX;
		nextY = startY;
		nextZ = startZ;
		prevKeyTime = 0L;
		nextKeyTime = 0L;
		lastRecordTime = 0L;
		duration = endTime;
		moving = false;
		progress = 0;
	}

	public float[] interpolate(float[] matrix, long time) {
		// With neither a recording nor loaded data, the matrix comes back untouched.
		if (playbackInput == null && recordBuffer == null) {
			return matrix;
		} else {
			try {
				// -10000 in the height slot marks the end of the recording
				if (playbackReader != null && nextKeyTime < time
						&& playbackReader.available() == 0) {
					matrix[10] = -10000.0F;
					return matrix;
				}

				// A recording made since the last rewind is wrapped on first use.
				if (playbackInput == null && recordBuffer != null) {
					playbackInput = new ByteArrayInputStream(recordBuffer
							.toByteArray());
					playbackReader = new DataInputStream(playbackInput);
				}

				if (nextKeyTime < time && playbackReader.available() == 0) {
					matrix[10] = -10000.0F;
					return matrix;
				}

				// Once time passes the target key, that key becomes the previous one and the next
				// frame is read; the recursive call repeats this, so a large jump skips frames
				// until the target is at or after time.
				if (nextKeyTime < time) {
					px = ox = qx;
					py = oy = qy;
					pz = oz = qz;
					pw = ow = qw;
					prevX = nextX;
					prevY = nextY;
					prevZ = nextZ;
					prevKeyTime = nextKeyTime;
					qx = Float.intBitsToFloat(playbackReader.readInt());
					qy = Float.intBitsToFloat(playbackReader.readInt());
					qz = Float.intBitsToFloat(playbackReader.readInt());
					qw = Float.intBitsToFloat(playbackReader.readInt());
					nextX = Float.intBitsToFloat(playbackReader.readInt());
					nextY = Float.intBitsToFloat(playbackReader.readInt());
					nextZ = Float.intBitsToFloat(playbackReader.readInt());
					nextKeyTime = playbackReader.readLong();
					speedFactor = playbackReader.readByte() * 5;
					steeringFactor = playbackReader.readByte() * 5;
					moving = playbackReader.readBoolean();
					progress = playbackReader.readInt();
					return interpolate(matrix, time);
				}

				// Fraction of the way between keys: previous 100, target 200 and time 150 give
				// 0.5.
				float fraction = (float) (time - prevKeyTime)
						/ (nextKeyTime - prevKeyTime);
				// blend along the shorter arc between the two rotations
				if (ox * qx + oy * qy + oz * qz + ow * qw < 0.0F) {
					// Blending toward the negated target, which is the same rotation, avoids
					// turning the long way round.
					ox = px - fraction * (qx + px);
					oy = py - fraction * (qy + py);
					oz = pz - fraction * (qz + pz);
					ow = pw - fraction * (qw + pw);
				} else {
					ox = px + fraction * (qx - px);
					oy = py + fraction * (qy - py);
					oz = pz + fraction * (qz - pz);
					ow = pw + fraction * (qw - pw);
				}

				// Linear blending shortens the quaternion, so it is renormalized before the matrix
				// is built.
				float length = (float) Math.sqrt(ox * ox + oy * oy + oz * oz + ow
						* ow);
				ox /= length;
				oy /= length;
				oz /= length;
				ow /= length;
				blendX = prevX + fraction * (nextX - prevX);
				blendY = prevY + fraction * (nextY - prevY);
				blendZ = prevZ + fraction * (nextZ - prevZ);
				double xx = ox * ox;
				double xy = ox * oy;
				double xz = ox * oz;
				double xw = ox * ow;
				double yy = oy * oy;
				double yz = oy * oz;
				double yw = oy * ow;
				double zz = oz * oz;
				double zw = oz * ow;
				// Writes the standard quaternion-to-rotation form into entries 0 to 8, then the
				// blended position into 9 to 11.
				matrix[0] = (float) (1.0D - 2.0D * (yy + zz));
				matrix[1] = (float) (2.0D * (xy - zw));
				matrix[2] = (float) (2.0D * (xz + yw));
				matrix[3] = (float) (2.0D * (xy + zw));
				matrix[4] = (float) (1.0D - 2.0D * (xx + zz));
				matrix[5] = (float) (2.0D * (yz - xw));
				matrix[6] = (float) (2.0D * (xz - yw));
				matrix[7] = (float) (2.0D * (yz + xw));
				matrix[8] = (float) (1.0D - 2.0D * (xx + yy));
				matrix[9] = blendX;
				matrix[10] = blendY;
				matrix[11] = blendZ;
			} catch (Exception e) {
				// A read failure, such as a truncated last frame, is kept in errorMessage and the
				// matrix is returned as far as it was filled.
				errorMessage = e.getMessage();
			}

			return matrix;
		}
	}

	public float getSpeed() {
		// Speed was stored divided by 5 in a byte, so 123 comes back as 24*5 = 120 and then 60000
		// here.
		return speedFactor * 500.0F;
	}

	public int getSteering() {
		// Stored steering loses its remainder below 5: 17 returns as 15 and -17 as -15, since
		// integer division truncates toward zero.
		return steeringFactor;
	}

	public boolean isMoving() {
		return moving;
	}

}
