/*
 * Turns one parsed SQL statement into SOQL text fragments (select list, WHERE, HAVING, GROUP BY,
 * ORDER BY) and into the mapping strings used to run the query and map results back. Each public
 * build method except buildRelationXml first calls initialize(). For a SelectStatement that setup
 * runs once: it prunes the WHERE tree and tries to turn each JOIN clause into a JoinInfo from
 * relationship metadata. resolveField walks those JoinInfo chains to rewrite columns as dotted
 * relationship paths, and parent-to-child columns move into nested SELECT subqueries.
 * Inexpressible pieces throw ApiException or, when lenient, go to unsupportedCriteria. buildSelect
 * caches its text, so set flags before calling it.
 */
package AlmeVio;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instance state such as the join list, the cached select text and flags like filterRejected
 * builds up across calls, so an instance serves a single statement.
 */
public class SoqlBuilder extends SoqlBuilderBase {

  /**
   * Both date getters delegate to the bound getters. For a RetrieveStatement those validate the
   * WHERE and work out the bounds on first use.
   */
  public String getStartDate() throws ApiException { return getLowerBound(); }
  public String getEndDate() throws ApiException { return getUpperBound(); }

  /**
   * Criteria whose id filter holds this value are caught by isNullIdCriteria. appendWhereClause
   * then moves them to unsupportedCriteria instead of rendering them.
   */
  private static final String EMPTY_ID = "000000000000000AAA";

  // If true, criteria that violate SOQL restrictions are recorded as unsupported instead of throwing.
  public boolean lenient = false;

  /**
   * Optional. When null, the exceptions swallowed in getValueAt and appendGroupField are dropped
   * without a log entry.
   */
  private LogWriter logger;
  /**
   * Cache of buildSelect's result. Once set, later calls return it unchanged, even if the mapping
   * or currency flags changed in between.
   */
  private String selectFields = null;
  /**
   * Receives criteria, join clauses and operands that were not rendered. Some entries arrive even
   * when lenient is false: null-id criteria, non-ID subquery operands, and joins whose condition
   * operands are not column references.
   */
  private ArrayList<Object> unsupportedCriteria = new ArrayList<Object>();
  /**
   * JoinInfo objects in JOIN clause order, appended by addJoins. createJoin and
   * resolveJoinRelationship scan earlier entries to chain parentJoin, and resolveFieldInfo scans
   * all of them to place a column.
   */
  private ArrayList<JoinInfo> joins = new ArrayList<JoinInfo>();
  /**
   * The root table followed by the root-resolved table of each JOIN clause. initialize builds it
   * before buildFilterWhere reads it.
   */
  private ColumnList<TableRef> tables;
  /**
   * Right-hand values of the comparisons that extractWhere removed, keyed by the left column name
   * as written. resolveJoinRelationship reads the "SFRealtionshipType" entry as a hint to prefer a
   * parent-to-child relationship.
   */
  private Hashtable<String, String> resolvedValues = new Hashtable<String,String>();
  /**
   * Lowercase column names whose comparisons extractWhere lifts out of the WHERE tree. buildSelect
   * also skips their select entries.
   */
  private Hashtable<String, String> filteredFields = new Hashtable<String,String>();
  /**
   * True once the select statement has at least one JOIN clause. It switches column rendering
   * throughout the builder to the relationship paths produced by resolveField.
   */
  private boolean hasCriteria = false;
  private boolean hasGroupBy = false;
  /**
   * This flag and hasLeftJoin are set by addJoins only for joins resolved as child relations,
   * according to the join's INNER or LEFT type.
   */
  private boolean hasInnerJoin = false;
  private boolean hasLeftJoin = false;
  /**
   * Set when an INNER join resolves to a lookup (child-to-parent) rather than a child relation.
   */
  private boolean hasInnerJoinOnly = false;
  /**
   * Number of joins resolved as child relations. When it is above zero, their columns, criteria
   * and ordering are emitted as nested subqueries in the select list.
   */
  private int joinCount = 0;
  private FieldTable describe = null;
  /**
   * Maps the lowercase resolved name of each child-relation table to its child relationship name.
   * Its keys are matched against the leading segment of resolved column paths to route columns
   * into subqueries.
   */
  private Hashtable<String, String> joinAliases = new Hashtable<String, String>();
  /**
   * The root object name taken from the statement; setTableName may replace it after initialize.
   */
  private String tableName = "";
  /**
   * The WHERE tree after extractWhere. With joins, it is the tree after buildFilterWhere dropped
   * the equality comparisons that only express the join.
   */
  private BaseTask whereClause = null;
  private boolean initialized = false;
  /**
   * Set when a join became valid only after createJoinCriteria swapped its sides. resolveTableName
   * then uses the first join's left table as the FROM object of nested subqueries.
   */
  private boolean reversedJoin = false;
  /**
   * Bounds parsed by checkGetDeletedRange from the WHERE of a RetrieveStatement. An empty string
   * makes the getters compute them again.
   */
  private String lowerBound = null;
  private String upperBound = null;
  private ConnectionInfo connection = null;
  /**
   * The parsed statement. Its runtime type decides which methods produce output; methods such as
   * buildSelect and buildGroupBy require a SelectStatement.
   */
  private Logger statement = null;
  /**
   * The same object when the statement is a SelectStatement, otherwise null. When null, buildWhere
   * and buildHaving return empty text.
   */
  private SelectStatement query = null;
  /**
   * Set when a criteria on a non-filterable column is diverted in lenient mode. appendWhereClause
   * then leaves out every OR group it finishes afterwards, so the pushed-down filter can only get
   * wider and never drops rows the missing branch would keep.
   */
  private boolean filterRejected;
  /**
   * When true and there are no joins, buildSelect wraps currency columns in convertCurrency(...).
   */
  private boolean convertCurrency = false;
  /**
   * Name-mapping switch passed to the SalesforceOperations resolvers, which translate table and
   * column names. mapLabels is read only by buildSelect.
   */
  private boolean mapFieldNames;
  private boolean mapLabels;
  /**
   * When set, buildSelect describes this object instead of tableName.
   */
  private String tableAlias;
  /**
   * When set, compound address columns are rejected in ORDER BY and in WHERE filters.
   */
  private boolean checkCompoundAddress = false;
  /**
   * Captured from a "FilterScope = constant" comparison on a table that has no such column. Read
   * it with getFilterScope after buildWhere.
   */
  private String filterScope;
  /**
   * Restricts the WHERE to AND-joined equality comparisons on TableName.
   */
  private boolean isView = false;
  /**
   * With binaryMode on, base64 columns are left out of the select list and their positions are
   * stored in binaryColumnIndexes, a list created by setBinaryMode(true).
   */
  private boolean binaryMode = false;
  private ArrayList<Integer> binaryColumnIndexes;

  /**
   * Keeps the connection for metadata lookups. query stays null for statements other than
   * SelectStatement.
   */
  public SoqlBuilder(ConnectionInfo connection, Logger statement) {
    this.connection = connection;
    this.statement = statement;

    if ( statement instanceof SelectStatement ) {
      query = (SelectStatement) statement;
    }
  }

  /**
   * Renders the WHERE body without the keyword. With no joins, or with only lookup joins, the
   * whole pruned tree is rendered with relationship paths inline. With child-relation joins, only
   * the root table's criteria and those of joins not in joinAliases go here; child-table criteria
   * are rendered inside the nested subqueries by buildSelect.
   */
  public String buildWhere() throws ApiException {

    this.initialize();
    StringBuilder sql = new StringBuilder();
    BaseTask whereFilter = this.whereClause;

    // Only the top node of the pruned tree is checked. An IN subquery whose FROM is itself a
    // nested query is reported.
    if ( whereFilter instanceof SubqueryCriteria && 
          ( (SubqueryCriteria) whereFilter ).getSelect().getTableRef().isNestedQuery() ) {
      this.reportUnsupported( whereFilter, "sql:in", "The where clause cannot support the 'IN' which has the NestedQuery" );
    }

    // The test reads the statement's original WHERE. The pruned whereFilter may still be null, and
    // appendWhere then produces no output.
    if ( query != null && query.getWhere() != null ) {

      if ( !hasCriteria || joinCount < 1 ) {
        this.appendWhere( whereFilter, sql, query, false );
      } 
      else {

        // filterCriteria keeps the part of the tree whose columns resolve to the given table, and
        // throws if an OR mixes tables.
        SplitCriteria parentWhere = this.filterCriteria( tableName, whereClause);
        if ( parentWhere != null ) {
          this.appendWhere( parentWhere.criteria, sql, query, false );
        }

        // Child-relation tables are keyed in joinAliases, so this loop adds criteria only for the
        // other joined aliases. Each set of criteria is ANDed after whatever text is already
        // present.
        for ( JoinClause join : query.getJoins() ) { 
          String joinAlias = join.getAlias();
          if ( !joinAliases.containsKey( joinAlias.toLowerCase() ) ) {
            SplitCriteria joinWhere = this.filterCriteria( joinAlias, whereClause );
            if ( joinWhere != null ) {
              if (sql.length() > 0) {
                sql.append(" AND ");
              }
              this.appendWhere( joinWhere.criteria, sql, query, false );
            }
          }
        }
      }
    }

    return sql.toString();
  }

  /**
   * Renders the HAVING body. The last argument sends each comparison to appendHaving, which
   * accepts only the form "aggregate(column) operator value".
   */
  public String buildHaving() throws ApiException {

    this.initialize();
    StringBuilder sql = new StringBuilder();

    if ( query != null && query.getHaving() != null ) {
      this.appendWhereClause( query.getHaving(), sql, query, true, true);
    }

    return sql.toString();
  }

  /**
   * Builds the comma-separated select list and caches it. Select columns, plus each table's Id
   * column when needed, are deduplicated and split. Root and lookup columns go into the main list.
   * Child-relation columns are collected and emitted per child table as "( SELECT cols FROM
   * Root.Relation WHERE ... ORDER BY ... )". Throws when nothing landed in the main list, or when
   * GROUP BY meets a child join.
   */
  public String buildSelect() throws ApiException {

    this.initialize();
    if ( this.selectFields != null ) {
      return selectFields;
    }

    StringBuffer name = new StringBuffer();
    ColumnList selectFields = statement.getColumns();
    // Requires a SelectStatement; the cast fails for other statement types.
    ColumnList groupByFields = ( (SelectStatement) statement ).getGroupBy();
    ArrayList selectCriteria = new ArrayList();

    if ( selectFields != null ) {

      // Extra Id columns are added only for multi-table queries that have no GROUP BY, no
      // server-side function in the select list and no COUNT(*) marker. In that case each table's
      // Id is appended as a ColumnRef2 and resolved like any other column.
      boolean addId = groupByFields.size() == 0;
      Hashtable tableNames = new Hashtable();

      for ( TableReference field : ( ColumnList<TableReference> )selectFields ) {

        selectCriteria.add( field );
        String tableName = field.getOwnerName();

        if ( tableName != null ) {
          tableNames.put( tableName, tableName );
        }

        if ( field instanceof FunctionField ) {

          String columnName = ( ( FunctionField )field ).getName().toUpperCase();
          for ( String funcName : SalesforceConnectorConfig.serverSideFunctionNames ) {
            if ( funcName.equals( columnName ) ) {
              addId = false;
              break;
            }
          }

        }
        else if ( field instanceof CountAllMarker ) {
          addId = false;
        }

      }

      if ( addId && tables.size() > 1 ) {
        for ( TableRef table : tables ) {
          selectCriteria.add( new ColumnRef2( table, "Id" ) );
        }
      }
    }

    if ( statement instanceof SelectStatement && selectCriteria.size() > 0 ) {

      ArrayList newJoinColumns = new ArrayList();
      ArrayList selectFieldNames = new ArrayList();
      int seqNo = 1;
      TableReference dateField = null;
      FieldTable table = null;

      // The table description is fetched only when a feature that needs column metadata is on,
      // which saves a describe call otherwise.
      if ( this.binaryMode || this.convertCurrency || this.mapFieldNames ||
          this.mapLabels ) {

        table = ColumnAttributes.describeTable(
          connection, this.tableAlias == null ? tableName: this.tableAlias );
      }

      // colIndex counts every entry of selectCriteria, wildcards and functions included. The
      // stored binary indexes are therefore zero-based positions in that combined list: select
      // columns first, then any added Id columns.
      int colIndex = 0;
      for ( TableReference criterion : ( ArrayList<TableReference> ) selectCriteria ) {

        colIndex++;
        // A wildcard adds no text. If nothing else is selected, the method falls through to "*".
        if ( criterion instanceof WildcardField ) {
          continue;

        } 
        else if ( criterion instanceof FunctionField ) {

          FunctionField function = ( FunctionField )criterion;
          // functionKey identifies the aggregate, so the same aggregate listed twice is emitted
          // once.
          String fieldName = ColumnAttributes.functionKey( function );

          if ( !selectFieldNames.contains( fieldName ) ) {

            this.appendAggregate( this.statement, ( FunctionField ) criterion, name, false );
            selectFieldNames.add( fieldName );
          }

        } 
        else {

          JoinedColumn field = new JoinedColumn();
          field.expression = criterion.getName();

          // Currency wrapping applies only without joins, where no resolved relationship path
          // replaces the expression afterwards.
          if ( this.convertCurrency && table != null && !this.hasCriteria ) {

            ColumnInfo column = table.getColumn( criterion.getName() );

            if ( column != null  && PlatformUtils.parseBoolean(
                column.getAttribute( "iscurrency"), false ) ) {

              field.expression = "convertCurrency(" + field.expression + ")";
            }
          }

          // Base64 columns never enter the SOQL list. The index list exists here because
          // binaryMode can only be turned on by setBinaryMode(true), which creates it.
          if ( this.binaryMode && table != null && PlatformUtils.equalsIgnoreCase(
              table.getColumnAttribute( criterion.getName(), "int_DSType" ),
              "xsd:base64Binary" ) ) {

            this.binaryColumnIndexes.add( Integer.valueOf( colIndex - 1 ) );
            continue;
          }

          // With joins, the column is rewritten into its relationship path. For example, with root
          // Contact and a lookup join to Account, Account's Name becomes Contact.Account.Name when
          // the resolvers leave names unchanged.
          if ( this.hasCriteria ) {
            field = resolveField( ( TableReference ) criterion );
          }

          // Duplicates are detected case-insensitively on the final expression. Columns lifted out
          // by extractWhere are not selected.
          if ( selectFieldNames.contains( field.expression.toLowerCase() ) || 
                this.filteredFields.containsKey( field.expression.toLowerCase() ) ) {
            continue;

          } 
          else {

            selectFieldNames.add( field.expression.toLowerCase() );
            // A column stays in the main list unless child joins exist and its path's first
            // segment is a joinAliases key; such columns wait in newJoinColumns for the nested
            // subquery. With joinAliases {"contact" -> "Contacts"}, "Contact.LastName" is deferred
            // while "Account.Name" stays.
            if ( !this.hasCriteria || this.joinCount < 1 || 
                !this.joinAliases.containsKey( this.getTableName( field.expression ) ) ) {

              if ( name.length() > 0 ) {
                name.append( "," );
              }

              // Inside a nested query that is not the top-level statement, the outer name is
              // mapped back to the inner query's column via findAlias.
              if ( this.statement.getTableRef() != null && 
                  this.statement.getTableRef().isNestedQuery() && !this.statement.isTopLevel() ) {

                field.alias = this.findAlias( criterion );
              }

              String fieldName = !PlatformUtils.isBlank(field.alias) ?
                  field.alias : field.expression;

              // Joined expressions were already mapped by resolveField. Plain ones are mapped here
              // according to mapFieldNames or mapLabels.
              fieldName = this.hasCriteria ? fieldName :
                  SalesforceOperations.resolveInternalColumnName(
                      this.mapFieldNames || this.mapLabels, table, fieldName );

              name.append( fieldName );

              // Under GROUP BY with joins, owner-qualified columns get an alias. It is owner_name
              // when that is at most 25 characters, otherwise GroupFieldN, and N advances only
              // when a generated alias was used. Owner OpportunityLineItem with column ProductCode
              // gives 31 characters, so the alias is GroupField1. buildFieldValues repeats this
              // numbering.
              if ( ( (SelectStatement) this.statement ).getGroupBy() != null && 
                  ( (SelectStatement) this.statement ).getGroupBy().size() > 0 && 
                  !PlatformUtils.isBlank( criterion.getOwnerName() ) && this.hasCriteria ) {

                String aliasName = this.getFieldAlias( 
                    criterion.getOwnerName() + "_" + criterion.getName(), seqNo );

                if ( PlatformUtils.equalsIgnoreCase( aliasName, "GroupField" + seqNo ) ) {
                  seqNo++;
                }

                name.append( " " ).append( aliasName );
              }
            } 
            else {
              newJoinColumns.add( field.expression );
            }
          }
        }
      }

      // With exactly one join, findDateField returns the ON-condition operand that is not on the
      // root table. After the loop, that operand's resolved column is appended if it is not
      // already selected.
      dateField = this.findDateField();

      if ( dateField != null && statement != null && 
          ( (SelectStatement) statement).getJoins() != null && 
          ( (SelectStatement) statement).getJoins().size() > 0 ) {

        JoinedColumn field = resolveField( dateField );
        if ( !selectFieldNames.contains( field.expression.toLowerCase() ) ) {
          if ( joinCount < 1 || !joinAliases.containsKey( this.getTableName( field.expression ) ) ) {
            for ( JoinClause join : ( ( SelectStatement) statement ).getJoins() ) {

              // Each join's ON condition must be a ComparisonCriteria here. The table prefixes of
              // both operands are compared with the resolved column.
              ComparisonCriteria comparison = (ComparisonCriteria) join.getCondition();
              String left = comparison.getLeftName();
              String right = comparison.getRightName();
              String lefTableName = PlatformUtils.split( left.toLowerCase(), false, "."  )[0];
              String rightTableName = PlatformUtils.split( right.toLowerCase(), false, "."  )[0];

              // The column is appended only for an INNER join whose ON condition names both its
              // resolved table alias and its owner. The loop stops at the first such join.
              if ( ( lefTableName.equals( field.tableAlias.toLowerCase() ) || 
                  rightTableName.equals( field.tableAlias.toLowerCase() ) ) && 
                  ( lefTableName.equals( field.owner.toLowerCase() ) || 
                  rightTableName.equals( field.owner.toLowerCase() ) ) && join.getJoinType() == JoinType.INNER) {

                name.append( "," ).append( field.expression );
                break;
              }
            }
          } 
          else {
            newJoinColumns.add( field.expression );
          } 
        } 
      }

      // Reached when no column made it into the main list, for example when only child-relation
      // columns were selected.
      if ( name.length() == 0 ) {
        throw new ApiException( "InvalidJoin", "You must select at least one column from each of the join tables. No column from " + tableName + " was selected." );
      } 

      // While any deferred column exists, one subquery is emitted per joinAliases key. Each
      // deferred column goes into the subquery whose key prefixes its lowercase text.
      if ( joinCount > 0 ) {
        for ( String key : joinAliases.keySet() ) {

          if ( newJoinColumns.size() > 0 ) {

            if ( name.length() > 0 ) {
              name.append( "," );
            }

            name.append( " ( SELECT " );
            int x = 0;
            for ( String key2 : ( ArrayList<String> ) newJoinColumns ) {
              if ( !key2.toLowerCase().startsWith( key ) ) {
                continue;
              }

              if ( x++ != 0 ) {
                name.append( ", " );
              }

              name.append( key2 );
            }

            // The subquery's FROM is the root object (or the first join's left table after a
            // reversed join) followed by the child relationship name, such as Account.Contacts.
            name.append( " FROM " + this.resolveTableName( tableName ) + "."  + joinAliases.get( key ) );

            // Criteria of this child table are rendered into the subquery's own WHERE rather than
            // the outer one.
            SplitCriteria where = this.filterCriteria(key, whereClause);
            StringBuilder whereSql = new StringBuilder();

            if (where != null) {
              this.appendWhereClause( where.criteria, whereSql, ( SelectStatement) this.statement, false, false );
            }

            String whereStr = whereSql.toString();
            // appendWhereClause wraps each comparison and group in parentheses. Dropping the first
            // and last character removes the outer pair, so "(LastName = 'x')" becomes "LastName =
            // 'x'". Text of two characters or fewer is treated as empty.
            if ( whereStr.length() > 2 ) {
              whereStr = whereStr.substring(1,  whereStr.length() - 1);
              name.append( " WHERE "  + whereStr );
            }

            // Only ORDER BY items that resolve to this child table are emitted here.
            String orderBy = this.buildOrderByClause( key );
            if ( !orderBy.equals("") ) {
              name.append( " ORDER BY "  + orderBy );
            }

            name.append( " ) " );
          }
        }
      }

      // Checked after building, so errors raised while building the columns take precedence over
      // this one.
      if ( this.hasCriteria && groupByFields != null && 
          groupByFields.size() > 0 && this.joinCount > 0 ) {

        throw new ApiException( "InvalidQuery", "GROUP BY clause cannot be used with parent-to-child relationship (join) queries. Switch the order of tables in your query to use the child-to-parent relationship." );
      }
    }

    // Reached when the statement listed no select columns.
    if ( name.length() == 0 ) {
      name.append( "*" );
    }

    this.selectFields = name.toString();
    return this.selectFields;
  }

