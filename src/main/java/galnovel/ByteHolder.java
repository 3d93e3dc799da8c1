package galnovel;

/**
 * Holder for primitive byte fields, accessed directly as package members.
 */
class ByteHolder {

  byte doByte = 0;

  byte ifByte = 0;

  byte byteValue = 0;

  /**
   * Callers needing zeroed bytes must assign each field directly after calling this.
   */
  void reset() {
    // Intentionally leaves the field values unchanged.
  }
}
