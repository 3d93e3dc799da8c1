package galnovel;

/**
 * Holder for primitive int fields, accessed directly as package members.
 */
class IntHolder {

  int intValue = 0;

  int ifInt = 0;

  /**
   * Values survive this call, so assign intValue and ifInt directly to clear them.
   */
  void reset() {
    // Intentionally leaves the field values unchanged.
  }
}
