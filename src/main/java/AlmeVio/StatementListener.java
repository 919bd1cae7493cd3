/*
 * Callback interface for reporting statement output: messages, warnings, errors, info, status
 * codes, columns, value rows, properties, parameters, attributes, and start and end notifications.
 * Each callback receives plain strings, plus a boolean, an int or a string array where the
 * signature shows one.
 */
package AlmeVio;

public abstract interface StatementListener
{
  public abstract void onMessage(String paramString);
  
  public abstract void onWarning(String paramString);
  
  public abstract void onColumn(String paramString1, String paramString2, String paramString3, boolean paramBoolean);
  
  public abstract void onError(String paramString);
  
  public abstract void onStatus(int paramInt, String paramString);
  
  public abstract void onValues(String paramString, String[] paramArrayOfString);
  
  public abstract void onStart(String paramString);
  
  public abstract void onEnd(String paramString);
  
  public abstract void onInfo(String paramString);
  
  public abstract void onProperty(String paramString1, String paramString2);
  
  public abstract void onParameter(String paramString1, String paramString2, String paramString3, boolean paramBoolean);
  
  public abstract void onAttribute(String paramString1, String paramString2);
}