  /**
   * Matches the outer name against each inner column's alias or name, ignoring case, and returns
   * the inner name. Throws with an empty code when nothing matches.
   */
  private String findAlias(TableReference selectField) throws ApiException {

    for ( TableReference field : ( ColumnList<TableReference> ) ( ( SelectStatement ) 
        this.statement.getTableRef().getNestedQuery() ).getColumns() ) {

      String fieldName = selectField.getName();
      if ( PlatformUtils.equalsIgnoreCase( fieldName, field.getAlias() ) || 
          PlatformUtils.equalsIgnoreCase( fieldName, field.getName() ) ) {
        return field.getName();
      }

    }

    throw new ApiException( "", "Column alias could not be resolved." );
  }

  /**
   * Without joins, every ORDER BY item is emitted. With joins, only items resolving to the root
   * table are emitted; child-table items go into the subqueries built by buildSelect.
   */
  public String buildOrderBy() throws ApiException {

    this.initialize();
    return this.buildOrderByClause( this.tableName );
  }

  /**
   * For a RetrieveStatement with no bound yet, fetches the table's date-range column names and
   * walks the WHERE through checkGetDeletedRange. That method throws unless the WHERE is an AND
   * chain of range comparisons on those columns, and it fills both bounds. Other statement types
   * just return the field.
   */
  public String getLowerBound() throws ApiException {

    if ( this.statement instanceof RetrieveStatement && ( this.lowerBound == null || this.lowerBound.equals( "" ) ) ) {

      this.initialize();
      String[] range = ColumnAttributes.getDateRange( connection, this.statement.getTableRef(), connection.getSessionId() ); 
      this.checkGetDeletedRange( this.whereClause, range );
    }

    return this.lowerBound;
  }

  public String getUpperBound() throws ApiException {

    if ( this.statement instanceof RetrieveStatement && ( this.upperBound == null || this.upperBound.equals( "" ) ) ) {

      this.initialize();
      String[] range = ColumnAttributes.getDateRange( connection, this.statement.getTableRef(), connection.getSessionId() );
      this.checkGetDeletedRange( this.whereClause, range );
    }
    return upperBound;
  }

  /**
   * Requires a SelectStatement. Each GROUP BY entry goes through appendGroupField together with a
   * type resolver from the connection, which is used to catch grouped columns that are also
   * aggregated.
   */
  public String buildGroupBy() throws ApiException {

    this.initialize();
    StringBuilder sql = new StringBuilder();
    ColumnList groups = ( (SelectStatement) statement ).getGroupBy();

    if ( groups != null ) {

      TypeResolver driver = connection.getTypeResolver( statement );
      for ( int index = 0; index < groups.size(); index++ ) {
        BaseComponent column = (BaseComponent) groups.get( index );
        this.appendGroupField( sql, column, driver );
      }
    }

    return sql.toString();
  }

  public boolean isDeletedQuery() throws ApiException {

    this.initialize();
    if ( this.statement instanceof GetDeletedStatement ) {
      return true;
    }

    return false;
  }

  /**
   * Returns the ON-condition operand on the non-root side of the single join. Returns null when
   * there are zero or several joins, or when the condition is not a ComparisonCriteria.
   */
  public TableReference findDateField() throws ApiException {

    TableReference dateField = null;
    if ( this.statement instanceof SelectStatement ) {

      ColumnList joins = ( ( SelectStatement ) this.statement ).getJoins();
      if ( this.statement instanceof SelectStatement && 
          joins != null && joins.size() == 1 ) {

        JoinClause join = (JoinClause) joins.get( 0 );

        if(join.getCondition() == null) { 
          buildFilterWhere( this.statement.getWhere(), joins );
        }

        if ( join.getCondition() != null && join.getCondition() instanceof ComparisonCriteria ) {

          ComparisonCriteria comparison = ( ComparisonCriteria )join.getCondition();

          TableReference left = (TableReference) comparison.getLeft();
          TableReference right = (TableReference) comparison.getRight();

          String tableName = statement.getName();
          // The root side is found by a case-insensitive prefix match of the left operand's
          // qualified name against the statement name. For root Account and ON Account.Id =
          // Contact.AccountId, the right operand Contact.AccountId is returned.
          if ( left.getQualifiedName().toLowerCase().startsWith( tableName.toLowerCase() ) ) {
            dateField = right;
          } 
          else {
            dateField = left;
          }
        }
      }
    }

    return dateField;
  }

  /**
   * Lists "name=alias" pairs for each distinct child table, parent table (or relationship name for
   * lookups) and child relationship name across all joins, comma-separated in first-seen order.
   * For a lookup join from Contact c to Account a through relationship Account, the result is
   * Contact's resolved name followed by "=c", then "Account=a".
   */
  public String buildUpdateFields() throws ApiException {

    this.initialize();
    ArrayList keys = new ArrayList();
    Hashtable fields = new Hashtable();

    for ( JoinInfo join : this.joins ) {

      String parentTable = join.rightTable.getName();
      String childTable = join.leftTable.getName();

      // For a lookup join, the parent is keyed by the relationship name. That name may be null, in
      // which case the null check below skips it.
      if ( !join.isChildRelation ) {
        parentTable = join.relationshipName;
      }

      if ( !fields.containsKey( childTable ) ) {

        String parentName = SalesforceOperations.resolvePhantomTable( 
            this.mapFieldNames, this.connection, childTable );

        fields.put( childTable, parentName + "=" + join.leftTable.getAliasName() );
        keys.add( childTable );
      }

      if ( parentTable != null && !fields.containsKey( parentTable ) ) {

        fields.put( parentTable, parentTable + "=" + join.rightTable.getAliasName() );

        keys.add( parentTable );
      }

      // A child relation also contributes its relationship name on its own, without "=".
      if ( join.isChildRelation ) {

        String relationshipName = join.childRelationName;
        if ( !fields.containsKey( relationshipName) ) {

          fields.put( relationshipName, relationshipName );
          keys.add( relationshipName );
        }
      }
    }

    StringBuilder sql = new StringBuilder();

    for ( String key : ( ArrayList<String> ) keys ) {

      if ( sql.length() > 0 ) {
        sql.append( "," );
      }

      sql.append( ( String ) fields.get( key ) );
    }

    return sql.toString();
  }

  public boolean isInnerJoin() throws ApiException {

    this.initialize();
    return hasInnerJoin;
  }

  public boolean isLeftJoin() throws ApiException {

    this.initialize();
    return hasLeftJoin;
  }

  public boolean isInnerOnlyJoin() throws ApiException {

    this.initialize();
    return hasInnerJoinOnly;
  }

  /**
   * Builds a lowercase "key=alias.column;" list that maps result fields back to select items.
   * Aggregates are keyed by their functionKey or by "size"; relationship paths by the part from
   * their owner, who or what segment; grouped owner columns by the alias buildSelect gave them.
   * Function fields also continue through the later checks.
   */
  public String buildFieldValues() throws ApiException {

    this.initialize();
    int seqNo = 1;
    ArrayList selectFieldNames = new ArrayList();
    ColumnList selectFields = statement.getColumns();
    selectFields = selectFields == null ? new ColumnList() : selectFields;
    StringBuilder sql = new StringBuilder();

    for ( TableReference criterion : ( ColumnList<TableReference> ) selectFields ) {

      if ( criterion instanceof WildcardField ) {
        continue;
      }

      if ( criterion instanceof FunctionField ) {

        // appendAggregate emits bare COUNT() for a COUNT on an object whose Id is not
        // aggregatable. Its total arrives as the response size, so it is mapped from "size".
        if ( PlatformUtils.equalsIgnoreCase( criterion.getName(), "Count" ) && 
            !PlatformUtils.parseBoolean( ColumnAttributes.describeTable( 
                connection, PlatformUtils.nullToDefault( 
                criterion.getOwnerName(), statement.getName() ) ).getColumn( "Id" ).getAttribute( "aggregatable" ), false ) ) {

          sql.append( "size" ).append( "=" ).append( 
              criterion.getAlias() ).append( ";" );
        } 
        else {
          sql.append( ColumnAttributes.functionKey( 
              ( FunctionField )criterion ) ).append( "=" ).append( 
              criterion.getAlias() ).append( ";" );
        }
      }

      // Deduplication is by qualified name, so a column selected twice is mapped once.
      if ( selectFieldNames.contains( criterion.getQualifiedName() ) ) {
        continue;
      }

      if ( this.hasCriteria && !PlatformUtils.isBlank( criterion.getOwnerName() ) ) {

        JoinedColumn field = resolveField( criterion );
        String fieldName = field.expression.toLowerCase();

        // Only the part of the path from the first owner, who or what segment onward is used as
        // the key. "case.owner.name" yields "owner.name=" followed by the owner alias and the
        // column; other relationship paths produce no entry here.
        if ( fieldName.contains( "owner." ) ) {

          sql.append( fieldName.substring( fieldName.indexOf( "owner" ) ) + "=" + 
              criterion.getOwner().getAliasName() + "."  + criterion.getName() + ";" );
        } 
        else if ( fieldName.contains( "who." ) ) {

          sql.append( fieldName.substring( fieldName.indexOf( "who" ) ) + "=" + 
              criterion.getOwner().getAliasName() + "."  + criterion.getName() + ";" );
        } 
        else if ( fieldName.contains( "what." ) ) {

          sql.append( fieldName.substring( fieldName.indexOf( "what" ) ) + "=" + 
              criterion.getOwner().getAliasName() + "."  + criterion.getName() + ";" );
        }

        selectFieldNames.add( criterion.getQualifiedName() );
      }

      // Group alias entries are made only when both GROUP BY and joins are present.
      if ( !this.hasGroupBy || !this.hasCriteria ) {
        continue;
      }

      ColumnList groupByFields = ( ( SelectStatement) statement).getGroupBy();
      if ( groupByFields != null && groupByFields.size() > 0 ) {
        if ( !PlatformUtils.isBlank( criterion.getOwnerName() ) ) {
          // getFieldAlias and the seqNo rule match buildSelect, so GroupFieldN numbers line up
          // between the two methods as long as both see the same columns in the same order.
          String fieldName = this.getFieldAlias( 
              criterion.getOwnerName() + "_" + criterion.getName(), seqNo );

          sql.append( fieldName + "=" + criterion.getOwner().getAliasName() + "." +
              criterion.getName() + ";" );

          if ( PlatformUtils.equalsIgnoreCase( fieldName, "GroupField" + seqNo ) ) {
            seqNo++;
          }

          selectFieldNames.add( criterion.getQualifiedName() );
        }
      }

    }

    // Lowercasing covers the aliases too, so consumers must match keys and values
    // case-insensitively.
    return sql.toString().toLowerCase();
  }

  /**
   * Builds XML fragments for the relationship columns of a write statement, keyed by relationship.
   * A lowercase "x__r.field" gives key "x__r" and value "<field>value</field>". Another two-part
   * "Table.Field" on a table other than the statement's gives key "Table@cdata_relation". Empty
   * values are skipped, and a later column with the same key replaces an earlier one.
   */
  public Hashtable<String, String> buildRelationXml() {

    Hashtable values = new Hashtable();

    for (int i = 0; i < statement.getColumns().size(); i++) {
      String entityName = ((TableReference)statement.getColumns().get(i)).getName();
      String entityNameLC = entityName.toLowerCase();

      // The second test requires the first dot to come right after "__r". For "owner__r.email",
      // "__r." starts at 5 and the first dot is at 8, so the relationship is the leading segment
      // and some text follows the dot.
      if ((entityNameLC.indexOf("__r.") > 0) && (entityNameLC.indexOf("__r.") + 3 == entityNameLC.indexOf(".")) && (entityNameLC.length() > entityNameLC.indexOf(".") + 1)) {

        String tableName = entityNameLC.substring(0, entityNameLC.indexOf('.'));
        String fieldName = entityNameLC.substring(tableName.length() + 1);
        String fieldValue = getValueAt(i);
        if (!fieldValue.equals("")) {
          values.put(tableName, PlatformUtils.format("<{0}>{1}</{0}>", new String[] { PlatformUtils.escapeXml(fieldName), fieldValue }));
        }
      } else if (entityName.indexOf(".") > 0) {
        // Names with more or fewer than two parts, or prefixed with the statement's own table, are
        // skipped.
        String[] temp = PlatformUtils.split(entityName, true, '.');
        if ((temp.length != 2) || (PlatformUtils.equalsIgnoreCase(temp[0], statement.getName()))) {
          continue;
        }

        String tableName = temp[0];
        String fieldName = temp[1];
        String fieldValue = getValueAt(i);
        if (!fieldValue.equals("")) {
          values.put(tableName + "@cdata_relation", PlatformUtils.format("<{0}>{1}</{0}>", new String[] { fieldName, fieldValue }));
        }
      }
    }

    return values;
  }

