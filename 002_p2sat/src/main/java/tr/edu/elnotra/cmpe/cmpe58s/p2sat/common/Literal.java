/*
 * Pairs a Symbol with a negation flag; two literals are equal when their signs match and their
 * symbols hold equal strings, even if the Symbol objects differ.
 */
package tr.edu.elnotra.cmpe.cmpe58s.p2sat.common;

public class Literal
{
	private Symbol symbol = null;

	private boolean negated = false;

	public Literal(Symbol symbol, boolean negated)
	{
		this.symbol = symbol;
		this.negated = negated;
	}

	public Symbol getSymbol()
	{
		return symbol;
	}

	public boolean isNegated()
	{
		return negated;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof Literal))
		{
			return false;
		}

		Literal literal = (Literal) o;

		return negated == literal.negated && symbol.getValue().equals(literal.symbol.getValue());
	}

	public int hashCode()
	{
		// Negating the string's hash separates a literal from its negation, except when that hash
		// is zero.
		return negated ? -symbol.getValue().hashCode() : symbol.getValue().hashCode();
	}
}
