package AlmeVio;

import java.sql.Date;

/**
 * Turns a java.sql.Date or DateValue2 into text using the column's date format (default
 * yyyy-MM-dd) and time zone. Null gives null, and any other type throws.
 */
class DateValueConverter implements ValueConverter {

	@Override
	public Object convert(Object value, ColumnInfo column) throws Exception {
		if (value == null)
			return null;

		String dateFormat = "yyyy-MM-dd";

		if (!PlatformUtils.isNullOrEmpty(column.dateFormat))
			dateFormat = column.dateFormat;

		if (value instanceof Date) 
		{
			// A java.sql.Date is rebuilt from its epoch milliseconds so it can share the
			// formatting path with DateValue2.
			DateValue2 helper = new DateValue2(((Date) value).getTime());
			return helper.formatWithZone(dateFormat, column.timeZone);
		} 
		else if (value instanceof DateValue2) 
		{
			return ((DateValue2) value).formatWithZone(dateFormat, column.timeZone);
		}

		throw new ConnectorException("DateValueCast", "The column type is not the same as the object type(" + value.getClass().getName() + ")");
	}
}
