/*
 * Adds no members; it is RegexMatchFormatter under another name.
 */
package AlmeVio;

public class SalesforceBase extends RegexMatchFormatter {
}
