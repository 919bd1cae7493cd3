package AlmeVio;

/** 
 * Yes / no
 */
enum YesNo {
  /**
   * The enum holds only these two constants.
   */
  YES,
  NO
}
