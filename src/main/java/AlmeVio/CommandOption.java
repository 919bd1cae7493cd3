package AlmeVio;

import java.util.Vector;

public class CommandOption
{
   /**
    * Not used by this class; maxCount starts at -1.
    */
   public final static int UNSET = -1;

   private String                                 shortName;
   private String                                 longName;
   private String                                 valueName = "arg";
   private boolean                                hidden    = false;
   private boolean                                required;
   /**
    * Values of 0 or less mean not repeatable; the short constructors use 1, so they count as
    * repeatable.
    */
   private int                                    maxCount  = -1;
   private String                                 description;
   /**
    * Values are kept in the order they are added; no count limit is applied here.
    */
   private Vector<String>                         values    = new Vector<String>();

   public void addValue(String value)
   {
      values.add(value);
   }

   public void clearValues()
   {
      values.clear();
   }

   CommandOption(String shortName, String longName, int maxCount,
         String description)
   {
      this.shortName = shortName;
      this.longName = longName;
      this.maxCount = maxCount;
      this.description = description;
   }

   CommandOption(String shortName, int maxCount, String description)
   {
      this(shortName, null, maxCount, description);
   }

   CommandOption(String shortName, String description)
   {
      // Defaults to a single use, which isRepeatable still reports as true because 1 is above 0.
      this(shortName, null, 1, description);
   }

   /**
    * is this options not to be displayed ?
    * 
    * @return true if option is not to be displayed
    */
   public boolean isHidden()
   {
      return hidden;
   }

   /**
    * returns the short name of the option if defined, otherwise the long name
    */
   public String getName()
   {
      if (shortName == null)
      {
         return longName;
      }
      return shortName;
   }

   /**
    * return the value name of the option
    * 
    * @return the value name
    */
   public String getValueName()
   {
      return valueName;
   }

   /**
    * get the short name of this option if defined otherwise null
    */
   public String getShortName()
   {
      return shortName;
   }

   /**
    * get the long name of this option if defined otherwise null
    */
   public String getLongName()
   {
      return longName;
   }

   public Vector<String> getValues()
   {
      // The live vector is returned, so caller changes affect this option.
      return values;
   }

   public String getDescription()
   {
      return description;
   }

   public boolean isRepeatable()
   {
      return maxCount > 0;
   }

   public boolean hasValueName()
   {
      return valueName != null && valueName.length() > 0;
   }

   public boolean hasLongName()
   {
      return longName != null;
   }

   public boolean isRequired()
   {
      return required;
   }

   public void setLongName(String longName)
   {
      this.longName = longName;
   }

   public void setHidden(boolean hidden)
   {
      this.hidden = hidden;
   }

   public void setRequired(boolean isRequired)
   {
      this.required = isRequired;
   }

   public void setMaxCount(int maxCount)
   {
      this.maxCount = maxCount;
   }

   public void setValueName(String valueName)
   {
      this.valueName = valueName;
   }

}
