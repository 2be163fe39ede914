/*
 * Holds the string that identifies a symbol, which Literal compares by value.
 */
package tr.edu.elnotra.cmpe.cmpe58s.p2sat.common;

public class Symbol
{
	private String value = null;

	public Symbol(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
