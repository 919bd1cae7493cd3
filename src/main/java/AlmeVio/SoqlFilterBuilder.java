/*
 * Decides which parts of a query the server gets and which stay local: columns, joins, order-by,
 * group-by, having and where. prepare must run first, because it sets objectDescription and the
 * SoqlBuilder used by every accept method. Terms the builder cannot translate are marked Partial
 * and kept local through addTerms. The where and having decisions are made once and cached. The
 * OrderItemsRest table is excluded, so every part stays local except a where made only of OrderId
 * equalities.
 */
package AlmeVio;

import java.util.HashMap;
import java.util.Iterator;

public class SoqlFilterBuilder extends QueryTaskBase {
  private SoqlBuilder whereBuilder;
  private QueryTarget objectDescription;
  /**
   * Set after the first acceptWhere, even if that call failed, so later calls reuse whereResult.
   */
  private boolean whereDone = false;
  private boolean havingDone = false;
  /**
   * aggregateDone and groupingDone make sure the field table is loaded into the builder only once,
   * for group-by and order-by respectively.
   */
  private boolean aggregateDone = false;
  private boolean groupingDone = false;
  private boolean whereResult = false;
  private boolean havingResult = false;
  /**
   * True only after acceptJoin built a server FROM clause; needsLocalSort reads it.
   */
  private boolean orderResult = false;
  /**
   * Set in acceptJoin when the builder reports unresolved sort or join terms.
   */
  private boolean hasSortTerms = false;
  private boolean aggregateCompound = false;
  /**
   * Computed by isAggregateSafe in prepare and required before group-by is sent to the server.
   */
  private boolean aggregateSafe = true;
  private boolean excluded = false;

   /**
    * A function column is not pushed to the server when the table has a ReportFilter column.
    */
   @Override
   protected boolean acceptColumn(TableReference fref) {
      if(excluded) {
        return false;
      }
      else {
            try {
               if (fref instanceof FunctionField) {
                  // A function the driver computes and SOQL can't run is computed on the rows.
                  String name = ((FunctionField)fref).getName();
                  // A function known to FunctionRegistry but missing from the server-side names is
                  // computed on the rows instead.
                  if (FunctionRegistry.isFunction(name) && !PlatformUtils.arrayContains(AggregateFunctions.serverSideFunctionNames, name, true)) {
                     return false;
                  }
                  ColumnInfo[] entities = ColumnAttributes.getColumns(context, objectDescription.getTableName());
                  for (ColumnInfo entity : entities) {
                      if(PlatformUtils.equalsIgnoreCase(entity.getName(), "ReportFilter")) {
                        return false;
                      }
                 }
                  // The function is built into a throwaway buffer; an ApiException from the
                  // builder ends in the final return false.
                  whereBuilder.appendFunction(objectDescription, (FunctionField)fref, new StringBuffer(), true);
               } else if (fref instanceof DerivedColumn) {
                  // Derived columns are always computed locally.
                  return false;
               }
               return super.acceptColumn(fref);
            }
            catch (ApiException cannot_happen) {
            }
      }
      return false;
   }

   @Override
   protected boolean acceptJoin(JoinClause fromJoin) {
      if(excluded) {
        return false;
      }
      else {
         try {
            whereBuilder.setStripCustomSuffix(PlatformUtils.toBoolean(context.getProperty("StripCustomSuffix"), false));
            SchemaNamespace nmsp = (SchemaNamespace)context.getSource((FieldSource)null);
            String fromExp = whereBuilder.buildFrom(nmsp, objectDescription);
            // Read before clearFlags, which is called next.
            hasSortTerms = whereBuilder.hasUnresolvedSort() || whereBuilder.hasUnresolvedJoin();
            whereBuilder.clearFlags();
            // A FROM of "*" means no server FROM could be built, so the join and ordering stay
            // local.
            if (fromExp.equals("*")) {
               orderResult = false;
               return false;
            }
            addTerms(fromJoin.getCondition(), QueryClause.Join);
            // Join clauses that the builder left unsupported make the join only partly pushed and
            // are kept locally.
            for (Object clause : whereBuilder.getUnsupportedTerms()) {
               if (clause instanceof JoinClause) {
                  setSupport(SupportLevel.Partial);
                  addLocalTerm(clause, QueryClause.Join);
               }
            }
            whereBuilder.commitJoin();
            orderResult = true;
            return true;
         }
         catch (ApiException cannot_happen) {
            orderResult = false;
            return false;
         }
      }
   }

