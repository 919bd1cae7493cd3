/*
 * Four public boolean flags; two start true and two start false.
 */
package AlmeVio;

class Options
{
	public boolean onByDefault = true; 
	public boolean alsoOnByDefault = true; 
	public boolean offByDefault = false; 
	public boolean alsoOffByDefault = false; 
}
