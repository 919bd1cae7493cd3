/*
 * Default SessionHandler where process, createState and getResult return null and isAvailable
 * returns false; subclasses override what they use.
 */
package AlmeVio;

public abstract class AbstractSessionHandler implements SessionHandler {

   protected AbstractSessionHandler() {
   }

   @Override
   public Object process(HandlerContext myOption, ResultSetReader2 mySelector) throws Exception {
      return null;
   }

   @Override
   public HandlerState createState(HandlerContext code) throws Exception {
      return null;
   }

   @Override
   public FieldResult getResult(HandlerContext prop) throws Exception {
      return null;
   }

   @Override
   public boolean isAvailable() throws Exception {
      return false;
   }
}
