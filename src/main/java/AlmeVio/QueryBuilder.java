package AlmeVio;

/**
 * Builds a SELECT as its source statement with another criteria (WHERE; null: none).
 */
class QueryBuilder {
  private SelectStatement source;
  private BaseTask criteria;

  static QueryBuilder create() {
    return new QueryBuilder();
  }

  void setSource(FieldSource source) {
    this.source = (SelectStatement) source;
  }

  void setCriteria(Criteria criteria) {
    this.criteria = (BaseTask) criteria;
  }

  SelectStatement build() {
    SelectStatement built = (SelectStatement) source.clone();
    built.where = criteria;
    return built;
  }
}