  /**
   * Collects polymorphic relationship columns whose <field>Type and <field>ExternalFieldName
   * columns both hold non-blank values; relations missing either are dropped. As a side effect,
   * describe is replaced by the statement table's description, which the later ORDER BY, GROUP BY
   * and null-id checks read.
   */
  public ArrayList<PolymorphicRelation> getPolymorphicRelations() throws ApiException {

    ArrayList relations = new ArrayList();
    describe = ColumnAttributes.describeTable( connection, statement.getName() );
    ColumnList column = statement.getColumns();
    for ( int index = 0; index < column.size(); index++ ) {

      String name = ( ( TableReference) column.get( index ) ).getName();
      String alias = ( ( TableReference) column.get( index ) ).getAlias();

      if ( describe.isRelationshipField( name, alias ) ) {

        ColumnInfo field = describe.getColumn( name );
        if ( PlatformUtils.parseBoolean(
            field.getAttribute( "IsPolymorphic"), false ) ) {

          PolymorphicRelation r = new PolymorphicRelation();
          r.fieldName = name;
          r.fieldValue = getValueAt( index );
          r.relationshipName = field.getAttribute( "RelationShipName") ;
          relations.add( r );
        }
      }
    }

    ArrayList newRelations = new ArrayList();
    for ( PolymorphicRelation rel : ( ArrayList<PolymorphicRelation> ) relations ) {

      // Companion columns are found by names built from the field and matched ignoring case. For
      // WhoId they are WhoIdType and WhoIdExternalFieldName.
      String typeColumn = rel.fieldName + "Type";
      String tableColumn = rel.fieldName + "ExternalFieldName";

      for ( int y = 0; y < column.size(); y++ ) {
        if ( PlatformUtils.equalsIgnoreCase( typeColumn, ( ( TableReference)column.get(y)).getName() ) ) {
          rel.typeValue = getValueAt( y );
        } 
        else if ( PlatformUtils.equalsIgnoreCase( tableColumn, ( (TableReference) column.get(y) ).getName() ) ) {
          rel.externalFieldValue = this.getValueAt(y);
        }
      }

      if (PlatformUtils.isBlank(rel.typeValue) || 
          PlatformUtils.isBlank(rel.externalFieldValue)) {
        continue;
      }

      newRelations.add( rel );
    }

    return newRelations;
  }
  
  /**
   * Evaluates the select column's source value. Any failure is logged at level 3 when a logger
   * exists and yields "", which callers treat as no value.
   */
  private String getValueAt(int index) {
    
    String fieldValue = "";

    try {
      fieldValue = ( (TableReference) ( (statement).getColumns().get( index ) ) ).getInnerSource()
          .getValueHolder().evaluate( "" );
    } 
    catch (Exception e) {

      if ( logger != null ) {
        logger.log( 3, "", e );
      }
    }

    return fieldValue;
  }

  // for createtable or altertable only
  public ColumnList<ColumnDef> getCreateTableFields() throws ApiException {

    // Failures while reading the field definitions become ValidationException. Other statement
    // types get an empty list.
    if ( statement instanceof CreateTableStatement ) {
      try {
        return ( (CreateTableStatement) statement ).getFields();
      } 
      catch (Exception e ) {
        throw new ValidationException( "Create table exception: " + PlatformUtils.errorText( e ) );
      }

    }

    return new ColumnList();
  }

  public ColumnList<ColumnDef> getAlterTableFields() throws ApiException {

    if ( statement instanceof AlterTableStatement ) {

      try {
        return ( ( AlterTableStatement) statement ).getTableDef().getFields();
      } 
      catch ( Exception e ) {
        throw new ValidationException( "Alter table exception: " + PlatformUtils.errorText( e ) );
      }
    }

    return new ColumnList();
  }

  /**
   * Unlike the field getters, a wrong statement type throws here instead of returning a default.
   */
  public AlterTableTarget getAlterTableTarget() throws ValidationException {

    if ( statement instanceof AlterTableStatement ) {

      return ( ( AlterTableStatement) statement).getTableDef().getTarget();
    }

    throw new ValidationException( "Invalid statement type");
  }

  /**
   * After a reversed join, the first join's left table stands in for the given name. joins is
   * non-empty then, because reversedJoin is set only for a join that addJoins goes on to store.
   */
  public String resolveTableName(String tableName) {

    if ( reversedJoin ) {
      tableName = ( (JoinInfo) joins.get( 0 ) ).leftTable.getName();
    }

    return tableName;
  }

  /**
   * Reads a metadata property and splits it into items; a missing property yields an empty array.
   * resolveJoinRelationship relies on the childtables, childtableRelatedFields and
   * RelationshipNames arrays lining up by index.
   */
  private String[] getPropertyArray(ColumnInfo information, String propertyName) throws ApiException {

    String[] itemList = new String[0];

    if ( SalesforceOperations.getColumnValue( information, propertyName) != null ) {

      itemList = PlatformUtils.splitValues( 
        SalesforceOperations.getColumnValue( information, propertyName ), false );
    }

    return itemList;
  }

  /**
   * With a non-blank alias, returns the first table on the join-parent chain, or else the
   * related-ref chain, whose alias matches. With a blank alias, walks join parents up to the root.
   * When nothing matches, it returns the table where the walk stopped rather than null.
   */
  public static TableRef findTable(TableRef tableRef, String tableAlias) {

    if ( !PlatformUtils.isBlank(tableAlias) && 
        PlatformUtils.equalsIgnoreCase( tableRef.getAliasName(), tableAlias ) ) {
      return tableRef;
    }

    if ( tableRef.hasJoinParent() ) {
      tableRef = findTable( tableRef.getJoinParent(), tableAlias );
    } 
    else if ( ( tableRef.getRelatedRef() != null ) && 
        !PlatformUtils.isBlank(tableAlias) ) {

      tableRef = findTable( ( tableRef.getRelatedRef().getTable() ), tableAlias );
    }

    return tableRef;
  }

  public ArrayList<Object> getUnsupportedCriteria() {
    return unsupportedCriteria;
  }

  /**
   * Builds the JoinInfo for one ON comparison. It decides which operand belongs to the left table,
   * handles an ON condition between two already-joined tables by finding the earlier join that
   * reaches them, and then asks resolveJoinRelationship for the relationship name. The result
   * starts invalid; only matchJoin or resolveJoinRelationship set isValid.
   */
  private JoinInfo createJoin(TableRef leftTable, TableRef rightTable, ComparisonCriteria criteria, JoinType joinType, ArrayList<JoinInfo> joins) throws ApiException {

    JoinInfo info = new JoinInfo();

    // Nested-query tables are refused outright, whatever the lenient setting.
    if ( leftTable.isNestedQuery() ) throw new ValidationException( "Unsupported join to a nested query " + leftTable.getName() + "." );
    if ( rightTable.isNestedQuery() ) throw new ValidationException( "Unsupported join to a nested query " + rightTable.getName() + "." );

    String lftTableName = leftTable.getName();
    String rightTableName = rightTable.getName();
    info.isValid = false;
    info.joinType = joinType;
    info.leftTable = leftTable;
    info.rightTable = rightTable;

    // Both tables are described up front because every later branch reads their relationship
    // metadata.
    Vector tableList = new Vector();
    tableList.add( lftTableName );
    tableList.add( rightTableName );
    Hashtable tableDescribes = describeTables( null, null, tableList );

    TableReference leftField = null;
    TableReference rightField = null;
    if ( criteria != null ) {

      TableReference joinLeft = (TableReference) criteria.getLeft();
      TableReference joinRight = (TableReference) criteria.getRight();

      // Operand order is normalised so that leftField belongs to the left table: kept as is when
      // the left operand is owned by it, and swapped when the right operand is.
      if ( lftTableName.equals( joinLeft.getOwnerName() ) ) {
        leftField = joinLeft;
        rightField = joinRight;
      } 
      else if ( !lftTableName.equals( joinRight.getOwnerName() ) ) {

        // Neither operand is on the left table, so the join links tables reached by earlier joins.
        // The operand owned by the right table becomes rightField, and the other operand's owner
        // becomes the embedded left table.
        TableRef embedTableRef = null;
        ColumnInfo[] describes = null;

        // If the right table owns the left operand, the sides are swapped.
        if ( PlatformUtils.equalsIgnoreCase( rightTable.getName(), joinLeft.getOwnerName() ) ) {

          embedTableRef = joinRight.getOwner();
          info.leftTable = joinRight.getOwner();
          leftField = joinRight;
          rightField = joinLeft;

        } 
        else {

          embedTableRef = joinLeft.getOwner();
          info.leftTable = joinLeft.getOwner();
          leftField = joinLeft;
          rightField = joinRight;
        }

        boolean found = false;
        // The embedded table is described on demand. Adding it re-describes the whole list,
        // because describeTables rebuilds the map from scratch.
        if ( tableDescribes.containsKey( embedTableRef.getName().toLowerCase() ) ) {
          describes = (ColumnInfo[]) tableDescribes.get( embedTableRef.getName().toLowerCase() );
        } 
        else {

          if (!tableList.contains( embedTableRef.getName() ) ) {

            tableList.add( embedTableRef.getName() );
            tableDescribes = this.describeTables( null, null, tableList );
          }

          describes = (ColumnInfo[]) tableDescribes.get( embedTableRef.getName().toLowerCase() );
        }

        // Each earlier join is tried first with its left table and then with its right table as
        // the embedded table. The first that has a column whose relationshipName equals the right
        // table's name supplies parentJoin and the new left and right tables.
        for ( JoinInfo join : joins ) {

          found = this.matchJoin( describes, embedTableRef, join, info, rightTable, true );
          if ( !found ) {

            found = this.matchJoin( describes, embedTableRef, join, info, rightTable, false );
          }

          if ( found ) {

            leftTable = info.leftTable;
            rightTable = info.rightTable;
            boolean tablesAdded = false;

            // Any table not yet described triggers one more describe of the full list before
            // resolveJoinRelationship runs.
            if ( !tableDescribes.containsKey( info.leftTable.getName().toLowerCase() ) ) {

              tableList.add( info.leftTable.getName() );
              tablesAdded = true;
            }

            if ( !tableDescribes.containsKey( info.rightTable.getName().toLowerCase() ) ) {

              tableList.add( info.rightTable.getName() );
              tablesAdded = true;
            }

            if ( tablesAdded ) {
              tableDescribes = describeTables( null, null, tableList );
            }

            break;
          }
        }

      } 
      else {

        leftField = joinRight;
        rightField = joinLeft;
      }
    }

    // True when the right table is referenced by an ORDER BY item or, failing that, by a WHERE
    // comparison. resolveJoinRelationship then never marks the join as a child relation, so such
    // tables stay lookups.
    boolean allowRelationName = isFieldFiltered( info.rightTable.getName() ); 
    if ( !allowRelationName) {
      allowRelationName = containsField( info.rightTable.getName(), statement.getWhere() );
    }

    // && binds tighter than ||: the relationship is resolved when there is no ON condition, or
    // when both operands were assigned. Otherwise info stays invalid unless matchJoin chained it.
    if ( criteria == null || rightField != null && leftField != null ) {
      resolveJoinRelationship( info, tableDescribes, leftField, rightField, leftTable, rightTable, allowRelationName, joins );
    }

    return info;
  }

  /**
   * Compares the join's left table (swapTables true) or right table with the embedded table. On a
   * match, it looks in that table's columns for a relationshipName equal to the right table's name
   * and rewires info to chain after the join.
   */
  private boolean matchJoin(ColumnInfo[] describes, TableRef embedTableRef, JoinInfo join, JoinInfo info, TableRef rightTable, boolean swapTables) {

    boolean found = false;
    String tableName = swapTables ? join.leftTable.getName(): join.rightTable.getName();
    if ( PlatformUtils.equalsIgnoreCase( tableName, embedTableRef.getName() ) ) {

      for ( ColumnInfo field : describes ) {

        if ( !PlatformUtils.isBlank( field.getAttribute( "relationshipName" ) ) && 
            PlatformUtils.equalsIgnoreCase( rightTable.getName(), field.getAttribute( "relationshipName" ) ) ) {

          found = true;
          info.isValid = true;
          info.leftTable = embedTableRef;
          info.rightTable = rightTable;
          info.parentJoin = join;
          break;
        }
      }
    }

    return found;
  }

