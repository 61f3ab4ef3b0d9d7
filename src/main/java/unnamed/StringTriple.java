/*
 * Groups three strings into one mutable value with public fields that the constructor sets.
 */
package unnamed;

final class StringTriple
{
	public String first, second, third;
	
	
	public StringTriple(ResourceManager resourceManager, String firstString, String secondString, String thirdString)
	{
		first = firstString;
		second = secondString;
		third = thirdString;
	}
}
