package AlmeVio;

import java.util.ArrayList;
import java.util.HashMap;

public class SoqlSchemaParser
{
	// Keywords disallowed as aliases
	private static final String[] soqlKeywords = new String[]
		{
			"AND",
			"ASC",
			"DESC",
			"EXCLUDES",
			"FIRST",
			"FROM",
			"GROUP",
			"HAVING",
			"IN",
			"INCLUDES",
			"LAST",
			"LIKE",
			"LIMIT",
			"NOT",
			"NULL",
			"NULLS",
			"OR",
			"SELECT",
			"WHERE",
			"WITH",
		};
	
	private HashMap<String, ObjectSchema> objectCache;
	private int exprCounter;
	
	public SoqlSelect parse(String soql)
		throws ApiException
	{
		SoqlTokenizer tokens = new SoqlTokenizer(soql);
		
		try
		{
			return parseSelect(tokens, false);
		}
		catch (Exception e)
		{
			throw new ApiException("Salesforce", "Unable to determine schema from input SOQL. " + PlatformUtils.exceptionMessage(e), e);
		}
	}
	
	/** The SOQL to send: the text with its parameters bound and a bare * expanded. */
	public String buildQuery(String sql, SoqlSelect select, ParameterList parameters)
		throws ApiException
	{
		ObjectList list = new ObjectList();
		if (parameters != null)
			list.addAll(parameters);
		return bindParameters(sql, select, list);
	}
	
	public String bindParameters(String sql, SoqlSelect select, ObjectList parameters)
		throws ApiException
	{
		// Fast out when there is nothing to bind or expand
		boolean anyParams = false;
		int i = 0;
		for (i = 0; i < sql.length(); i++)
		{
			char ch = sql.charAt(i);
			anyParams = ch == '@' || ch == '?' || ch == '*';
			if (anyParams)
				break;
		}
		
		if (!anyParams)
			return sql;
		
		int positionalCount = 1;
		ObjectSchema objectSchema = objectCache.get(select.getObjectName().toLowerCase());
		
		// Build parameter dictionary
		HashMap<String, ColumnValue> parameterMap = new HashMap<String, ColumnValue>();
		for (i = 0; i < parameters.size(); i++)
		{
			ColumnValue value = parameters.get(i);
			parameterMap.put(value.getName().toLowerCase(), value);
		}
		
		StringBuilder sb = new StringBuilder();
		
		try
		{
			SoqlTokenizer tokens = new SoqlTokenizer(sql);
			while (!tokens.atEnd())
			{
				int lastPos = tokens.position();
				SoqlToken t = tokens.next();
				int curPos = tokens.position();
				
				// Replace bare * with the entire column list
				boolean star = !t.quoted && t.matches("*");
				if (t.type != TokenType.Parameter && !star)
				{
					sb.append(sql.substring(lastPos, curPos));
					continue;
				}
				
				if (star)
				{
					sb.append(" ");
					String[] columnNames = PlatformUtils.sortedKeys(objectSchema.fieldTypes, true);
					boolean first = true;
					
					for (String name : columnNames)
					{
						if (!first)
							sb.append(", ");
							
						first = false;
						
						sb.append(objectSchema.name).append(".").append(objectSchema.fieldNames.get(name));
					}
					
					continue;
				}
				
				String pName;
				
				if (t.matches("?"))
				{
					pName = "" + positionalCount;
					positionalCount++;
				}
				else if (t.text.startsWith("@"))
				{
					pName = t.text.substring(1);
				}
				else
					pName = t.text;
					
				pName = pName.toLowerCase();
				if (!parameterMap.containsKey(pName))
				{
					int realPos = curPos - t.text.length();
					throw new ApiException("Salesforce", "Could not bind parameter " + pName + " at " + (realPos + 1));
				}
				
				ColumnValue value = parameterMap.get(pName);
				if (value.getValue() == null)
					sb.append("null");
				else if (value.getType() == 93) // Timestamp
					sb.append(((DateValue2)value.getValue()).format("yyyy-MM-dd'T'HH:mm:ssXXX"));
				else if (value.getType() == 91) // Date
					sb.append(((DateValue2)value.getValue()).format("yyyy-MM-dd"));
				else if (value.getType() == 12) // Quote string values
					appendQuoted(value.getString(), sb);
				else
					// All other kinds of columns should be valid SOQL literals
					sb.append(value.getString());
			}
			
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new ApiException("Salesforce", "Unable to build SOQL parameters. " + PlatformUtils.exceptionMessage(e), e);
		}
	}
	
