/*
 * Holds one static list of date literal functions shared by all connections, built on the first
 * lookup. The objects are created with the connection passed on that first call.
 * findLiteralFunction takes function names with an "L_" prefix, finds the entry whose name matches
 * the rest, and sets that entry's optional single numeric argument.
 */
package AlmeVio;

import java.util.ArrayList;

class LiteralFunctionRegistry 
{
	private static Object lock = new Object();	
	protected static ArrayList<DateLiteral> registeredFunctions;
	
	protected static void registerFunctions(ConnectionContext connection) 
	{
		// Once the list exists, later calls return without taking the lock.
		if (registeredFunctions != null)
			return;
		
		String allow = SalesforceConnectorConfig.options.getOption(ConnectorOption.AllowDateLiterals, "All");

		// An empty option leaves the list null, so every lookup returns null.
		if (PlatformUtils.isNullOrEmpty(allow))
			return;

		synchronized (lock) 
		{
			// Checked again under the lock so that two threads racing here build the list only
			// once. Only the option value "All" builds it; any other value leaves it null.
			if (registeredFunctions == null) 
				if (PlatformUtils.textEquals("All", allow)) 
				{
					registeredFunctions = new ArrayList<DateLiteral>();
					registeredFunctions.add(new DateLiteral01(connection));
					registeredFunctions.add(new DateLiteral02(connection));
					registeredFunctions.add(new DateLiteral03(connection));
					registeredFunctions.add(new DateLiteral04(connection));
					registeredFunctions.add(new DateLiteral05(connection));
					registeredFunctions.add(new DateLiteral06(connection));
					registeredFunctions.add(new DateLiteral07(connection));
					registeredFunctions.add(new DateLiteral08(connection));
					registeredFunctions.add(new DateLiteral09(connection));
					registeredFunctions.add(new DateLiteral10(connection));
					registeredFunctions.add(new DateLiteral11(connection));
					registeredFunctions.add(new DateLiteral12(connection));
					registeredFunctions.add(new DateLiteral13(connection));
					registeredFunctions.add(new DateLiteral14(connection));

					registeredFunctions.add(new DateLiteral15(connection));
					registeredFunctions.add(new DateLiteral16(connection));
					registeredFunctions.add(new DateLiteral17(connection));
					
					registeredFunctions.add(new DynamicDateLiteral(connection));
					registeredFunctions.add(new LocalTimeZoneLiteral(connection));

					registeredFunctions.add(new TodayLiteral(connection));
					registeredFunctions.add(new YesterdayLiteral(connection));
					registeredFunctions.add(new TomorrowLiteral(connection));
					
					registeredFunctions.add(new DatePlusDayLiteral(connection));
					registeredFunctions.add(new DateMinusDayLiteral(connection));
					registeredFunctions.add(new DatePlusMonthLiteral(connection));
					registeredFunctions.add(new DateMinusMonthLiteral(connection));
					
					// Matching takes the first name hit in this order, so the order matters if two
					// entries share a name.
					registeredFunctions.add(new DateLiteral18(connection));
				}
		}
	}
	
	//Finds literal function 
	protected static DateLiteral findLiteralFunction(FunctionField ff, ConnectionContext connection) throws Exception 
	{
		if (ff == null || ff.getName() == null)
			return null;
		
		String literalName = ff.getName();
		
		if (!PlatformUtils.startsWith(literalName, "L_", true))
			return null;
		
		// Drops the two-character prefix, so "L_TODAY" is looked up as "TODAY".
		String funName = literalName.substring(2, literalName.length());
		
		registerFunctions(connection);
		
		if (registeredFunctions == null)
			return null;

		for (int i = 0; i < registeredFunctions.size(); i++) 
		{
			DateLiteral currentFun = registeredFunctions.get(i);
			
			if (PlatformUtils.textEquals(funName, currentFun.getName())) 
			{
				ColumnList collection = ff.getArguments();
				
				// With no arguments the entry is returned as is. Otherwise there must be exactly
				// one operand of kind 4 whose getNumber(0) is positive, and getNumber(1) becomes
				// the parameter.
				if (collection.size() > 0) 
				{
					Operand c = ((BaseComponent) collection.get(0)).asOperand();
					
					if ((collection.size() == 1) && (c.getKind() == 4))
					{
						if (c.getNumber(0) > 0)
							currentFun.setParameter(c.getNumber(1));
						else
							throw new Exception(String.format(Localizer.translate(
								"Invalid parameter in literal '{0}'"), ff.getName()));
					}
					else
					{
						throw new Exception(String.format(Localizer.translate(
							"Invalid parameter in literal '{0}'"), ff.getName()));
					}
				}
				
				// Returns the shared registered instance itself, carrying any parameter just set
				// on it.
				return currentFun;
			}
		}
		
		return null;
	}
}
