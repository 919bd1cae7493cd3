/*
 * Simplifies query criteria by folding constant operands out of AND, OR and NOT, and by turning
 * comparisons that become constant into constant values. During reduction a null result means no
 * filter remains, and NO_MATCH, an always-false comparison, stands for criteria that can never
 * hold. Criteria found inside expressions are reduced through reduceExpr. Function arguments are
 * rewritten one by one, and rewriteCriteria turns a leftover constant into either NO_MATCH or no
 * criteria.
 */
package AlmeVio;

public class ConditionSimplifier extends QueryRewriter {
	/**
	 * A shared always-false comparison, built in the static block and returned whenever criteria
	 * reduce to false.
	 */
	private static final BaseTask NO_MATCH;
	
	@Override
	protected BaseComponent rewriteExpression (BaseComponent expr)
		throws Exception {
		// Criteria nested inside other expressions are reduced here instead of going to the base
		// rewriting.
		if (expr instanceof BaseTask) {
			return reduceExpr(expr);
		}

		return super.rewriteExpression(expr);
	}
	    
	@Override
	protected TableReference rewriteTableReference (TableReference stmt) throws Exception {
		if (stmt instanceof FunctionField) {
			FunctionField fn = (FunctionField) stmt;
			ColumnList args = fn.getArguments();
			ColumnList newArgs = new ColumnList<>();
			boolean changed = false;
			// changed becomes true only when an argument comes back as a different non-null
			// object, so a call whose arguments are all unchanged is returned as the same
			// instance.
			for (BaseComponent arg : (ColumnList<BaseComponent>) args) {
				BaseComponent newArg = rewriteExpression(arg);
				if (newArg != arg && newArg != null) {
					changed = true;
				}

				newArgs.add(newArg);
			}

			if (changed) {
				// The rebuilt call keeps the schema, name, alias and return type, and only its
				// arguments change.
				return new FunctionField (fn.getSchemaName(), fn.getName(), newArgs,
						fn.getAlias(), fn.getReturnType());
			}
			return stmt;
		}

		return super.rewriteTableReference(stmt);
	}

	@Override
	protected BaseTask rewriteCriteria(BaseTask pred) throws Exception {
		// There are three outcomes: criteria that are still criteria are returned; a constant that
		// is false becomes NO_MATCH; a true constant or a null reduction becomes null, which means
		// no criteria.
		BaseComponent simpleExpr = reduceExpr(pred);
		if (simpleExpr instanceof BaseTask) {
			return (BaseTask) simpleExpr;
		}

		if (simpleExpr != null && !simpleExpr.getValue().asBoolean(true)) {
			return NO_MATCH;
		}

		return null;
	}
	    
	private BaseComponent reduceExpr(BaseComponent expr) throws Exception {
		BaseComponent result = expr;
		if (expr instanceof AndOrCondition) {
			AndOrCondition logical = (AndOrCondition) expr;
			BaseComponent lhs = logical.getLeft();
			BaseComponent rhs = logical.getRight();
			// AND: a true constant side drops out and the other side is reduced, and a false
			// constant side turns the whole expression into NO_MATCH. For example, "1=1 AND x>5"
			// reduces to "x>5".
			if (LogicalOp.And == logical.getOperator()) {
				if (lhs.isConstant()) {
					if (lhs.getValue().asBoolean(true))
						result = reduceExpr(rhs);
					else
						result = NO_MATCH;
				} else if (rhs.isConstant()) {
					if (rhs.getValue().asBoolean(true))
						result = reduceExpr(lhs);
					else
						result = NO_MATCH;
				} else {
					BaseComponent newLhs = reduceExpr(lhs);
					BaseComponent newRhs = reduceExpr(rhs);
					if (newLhs != null && newRhs != null)
						result = new AndOrCondition(newLhs, LogicalOp.And,
								newRhs);
					else if (newLhs != null)
						result = newLhs;
					else
						result = newRhs;
				}
			} else if (LogicalOp.Or == logical.getOperator()) {
				// OR: a true constant side (read with asBoolean(false)) removes the filter by
				// returning null, and a false side drops out so the other side is reduced.
				if (lhs.isConstant()) {

					if ((lhs.getValue()).asBoolean(false))
						result = null;
					else
						result = reduceExpr(rhs);
				} else if (rhs.isConstant()) {
					if ((rhs.getValue()).asBoolean(false))
						result = null;
					else
						result = reduceExpr(lhs);
				} else {
					BaseComponent newLhs = reduceExpr(lhs);
					BaseComponent newRhs = reduceExpr(rhs);
					if (newLhs != null && newRhs != null)
						result = new AndOrCondition(newLhs, LogicalOp.Or,
								newRhs);
					else if (newLhs != null)
						result = newLhs;
					else if (newRhs != null)
						result = newRhs;
					else
						result = null;
				}
			}
		} else if (expr instanceof NegatedCriteria) {
			NegatedCriteria neg = (NegatedCriteria) expr;
			BaseComponent child = neg.getOperand();
			// NOT of a true constant becomes NO_MATCH, and NOT of a false constant becomes null
			// (no filter).
			if (child.isConstant()) {
				if ((child.getValue()).asBoolean(true))
					result = NO_MATCH;
				else
					result = null;
			} else {
				BaseComponent newChild = reduceExpr(child);
				// The original NOT node is kept when its operand is unchanged.
				if (newChild == child || newChild == null)
					result = expr;
				else
					result = new NegatedCriteria(newChild);
			}
		} else if (expr instanceof ComparisonCriteria) {
			ComparisonCriteria cmp = (ComparisonCriteria) expr;
			BaseComponent lhs = cmp.getLeft();
			BaseComponent rhs = cmp.getRight();
			// Both sides go through rewriteExpression, which may reduce nested criteria. A new
			// comparison is built only when a side comes back as a different object.
			BaseComponent newLhs = rewriteExpression(lhs);
			BaseComponent newRhs = rewriteExpression(rhs);
			if (lhs != newLhs || rhs != newRhs) {
				cmp = new ComparisonCriteria(newLhs, cmp.getOperator(), newRhs);
				result = cmp;
			}

			// A comparison that is constant after rewriting is replaced by its evaluated value,
			// and rewriteCriteria then maps that value to NO_MATCH or null.
			if (cmp.isConstant()) {
				ExpressionValue val = cmp.getValue();
				result = new ConstantValue(val);
			}
		}

		return result;
	}

	static {
		NO_MATCH = new ComparisonCriteria(null, CompareOp.FALSE, null);
	}
}
