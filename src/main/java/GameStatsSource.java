public interface GameStatsSource {
  public int getTrackIndex();
  
  public int getLap();
  
  public int getDistance();
  
  public int getPosition();
  
  public void setPosition(int aPosition);
  
  public boolean isFinished();
  
  public long getTime();
  public void update(long aTime);
  /** Moves the racer one place back: called once for each racer ahead of it. */
  public void dropBack();
}