	/**
	 * Determine the output columns
	 */
	public ArrayList<OutputColumn> getOutputColumns(SoqlSelect select, SchemaSource schemaSource)
		throws ApiException
	{
		objectCache = new HashMap<String, ObjectSchema>();
		
		try
		{
			resolveObjects(select, schemaSource);
		}
		catch (Exception e)
		{
			throw new ApiException("Salesforce", "Unable to determine objects used by input SOQL. " + PlatformUtils.exceptionMessage(e), e);
		}
		
		exprCounter = 0;
		
		ArrayList<OutputColumn> columns = new ArrayList<OutputColumn>();
		
		try
		{
			addOutputs(select, null, columns);
		}
		catch (Exception e)
		{
			throw new ApiException("Salesforce", "Unable to determine outputs from input SOQL. " + PlatformUtils.exceptionMessage(e), e);
		}
		
		return columns;
	}
	
	private SoqlSelect parseSelect(SoqlTokenizer tokens, boolean inSubquery)
		throws Exception
	{
		boolean foundFrom = false;
		SoqlSelect select = new SoqlSelect();
		
		// Consume SELECT
		tokens.expect("SELECT");
		
		while (!tokens.atEnd() && !foundFrom)
		{
			SoqlToken token = tokens.next();
			
			if (token.type == TokenType.Open)
			{
				SoqlSelect sub = parseSelect(tokens, true);
				
				// Keep a link to the parent
				sub.parent = select;
				
				select.subqueries.add(sub);
				select.items.add(sub);
			}
			else if (token.type == TokenType.Keyword && token.matches("FROM"))
			{
				foundFrom = true;
			}
			else if (token.type == TokenType.Identifier || token.type == TokenType.Keyword)
			{
				String name = token.text;
				if (!name.equals("*"))
				{
					if (tokens.peek().type == TokenType.Open)
					{
						// Function call
						tokens.next(); // Eat the open paren
						FunctionCall function = this.parseFunction(tokens, name, true);
						select.functions.add(function);
						select.items.add(function);
					}
					else
					{
						FieldReference column = parseFieldPath(tokens, name, true);
						select.fields.add(column);
						select.items.add(column);
					}
				}
				else
				{
					ArrayList<String> fields = new ArrayList<String>();
					fields.add("*");
					
					FieldReference star = new FieldReference(fields, null);
					select.fields.add(star);
					select.items.add(star);
				}
			}
			else
			{
				throw new ApiException("Salesforce", "Unexpected in SELECT list: " + token.text);
			}
			
			while (!tokens.atEnd() && tokens.peek().matches(","))
			{
				// Consume any commas and keep looping
				tokens.next();
			}
		}
		
		if (!foundFrom)
			throw new ApiException("Salesforce", "Could not find a FROM clause");
			
		// Read the table path we're looking for
		FieldReference path = parseFieldPath(tokens, expectName(tokens, "after FROM"), true);
		select.from.add(path);
		
		// Read additional FROM paths separated by commas
		while (!tokens.atEnd() && tokens.peek().matches(","))
		{
			tokens.next();
			path = parseFieldPath(tokens, expectName(tokens, "after FROM comma"), true);
			select.from.add(path);
		}
		
		// Scan remaining tokens whether subquery or not
		
		int nest = 0;
		if (inSubquery)
			nest = 1;
			
		if (inSubquery)
		{
			while (!tokens.atEnd() && nest > 0)
			{
				SoqlToken t = tokens.next();
				if (t.type == TokenType.Close)
					nest--;
				else if (t.type == TokenType.Open)
					nest++;
				else if (isNameToken(t) && t.matches("GROUP"))
					select.grouped = true;
			}
			
			if (nest != 0)
				throw new ApiException("Salesforce", "Could not find end of subquery, unbalanced parentheses");
		}
		else
		{
			// Watch for a GROUP BY keyword so we know the agg functions are valid
			while (!tokens.atEnd())
			{
				SoqlToken t = tokens.next();
				
				if (isNameToken(t) && t.matches("GROUP"))
					select.grouped = true;
			}
		}
		
		return select;
	}
	