   @Override
   protected boolean acceptOrderBy(OrderByItem filterCriteria) {
      if(excluded) {
        return false;
      }
      java.lang.StringBuilder sb = new java.lang.StringBuilder();
      try {
         if (groupingDone == false) {
            FieldTable data = ColumnAttributes.getFieldTable(context, objectDescription.getTableName());
            whereBuilder.setFieldTable(data);
            groupingDone = true;
         }
         whereBuilder.appendOrderBy(filterCriteria, sb, objectDescription.getTableName());
      }
      catch (Exception fatal) {
      }
      // Accepted only if appendOrderBy wrote text; exceptions are swallowed, and the buffer length
      // alone decides.
      if (sb.length() > 0) {
         return true;
      }
      else {
         return false;
      }
   }


   /**
    * With server-side aggregation the group-by is built for the server; otherwise its terms stay local.
    */
   @Override
   protected boolean acceptGroupBy(BaseComponent value) {
      if(excluded) {
         return false;
      }
      else {
         boolean serverSideAggr = false;
         java.lang.StringBuilder filters = null;
         try {

            // ServerSideAggregation defaults to true but applies only when isAggregateSafe allowed
            // it.
            serverSideAggr = aggregateSafe && PlatformUtils.toBoolean(context.getProperty("ServerSideAggregation"), true);
            if (serverSideAggr) {
               if (aggregateDone == false) {
                  FieldTable data = ColumnAttributes.getFieldTable(context, objectDescription.getTableName());
                  whereBuilder.setFieldTable(data);
                  aggregateDone = true;
               }
               filters = new java.lang.StringBuilder();
               FieldTypeResolver nmsp = context.getTypeResolver(objectDescription);
               whereBuilder.appendGroupBy(filters, value, nmsp);
               // An empty group-by text means the server could not take it, so it falls back to
               // local.
               serverSideAggr = filters.length() > 0;
            }
         }
         catch (ApiException cannot_happen) {
            serverSideAggr = false;
         }
         if (serverSideAggr == false) {
            addTerms(value, QueryClause.Grouping);
         }
         return serverSideAggr;
      }
   }

   /**
    * Builds the having clause for the server when the query has group-by terms.
    */
   @Override
   protected boolean acceptHaving(BaseTask havingClause) {
      if(excluded) {
         return false;
      }
      else {
         try {
            if (havingDone == false) {
               havingDone = true;
               // Without group-by terms the having clause stays local.
               if ((objectDescription.getGroupBy() == null) || (objectDescription.getGroupBy().size() == 0)) {
                  addLocalTerm(havingClause, QueryClause.Having);
                  havingResult = false;
               } else {
                  whereBuilder.prepareHaving();
                  // The terms are taken from the statement's own having, not from the havingClause
                  // argument.
                  addTerms(((SelectStatement)objectDescription).getHaving(), QueryClause.Having);
                  havingResult = true;
               }
            }
            return havingResult;
         }
         catch (ApiException cannot_happen) {
            addLocalTerm(havingClause, QueryClause.Having);
            havingResult = false;
            return false;
         }
      }
   }


   @Override
   protected boolean acceptWhere(ContentValue criteria) {
      if(excluded) {
         try {
               // For the excluded table, only a filter of OrderId equalities is pushed.
               return isOrderIdFilter(criteria, false);
         }
         catch (ApiException cannot_happen) {}
         return false;
      }
      else {
         if (whereDone == false) {
           try {
               whereBuilder.prepareWhere();
               addTerms(objectDescription.getWhere(), QueryClause.Where);
               whereResult = true;
               return true;
           }
           catch (Exception cannot_happen) {
               whereResult = false;
               return false;
           }
           finally {
               // Runs even on failure, so a failed first attempt is cached as false.
               whereDone = true;
           }
         }
         else {
            return whereResult;
         }
      }
   }

   // recursive helper that marks the unsupported terms of an expression for local processing
   private void addTerms(BaseComponent ctxt, QueryClause scope) {
    if (ctxt != null) {
         // An unsupported term is kept locally as a whole, and its children are not visited.
         if (whereBuilder.getUnsupportedTerms().contains(ctxt)) {
               setSupport(SupportLevel.Partial);
               addLocalTerm(ctxt, scope);
         }
         else if (ctxt instanceof AndOrCondition) {
            addTerms(((AndOrCondition)ctxt).getLeft(), scope);
            addTerms(((AndOrCondition)ctxt).getRight(), scope);
         }
         else if (ctxt instanceof NegatedCriteria) {
            addTerms((BaseTask)((NegatedCriteria)ctxt).getOperand(), scope);
         }
         else if (ctxt instanceof ComparisonCriteria) {
            addTerms(((ComparisonCriteria)ctxt).getLeft(), scope);
            addTerms(((ComparisonCriteria)ctxt).getRight(), scope);
         }
      }
   }

