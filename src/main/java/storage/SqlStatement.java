package storage;

/**
 * A compiled statement that changes rows.
 */
public interface SqlStatement extends SqlBindable {
  /**
   * @return the number of rows that an UPDATE or DELETE changed
   */
  int executeUpdateDelete();

  /**
   * @return the row id of the inserted row, or -1 when the insert failed
   */
  long executeInsert();
}
