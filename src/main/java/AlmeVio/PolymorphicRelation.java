package AlmeVio;

/**
 * A value written to a polymorphic relationship field (WhoId, WhatId, ...) by naming the parent
 * through an external id: the field, the relationship, the parent type and the external id field
 * and value.
 */
public class PolymorphicRelation {
  public String fieldName;
  public String fieldValue;
  public String relationshipName;
  /** The parent object type, from the column "<field>Type". */
  public String typeValue;
  /** The external id field of the parent, from the column "<field>ExternalFieldName". */
  public String externalFieldValue;
}
