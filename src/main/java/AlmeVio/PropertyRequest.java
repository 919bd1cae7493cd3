package AlmeVio;

/**
 * A request to read (no value) or set a component's property by name.
 */
class PropertyRequest
{
   private final String name;
   private final String value;

   PropertyRequest(String name, String value)
   {
      this.name = name;
      this.value = value;
   }

   String getName()
   {
      return name;
   }

   boolean is(String property)
   {
      return name.equalsIgnoreCase(property);
   }

   boolean isGet()
   {
      return value == null;
   }

   String getValue()
   {
      return value;
   }

   boolean getBoolean()
   {
      return Boolean.parseBoolean(value);
   }

   boolean matches(String property) { return is(property); }

   boolean isNull() { return isGet(); }

   int getIntValue() { return Integer.parseInt(value); }

   boolean isNamed(String property) { return is(property); }
   boolean isRead() { return isGet(); }
   boolean getBooleanValue() { return getBoolean(); }
   String getStringValue() { return getValue(); }
}