	private void resolveObjects(SoqlSelect select, SchemaSource schemaSource)
		throws Exception
	{
		for (FieldReference path : select.from)
		{
			String objectName = path.getName();
			
			// Whether the next path element is a child relationship
			boolean nameIsChild = false;
			// Index of the first path element still to resolve
			int pathItr = 0;
			
			// Try to find the object that the first path element refers to
			RelatedObject relatedObject = null;
			
			if (path.path.length > 1)
				relatedObject = select.findRelated(path.path[0]);
				
			if (relatedObject == null)
			{
				if (select.parent != null)
				{
					// Try to look up the relationship from the outer parent
					relatedObject = select.parent.findRelated(path.path[0]);
					nameIsChild = true;
					
					if (relatedObject == null)
						relatedObject = select.parent.defaultObject;
					else
						pathItr++;
				}
				else
				{
					// Top-level query: the first path element is the object name
					relatedObject = new RelatedObject(path.path[0], null);
					pathItr++;
				}
			}
			else
				pathItr++;
				
			// Resolve paths into objects, first is obtained by schema
			// lookup, subsequent are children or parents in the existing
			// hierarchy
			
			ArrayList parentChain = new ArrayList();
			if (relatedObject.parents != null)
				parentChain.add(relatedObject.parents);
				
			ObjectSchema prevSchema;
			
			if (!objectCache.containsKey(relatedObject.objectName.toLowerCase()))
			{
				prevSchema = describeObject(relatedObject.objectName, schemaSource);
				objectCache.put(relatedObject.objectName.toLowerCase(), prevSchema);
			}
			else
				prevSchema = objectCache.get(relatedObject.objectName.toLowerCase());
				
			// Walk additional paths
			while (pathItr < path.path.length)
			{
				String nextTypeName = path.path[pathItr].toLowerCase();
				String nextType;
				
				if (nameIsChild)
				{
					if (!prevSchema.childTables.containsKey(nextTypeName))
					{
						throw new ApiException("Salesforce", "Could not find child relationship named " +
							nextTypeName + " in object " + prevSchema.name);
					}
					
					nextType = prevSchema.childTables.get(nextTypeName);
					
					// The last name in the path becomes the object name
					if (pathItr == path.path.length - 1)
					{
						objectName = nextType;
						select.relationshipName = prevSchema.childNames.get(nextTypeName);
					}
					
					nameIsChild = false;
				}
				else
				{
					if (!prevSchema.parentTypes.containsKey(nextTypeName))
					{
						throw new ApiException("Salesforce", "Could not find parent relationship named " +
							nextTypeName + " in object " + prevSchema.name);
					}
					
					nextType = prevSchema.parentTypes.get(nextTypeName);
					parentChain.add(prevSchema.parentNames.get(nextTypeName));
				}
				
				// Get the schema of the next object in the path to match against on the next iteration
				ObjectSchema nextSchema;
				if (!objectCache.containsKey(nextType.toLowerCase()))
				{
					nextSchema = describeObject(nextType, schemaSource);
					objectCache.put(nextType.toLowerCase(), nextSchema);
				}
				else
					nextSchema = objectCache.get(nextType.toLowerCase());
					
				prevSchema = nextSchema;
				
				pathItr++;
			}
			
			// If the path has an alias, map it under the alias
			if (!PlatformUtils.isNullOrEmpty(path.alias))
			{
				select.addRelated(path.alias.toLowerCase(), new RelatedObject(prevSchema.name, parentChain));
			}
			
			// Map under the actual name
			select.addRelated(objectName.toLowerCase(), new RelatedObject(prevSchema.name, parentChain));
		}
		
		for (SoqlSelect sub : select.subqueries)
			resolveObjects(sub, schemaSource);
			
		// Walk all column names and validate they exist
		for (FieldReference r : select.fields)
			validateField(select, r, schemaSource);
			
		// Walk all field references for function calls
		for (FunctionCall f : select.functions)
		{
			for (FieldReference r : f.arguments)
				validateField(select, r, schemaSource);
		}
	}
	
	private void validateField(SoqlSelect select, FieldReference r, SchemaSource schemaSource)
		throws Exception
	{
		if (r.path.length == 1 && r.path[0].equals("*"))
			return;
			
		ObjectSchema thisSchema;
		
		if (r.path.length > 1)
		{
			int itr = 0;
			
			RelatedObject relatedObject = select.findRelated(r.path[0]);
			if (relatedObject == null)
				relatedObject = select.defaultObject;
			else
				itr++;
				
			if (!objectCache.containsKey(relatedObject.objectName.toLowerCase()))
			{
				thisSchema = describeObject(relatedObject.objectName, schemaSource);
				objectCache.put(relatedObject.objectName.toLowerCase(), thisSchema);
			}
			else
				thisSchema = objectCache.get(relatedObject.objectName.toLowerCase());
				
			while (itr < r.path.length - 1)
			{
				String name = r.path[itr];
				String lname = name.toLowerCase();
				if (!thisSchema.parentTypes.containsKey(lname))
					throw new ApiException("Salesforce", "Could not find relationship named " + lname + " in object " + relatedObject);
					
				String type = thisSchema.parentTypes.get(lname).toLowerCase();
				if (!objectCache.containsKey(type))
				{
					thisSchema = describeObject(type, schemaSource);
					objectCache.put(type.toLowerCase(), thisSchema);
				}
				else
					thisSchema = objectCache.get(type.toLowerCase());
					
				itr++;
			}
		}
		else
		{
			thisSchema = objectCache.get(select.getObjectName().toLowerCase());
		}
		
		// Check that the field exists
		if (!thisSchema.fieldTypes.containsKey(r.getName().toLowerCase()))
			throw new ApiException("Salesforce", "Could not find field named " + r.getName() + " in object " + thisSchema.name);
	}
	