  /**
   * Resolves one join from describe metadata, in this order. First, the left field as a lookup
   * listed among the right table's children. Second, unless allowAlias, the right field as a child
   * of the left table, giving a child relation. Third, any left-table column whose referenceto
   * lists the right table. Fourth, unless allowAlias, a child relation of the left table named
   * after the right table; this is tried when the third step found nothing or the hint says
   * ParentToChild.
   */
  private void resolveJoinRelationship(JoinInfo info, Hashtable<String, ColumnInfo[]> tableDescribes, TableReference leftField, TableReference rightField, TableRef leftTable, TableRef rightTable, boolean allowAlias, ArrayList<JoinInfo> joins) throws ApiException {

    String leftTableName = leftField != null ? leftField.getOwner().getName().toLowerCase() : leftTable.getName().toLowerCase();
    String rightTableName = rightField != null ? rightField.getOwner().getName().toLowerCase() : rightTable.getName().toLowerCase();

    // Re-describes when the left table, the right operand's owner or the left operand's owner is
    // missing from the map, so the lookups below find all three.
    if ( !tableDescribes.containsKey( leftTable.getName().toLowerCase() ) 
        || !tableDescribes.containsKey( rightTableName ) 
        || !tableDescribes.containsKey( leftTableName ) ) {

      Vector tableList = new Vector();
      tableList.add( leftTable.getName().toLowerCase() );
      tableList.add( rightTableName );

      if ( !tableList.contains( leftTableName ) ) {
        tableList.add( leftTableName );
      }

      tableDescribes = this.describeTables( null, null, tableList );
    }

    ColumnInfo[] leftDescribes = tableDescribes.get( leftTable.getName().toLowerCase() );
    ColumnInfo[] rightDescribes = tableDescribes.get( rightTableName );
    // Relationship lists are read from the first metadata row of each table, so an empty
    // description fails here.
    String[] left_tableNames = getPropertyArray( leftDescribes[0], "childtables" );
    String[] right_tableNames = getPropertyArray( rightDescribes[0], "childtables" );
    String[] left_relFields = getPropertyArray( leftDescribes[0], "childtableRelatedFields" );
    String[] right_relFields = getPropertyArray( rightDescribes[0], "childtableRelatedFields" );
    String[] tableRefs = getPropertyArray( leftDescribes[0], "RelationshipNames" );
    String[] aliasTableRefs = getPropertyArray( rightDescribes[0], "RelationshipNames" );

    // Mismatched lengths mean the parallel arrays cannot be paired by index. In lenient mode, info
    // is returned as is, normally still invalid.
    if ( ( left_tableNames.length != tableRefs.length ) || 
        ( right_tableNames.length != aliasTableRefs.length ) ) {

      if ( !this.lenient ) {
        throw new ApiException( "InternalError", "Unable to get the child tables and the relationship necessary to execute a join query." );
      }

    } 
    else {

      boolean found = false;
      // Optional hint lifted from the WHERE by extractWhere. Only the value ParentToChild changes
      // the outcome below.
      String joinType = resolvedValues.get( "SFRealtionshipType" );

      String rightFieldName = null;
      if ( leftField != null ) {

        boolean nameFound = false;
        rightFieldName = leftField.getName();
        String lftTableName = SalesforceOperations.resolvePhantomTable( 
            this.mapFieldNames, this.connection, leftTableName );

        String fieldName = SalesforceOperations.resolvePhantomColumn(
            this.mapFieldNames, this.connection, leftField.getOwnerName(), rightFieldName);

        int i = 0;
        for ( i = 0; i < right_relFields.length; i++ ) {

          // Example: the left table is Contact with field AccountId. Account's childtables holds
          // Contact at the same index where childtableRelatedFields holds AccountId. Contact's
          // AccountId column then supplies relationshipName Account, and the join becomes a
          // lookup.
          found = ( fieldName.equalsIgnoreCase( right_relFields[i] ) ) &&
              ( PlatformUtils.equalsIgnoreCase( lftTableName, right_tableNames[i] ) );

          if ( found ) {

            for ( ColumnInfo row : (ColumnInfo[]) tableDescribes.get( leftTableName ) ) {

              nameFound = rightFieldName.equalsIgnoreCase( row.getName() );
              if ( nameFound ) {

                info.relationshipName = SalesforceOperations.getColumnValue( row, "relationshipName" );
                info.namePointing = PlatformUtils.parseBoolean( 
                    SalesforceOperations.getColumnValue( row, "namepointing" ), false );

                // A lookup found here is valid only with a non-blank relationship name that is not
                // name-pointing. Any non-null name ends resolution below, even when it left the
                // join invalid.
                info.isValid = !PlatformUtils.isBlank(info.relationshipName ) && !info.namePointing;
                info.isChildRelation = false;
                break;
              }
            }

            break;

          }
        }

        // The child-relation search runs only when no lookup name was found and the right table is
        // not referenced in ORDER BY or WHERE.
        if ( info.relationshipName == null && !allowAlias) {

          String rightTableRef = rightField.getName();
          String parentTableName = SalesforceOperations.resolvePhantomTable( 
              this.mapFieldNames, this.connection, rightTableName );

          String columnName = SalesforceOperations.resolvePhantomColumn(
              this.mapFieldNames, this.connection, rightField.getOwnerName(), rightTableRef );

          // Example: left table Account, right field Contact.AccountId. Account's childtables
          // holds Contact with related field AccountId and relationship name Contacts, giving a
          // child relation named Contacts.
          for ( int x = 0; x < left_relFields.length; x++ ) {

            found = ( columnName.equalsIgnoreCase( 
                left_relFields[x] ) ) && ( PlatformUtils.equalsIgnoreCase( parentTableName, 
                    left_tableNames[x] ) && !PlatformUtils.isBlank( tableRefs[x] ) );

            if ( found ) {

              info.isValid = true;
              info.childRelationName = tableRefs[x];
              info.isChildRelation = true;
              break;
            }
          }
        }
      }

      if ( info.isValid && !info.isChildRelation ) {
        // A lookup chains onto an earlier lookup whose right table is this join's left table, so
        // appendJoinPath can prefix the earlier relationship. Contact to Account, then Account to
        // its Owner, yields paths such as Contact.Account.Owner.Name.
        for ( JoinInfo rightJoin : joins ) {
          if ( !PlatformUtils.isBlank( rightJoin.relationshipName ) && PlatformUtils.equalsIgnoreCase( rightJoin.rightTable.getName(), info.leftTable.getName() ) ) {
            info.parentJoin = ( rightJoin );
            break;
          }
        }
      }

      // A name found by either search above ends resolution, whether or not it made the join
      // valid.
      if ( info.relationshipName != null || info.childRelationName != null ) {
        return;
      }

      // Fallback: the first left-table column whose referenceto list contains the right table.
      // When a left field is known, only that column qualifies; nameFound is true for the columns
      // to skip.
      for ( ColumnInfo row: ( ColumnInfo[] ) tableDescribes.get( leftTableName) ) {

        String parentTables = SalesforceOperations.getColumnValue( row, "referenceto" );
        ArrayList memberTables = parentTables == null ? null : PlatformUtils.asList(
            PlatformUtils.splitValues( parentTables.toLowerCase(), true ) );

        boolean nameFound = rightFieldName != null ? 
            !rightFieldName.equalsIgnoreCase( row.getName() ) : false;

        if ( nameFound || ( memberTables == null || !memberTables.contains( rightTableName ) ) ) {
          continue;
        }

        info.relationshipName = SalesforceOperations.getColumnValue( row, "relationshipName" );
        info.namePointing = PlatformUtils.parseBoolean(
            SalesforceOperations.getColumnValue(row, "namepointing"), false);

        info.isValid = true;
        info.isChildRelation = false;
        break;
      }

      // Stops here unless nothing was found or the hint asks for ParentToChild. In those cases any
      // lookup name is cleared before searching for a child relation.
      if ( allowAlias || info.relationshipName != null && 
          ( joinType == null || !joinType.equalsIgnoreCase("ParentToChild" ) ) ) {
        return;
      }

      info.relationshipName = null;
      for ( int i = 0; i < left_tableNames.length; i++ ) {

        found = left_tableNames[i].trim().equalsIgnoreCase( rightTableName ) && 
            !tableRefs[i].trim().equals("");

        if ( found ) {

          info.childRelationName  =  tableRefs[i].trim();
          info.isValid = true;
          info.isChildRelation = true;
          break;
        }
      }

    }
  }

  private JoinedColumn resolveField(TableReference field) throws ApiException {
    return this.resolveFieldInfo( field, false );
  }

  /**
   * Produces a column's SOQL expression and the table alias it belongs to. By default the
   * expression is owner.column. If the column's table is the right table of some join,
   * appendJoinPath builds a relationship path; if it is only a left table, the relation name
   * prefixes the column. Right-side matches beat left-side ones, and among equal matches the first
   * join wins.
   */
  private JoinedColumn resolveFieldInfo(TableReference field, boolean allowParent) throws ApiException {

    JoinedColumn result = new JoinedColumn();
    result.owner = field.getOwnerName();

    // The root table's alias is the default. It is replaced by the column owner's alias when the
    // column has an owner object.
    String tableAlias = this.statement.findTable( this.tableName ) != null ? 
        this.statement.findTable( this.tableName ).getAliasName() : "";

    if (result.owner == null) {
      result.owner = this.tableName;
    }

    FieldTable table = null;
    String owner = null;

    // With name mapping, the owner is described so internal column names can be looked up. The
    // owner is first resolved from alias to table name when the statement knows it.
    if ( this.mapFieldNames ) {

      owner = field.getOwnerName();
      if ( this.statement != null && this.statement.findTable( owner ) != null ) {

        owner = this.statement.resolveTableAlias( owner );
      }

      table = ColumnAttributes.describeTable( connection, owner );
    }

    result.columnName = SalesforceOperations.resolveInternalColumnName(
        this.mapFieldNames, table, field.getName() );
    result.tableAlias = "";
    result.expression = result.owner + "."  + result.columnName;

    if ( field.getOwner() != null ) {

      tableAlias = field.getOwner().getAliasName();
    }

    String fieldValue = field.getName();
    String fieldName = fieldValue;
    if ( joins.size() > 0 ) {

      fieldName = SalesforceOperations.resolveInternalColumnName( this.mapFieldNames, table, fieldValue );
    }

    int childOrder = 99;
    JoinInfo childJoin = null;
    JoinInfo parentJoin = null;

    // A right-table match has order 0, lower than the 1 of a left-table match. A later right match
    // therefore overrides an earlier left match but not the reverse, and the strict comparison
    // keeps the first match of each kind.
    for ( JoinInfo join : joins ) {

      if (tableAlias.equalsIgnoreCase( join.leftTable.getAliasName() ) ) {

        int tableOrder = 1;

        if ( tableOrder < childOrder ) {

          childJoin = join;
          parentJoin = null;
          childOrder = tableOrder;
        }
      }

      if ( tableAlias.equalsIgnoreCase( join.rightTable.getAliasName() ) ) {

        int tableOrder = 0;

        if ( tableOrder < childOrder ) {

          childJoin = null;
          parentJoin = join;
          childOrder = tableOrder;
        }
      }
    }

    if ( parentJoin != null ) {

      StringBuilder path = new StringBuilder();
      this.appendJoinPath( parentJoin, fieldValue, result, path );
      result.expression = path.toString();
    } 
    else if ( childJoin != null ) {

      // A column on a join's left table, usually the root, is prefixed by its relation name: the
      // table name itself, or the relationship that an earlier join used to reach it. Its
      // tableAlias becomes the resolved left table name, which filterCriteria and the ORDER BY
      // split compare against.
      String relationName = this.getRelationName( childJoin, this.tableName );

      result.expression = SalesforceOperations.resolvePhantomTable( this.mapFieldNames, this.connection, 
          relationName ) + "."  + fieldName;

      result.tableAlias = SalesforceOperations.resolvePhantomTable( this.mapFieldNames, this.connection, childJoin.leftTable.getName() );
    }

    return result;
  }

  /**
   * Appends the path for one join after recursing into its ancestors, so segments come out
   * root-first. The tableName argument carries the column and is null in ancestor calls, which
   * therefore add only relationship segments. Trace for Contact to Account (Account) then Account
   * to User (Owner), column Name: "Contact", then ".Account", then ".Owner.Name".
   */
  private void appendJoinPath(JoinInfo join, String tableName, JoinedColumn result, StringBuilder path) throws ApiException {

    if ( join.parentJoin != null ) {
      this.appendJoinPath( join.parentJoin, null, result, path );
    }

    // A child relation at the root of the chain yields ChildTable.column. When the path was empty,
    // tableAlias names the child table, matching the joinAliases key that buildSelect and
    // buildWhere use.
    if ( join.isChildRelation && join.parentJoin == null ) {

      if ( path.length() == 0 ) {
        result.tableAlias = join.rightTable.getName();
      }

      String rightTableName = SalesforceOperations.resolvePhantomTable( this.mapFieldNames, this.connection, join.rightTable.getName() );
      String columnName = tableName != null ? "."  + SalesforceOperations.resolvePhantomColumn( 
          this.mapFieldNames, this.connection, join.rightTable.getName(), tableName ) : "";

      path.append( rightTableName ).append( columnName );
    } 
    else {

      // Name-pointing relationships accept only a fixed set of columns; checkRelationshipColumn
      // throws for any other.
      if ( join.namePointing && tableName != null ) {
        this.checkRelationshipColumn( tableName, join.relationshipName, this.tableName );
      }

      // Only the root join of a chain writes the starting object name and sets tableAlias.
      // Descendant joins just add their relationship segment.
      if ( join.parentJoin == null ) {

        String relationName = this.getRelationName( join, join.leftTable.getName() );
        path.append( SalesforceOperations.resolvePhantomTable( this.mapFieldNames, this.connection, relationName ) );
        result.tableAlias = join.leftTable.getName();
      }

      String relationName = join.relationshipName != null ? "."  + join.relationshipName : "";
      String columnName = tableName != null ? "."  + SalesforceOperations.resolvePhantomColumn( 
          this.mapFieldNames, this.connection, join.rightTable.getName(), tableName ) : "";
      path.append( relationName ).append( columnName );
    }
  }

  /**
   * Allows seventeen column names, compared in lowercase. Any other name throws
   * ValidationException, even in lenient mode.
   */
  private void checkRelationshipColumn(String tableName, String relationshipName, String parentTable) throws ApiException {

    String column = tableName.toLowerCase();
    if ( !column.equals( "alias" ) && !column.equals( "email" ) && 
        !column.equals( "firstname" ) && !column.equals( "isactive" ) && 
        !column.equals( "lastname" ) && !column.equals( "lastreferencedate" ) && 
        !column.equals( "lastvieweddate" ) && !column.equals( "name" ) && 
        !column.equals( "nameoralias" ) && !column.equals( "phone" ) && 
        !column.equals( "profileid" ) && !column.equals( "recordtypeid" ) && 
        !column.equals( "title" ) && !column.equals( "type" ) && 
        !column.equals( "userroleid" ) && !column.equals( "username" ) && 
        !column.equals( "id" ) ) {

      throw new ValidationException( "The column "  + column + 
          " is not available for the relationship " + 
          relationshipName + " on table " + parentTable + "."  );
    }

  }

  /**
   * Returns the join's left table name. The exception is when that name differs from tableName and
   * an earlier lookup reaches the left table; then that lookup's relationship name is used. With
   * root Contact, a left table Account reached through relationship PrimaryAccount__r yields
   * PrimaryAccount__r.
   */
  private String getRelationName(JoinInfo join, String tableName) {

    String relationshipName = join.leftTable.getName();

    if ( !tableName.equalsIgnoreCase( relationshipName ) ) {

      for ( JoinInfo rightJoin : joins ) {
        if ( rightJoin.rightTable.getName().toLowerCase().equals( relationshipName.toLowerCase() ) && 
            rightJoin.relationshipName != null ) {

          relationshipName = rightJoin.relationshipName;
          break;
        }
      }
    }

    return relationshipName;
  }

  /**
   * Converts each JOIN clause against the root table. Every accepted JoinInfo is appended to joins
   * so later clauses can chain onto earlier ones; rejected clauses go to unsupportedCriteria.
   * Child relations increase joinCount and register in joinAliases, and the join-type flags follow
   * the relation kind.
   */
  private void addJoins(SelectStatement this_stmt) throws ApiException {

    TableRef leftTable = findTable( this_stmt.getTableRef(), null );
    ColumnList joinClauses = this_stmt.getJoins();

    for ( int index = 0; index < joinClauses.size(); index++ ) {

      JoinType joinType = ( ( JoinClause) joinClauses.get(index) ).getJoinType();
      JoinInfo joinInfo = this.createJoinCriteria( leftTable, (JoinClause) joinClauses.get(index), 
          this.joins, joinClauses.size(), ((JoinClause) joinClauses.get(index)).getCondition() );

      if ( joinInfo == null ) {
        this.unsupportedCriteria.add( joinClauses.get(index) );
      } 
      else {

        if ( joinInfo.isChildRelation ) {

          if ( joinType == JoinType.INNER ) {
            this.hasInnerJoin = true;
          }

          if ( joinType == JoinType.LEFT ) {
            this.hasLeftJoin = true;
          }

          ++this.joinCount;
          // The key is the lowercase resolved right-table name, the same form that getTableName
          // extracts from resolved column paths.
          this.joinAliases.put( 
              SalesforceOperations.resolvePhantomTable( this.mapFieldNames, this.connection, joinInfo.rightTable.getName() ).toLowerCase(), 
              joinInfo.childRelationName );

        } 
        else if ( joinType == JoinType.INNER ) {
          this.hasInnerJoinOnly = true;
        }

        this.joins.add( joinInfo );
      }
    }
  }