   private boolean isOrderIdFilter(BaseComponent crit, boolean subNot) throws ApiException {
      if (crit instanceof AndOrCondition){
        AndOrCondition andOr = (AndOrCondition)crit;
         LogicalOp bop = andOr.getOperator();
         boolean leftChild = false;
         boolean rightChild = false;
         // Only AND can qualify; an OR leaves both flags false and returns false. For example,
         // OrderId = 'a' AND NOT OrderId = 'b' fails because of the negated side.
         if (bop == LogicalOp.And) {
            leftChild = isOrderIdFilter(andOr.getLeft(), subNot);
            rightChild = isOrderIdFilter(andOr.getRight(), subNot);
         }
         return leftChild && rightChild;
         }
      else if(crit instanceof NegatedCriteria) {
        // Anything under NOT is marked, so even an OrderId equality inside it is rejected.
        return isOrderIdFilter(((NegatedCriteria)crit).getOperand(), true);
         }
      ComparisonCriteria compC = (ComparisonCriteria)crit;
      CompareOp op = compC.getOperator();
      IdFilter idFilterby = new IdFilter();
      if (ColumnAttributes.resolveFilter(compC, idFilterby, new IdFilter(), ColumnAttributes.getFieldTable(context, objectDescription.getTableName()), op, null)) {
        // Accepted only for an equality on OrderId, compared without case, that is not negated.
        return PlatformUtils.equalsIgnoreCase(idFilterby.getColumnName(), "OrderId") && (op == CompareOp.EQUAL) && !subNot;
         }
      return false;
   }

   @Override
   protected QueryPlan prepare(QueryTarget string) {
     objectDescription = string;
     whereBuilder = new SoqlBuilder(context, objectDescription);
     whereBuilder.lenient = true;
      whereBuilder.setLogger(context.getLogger());
      String lcName = objectDescription.getTableName().toLowerCase();
     // lcName is already lower case; the comparison ignores case either way.
     excluded = PlatformUtils.equalsIgnoreCase(lcName, "OrderItemsRest");
     // These three tables turn on relational translation in the builder.
     boolean translateRelational = "picklistvalues".equals(lcName) || "tablerelationships".equals(lcName) || "formulas".equals(lcName);
     whereBuilder.setTranslateRelational(translateRelational);

      try {
         aggregateCompound = PlatformUtils.toBoolean(context.getProperty("AggregateCompoundFields"), false);
         whereBuilder.setAggregateCompoundFields(aggregateCompound);
         aggregateSafe = isAggregateSafe(string);
      } catch (ApiException cannot_happen)
      {
        }
      return super.prepare(string);
   }

   @Override
   protected boolean needsLocalSort(ContentValue criteria) {
      if (excluded) {
         return false;
      }
      else {
         // A local sort is needed unless the join was accepted and the builder reported unresolved
         // sort or join terms.
         return orderResult == false || hasSortTerms == false;
      }
   }

   /**
    * Decides whether the aggregation can be done by the server.
    * @return should aggregation be attempted
    */
   private boolean isAggregateSafe(QueryTarget string) {
      if (string.getGroupBy() == null || string.getGroupBy().size() == 0) { //this task performs no aggregation
          return false;
      }
      // Without joins, every column is keyed by the main table's name, whatever table it refers
      // to.
      TableRef fromMain = string.getJoins().size() == 0 ? string.getMainTable() : null;
      HashMap keyColums = new HashMap();
      Iterator groupby = string.getGroupBy().iterator();
      while (groupby.hasNext()) {
         Object current = groupby.next();
         if ((current instanceof ColumnRef2) == false) continue;
         ColumnRef2 columnRef = (ColumnRef2)current;
         String fullName = fromMain != null ? fromMain.getName() : columnRef.getTable().getName();
         // Keys take the form table name plus "." plus the column name in lower case.
         keyColums.put(fullName + "." + columnRef.getColumnName().toLowerCase(), "");
      }
      groupby = string.getColumns().iterator();
      while (groupby.hasNext()) {
         TableReference aggregaMember = (TableReference)groupby.next();
         if ((aggregaMember instanceof ColumnRef2) == false) continue;
         String fullName = fromMain != null ? fromMain.getName() : aggregaMember.getTable().getName();
         // Every plain selected column must be a group-by key and not a count-all. For example,
         // GROUP BY Name with SELECT Name, Id fails on Id. Selected items that are not column
         // references are skipped.
         if ((aggregaMember instanceof CountAllMarker) || keyColums.containsKey(fullName + "." + aggregaMember.getColumnName().toLowerCase()) == false) {
            return false;
         }
      }
      // More than 100 selected columns turns off server-side aggregation.
      return !(string.getColumns().size() > 100); // at most 100 columns
   }
}
