/*
 * Holds the metadata of one column or field as public final values, set once in a constructor. The
 * shorter constructor delegates to the full one, so both paths assign every field in one place.
 * Wrapper types such as Boolean and Integer let those attributes hold null.
 */
package AlmeVio;

public class FieldDescriptor
{
    public final String name;
    public final int length;
    public final int scale;
    public final int displayWidth;
    public final String defaultValue;
    public final String comment;
    public final String schemaName;
    public final int ordinal;
    public final Boolean nullable;
    public final int sqlType;
    public final Boolean searchable;
    public final Boolean sortable;
    public final Boolean updatable;
    public final String label;
    public final Integer minValue;
    public final Integer maxValue;
    public final Integer maxLength;
    public final Integer precisionRadix;
    public final Integer scaleDigits;
    
    public FieldDescriptor(String name, int length, int displayWidth, String defaultValue, String comment,
    		String schemaName, int ordinal, Boolean nullable, int sqlType, Boolean searchable, Boolean sortable, Boolean updatable,
    		String label, Integer minValue, Integer maxValue, Integer maxLength, Integer precisionRadix)
    {
        // Passes length a second time, as the scale argument, and null for scaleDigits; a field
        // built here with length 10 reports scale 10.
        this(name, length, displayWidth, defaultValue, comment, schemaName, ordinal, nullable, sqlType, searchable, sortable, updatable, label, minValue, 		                    maxValue, length, maxLength, precisionRadix, null);
    }

	public FieldDescriptor(String name, int length, int displayWidth, String defaultValue, String comment,
			String schemaName, int ordinal, Boolean nullable, int sqlType, Boolean searchable, Boolean sortable, Boolean updatable,
			String label, Integer minValue, Integer maxValue, int scale, Integer maxLength, Integer precisionRadix, Integer scaleDigits) {
		this.name = name;
		this.length = length;
		this.displayWidth = displayWidth;
		this.defaultValue = defaultValue;
		this.comment = comment;
		this.schemaName = schemaName;
		this.ordinal = ordinal;
		this.nullable = nullable;
		this.sqlType = sqlType;
		this.searchable = searchable;
		this.sortable = sortable;
	    this.updatable = updatable;
		this.label = label;
		this.minValue = minValue;
		this.maxValue = maxValue;
		// scale arrives after maxValue in this constructor's parameter list, not next to length as
		// in the field order.
		this.scale = scale;
		this.maxLength = maxLength;
		this.precisionRadix = precisionRadix;
		this.scaleDigits = scaleDigits;
	}
}