  /**
   * Validates the ON condition and picks the joined table. Only a single comparison is accepted.
   * In lenient mode an AND keeps one comparison that yields a join, trying the left side first,
   * and queues the other in unsupportedCriteria; OR and other shapes make the clause unsupported.
   * The join is then built, retried with sides swapped for a sole INNER join, and rejected if
   * still invalid.
   */
  private JoinInfo createJoinCriteria(TableRef leftTable, JoinClause join, ArrayList<JoinInfo> joins, int joinsCount, BaseComponent whereTask) throws ApiException {

    JoinInfo joinInfo;
    JoinType joinType = join.getJoinType();

    ComparisonCriteria criteria = null;
    String joinTable = null;

    if ( whereTask != null ) {
      if ( !(whereTask instanceof ComparisonCriteria) ) {
        if ( !this.lenient ) throw new ApiException( "InvalidJoin", "Only one criteria may be specified for a join condition." );
        if ( whereTask instanceof AndOrCondition && ((AndOrCondition) whereTask).getOperator() == LogicalOp.And ) {

          joinInfo = this.createJoinCriteria( 
              leftTable, join, joins, joinsCount, ((AndOrCondition) whereTask).getLeft() );

          if ( joinInfo != null ) {

            // The contains checks stop the same operand from being queued twice when the recursion
            // repeats.
            if ( !unsupportedCriteria.contains( ( (AndOrCondition) whereTask ).getRight() ) ) {
              unsupportedCriteria.add( ( (AndOrCondition) whereTask).getRight() );
            }

            return joinInfo;
          }

          if ( !unsupportedCriteria.contains( ( (AndOrCondition) whereTask ).getLeft() ) ) {
            unsupportedCriteria.add( ( (AndOrCondition) whereTask ).getLeft() );
          }

          joinInfo = this.createJoinCriteria(
              leftTable, join, joins, joinsCount, ((AndOrCondition) whereTask ).getRight() );

          return joinInfo;
        }

        unsupportedCriteria.add( whereTask );
        return null;
      }

      criteria = (ComparisonCriteria) whereTask;
    }

    TableRef rightTable;
    if ( criteria == null ) {
      rightTable = findTable( join.getTable(), null );
    } 
    else {

      String leftTableName = null;
      String rightTableName = null;

      // Operands that are not column references end the attempt with null, whatever the lenient
      // setting, and addJoins records the clause as unsupported.
      if ( !( criteria.getLeft() instanceof TableReference ) || !( criteria.getRight() instanceof TableReference ) ) {
        return null;
      }

      TableReference leftCriteria = ( TableReference ) criteria.getLeft();
      TableReference rightCriteria = ( TableReference ) criteria.getRight();

      // Each operand not owned by the root names a candidate joined table: leftTableName comes
      // from the right operand, and rightTableName from the left one.
      if ( !PlatformUtils.equalsIgnoreCase( rightCriteria.getOwnerName(), leftTable.getName() ) ) {
        leftTableName = rightCriteria.getOwner().getAliasName();
      }

      if ( !PlatformUtils.equalsIgnoreCase( leftCriteria.getOwnerName(), leftTable.getName() ) ) {
        rightTableName = leftCriteria.getOwner().getAliasName();
      }

      // When both operands are on the root table, the right operand's owner alias is used.
      if ( leftTableName == null && rightTableName == null ) {
        leftTableName = rightCriteria.getOwner().getAliasName();
      }

      if ( !PlatformUtils.isBlank( leftTableName ) && !PlatformUtils.isBlank( rightTableName ) ) {

        // When both operands are off the root, an earlier join from the root picks the new table.
        // For FROM A JOIN B ... JOIN C ON B.x = C.y, the earlier A-to-B join matches
        // rightTableName B, so C is chosen.
        for ( JoinInfo Temp : this.joins ) {

          if ( Temp.rightTable.getAliasName().equals( rightTableName ) && 
              Temp.leftTable.getAliasName().equals( leftTable.getAliasName() ) ) {

            joinTable = leftTableName;
            break;
          }

          if ( Temp.rightTable.getAliasName().equals( leftTableName ) && 
              Temp.leftTable.getAliasName().equals( leftTable.getAliasName() ) ) {

            joinTable = rightTableName;
            break;
          }
        }

        if ( joinTable == null ) {
          joinTable = leftTableName;
        }

      } 
      else if ( !PlatformUtils.isBlank( leftTableName ) ) {
        joinTable = leftTableName;
      } 
      else {
        joinTable = rightTableName;
      }

      rightTable = findTable( leftTable, joinTable );
    }

    // FULL joins are rejected only after the table is resolved, so the message can name both
    // tables.
    if ( joinType == JoinType.FULL ) {

      if ( !this.lenient ) {
        throw new ApiException( "InvalidJoin", "Salesforce does not support FULL joins. There is no valid relationship from table " + leftTable.getName() + " to " + rightTable.getName() + " for the join condition specified in the query." );
      } 
      return null;
    }

    if ( rightTable == null ) {

      if ( !this.lenient ) {
        throw new ApiException( "InvalidJoin", "Attempted to join to table " + findTable( join.getTable(), null ) + " with ON condition referencing a table not recognized at this point [" + joinTable + "]." );
      }

      return null;
    }

    joinInfo = this.createJoin( leftTable, rightTable, criteria, joinType, joins );
    // A single INNER join may be read in the other direction. The sides are swapped, and if that
    // succeeds, reversedJoin records it.
    if ( !joinInfo.isValid ) {
      if ( joinsCount == 1 && joinType == JoinType.INNER ) {
        joinInfo = this.createJoin( rightTable, leftTable, criteria, joinType, joins );
      }

      if ( !joinInfo.isValid ) {

        if ( !this.lenient ) {
          throw new ApiException( "InvalidJoin", "Salesforce allows you to join based on a relationship between tables. There is no valid relationship from table " + leftTable.getName() + " to " + rightTable.getName() + " for the join condition specified in the query." );
        }

        return null;
      }

      reversedJoin = true;
    }

    return joinInfo;
  }

  /**
   * For a SelectStatement this runs once: it prunes the WHERE, lists the tables, and with joins
   * rebuilds the WHERE via buildFilterWhere before converting the joins. A RetrieveStatement gets
   * its table name and raw WHERE on every call. Other statement types are left untouched.
   */
  private void initialize() throws ApiException {

    if ( this.statement instanceof SelectStatement) {

      if (!this.initialized) {

        SelectStatement selectStmt = (SelectStatement)this.statement;
        this.whereClause = extractWhere( selectStmt.getWhere() );
        this.tableName = statement.getName();
        // tables must be filled before buildFilterWhere runs, because its isJoinCondition receives
        // it.
        this.tables = buildTableList( statement );

        if (selectStmt.getJoins() != null && selectStmt.getJoins().size() > 0) {

          this.hasCriteria = true;
          // Rebuilt from the original WHERE rather than from extractWhere's result. With joins,
          // extractWhere's removals therefore do not carry over, though the values it stored in
          // resolvedValues remain.
          this.whereClause = buildFilterWhere( selectStmt.getWhere(), selectStmt.getJoins() );
          this.addJoins( (SelectStatement) statement );
        }

        if ( selectStmt != null && selectStmt.getGroupBy() != null && 
            selectStmt.getGroupBy().size() > 0 ) {

          this.hasGroupBy = true;
        }

        this.initialized = true;

      }
    } 
    else if (statement instanceof RetrieveStatement) {

      this.tableName = statement.getName();
      this.whereClause = statement.getWhere();
    }

  }

  /**
   * The first entry is the root of the statement table's join-parent chain. Each JOIN clause then
   * contributes its own root-resolved table, and null results are skipped.
   */
  private ColumnList<TableRef> buildTableList(Logger stmt) {

    ColumnList<TableRef> tables = new ColumnList<TableRef>();
    if (stmt.getTableRef() != null) {
      tables.add( findTable( stmt.getTableRef(), null ) );
    }

    if (stmt instanceof SelectStatement) {
      for ( JoinClause join : ((SelectStatement) stmt).getJoins() ) {
        TableRef joinTable = findTable( join.getTable(), null );
        if (joinTable != null) tables.add( joinTable );
      }
    }

    return tables;
  }

  /**
   * With joins, reports whether any ORDER BY item is a column owned by the table or an aggregate
   * over such a column. Stops at the first hit.
   */
  private boolean isFieldFiltered(String tableName) throws ApiException {

    boolean isFiltered = false;
    if ( this.statement != null && this.hasCriteria ) {

      SelectStatement query = (SelectStatement)this.statement;
      if ( query.getOrderBy() != null ) {

        for ( OrderByItem sort : query.getOrderBy() ) {

          TableReference field = (TableReference) sort.getField();
          if ( field instanceof FunctionField ) {
            isFiltered = this.containsAggregateField( (FunctionField ) field, tableName );
          } 
          else if ( field instanceof ColumnRef2 ) {
            isFiltered = PlatformUtils.equalsIgnoreCase( field.getOwnerName(), tableName );
          }

          if ( isFiltered ) {
            break;
          }
        }

      }
    }

    return isFiltered;
  }

  /**
   * Each ORDER BY item goes through appendOrderField for the given table. NULLS FIRST or NULLS
   * LAST follows when the item states null ordering.
   */
  private String buildOrderByClause(String tableName) throws ApiException {

    StringBuilder sql = new StringBuilder();
    if ( this.statement != null ) {

      SelectStatement query = (SelectStatement) this.statement;
      if ( query.getOrderBy() != null ) {
        for ( OrderByItem sort : query.getOrderBy() ) {

          TableReference field = (TableReference) sort.getField();
          this.appendOrderField( sort, sql, tableName );

          if ( sort.hasNullOrdering() ) {
            sql.append( " NULLS " + ( sort.nullsFirst() ? "FIRST" : "LAST" ) );
          }

        }
      }
    }

    return sql.toString();
  }

  /**
   * Appends one ORDER BY item. Functions go through appendFunction. A column is dropped when
   * describe marks it unsortable, or when, with joins, it resolves to a table other than
   * tableName. A compound address field under checkCompoundAddress throws unless lenient; in
   * lenient mode it is dropped.
   */
  public void appendOrderField(OrderByItem orderField, StringBuilder sql, String tableName) throws ApiException {

    TableReference field = (TableReference) orderField.getField();
    if ( field instanceof FunctionField ) {

      StringBuilder aggSql = new StringBuilder();
      this.appendFunction( aggSql, (FunctionField) field );

      if ( sql.length() > 0 ) {
        sql.append( "," );
      }

      sql.append( aggSql.toString() );
      if ( orderField.getDirection() == SortDirection.Desc && aggSql.length() > 0 ) {
        sql.append( " DESC" );
      }

    } 
    else {

      String fieldName = field.getName();
      // A missing sortable attribute counts as sortable.
      if ( this.describe != null && !PlatformUtils.parseBoolean(
          describe.getColumnAttribute(fieldName, "sortable"), true ) ) {
        return;
      }

      if ( this.hasCriteria ) {

        JoinedColumn expression = resolveField( field );
        if ( expression.tableAlias.toLowerCase().equals( tableName.toLowerCase() ) ) {
          fieldName = expression.expression;
        } 
        else {
          fieldName = "";
        }
      }

      if ( !fieldName.equals( "" ) ) {

        if ( this.checkCompoundAddress && this.describe != null ) {
          for ( ColumnInfo row : describe.getColumns() ) {

            if ( PlatformUtils.equalsIgnoreCase( row.getName(), fieldName ) ) {

              if ( "true".equals( row.getAttribute( "isaddresscompoundfield" ) ) ) {

                if ( !this.lenient ) {
                  throw new ApiException( "500", "Field '{0}' can not be ordered in a query call.", fieldName );
                }
                return;
              }
              break;
            }
          }
        }

        if ( sql.length() > 0 ) {
          sql.append( ", " );
        }

        sql.append( SalesforceOperations.resolvePhantomColumn( this.mapFieldNames, this.connection, tableName, fieldName ) );
        // Any direction other than Asc is written as DESC.
        sql.append( " " +( orderField.getDirection() == SortDirection.Asc ? "ASC" : "DESC" ) );
      }

    }
  }

  /**
   * Appends one GROUP BY item. A column is checked against describe (groupable, not a compound
   * address), then against each select-list aggregate that the resolver reports as grouped and
   * aggregated with this column as its first argument; with joins it is rendered as its
   * relationship path. A function is accepted only when its name is one of the date truncation
   * units.
   */
  public void appendGroupField(StringBuilder sql, BaseComponent column, TypeResolver driver) throws ApiException {

    if ( column instanceof ColumnRef2 ) {

      ColumnRef2 field = (ColumnRef2) column;
      String fieldName = field.getName();

      if ( describe != null) {
        for (ColumnInfo row : describe.getColumns() ) {

          if (PlatformUtils.equalsIgnoreCase( row.getName(), fieldName ) ) {

            // A missing isgroupable attribute counts as groupable, since only the literal "false"
            // blocks it.
            if ( !"false".equals( row.getAttribute( "isgroupable" ) ) && 
                !"true".equals( row.getAttribute( "isaddresscompoundfield" ) ) ) {
              break;
            }

            if ( !this.lenient ) {
              throw new ApiException( "500", "Field '{0}' can not be grouped in a query call.", fieldName );
            }

            return;
          }

        }
      }

      for ( TableReference selectField : ( ColumnList<TableReference> ) this.statement.getColumns() ) {

        if ( !( selectField instanceof FunctionField) || driver == null ) {
          continue;
        }

        ColumnList parameters = ((FunctionField) selectField).getArguments();
        String name = ( (ColumnRef2) column ).getQualifiedName();

        FieldResult result;
        try {
          // A resolver failure is logged when a logger exists, and only that select item is
          // skipped.
          result = driver.resolveType((FunctionField) selectField);
        } catch (Exception e) {

          if (this.logger != null) {
            this.logger.log( 3, "300", e );
          }

          continue;
        }

        if ( result.isGrouped() && result.isAggregated() ) {

          if ( parameters.size() > 0 && ( parameters.get(0) instanceof ColumnRef2 ) && 
              PlatformUtils.equalsIgnoreCase( name, ( (ColumnRef2) parameters.get(0) ).getQualifiedName() ) ) {

            this.reportUnsupported( selectField, "300", PlatformUtils.formatMessage( "Grouped field '{0}' should not be aggregated.", name ) );
            return;
          }
        }
      }

      String expression;
      if ( this.hasCriteria ) {

        JoinedColumn resolvedField = resolveField( field );
        expression = resolvedField.expression;

      } 
      else {
        expression = field.getName();
      }

      // Items after the first are separated by ", ".
      sql.append( sql.length() == 0 ? "" : ", " ).append( SalesforceOperations.resolvePhantomColumn( this.mapFieldNames, this.connection, this.tableName, expression ) );

    } 
    else if ( column instanceof FunctionField ) {

      boolean dateFound = false;
      String funcName = ((FunctionField) column).getQualifiedName().toUpperCase();

      for ( int index = 0; index < SalesforceConnectorConfig.dateTruncUnits.length; index++ ) {
        if ( SalesforceConnectorConfig.dateTruncUnits[ index ].equals( funcName ) ) {
          dateFound = true;
          break;
        }
      }

      // In lenient mode a non-date function is dropped without being reported.
      if ( !dateFound && !this.lenient ) {

        throw Messages.createException( "500", "Only date aggregate functions are allowed as grouping expressions.", new Object[0]);
      }

      if ( dateFound ) {

        StringBuilder aggSql = new StringBuilder();
        this.appendFunction( aggSql, (FunctionField) column );
        sql.append( sql.length() == 0 ? "" : ", " ).append( aggSql.toString() );

      }

    }
  }

  /**
   * Appends one aggregate as FUNC(args) followed by its functionKey alias, rewriting COUNT forms
   * first. COUNT with no argument, COUNT(*) or a constant becomes bare COUNT() without alias when
   * the table's Id is not aggregatable, and COUNT(Id) otherwise. COUNT(DISTINCT x) becomes
   * COUNT_DISTINCT(x). With isJoined true these rewrites are skipped. They change the
   * FunctionField's own argument list, so later functionKey calls see the new arguments.
   */
  public void appendAggregate(Logger parent, FunctionField fuction, StringBuffer sql, boolean isJoined) throws ApiException {

    if ( sql.length() > 0 ) {
      sql.append( "," );
    }

    String funcName = fuction.getName();
    if ( PlatformUtils.equalsIgnoreCase( funcName, "COUNT" ) ) {

      FieldTable table = ColumnAttributes.describeTable( this.connection, parent.getName() );
      boolean aggCount = PlatformUtils.parseBoolean(
          table.getColumn( "Id" ).getAttribute( "aggregatable" ), false );

      if ( fuction.getArguments().size() == 0 ) {

        if ( !isJoined ) {
          if ( !aggCount ) {

            sql.append( "COUNT()" );
            return;
          }

          // Id is added as the argument so the output reads COUNT(Id) with the usual alias.
          fuction.getArguments().add( new ColumnRef2( parent.getTableRef(), "Id" ) );
        }

      } 
      else if ( fuction.getArguments().size() == 1 ) {

        BaseComponent workExpr = (BaseComponent) fuction.getArguments().get(0);
        // A constant whose getType() is 4 is replaced by the COUNT(*) marker before the checks
        // below.
        if ( workExpr instanceof ConstantValue && 
            ( (ConstantValue) workExpr ).getType() == 4 ) {

          fuction.getArguments().clear();
          fuction.getArguments().add( new CountAllMarker() );
        }

        if ( workExpr instanceof CountAllMarker || workExpr instanceof ConstantValue ) {
          if ( !isJoined ) {
            if ( !aggCount ) {

              sql.append( "COUNT()" );
              return;
            }

            fuction.getArguments().clear();
            fuction.getArguments().add( new ColumnRef2( parent.getTableRef(), "Id" ) );
          }
        } 
        else if ( workExpr instanceof FunctionField ) {

          FunctionField nestField = (FunctionField) workExpr;
          if ( "DISTINCT".equals( nestField.getName().toUpperCase() ) ) {

            if ( !isJoined ) {
              funcName = "COUNT_DISTINCT";
              fuction.getArguments().clear();

              if ( nestField.getArguments().size() > 0 ) {

                BaseComponent exprTemp = (BaseComponent) nestField.getArguments().get(0);
                fuction.getArguments().add( exprTemp );
              } 
              else {
                fuction.getArguments().add( new ColumnRef2( parent.getTableRef(), "Id" ) );
              }
            }
          } 
          else {
            // Any nested function other than DISTINCT inside COUNT throws, whatever the lenient
            // setting.
            throw new ApiException( "Distinct", nestField.getName() + " cannot be used with COUNT, only DISTINCT is allowed." );
          }

        }
      }

    }

    // colIndex works as a first-argument flag. At 1 it opens "FUNC(" and is then cleared, so later
    // arguments are preceded by a comma. MINDATE is written as MIN.
    int colIndex = 1;
    ColumnList workColumns = fuction.getArguments();

    FieldTable table2 = null;
    if ( this.mapFieldNames ) {
      table2 = ColumnAttributes.describeTable( connection, this.tableName );
    }

    for ( BaseComponent exprField: ( ColumnList<BaseComponent> ) workColumns ) {

      // Arguments must be column references, except that COUNT may wrap a DISTINCT function.
      if ( !( exprField instanceof TableReference ) && 
          ( !fuction.getName().toUpperCase().equals( "COUNT" ) || !( exprField instanceof FunctionField ) || 
              !( ((FunctionField) exprField).getName().toUpperCase() ).equals( "DISTINCT" ) ) ) {

        throw new ValidationException( "Only column names may be specified as inputs for server side formulas." );
      }

      TableReference distinctField = (TableReference) exprField;
      // DISTINCT is refused under any function other than COUNT or COUNT_DISTINCT.
      if ( ( exprField instanceof FunctionField ) && 
          ( (FunctionField) exprField).getName().toUpperCase().equals( "DISTINCT" ) && 
          !funcName.toUpperCase().equals( "COUNT" ) && 
          !funcName.toUpperCase().equals( "COUNT_DISTINCT" ) ) {

        throw new ApiException( "Distinct", funcName + " cannot be used with DISTINCT." );
      }

      if ( !( distinctField instanceof FunctionField ) ) {
        String fieldName = distinctField.getName();

        if ( this.hasCriteria ) {

          JoinedColumn expression = resolveField( distinctField );
          // With child joins, the aggregate is refused after the column is resolved, whichever
          // table it belongs to.
          if ( this.joinCount > 0 ) {
            throw new ValidationException( "Aggregations on the Child table in Parent to Child queries are not supported by Salesforce." );
          }

          fieldName = expression.expression;
        }

        if ( colIndex == 0 ) {
          sql.append( "," );

        } 
        else {

          if ( funcName.equalsIgnoreCase( "MINDATE" ) ) {
            sql.append( "MIN(" );
          } 
          else {
            sql.append( funcName + "(" );
          }

          colIndex = 0;
        }

        sql.append( SalesforceOperations.resolveInternalColumnName(
            this.mapFieldNames, table2, fieldName ) );

      } 
      else {

        sql.append( distinctField.getName() + "(" );
        this.appendAggregate( parent, (FunctionField) distinctField, sql, isJoined );
        sql.append( ")" );
      }
    }

    // Example: SUM over Amount gives "SUM(Amount) " followed by its functionKey.
    sql.append( ") " );
    sql.append( ColumnAttributes.functionKey( fuction ) );
  }

