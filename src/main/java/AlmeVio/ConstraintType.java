/*
 * Lists the four constraint kinds a Constraint can carry.
 */
package AlmeVio;

public  enum ConstraintType{
  UNIQUE,
  PRIMARY_KEY,
  FOREIGN_KEY,
  CHECK;
}
