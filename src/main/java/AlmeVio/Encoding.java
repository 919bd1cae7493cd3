package AlmeVio;

/**
 * Values as text.
 */
class Encoding {
  static String toText(Object value) {
    return value == null ? null : value.toString();
  }
}
