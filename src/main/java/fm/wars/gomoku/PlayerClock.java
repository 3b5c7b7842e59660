package fm.wars.gomoku;

public class PlayerClock {
  public long extraTime;
  public long remainingTime;

  /**
   * Spend a certain amount of time.
   * @param t the amount of time to spend.
   * @return the clock after spending the time.
   */
  public PlayerClock spend(long t) {
    // Returns a new clock and leaves this one unchanged.
    PlayerClock p = new PlayerClock();
    p.extraTime = this.extraTime;
    p.remainingTime = this.remainingTime;
    p.remainingTime -= t;
    // Any overdraw is taken from the extra time.
    if (p.remainingTime < 0) {
      // Example: remaining 5 and extra 30, spend 8, gives remaining 0 and extra 27. Extra time can
      // go below zero.
      p.extraTime += p.remainingTime;
      p.remainingTime = 0;
    }
    return p;
  }

  /**
   * Tell if the player is out of time.
   *
   * @return true if the player is out of time.
   */
  public boolean isOutOfTime() {
    // Both must be at or below zero. Extra time may already be negative after spend.
    return this.remainingTime <= 0 && this.extraTime <= 0;
  }
}
