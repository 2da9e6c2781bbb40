public interface GameStatsSource {
  public int getIndex();
  
  public int getLevel();
  
  public int getCount();
  
  public int getScore();
  
  /**
   * The parameter is named as a best score, but it sets the level value.
   */
  public void setLevel(int aBestScore);
  
  public boolean isActive();
  
  public long getTime();
  public void setTime(long aTime);
  public void reset();
}
