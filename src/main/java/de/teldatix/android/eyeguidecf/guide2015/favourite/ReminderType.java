package de.teldatix.android.eyeguidecf.guide2015.favourite;

public enum ReminderType {
  /**
   * at the start of the event
   */
  AT_START(0),
  /**
   * at minutes before the start of the event
   */
  MINUTES_BEFORE(1),
  /**
   * at hours before the start of the event
   */
  HOURS_BEFORE(2),
  /**
   * at days before the start of the event
   */
  DAYS_BEFORE(3);

  private final int value;

  ReminderType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Looks up by declaration position, not by getValue(); the two agree only while constants keep
   * their order and values 0 to 3.
   */
  public static ReminderType fromOrdinal(int ordinal) {
    for (ReminderType reminderType : ReminderType.values()) {
      if (reminderType.ordinal() == ordinal) {
        return reminderType;
      }
    }

    // Any position outside 0 to 3, including negatives, ends here rather than returning null.
    throw new RuntimeException("Undefined reminder type " + Integer.toString(ordinal));
  }
}
