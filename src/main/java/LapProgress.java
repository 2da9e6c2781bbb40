/**
 * Tracks one racer's lap progress. Each update adds the time since the previous call to the
 * running total. It then checks whether the car is within 1000 units on both x and z of the next
 * checkpoint. Checkpoints are a flat array of x,z pairs, and pair 0 is skipped. Passing the last
 * pair starts the next lap or, on the final lap, finishes the race and stops the timer.
 */
public class LapProgress implements GameStatsSource {
	private int[] checkpoints;
	private int checkpointIndex;
	private boolean finished;
	private long lastTime;
	public int lapCount;
	public int currentLap;
	public int position;
	public long elapsedTime;

	public LapProgress(int[] points, int lapCount) {
		this.checkpoints = points;
		lastTime = -1L;
		checkpointIndex = 1;
		finished = false;
		this.lapCount = lapCount;
		currentLap = 1;
		position = 4;
	}

	public boolean isFinished() {
		return finished;
	}

	public void update(long time) {
		if (!finished) {
			// The first update only stores its time, since -1 marks that no earlier time exists.
			if (lastTime != -1L) {
				elapsedTime += time - lastTime;
			}

			lastTime = time;

			if (Math.abs(Engine.car.getWorldX()
					- checkpoints[2 * checkpointIndex]) < 1000
					&& Math.abs(Engine.car.getWorldZ()
							- checkpoints[2 * checkpointIndex + 1]) < 1000) {
				++checkpointIndex;

				// With 8 ints (four pairs) the index runs 1, 2, 3, and reaching 4 makes 2*4 >= 8,
				// which ends the lap.
				if (2 * checkpointIndex >= checkpoints.length) {
					if (currentLap == lapCount) {
						finished = true;
					} else {
						checkpointIndex = 1;
						++currentLap;
					}
				}
			}
		}

	}

	public int getRate() {
		return Level.track != null && Engine.motion != null ? 60
				* Engine.motion.getDistance() / Level.track.getLength() : 0;
	}

	public int getPosition() {
		return position;
	}

	public int getLap() {
		return currentLap;
	}

	public int getDistance() {
		return Engine.motion.getDistance();
	}

	public int getTrackIndex() {
		return Engine.motion.getTrackIndex();
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public long getTime() {
		return elapsedTime;
	}

	public void dropBack() {
		++position;
	}
}
