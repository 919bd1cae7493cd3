/*
 * Lets a source say whether it handles a table and build that table's challenge component.
 */
package AlmeVio;

interface PkceChallengeSource
{
	boolean supports(TableReference table);

	BaseComponent createChallenge(TableReference table) throws Exception;
}
