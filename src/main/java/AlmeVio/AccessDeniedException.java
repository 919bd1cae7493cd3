/*
 * Error raised on denied authorization, carrying code rsb:auth and a fixed message.
 */
package AlmeVio;

class AccessDeniedException extends ScriptException {
   public AccessDeniedException() {
      super("rsb:auth", "Access denied.", null);
   }
}