	private void addOutputs(SoqlSelect select, String prefix, ArrayList<OutputColumn> outputs)
		throws Exception
	{
		// Special case for a lone count function, which yields a single count column
		if (select.items.size() == 1 && select.functions.size() == 1)
		{
			if (select.functions.get(0).isCount())
			{
				outputs.add(new OutputColumn("$count$", "int"));
				return;
			}
		}
		
		boolean grouped = select.grouped;
		if (!grouped)
		{
			for (FunctionCall g : select.functions)
			{
				if (g.isAggregate())
				{
					grouped = true;
					break;
				}
			}
		}
		
		ObjectSchema schema = objectCache.get(select.getObjectName().toLowerCase());
		prefix = PlatformUtils.coalesce(prefix, "");
		
		for (Object o : select.items)
		{
			if (o instanceof FunctionCall)
			{
				FunctionCall f = (FunctionCall)o;
				
				String name = f.alias;
				if (PlatformUtils.isNullOrEmpty(name))
					name = "expr" + (exprCounter++);
					
				String type = f.resolveType(select, objectCache);
				outputs.add(new OutputColumn(prefix + name, type));
				continue;
			}
			if (o instanceof FieldReference)
			{
				FieldReference f = (FieldReference)o;
				
				if (f.path.length == 1 && f.path[0].equals("*"))
				{
					// Expand * if not a subquery
					if (select.parent != null)
						throw new ApiException("Salesforce", "Wildcard within subquery is not supported");
						
					String[] names = PlatformUtils.sortedKeys(schema.fieldTypes, true);
					for (String name : names)
					{
						String t = schema.fieldTypes.get(name);
						String n = schema.fieldNames.get(name);
						
						outputs.add(new OutputColumn(prefix + n, t));
					}
					
					continue;
				}
				
				StringBuilder buffer = new StringBuilder();
				ObjectSchema refSchema = select.resolveField(f, objectCache, buffer);
				
				String key = f.getName().toLowerCase();
				String type = refSchema.fieldTypes.get(key);
				
				if (grouped == false)
				{
					outputs.add(new OutputColumn(prefix + buffer.toString(), type));
				}
				else
				{
					if (!PlatformUtils.isNullOrEmpty(f.alias))
						outputs.add(new OutputColumn(prefix + f.alias, type));
					else
						outputs.add(new OutputColumn(prefix + f.getName(), type));
				}
				
				continue;
			}
			if (o instanceof SoqlSelect)
			{
				SoqlSelect sub = (SoqlSelect)o;
				addOutputs(sub, prefix + sub.relationshipName + "_", outputs);
				continue;
			}
		}
	}
	
	private String expectName(SoqlTokenizer tokens, String after)
		throws Exception
	{
		if (tokens.atEnd())
			throw new ApiException("Salesforce", "Expected name " + after);
			
		SoqlToken token = tokens.next();
		if (!isNameToken(token))
			throw new ApiException("Salesforce", "Expected name " + after);
			
		return token.text;
	}
	
	private String parseAlias(SoqlTokenizer tokens)
		throws Exception
	{
		SoqlToken token = tokens.peek();
		if (isAliasToken(token))
		{
			tokens.next();
			return token.text;
		}
		
		return null;
	}
	
	private boolean isAliasToken(SoqlToken token)
	{
		if (token.type != TokenType.Identifier)
			return false;
		if (token.quoted) // Quoted token
			return false;
		if (token.matches(","))
		{
			return false;
		}
		
		return PlatformUtils.indexOf(soqlKeywords, token.text) == -1;
	}
	
	private boolean isNameToken(SoqlToken token)
	{
		if (token.type != TokenType.Identifier && token.type != TokenType.Keyword)
			return false;
			
		return token.matches(",") == false;
	}
	
