package AlmeVio;

/**
 * A CodedException under the name the DSA public key decoder throws.
 */
class ErrorMessages extends CodedException {
  ErrorMessages(int code, String message) {
    super(code, message);
  }
}