  /**
   * Searches AND/OR trees for a comparison with an operand owned by the table, either directly or
   * as an aggregate argument. Negated nodes and other shapes count as no match.
   */
  private boolean containsField(String table, BaseComponent criteria) throws ApiException {

    boolean result = false;
    if ( criteria instanceof AndOrCondition ) {

      result = containsField( table, ( ( AndOrCondition ) criteria).getLeft() );
      if ( !result ) {
        result = containsField( table, ( ( AndOrCondition ) criteria).getRight() );
      }

    } 
    else if ( criteria instanceof ComparisonCriteria) {

      ComparisonCriteria comparison = (ComparisonCriteria) criteria;
      if ( comparison.getLeft() instanceof FunctionField ) {
        result = containsAggregateField( (FunctionField) comparison.getLeft(), table );
      } 
      else if ( comparison.getLeft() instanceof ColumnRef2 ) {
        result = PlatformUtils.equalsIgnoreCase( table, ( (ColumnRef2) comparison.getLeft() ).getOwnerName() );
      }

      if ( !result ) {

        if ( comparison.getRight() instanceof FunctionField ) {
          result = containsAggregateField( ( FunctionField) comparison.getRight(), table );

        } 
        else if ( comparison.getRight() instanceof ColumnRef2 ) {
          result = PlatformUtils.equalsIgnoreCase( table, ( (ColumnRef2) comparison.getRight() ).getOwnerName() );
        }

      }
    }

    return result;
  }

  /**
   * Extracts the part of a criteria tree that belongs to one table, judged by matchesField on each
   * left operand. An AND keeps whichever sides match and combines both when both do. An OR keeps
   * both sides when both match and throws when only one does. Nothing matching gives null. For
   * WHERE Account.Name = 'x' AND Contact.LastName = 'y', asking for contact returns only the
   * LastName comparison.
   */
  private SplitCriteria filterCriteria(String tableName, BaseComponent criteria) throws ApiException {

    if (criteria == null) return null;

    SplitCriteria newCriteria = new SplitCriteria();
    newCriteria.tableName = tableName;

    if ( criteria instanceof AndOrCondition ) {

      AndOrCondition booloCriteria = ( AndOrCondition ) criteria;
      SplitCriteria leftCriteria = this.filterCriteria( tableName, booloCriteria.getLeft() );
      SplitCriteria rightCriteria = this.filterCriteria( tableName, booloCriteria.getRight() );

      if ( booloCriteria.getOperator() == LogicalOp.And ) {

        // A non-null result always carries the requested table name, so these checks reduce to
        // null tests.
        if ( leftCriteria != null && leftCriteria.tableName.equals( tableName ) ) {

          if ( rightCriteria != null && rightCriteria.tableName.equals( tableName ) ) {

            if ( leftCriteria.tableName.equals( tableName ) && 
                rightCriteria.tableName.equals( tableName ) ) {

              AndOrCondition and = 
                  new AndOrCondition( 
                      leftCriteria.criteria, LogicalOp.And, rightCriteria.criteria );

              newCriteria.criteria = and;

            } else {
              newCriteria = null;
            }

          } 
          else if ( leftCriteria != null && leftCriteria.tableName.equals( tableName ) ) {
            newCriteria = leftCriteria;
          } 
          else {
            newCriteria = null;
          }
        } 
        else if ( rightCriteria != null && rightCriteria.tableName.equals( tableName ) ) {
          newCriteria = rightCriteria;
        } 
        else {
          newCriteria = null;
        }

      } 
      else if ( booloCriteria.getOperator() == LogicalOp.Or ) {

        if ( leftCriteria == null && rightCriteria == null ) {
          newCriteria = null;

        } 
        else {

          // An OR that mixes tables cannot be split between the outer query and a subquery, so it
          // is refused even in lenient mode.
          if ( leftCriteria == null || rightCriteria == null ) {
            throw new ApiException( "InvalidJoinCriteria", "You cannot use the OR operator between conditions of two different tables." );
          }

          AndOrCondition and = 
              new AndOrCondition( leftCriteria.criteria, LogicalOp.Or, rightCriteria.criteria );

          newCriteria.criteria = and;

        }
      }

    } 
    else {

      // Any other node is handled as a single comparison.
      ComparisonCriteria comparison = (ComparisonCriteria) criteria;
      if ( this.matchesField( tableName, comparison ) ) {
        newCriteria.criteria = comparison;
      } else {
        newCriteria = null;
      }

    }

    return newCriteria;
  }

  /**
   * Drops equality comparisons that merely restate a join from AND chains, collapsing an AND to
   * its surviving side. OR nodes and negations are kept whole.
   */
  private BaseTask buildFilterWhere(BaseComponent criteria, ColumnList<JoinClause> joins) throws ApiException {

    if (criteria == null) return null;

    if ( criteria instanceof AndOrCondition ) {

      AndOrCondition booloCriteria = ( AndOrCondition ) criteria;
      if ( booloCriteria.getOperator() == LogicalOp.And ) {

        BaseTask leftCriteria = buildFilterWhere( booloCriteria.getLeft(), joins );
        BaseTask rightCriteria = buildFilterWhere( booloCriteria.getRight(), joins );

        if ( leftCriteria == null ) {
          return rightCriteria;
        }

        if ( rightCriteria == null ) {
          return leftCriteria;
        }

        return new AndOrCondition( leftCriteria, LogicalOp.And, rightCriteria );

      }
    } 
    else if ( criteria instanceof NegatedCriteria ) {

      return (BaseTask) criteria;

    } 
    else {

      ComparisonCriteria comparison = (ComparisonCriteria) criteria;
      if (isJoinCondition( comparison, tables, joins) ) {
        return null;
      }

      return comparison;
    }

    return (BaseTask) criteria;
  }

  /**
   * Lifts comparisons on filteredFields columns out of AND chains, storing their evaluated right
   * side in resolvedValues under the left column name. OR nodes, negations and other comparisons
   * stay.
   */
  private BaseTask extractWhere(BaseComponent criteria) throws ApiException {

    if (criteria == null) return null;

    if ( criteria instanceof AndOrCondition ) {

      AndOrCondition booloCriteria = ( AndOrCondition ) criteria;
      if ( booloCriteria.getOperator() == LogicalOp.And ) {

        BaseTask leftCriteria = extractWhere( booloCriteria.getLeft() );
        BaseTask rightCriteria = extractWhere( booloCriteria.getRight() );

        if ( leftCriteria == null ) {
          return rightCriteria;

        }
        if ( rightCriteria == null ) {
          return leftCriteria;

        }

        return new AndOrCondition( leftCriteria, LogicalOp.And, rightCriteria );

      }

    } 
    else if ( criteria instanceof NegatedCriteria ) {

      return (BaseTask) criteria;

    } 
    else {

      // The comparison's left side must be a column and its right side must be evaluable. Any
      // failure, including a failed cast, becomes ValidationException.
      try {

        ComparisonCriteria comparison = (ComparisonCriteria) criteria;
        String columnName = ((TableReference) comparison.getLeft()).getName();
        String columnValue = (comparison.getRight()).getValueHolder().evaluate( (String) null );

        if ( !filteredFields.containsKey( columnName.toLowerCase() ) ) {
          return comparison;
        }

        resolvedValues.put( columnName, columnValue );
        return null;

      }
      catch ( Exception e ) {

        throw new ValidationException( CodedException.describe( e ) );
      }
    }

    return (BaseTask) criteria;
  }

  /**
   * Decides table membership from the left operand only. A column matches by its resolved
   * tableAlias; a server-side function matches when any of its column arguments resolves to the
   * table. A function that appendFunction cannot render is reported and counts as no match.
   */
  private boolean matchesField(String tableName, ComparisonCriteria criteria) throws ApiException {

    boolean matches = false;

    if ( criteria.getLeft() instanceof ColumnRef2 ) {

      String leftTableName = resolveField( (ColumnRef2)criteria.getLeft() ).tableAlias;
      if ( PlatformUtils.equalsIgnoreCase( leftTableName, tableName ) ) {
        matches = true;
      }

    } 
    else if ( criteria.getLeft() instanceof FunctionField ) {

      StringBuilder functionBuilder = new StringBuilder();
      FunctionField field = (FunctionField)criteria.getLeft();
      this.appendFunction( functionBuilder, field );

      if ( functionBuilder.length() == 0 ) {
        reportUnsupported( criteria, "Evaluation", "The specified criteria cannot be supported by SOQL." );

      } 
      else {

        for ( BaseComponent exprInner : ( ColumnList<BaseComponent> ) field.getArguments() ) {
          if ( ( exprInner instanceof ColumnRef2 ) && PlatformUtils.equalsIgnoreCase( resolveField( ( ColumnRef2) exprInner).tableAlias, tableName ) ) {
            matches = true;
          }
        }

      }
    }

    return matches;
  }

  /**
   * A comparison is a join condition when it is an un-negated equality of two columns, both tables
   * have relationship metadata, and one table name equals a JOIN clause alias. Nested-query
   * operands throw, and every failure is rethrown as ValidationException.
   */
  private boolean isJoinCondition(ComparisonCriteria criteria, ColumnList<TableRef> tables, ColumnList<JoinClause> joins) throws ApiException {

    boolean isJoin = false;

    if ( criteria.getOperator() == CompareOp.EQUAL ) {

      BaseComponent left = criteria.getLeft();
      BaseComponent right = criteria.getRight();

      if ( left instanceof ColumnRef2 && right instanceof ColumnRef2 && !criteria.isNegated() ) {
        try {

          ColumnInfo[] describeLeft = null;
          ColumnInfo[] describeRight = null;

          TableRef leftTable = (( ColumnRef2 ) left ).getOwner();
          TableRef rightTable =( (ColumnRef2) right ).getOwner();
          (( ColumnRef2 ) left ).getName();
          (( ColumnRef2 ) right ).getName();

          if ( leftTable != null && leftTable.isNestedQuery() ) throw new ValidationException( 
              "Unsupported join to a nested query " + leftTable.getName() + "."  );

          if ( rightTable != null && rightTable.isNestedQuery() ) throw new ValidationException( 
              "Unsupported join to a nested query " + rightTable.getName() + "." );

          if (leftTable != null) {
            describeLeft = this.getRelationshipTables( null, null, leftTable.getName() );
          }

          if (rightTable != null) {
            describeRight = this.getRelationshipTables( null, null, rightTable.getName() );
          }

          if (describeLeft != null && describeRight != null) {

            for ( JoinClause join : joins ) {

              if ( leftTable.getName().equals( join.getAlias() ) || 
                  rightTable.getName().equals( join.getAlias() ) ) {
                isJoin = true;
              }
            }
          }

        } 
        catch ( Exception e ) {
          throw new ValidationException( CodedException.describe( e ) );
        }

      }
    }

    return isJoin;
  }

  private void appendWhere(BaseTask whereClause, StringBuilder sql, SelectStatement query, boolean hasNot) throws ApiException {

    this.appendWhereClause( whereClause, sql, query, hasNot, false );
  }

  /**
   * Renders a criteria tree, wrapping each comparison and each AND/OR group in parentheses. Both
   * sides of a group are rendered separately; if one side is empty, the other stands alone without
   * an operator. An AND therefore narrows only by what rendered, while an OR with an empty side is
   * dropped whole. hasNot is reset to false for group members, so NOT affects rendering only when
   * it wraps a comparison directly.
   */
  private void appendWhereClause(BaseTask whereTask, StringBuilder sql, SelectStatement query, boolean hasNot, boolean inHaving) throws ApiException {

    if (whereTask == null) return;

    if ( whereTask instanceof AndOrCondition ) {

      AndOrCondition booleanClause = ( AndOrCondition ) whereTask;
      StringBuilder builder = new StringBuilder();

      StringBuilder leftSql = new StringBuilder();
      StringBuilder rightSql = new StringBuilder();

      this.appendWhereClause( (BaseTask) booleanClause.getLeft(), leftSql, query, false, inHaving );
      this.appendWhereClause( (BaseTask) booleanClause.getRight(), rightSql, query, false, inHaving );

      String operatorText = "";
      if ( booleanClause.getOperator() == LogicalOp.And ) {

        operatorText = "AND";

      } 
      else if ( booleanClause.getOperator() == LogicalOp.Or ) {

        // The OR checks run after both sides were rendered. Entries recorded by those sides stay
        // in unsupportedCriteria even when the whole OR is left out.
        if ( this.filterRejected ) {
          return;
        }

        operatorText = "OR";
        if ( this.isView) {
          this.reportUnsupported( booleanClause, "300", "Only AND logic operator is supported in views" );
          return;
        }
      }

      // Example: left "(A)" and an empty right give "((A))" for an AND; for an OR, the check below
      // discards it.
      operatorText = leftSql.length() == 0 || rightSql.length() == 0 ? "" : ( " " + operatorText + " ");

      if ( leftSql.length() != 0 || rightSql.length() != 0 ) {
        builder.append( "(" ).append( leftSql ).append( operatorText ).append( rightSql ).append( ")" );
      }

      if ( booleanClause.getOperator() != LogicalOp.Or || !PlatformUtils.isBlank( operatorText ) ) {
        sql.append( builder );
      }

    } 
    else {

      if ( whereTask instanceof NegatedCriteria ) {

        this.appendWhereClause( (BaseTask) ( ( NegatedCriteria ) whereTask ).getCriteria(), sql, query, true, inHaving );
      } 
      else {

        ComparisonCriteria criteria = ( ComparisonCriteria ) whereTask;
        // Null-id comparisons are diverted whatever the lenient setting and produce no text.
        if ( this.isNullIdCriteria( criteria ) ) {

          this.unsupportedCriteria.add( criteria );
          return;

        }

        if ( whereTask instanceof SubqueryCriteria ) {

          SubqueryCriteria subCriteria = ( SubqueryCriteria ) whereTask;

          // For a subquery over a real table, any non-ID select column or a non-ID outer column
          // marks the subquery operand unsupported. Rendering still proceeds.
          if ( subCriteria.getSelect().getTableRef().getNestedQuery() == null ) {

            FieldTable table = ColumnAttributes.describeTable( this.connection, subCriteria.getSelect().getTableRef().getName() );
            for ( TableReference selectField: ( ColumnList<TableReference> )subCriteria.getSelect().getColumns() ) {

              if ( !PlatformUtils.equalsIgnoreCase( table.getColumnAttribute( selectField.getName(), "int_dstype" ), "tns:ID" ) ) {

                this.unsupportedCriteria.add( subCriteria.getRight() );
              }

            }

            String fieldName = ( ( ColumnRef2 ) subCriteria.getLeft() ).getName();
            if ( !PlatformUtils.equalsIgnoreCase( ColumnAttributes.describeTable( this.connection, this.tableName ).getColumnAttribute( fieldName, "int_dstype" ), "tns:ID" ) ) {
              this.unsupportedCriteria.add( subCriteria.getRight() );
            }

          }

        }

        if ( !inHaving ) {
          appendCriteria( criteria, sql, hasNot );
        } 
        else {
          appendHaving( criteria, sql );
        }
      }

    }
  }

