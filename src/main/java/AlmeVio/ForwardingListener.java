/*
 * Forwards each notification to the inherited target as a publish call; it counts as active only
 * while a listener is set and not closed.
 */
package AlmeVio;

class ForwardingListener extends BaseListenerAdapter implements NotificationListener {
   private EventSink listener;


   public ForwardingListener(RequestContext rc) {
      super(rc);
   }


   public void setListener(EventSink valueReturned) {
      listener = valueReturned;
   }


   @Override
   protected boolean isActive() {
      return listener != null && listener.isClosed() == false;
   }


   @Override
   public void onProperty(String propertyName, String addr, String id, int i, String trxId, String parametersBody) {
   }

   @Override
   public void onNotification(String eventName, String action, String timeline, String nsEvent, int mask, String subjectTxt, String subjectDsc,
                 long startTime, String location, boolean repeat) {
      if (target != null) {
         // A mask of exactly 1 becomes true and any other value false; an empty string fills the
         // last argument.
         target.publish(action, mask == 1, startTime, subjectDsc, "");
      }
   }
}
