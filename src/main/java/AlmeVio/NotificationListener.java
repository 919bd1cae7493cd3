package AlmeVio;

/**
 * Receives notifications and property changes.
 */
public interface NotificationListener {
  void onProperty(String propertyName, String addr, String id, int i, String trxId, String parametersBody);

  void onNotification(String eventName, String action, String timeline, String nsEvent, int mask, String subjectTxt,
      String subjectDsc, long startTime, String location, boolean repeat);
}