  /**
   * Renders a HAVING comparison of the form AGG(column) op value. IS and IS NOT become "= null"
   * and "!= null"; other values are evaluated in the connection's time zone. Any other shape is
   * reported. With joins, the column becomes its relationship path.
   */
  private void appendHaving(ComparisonCriteria criteria, StringBuilder sql) throws ApiException {

    BaseComponent leftField = criteria.getLeft();
    if ( leftField instanceof FunctionField ) {

      sql.append( ( (FunctionField) leftField ).getName() );
      sql.append( "(" );

      String fieldName = "";
      if ( ( (FunctionField) leftField ).getArguments().size() == 1 ) {

        BaseComponent exprField = (BaseComponent) ( ( FunctionField ) leftField ).getArguments().get(0);
        if ( exprField instanceof CountAllMarker || exprField instanceof ConstantValue ) {
          this.reportUnsupported( criteria, "sql:having", "The HAVING clause cannot aggregate functions with values/wildcards." );
          return;
        } 
        else if ( exprField instanceof ColumnRef2 ) {

          TableReference field = (TableReference) ( (FunctionField) leftField ).getArguments().get(0);
          fieldName = field.getName();
          fieldName = SalesforceOperations.resolvePhantomColumn( this.mapFieldNames, this.connection, field.getOwnerName(), fieldName );
          if ( this.hasCriteria ) {

            JoinedColumn result = resolveField( field );
            fieldName = result.expression;
          }

          sql.append( fieldName );
          sql.append( ")" );

          String operator = criteria.getOperatorSymbol();
          if ( operator.equals( "IS" ) ) {
            sql.append( " = null " );

          } 
          else if ( operator.equals( "IS NOT" ) ) {
            sql.append( " != null " );

          } 
          else {

            sql.append( " " );
            sql.append( criteria.getOperatorSymbol() );
            sql.append( " " );
            try {
              sql.append( criteria.getRight().getValueHolder().evaluate( "",
                  ( (ConnectionConfig) connection ).getSettings().getTimeZone() ) );

            } 
            catch ( Exception e ) {

              this.reportUnsupported( criteria, "sql:having", CodedException.describe( e ) );
            }

          }
        } 
        else {
          this.reportUnsupported( criteria, "sql:having", "The aggregate function  in the HAVING clause must take a column as the parameter." );
          return;
        }

      } 
      else {
        this.reportUnsupported( criteria, "sql:having", "The HAVING clause can only have aggregate funtions with one parameter in criteria." );
        return;
      }

    } 
    else {
      this.reportUnsupported( criteria, "sql:having", "The HAVING clause can only have aggregate functions in the criteria." );
      return;
    }

  }

  /**
   * Recursively searches an aggregate's arguments, descending into nested functions, for a column
   * whose owner table name equals tableName. Stops at the first hit.
   */
  private boolean containsAggregateField(FunctionField function, String tableName) throws ApiException {

    boolean found = false;
    for ( BaseComponent exprField : ( ColumnList<BaseComponent> )function.getArguments() ) {
      if ( exprField instanceof FunctionField ) {
        found = this.containsAggregateField( (FunctionField)exprField, tableName );

      } 
      else if ( exprField instanceof ColumnRef2 ) {
        found = PlatformUtils.equalsIgnoreCase( tableName, 
            ( (ColumnRef2) exprField ).getOwner().getName() );
      }

      if ( found ) {
        break;
      }
    }

    return found;
  }

  /**
   * Writes NAME(arg, arg) for functions listed in serverSideFunctionNames, with arguments rendered
   * by appendFunctionArg. In lenient mode an unlisted function clears the whole buffer, including
   * text written earlier, and callers treat an empty buffer as unsupported. Otherwise an unlisted
   * function throws.
   */
  private void appendFunction(StringBuilder sql, FunctionField function) throws ApiException {

    String functionName = function.getName();
    boolean isSupported = false;
    for (String name : SalesforceConnectorConfig.serverSideFunctionNames) {
      if (PlatformUtils.equalsIgnoreCase(functionName, name)) {
        isSupported = true;
        break;
      }
    }

    if (!isSupported && this.lenient) {
      sql.setLength( 0 );
      return;
    }

    if (!isSupported) {
      throw Messages.createException( "500", "Unsupported function (" + function.getName() + ")."
          , new Object[0]);
    }

    sql.append( functionName + "(" );

    for ( int index = 0; index < function.getArguments().size(); index++ ) {

      if ( index > 0 ) {
        sql.append( ", " );
      }

      BaseComponent exprField = (BaseComponent) function.getArguments().get(index);
      this.appendFunctionArg( exprField, sql );
    }

    sql.append( ")" );
  }

  /**
   * Nested functions write into the same buffer, so an empty buffer afterwards means one was
   * cleared as unsupported. Columns use their relationship path with joins, constants their raw
   * value, and other argument kinds add nothing.
   */
  private void appendFunctionArg(BaseComponent expression, StringBuilder sql) throws ApiException {

    if ( expression instanceof FunctionField ) {

      this.appendFunction( sql, (FunctionField )expression );
      if ( sql.length() == 0 && this.lenient ) {
        return;
      }

      if ( sql.length() == 0 ) {
        throw Messages.createException( "500", "Unsupported function (" + ((FunctionField) 
            expression).getName() + ")." , new Object[0]);
      }

    } 
    else if ( expression instanceof ColumnRef2 ) {

      String fieldName = ( (ColumnRef2) expression ).getName();

      if ( this.hasCriteria ) {

        JoinedColumn result = resolveField( (TableReference) expression );
        fieldName = result.expression;
      }
      sql.append( fieldName );

    } 
    else if ( expression instanceof ConstantValue ) {
      sql.append( ((ConstantValue) expression).getValue() );
    }
  }

  /**
   * Renders one comparison as "(field op value)". It first works out the field text and metadata
   * and decides whether SOQL can express it (expandNotNeeded). If not, the text goes to a
   * discarded buffer and the comparison is reported. Values are formatted by column type: quoted
   * and escaped strings and ids, unquoted dates, normalised booleans, IN lists, nested subqueries,
   * and includes/excludes for multipicklists.
   */
  private void appendCriteria(ComparisonCriteria criteria, StringBuilder sql, boolean hasNot) throws ApiException {

    if ( criteria == null ) {
      return;
    }

    String fieldName = criteria.getLeftName();
    JoinedColumn result = null;
    FieldTable table = null;
    boolean isFunction = false;
    boolean expandNotNeeded = true;
    String functionName = null;
    ColumnInfo description = null;
    BaseComponent leftExpr = criteria.getLeft();

    // Server-side functions render as their SOQL text and compare as numbers, except tolabel.
    // Other functions cannot be expressed.
    if ( leftExpr instanceof FunctionField ) {

      StringBuilder builder = new StringBuilder();
      FunctionField function = (FunctionField) leftExpr;
      this.appendFunction( builder, function );

      if ( isAggregateFunction( function ) ) {

        functionName = ( (FunctionField) leftExpr ).getName();
        fieldName = builder.toString();
        isFunction = true;

      } 
      else {
        expandNotNeeded = false;
      }

    } 
    else if ( !this.hasCriteria ) {

      // Without joins, the column's metadata decides filterability. The handler below swallows
      // ApiException from the describe or lookup, in which case the comparison is rendered without
      // this check.
      fieldName = criteria.getLeftName();

      try {

        table = ColumnAttributes.describeTable( this.connection, this.tableName );
        ColumnInfo column = ColumnAttributes.lookupColumn(fieldName, table);

        // a column that does not say (one a table's script declares) is taken as filterable
        boolean isFilterField = PlatformUtils.parseBoolean(
            column.getAttribute("filterable"), true);

        if (!isFilterField) {
          isFilterField = PlatformUtils.parseBoolean(
              column.getAttribute("IsPseudoColumn"), false);
        }

        // On PickListValues and JobRecordResultsV2, only equality filters pass.
        if ( isFilterField && ( PlatformUtils.equalsIgnoreCase( this.tableName, "PickListValues" ) || 
            PlatformUtils.equalsIgnoreCase( this.tableName, "JobRecordResultsV2" ) ) ) {

          isFilterField = criteria.getOperator() == CompareOp.EQUAL;
        }

        if ( isFilterField && this.checkCompoundAddress ) {

          isFilterField = !PlatformUtils.parseBoolean(column
              .getAttribute("isaddresscompoundfield"), false);
        }

        // Rejection requires the looked-up column's name to equal the criteria's field name.
        boolean fieldFound = PlatformUtils.equalsIgnoreCase( column.getName(), fieldName );
        if ( fieldFound && !isFilterField ) {

          if ( !this.lenient ) {
            throw new ValidationException( "Column is not filterable." );
          }

          this.unsupportedCriteria.add( criteria );
          // Setting filterRejected makes later OR groups drop out; see appendWhereClause.
          this.filterRejected = true;
          return;
        }

      } 
      catch (ApiException e) {
        // just ignore it
      }

    } 
    else {

      // With joins, the field becomes its relationship path, and metadata comes from the owner
      // table.
      result = this.resolveField( (TableReference) criteria.getLeft() );
      String owner = result.owner;
      fieldName = result.expression;
      table = ColumnAttributes.describeTable( this.connection, owner );
    }

    String operatorSymbol = criteria.getOperatorSymbol();
    // Columns named description, by criteria name or by resolved column, are never rendered.
    if (fieldName.equalsIgnoreCase("description") || 
        (result != null && result.columnName.toLowerCase().equals("description"))) {
      expandNotNeeded = false;

    }
    else if (operatorSymbol.equals("LIKE")) {

      // LIKE on Id, or on a column whose sf_type is reference, is not rendered.
      if (fieldName.equalsIgnoreCase("id")) {
        expandNotNeeded = false;

      } 
      else if (table != null) {
        ColumnInfo field = table.findColumn(fieldName, null);
        if (field != null) {
          expandNotNeeded = !"reference".equals( field.getAttribute( "sf_type") );
        }
      }
    }

    // Views accept only "=" on TableName. Other criteria are reported and skipped.
    if (this.isView) {
      if (!( operatorSymbol.equals( "=" )) ) {

        this.reportUnsupported( criteria, "300", "Only '=' is supported for this view." );
        return;

      }

      if (!PlatformUtils.equalsIgnoreCase( fieldName, "TableName" )) {

        this.reportUnsupported( criteria, "300", "You can only filter with TableName." );
        return;

      }
    }

    // Reassigning the parameter sends the appends below into a throwaway buffer; the caller's
    // builder is untouched.
    if (!expandNotNeeded) {
      sql = new StringBuilder();
    }

    // A "FilterScope =" criterion on a table without that column acts as a directive. A constant
    // right side is stored in filterScope and nothing is rendered, not even the report at the end.
    if ( operatorSymbol.equals( "=" ) && PlatformUtils.equalsIgnoreCase( fieldName, "FilterScope" ) && 
        table != null && table.indexOfColumn( fieldName, fieldName ) == -1 ) {

      if ( criteria.getRight() instanceof ConstantValue ) {
        this.filterScope = ((ConstantValue) criteria.getRight()).getValue().asString(null);
      }
      return;
    }


    if (expandNotNeeded) {

      sql.append( "(" );

      // NOT over LIKE becomes "NOT field LIKE ...", and NOT over IN becomes NOT IN. Apart from IS
      // and IS NOT, other operators ignore hasNot.
      if (operatorSymbol.equals("LIKE") && hasNot) {
        sql.append( "NOT " );
      }

      if ( ( operatorSymbol.equals( "IN" ) && hasNot ) || operatorSymbol.equals( "NOT IN" ) ) {
        operatorSymbol = "NOT IN";
      }

      sql.append( SalesforceOperations.resolvePhantomColumn( this.mapFieldNames, this.connection, tableName, fieldName ) );

      // IS and IS NOT compare with null and are inverted by hasNot: NOT (x IS NULL) renders "(x !=
      // null )". The right side is never evaluated.
      if ( operatorSymbol.equals( "IS" ) ) {

        if ( !hasNot ) {
          sql.append( " = null " );
        } 
        else {
          sql.append( " != null " );
        }

      } 
      else if (operatorSymbol.equals("IS NOT")) {

        if ( hasNot ) {
          sql.append( " = null " );

        } 
        else {
          sql.append( " != null " );
        }

      } 
      else {

        String type = "";
        if (isFunction && !PlatformUtils.equalsIgnoreCase( functionName, "tolabel")) {
          type = "number";
        } 
        else {
          type = "string";
        }

        // set for sub-queries and IN lists, whose value is already formatted
        boolean simpleField = false;
        String value = null;
        String typeField = null;

        // Column-to-column comparisons are reported. In lenient mode, rendering continues after
        // the record.
        if ( isComparisonOperator( operatorSymbol ) && ( criteria.getLeft() instanceof ColumnRef2 ) && 
            ( criteria.getRight() instanceof ColumnRef2 ) ) {
          reportUnsupported( criteria, "300",
              "Filtering using operators `=, !=, <, >, <=, >=, <>` does not work when both operands are columns." );
        }

        if (!isFunction) {

          String fieldName2 = fieldName;
          if ( result != null ) {
            fieldName2 = result.columnName;
          }

          // Metadata is looked up by bare column name (the resolved column under joins), and a hit
          // fills type and description.
          if (table != null) {
            ColumnInfo field = table.findColumn( fieldName2, null);

            if ( ( field != null ) && ( field.getName() != null ) ) {
              typeField = SalesforceOperations.getColumnValue( field, "int_dstype" );

              if ( typeField != null ) {
                type = typeField.toLowerCase();
              }

              description = field;
            }
          }

          type = type.toLowerCase();
          try {
            BaseComponent rightExpr = criteria.getRight();
            // A subquery on another object is rendered by a new, non-lenient SoqlBuilder with the
            // same field-name mapping, as "(SELECT list FROM object WHERE ...)", and the operator
            // is forced to IN. A subquery on the statement's own object is reported instead.
            if (rightExpr instanceof SubqueryExpression) {

              QueryStatement subQuery = ((SubqueryExpression) rightExpr).getQuery();

              if (subQuery instanceof SelectStatement) {
                if (subQuery.getName().toLowerCase().equals(this.statement.getName().toLowerCase())) {
                  reportUnsupported( rightExpr, "300", "Sub-queries are on the same object are not supported by Salesforce." );
                  return;
                }

                SoqlBuilder soql = new SoqlBuilder(this.connection, (SelectStatement) subQuery);
                soql.setMapFieldNames(this.mapFieldNames);
                String whereClause = soql.buildWhere();
                value = "(SELECT " + soql.buildSelect() + " FROM " + SalesforceOperations.resolvePhantomTable( this.mapFieldNames, this.connection, subQuery.getName() );
                if ( ( whereClause != null ) && !whereClause.equals( "" ) ) value = value + " WHERE "
                    + whereClause;

                value = value + ")";
                operatorSymbol = "IN";
                type = "string";
                simpleField = true;
              }
            }

            if (value == null) {
              // Dates and datetimes keep their text for reformatting below. Time values become
              // HH:mm:sszzz. Other values are evaluated in the connection's time zone. A double on
              // a column whose internal name ends in __c gets ".0" when it has no decimal point,
              // so 5 becomes 5.0.
              if (type.endsWith("datetime") || type.endsWith("date")) {
                value = criteria.getRight().getValueHolder().evaluate("", false).trim();

              } 
              else if (type.endsWith("time")) {

                DateValue2 begindate = DateValue2.parse( criteria.getRight().getValueHolder().evaluate(""), false, true);
                value = begindate.format("HH:mm:sszzz");

              } 
              else {

                value = criteria.getRight().getValueHolder().evaluate("", 
                    ((ConnectionConfig) connection).getSettings().getTimeZone()).trim();

                if (description != null) {

                  String capIdContained = PlatformUtils.nullToDefault(SalesforceOperations.getColumnValue(
                      description, "internal"), "");

                  if ( capIdContained.endsWith( "__c" ) && type.endsWith( "double" ) && 
                      !value.contains( "." ) ) {

                    value = value + ".0";
                  }

                }

              }
            }

          } 
          catch (Exception e) {
            throw new ApiException("", CodedException.describe(e));
          }

          // For IN and NOT IN lists, strings are quoted with escapeLiteral and numbers kept raw,
          // joined by commas inside parentheses, as in ('a','b',3). For date types the list
          // instead becomes "field = v1 OR field = v2", or "!=" with AND for NOT IN; the date
          // branch below puts that chain in place of "field IN".
          if ((operatorSymbol.equalsIgnoreCase("IN") || operatorSymbol.equalsIgnoreCase("NOT IN")) && !simpleField) {

            simpleField = true;

            boolean isDateTime = type.endsWith("datetime") || type.endsWith("date");
            boolean isNotIn = operatorSymbol.equalsIgnoreCase("NOT IN");

            StringBuffer rowBuffer = new StringBuffer();
            StringBuffer dateBuffer = new StringBuffer();

            if (!isDateTime) {
              rowBuffer.append("(");
            }

            try {
              if (criteria.getRight() instanceof ValueList) {

                for (BaseComponent listItem : ((ValueList) criteria.getRight()).getValues()) {

                  String listValue = ((ConstantValue) listItem).getValueHolder().evaluate("");
                  if (isDateTime) {
                    this.appendDateValue( dateBuffer, type, listValue, isNotIn, fieldName );
                    continue;
                  }

                  if (dateBuffer.length() > 0) {
                    dateBuffer.append(",");
                  }

                  if (ValueType.NUMBER == ((ConstantValue) listItem).getValueHolder().getValueType()) {
                    dateBuffer.append(listValue);
                  } else {
                    dateBuffer.append(escapeLiteral(listValue, criteria.getOperator()));
                  }

                }

                rowBuffer.append(dateBuffer.toString());

              }
              else {
                if (criteria.getRight() instanceof ColumnRef2) {
                  throw new ValidationException( "The right criteria is a general column which does not supported in this version." );
                }

                value = ((ConstantValue) criteria.getRight()).getValueHolder().evaluate("");

                if (isDateTime) {
                  this.appendDateValue( dateBuffer, type, value, isNotIn, fieldName );
                  rowBuffer.append(dateBuffer);

                }
                else if (ValueType.NUMBER == ((ConstantValue) criteria.getRight()).getValueHolder().getValueType()) {
                  rowBuffer.append(value);

                }
                else {
                  dateBuffer.append(escapeLiteral(value, criteria.getOperator()));
                }

              }

              if (!isDateTime) {
                rowBuffer.append(")");
              }

              value = rowBuffer.toString();

            }
            catch (Exception e) {
              throw new ApiException("", CodedException.describe(e));
            }
          }
        }
        else {

          try {
            value = criteria.getRight().getValueHolder().evaluate("", 
                ((ConnectionConfig) connection).getSettings().getTimeZone()).trim();
          }
          catch (Exception e) {
            throw new ApiException("", CodedException.describe(e));
          }
        }

        // Multipicklist columns use includes for = and IN, and excludes for != and NOT IN.
        if ( ( operatorSymbol.equals( "IN" ) || operatorSymbol.equals( "NOT IN" ) || 
            operatorSymbol.equals( "=" ) || operatorSymbol.equals( "!=" ) ) && 
            ( description != null ) ) {

          typeField = description.getAttribute( "sf_type" );

          if ( !PlatformUtils.isBlank( typeField ) && 
              typeField.equals( "multipicklist" ) ) {

            if ( !operatorSymbol.equals( "IN" ) && !operatorSymbol.equals( "=" ) ) {
              operatorSymbol = "excludes";
            } 
            else {
              operatorSymbol = "includes";
            }
          }
        }

        sql.append( " " ).append( operatorSymbol ).append( " " );

        // Strings and ids are quoted unless already formatted, and a blank value becomes ''. For a
        // multipicklist with = or !=, the single value is parenthesised, giving includes ('Red').
        if ( type.endsWith( "string" ) || type.endsWith( "id" ) ) {

          if ( !simpleField ) {

            if ( !PlatformUtils.isBlank( value ) ) {
              value = escapeLiteral( value, criteria.getOperator() );

            } 
            else {
              value = "''";
            }
          }

          String originalOperator = criteria.getOperatorSymbol();

          if ( ( operatorSymbol.equals( "includes" ) || operatorSymbol.equals( "excludes" ) ) && 
              ( originalOperator.equals( "=" ) || originalOperator.equals( "!=" ) ) ) {

            value = "(" + value + ")";
          }

          sql.append(value);

        } 
        else if (type.endsWith("datetime") || type.endsWith("date")) {

          // A formatted date list replaces everything after the last "(" in the buffer. This
          // removes "field IN " so the OR/AND chain stands alone inside the parentheses opened
          // above.
          if (simpleField) {

            sql.replace( sql.lastIndexOf( "(" ) + 1, sql.length(), "");

          }
          else {

            // A single date or datetime is reformatted to yyyy-MM-dd'T'HH:mm:sszzz or yyyy-MM-dd
            // and written unquoted.
            DateValue2 begindate;
            String FormatDate = "";

            try {
              begindate = DateValue2.parse(value, false, true);
              if (type.endsWith("datetime")) {
                FormatDate = begindate.format("yyyy-MM-dd'T'HH:mm:sszzz");

              }
              else if (type.endsWith("date")) {
                FormatDate = begindate.format("yyyy-MM-dd");
              }

            }
            catch (Exception e) {
              // not a date
            }

            if (!FormatDate.equals("")) {
              value = FormatDate;
            }

          }

          sql.append(value);

        }
        else if (type.endsWith("boolean")) {

          // IN and NOT IN are refused on booleans whatever the lenient setting. Other values
          // become true or false, with unparseable text treated as false.
          if (simpleField) {
            throw new ApiException( "SFSQL", "The IN and NOT IN operators are supported with only string and number columns." );
          }

          value = PlatformUtils.parseBoolean(value, false) ? "true" : "false";
          sql.append(value);

        }
        else {
          sql.append(value);
        }

      }

      sql.append(")");
    }

    // The unrenderable criteria is reported only now, after its text went to the throwaway buffer.
    if ( !expandNotNeeded) {
      this.reportUnsupported( criteria, "Evaluation", "The specified criteria cannot be supported by SOQL."
          );
    }

  }

