/**
 * Tracks a car's progress around a track whose checkpoints are stored as a flat array of x,z
 * pairs, and reports lap, time, position and distance for the game statistics. Each update adds
 * the time since the previous call and tests whether the owner's chassis is within 1000 units of
 * the next checkpoint on both axes. The pair at index 0 is skipped at the start and after each
 * lap. After the last pair of the final lap, counting stops.
 */
public class WaypointTracker implements GameStatsSource {
    private boolean completed;
    private long lastUpdate;
    public int position;
    private int nextIndex;
    private int[] checkpoints;
    public long elapsedTime;
    public int lapCount;
    public int currentLap;
    private CarLoader owner;

    public WaypointTracker(int[] checkpoints, int laps, CarLoader owner) {
        this.checkpoints = checkpoints;
        lastUpdate = -1L;
        nextIndex = 1;
        completed = false;
        lapCount = laps;
        currentLap = 1;
        this.owner = owner;
        position = 1;
        elapsedTime = 0L;
    }

    public boolean isFinished() {
        return completed;
    }

    public void update(long timestamp) {
        if (!completed) {
            // The first call only records the timestamp, so time starts counting from the second
            // update.
            if (lastUpdate != -1) {
                elapsedTime += timestamp - lastUpdate;
            }
            lastUpdate = timestamp;

            int checkX = checkpoints[2 * nextIndex];
            int checkZ = checkpoints[2 * nextIndex + 1];
            if (Math.abs(owner.chassisMesh.getWorldX() - checkX) < 1000
                    && Math.abs(owner.chassisMesh.getWorldZ() - checkZ) < 1000) {
                nextIndex++;
                // Example: an 8-entry array holds 4 pairs. Passing pair 3 makes nextIndex 4, and
                // since 2*4 >= 8 the lap ends.
                if (2 * nextIndex >= checkpoints.length) {
                    if (currentLap == lapCount) {
                        completed = true;
                    }
                    else {
                        nextIndex = 1;
                        currentLap++;
                    }
                }
            }

        }

    }

    public int getRate() {
        if (Level.track != null && owner.physics != null) {
            // Uses integer arithmetic: a distance of 500 on a track of length 1000 gives 30.
            return 60 * owner.physics.getDistance() / Level.track.getLength();
        }
        return 0;
    }

    public int getPosition() {
        return position;
    }

    public int getLap() {
        return currentLap;
    }

    public int getDistance() {
        return owner.physics.getDistance();
    }

    public int getTrackIndex() {
        return owner.physics.getSegment();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getTime() {
        return elapsedTime;
    }

    public void dropBack() {
        position++;
    }
}