	private FieldReference parseFieldPath(SoqlTokenizer tokens, String firstToken, boolean allowAlias)
		throws Exception
	{
		ArrayList<String> parts = new ArrayList<String>();
		parts.add(firstToken);
		
		// Read any dotted path elements
		while (tokens.peek().type == TokenType.Dot)
		{
			tokens.next();
			parts.add(expectName(tokens, "after dot"));
		}
		
		if (!allowAlias)
			return new FieldReference(parts, null);
			
		String alias = parseAlias(tokens);
		return new FieldReference(parts, alias);
	}
	
	private FunctionCall parseFunction(SoqlTokenizer tokens, String name, boolean allowAlias)
		throws Exception
	{
		ArrayList<FieldReference> arguments = new ArrayList<FieldReference>();
		boolean done = false;
		
		SoqlToken token = tokens.next();
		if (token.type == TokenType.Close)
		{
			done = true;
		}
		else if (this.isNameToken(token))
		{
			if (token.matches("convertTimezone") || token.matches("convertCurrency"))
			{
				if (tokens.next().type != TokenType.Open)
					throw new ApiException("Salesforce", "Expected open parenthesis after call to " + token.text);
					
				FunctionCall call = parseFunction(tokens, token.text, false);
				for (FieldReference field : call.arguments)
					arguments.add(field);
			}
			else
			{
				FieldReference path = this.parseFieldPath(tokens, token.text, false);
				arguments.add(path);
			}
		}
		else
		{
			throw new ApiException("Salesforce", "Unexpected in function arguments: " + token.text);
		}
		
		while (!tokens.atEnd() && !done)
		{
			token = tokens.next();
			if (token.type == TokenType.Close)
			{
				done = true;
			}
			else if (token.matches(","))
			{
				String field = expectName(tokens, "after function comma");
				FieldReference path = parseFieldPath(tokens, field, false);
				arguments.add(path);
			}
			else
			{
				throw new ApiException("Salesforce", "Unexpected in function arguments: " + token.text);
			}
		}
		
		if (!done)
			throw new ApiException("Salesforce", "Could not find end of subquery, unbalanced parentheses");
			
		String alias = null;
		if (allowAlias)
			alias = parseAlias(tokens);
			
		return new FunctionCall(name, arguments, alias);
	}
	
	private void appendQuoted(String string, StringBuilder result)
	{
		result.append("'");
		for (int i = 0; i < string.length(); i++)
		{
			char ch = string.charAt(i);
			
			// Escape special characters
			if (ch == '\n')
				result.append("\\n");
			else if (ch == '\r')
				result.append("\\r");
			else if (ch == '\t')
				result.append("\\t");
			else if (ch == '\u0007')
				result.append("\\b");
			else if (ch == '\f')
				result.append("\\f");
			else if (ch == '\'')
				result.append("\\'");
			else if (ch == '"')
				result.append("\\\"");
			else if (ch == '\\')
				result.append("\\\\");
			else
				result.append(ch);
		}
		result.append("'");
	}
	
	private ObjectSchema describeObject(String name, SchemaSource schemaSource)
		throws Exception
	{
		String internalName = name;
		
		ColumnInfo[] infoSet = schemaSource.getColumns(null, null, name);
		if (infoSet.length > 0)
			internalName = infoSet[0].getProperty("objectname");
			
		ObjectSchema schema = new ObjectSchema(internalName);
		
		String[] childNames = PlatformUtils.split(infoSet[0].getProperty("relationshipnames"), false, ",");
		String[] childTables = PlatformUtils.split(infoSet[0].getProperty("childtables"), false, ",");
		
		for (int i = 0; i < childNames.length; i++)
		{
			String cname = childNames[i];
			String ctbl = childTables[i];
			if (!PlatformUtils.isNullOrEmpty(cname) && !PlatformUtils.isNullOrEmpty(ctbl))
			{
				schema.childTables.put(cname.toLowerCase(), ctbl);
				schema.childNames.put(cname.toLowerCase(), cname);
			}
		}
		
		for (ColumnInfo info : infoSet)
		{
			if (PlatformUtils.parseBoolean(info.getProperty("IsPseudoColumn"), false))
				continue;
				
			// Add this field
			String iname = info.getProperty("internal");
			String type = TypeMapper.getTypeName(info.getDataType());
			
			schema.fieldTypes.put(iname.toLowerCase(), type);
			schema.fieldNames.put(iname.toLowerCase(), iname);
			
			// Check if this field references a parent
			String related = info.getProperty("referenceto");
			String relatedName = info.getProperty("relationshipname");
			if (!PlatformUtils.isNullOrEmpty(related) && !PlatformUtils.isNullOrEmpty(relatedName))
			{
				schema.parentTypes.put(relatedName.toLowerCase(), related);
				schema.parentNames.put(relatedName.toLowerCase(), relatedName);
			}
		}
		
		return schema;
	}
}