  /**
   * The seven comparison symbols that appendCriteria refuses when both operands are columns.
   */
  private static boolean isComparisonOperator(String op) {
    return op.equals("=") || op.equals("!=") || op.equals("<>") || 
        op.equals("<") || op.equals("<=") || op.equals(">") || op.equals(">=");
  }

  /**
   * Throws with the given code and message unless lenient; in lenient mode the item is recorded
   * instead.
   */
  private void reportUnsupported(Object criteria, String errorCode, String errorMessage) throws ApiException {

    if ( !this.lenient ) {
      throw new ApiException( errorCode, errorMessage );
    }

    this.unsupportedCriteria.add( criteria );
  }

  /**
   * matchesFilter extracts the id values the criteria compares against into filter, using
   * describe. The criteria counts when any extracted id, or the single id, equals EMPTY_ID. A
   * criteria that does not match the filter returns false.
   */
  private boolean isNullIdCriteria(ComparisonCriteria comparison) throws ApiException {

    IdFilter filter = new IdFilter();
    if ( ColumnAttributes.matchesFilter(comparison, 
        new IdFilter(), filter, this.describe, comparison.getOperator(), "other:internalname") ) {

      if (filter.getIds() != null && filter.getIds().size() > 0) {
        for (String id : filter.getIds()) {
          if ( EMPTY_ID.equals( id ) ) {
            return true;
          }
        }
      } 
      else if (EMPTY_ID.equals( filter.getId() ) ) {
        return true;
      }
    }

    return false;
  }

  /**
   * The same membership test that appendFunction uses, so every function called aggregate here is
   * one appendFunction can render.
   */
  public boolean isAggregateFunction(FunctionField type) {

    boolean isAggregate = false;
    for ( String serverSideFunctionName: SalesforceConnectorConfig.serverSideFunctionNames) {
      if ( PlatformUtils.equalsIgnoreCase( serverSideFunctionName, type.getName() ) ) {
        isAggregate = true;
        break;
      }
    }

    return isAggregate;
  }

  /**
   * Appends "field = value", or "field != value" for NOT IN, after reformatting parseable dates.
   * OR (AND for NOT IN) goes before every entry but the first, and blank values are skipped.
   */
  private void appendDateValue(StringBuffer sb, String type, String dateValue, boolean isNotIn, String fieldName) {

    String FormatDate = "";
    try {

      DateValue2 begindate = DateValue2.parse(dateValue, false, true);
      if (type.endsWith("datetime")) {
        FormatDate = begindate.format("yyyy-MM-dd'T'HH:mm:sszzz");

      } 
      else if (type.endsWith("date")) {
        FormatDate = begindate.format("yyyy-MM-dd");

      }
    } 
    catch (ApiException e) {
      // not a date
    }

    if (!FormatDate.equals("")) {
      dateValue = FormatDate;
    }

    if (!PlatformUtils.isBlank(dateValue)) {
      if (sb.length() > 0) {
        sb.append(isNotIn ? " AND ": " OR ");
      }

      sb.append(fieldName).append(isNotIn ? " != ": " = ").append(dateValue);

    }
  }

  /**
   * Validates the WHERE of a deleted-records query and records its bounds. Only AND chains of <,
   * <=, > and >= comparisons on one of the given columns pass; OR and other forms throw, and the
   * left side of an OR is checked first. < and <= fill upperBound, > and >= fill lowerBound, and a
   * later comparison in the same direction overwrites an earlier one.
   */
  private void checkGetDeletedRange(BaseTask component, String[] fields) throws ApiException {

    if ( component == null ) {
      return;
    }

    if ( component instanceof AndOrCondition ) {

      AndOrCondition andCondition = ( AndOrCondition ) component;
      this.checkGetDeletedRange( (BaseTask) andCondition.getLeft(), fields );

      switch ( andCondition.getOperator() ) {
        case Or:
          throw new ApiException( "InvalidGetDeletedQuery", "The GetDeleted query should be of the form: GETDELETED FROM TABLE WHERE [last updated column name] > DateTime AND [last updated column name] < DateTime;" );

        default:
          this.checkGetDeletedRange( (BaseTask) andCondition.getRight(), fields );
          break;
      }

    } 
    else {

      ComparisonCriteria comparison = ( ComparisonCriteria )component;
      String name = comparison.getLeftName();
      String operator = comparison.getOperatorSymbol();
      int colIndex = -1;
      if ( fields != null ) {
        for ( int idx = 0; idx < fields.length; idx++ ) {
          if ( PlatformUtils.equalsIgnoreCase( name, fields[ idx ] ) ) {
            // colIndex serves only as a found flag here.
            colIndex = 0;
            break;
          }
        }
      }

      if ( ( colIndex == -1 ) || ( !operator.equals( "<" ) && !operator.equals( ">" ) 
          && !operator.equals( "<=" ) && !operator.equals( ">=" ) ) ) {
        throw new ApiException( "InvalidGetDeletedQuery", "The GetDeleted query should be of the form: GETDELETED FROM TABLE WHERE [last updated column name] > DateTime AND [last updated column name] < DateTime;" );
      }

      String dateTime = "";
      String value;
      try {
        value = comparison.getRight().getValueHolder().evaluate( (String) null );
      } 
      catch (Exception e) {
        throw new ApiException( "", CodedException.describe( e ) );
      }

      try {
        dateTime = DateValue2.parse( value, false, true ).format( "yyyy-MM-dd'T'HH:mm:sszzz" );
      } 
      catch ( Exception e ) {
        // an unparseable date leaves the bound empty
      }

      if ( operator.equals( "<" ) || operator.equals( "<=" ) ) {
        this.upperBound = dateTime;
      }

      if ( operator.equals( ">" ) || operator.equals( ">=" ) ) {
        this.lowerBound = dateTime;
      }

    } 
  }

  /**
   * describe feeds the sortable and compound-address checks in appendOrderField, the groupable
   * check in appendGroupField, and isNullIdCriteria. getPolymorphicRelations overwrites it.
   */
  public void setDescribe(FieldTable value) {
    this.describe = value;
  }

  public void setConvertCurrency(boolean value) {
    this.convertCurrency = value;
  }

  /**
   * true creates a fresh index list; false keeps any earlier list. Because buildSelect caches its
   * text, set the mode before its first call.
   */
  public void setBinaryMode(boolean value) {

    this.binaryMode = value;
    if (value) {
      this.binaryColumnIndexes = new ArrayList<Integer>();
    }

  }

  public boolean isBinaryMode() {
    return this.binaryMode;
  }

  /**
   * Null until setBinaryMode(true) is called.
   */
  public ArrayList<Integer> getBinaryColumnIndexes() {
    return this.binaryColumnIndexes;
  }

  /**
   * Returns the lowercase text before the first dot, or the whole string when there is no dot or
   * it starts with one. "Contact.LastName" gives "contact".
   */
  private String getTableName(String expr) {

    int index = expr.indexOf( "." ) > 0 ? expr.indexOf( "." ) : expr.length();
    return expr.toLowerCase().substring( 0, index );
  }

  /**
   * Aliases of up to 25 characters are kept; longer ones become GroupField plus the sequence
   * number.
   */
  private String getFieldAlias(String alias, int seqNo) {

    if (alias.length() <= 25) {
      return alias;
    } 

    return "GroupField" + seqNo;
  }

  /**
   * Describes one table and returns its rows, or null when the name is empty.
   */
  private ColumnInfo[] getRelationshipTables(String columns, String values, String tableName) throws ApiException {

    Vector<String> tableList = new Vector<String>();
    tableList.add( tableName );

    return ( this.describeTables( columns, values, tableList ) ).get( 
        tableName.toLowerCase() );
  }

  /**
   * Describes each non-empty name on every call. Results are keyed by lowercase name, so lookups
   * must lowercase too. Any failure is rethrown as ApiException with an empty code.
   */
  private Hashtable<String, ColumnInfo[]> describeTables(String columns, String values, Vector<String> tableList) throws ApiException {

    try {

      Hashtable tableDescribes = new Hashtable();
      for ( String tableName : ( Vector<String > ) tableList ) {

        if ( tableName != null && tableName.length() > 0 ) {

          ColumnInfo[] describes = ColumnAttributes.describeRelations( 
              connection, columns, values, tableName );

          tableDescribes.put( tableName.toLowerCase(), describes );
        }
      }

      return tableDescribes;

    } catch ( Exception e ) {

      throw new ApiException( "", CodedException.describe( e ) );
    }

  }

  /**
   * Wraps the value in single quotes and backslash-escapes quotes, plus backslashes unless the
   * operator is LIKE. it's becomes 'it\'s'; a\b becomes 'a\\b' for = but stays 'a\b' for LIKE.
   */
  private String escapeLiteral(String value, CompareOp op) {

    StringBuilder buffer = new StringBuilder( "'" );

    for (int i = 0; i < value.length(); i++) {

      char ch = value.charAt( i );
      if ( ch == '\\' && op != CompareOp.LIKE || ch == '\'' ) {

        buffer.append( '\\' );
      }

      buffer.append(ch);
    }

    buffer.append("'");
    return buffer.toString();
  }

  public Logger getStatement() {
    return statement;
  }

  public ColumnList<TableRef> getTables() {
    return tables;
  }

  public void setMapLabels(boolean mapLabels) {
    this.mapLabels = mapLabels;
  }

  /**
   * Set this before the first buildSelect, whose text is cached. The subquery builder in
   * appendCriteria inherits the value.
   */
  public void setMapFieldNames(boolean bCase) {
    mapFieldNames = bCase;
  }

  /** Reads the columns against another object than the statement's (OriginalTableName). */
  public void setTableName(String name) throws ApiException {
    // initialize runs first so that, for a SelectStatement, its one-time setup cannot later
    // overwrite the new name. A RetrieveStatement re-reads its name on each initialize call, which
    // can reset it.
    this.initialize();
    this.tableName = name;
  }

  public void setTableAlias(String alias) {
    this.tableAlias = alias;
  }

  public void setCheckCompoundAddress(boolean checkCompoundAddress) {
    this.checkCompoundAddress = checkCompoundAddress;
  }

  public void setLogger(LogWriter logger) {
    this.logger = logger;
  }

  /**
   * Set while buildWhere renders a FilterScope criterion, so read it afterwards.
   */
  public String getFilterScope() {
    return filterScope;
  }

  /**
   * Affects appendWhereClause and appendCriteria, so set it before buildWhere.
   */
  public void setView(boolean isView) {
    this.isView = isView;
  }

}
