package galnovel;

/**
 * Holder for primitive int fields, accessed directly as package members.
 */
class IntHolder {

  int x = 0;

  int y = 0;

  /**
   * Values survive this call, so assign x and y directly to clear them.
   */
  void reset() {
    // Intentionally leaves the field values unchanged.
  }
}
