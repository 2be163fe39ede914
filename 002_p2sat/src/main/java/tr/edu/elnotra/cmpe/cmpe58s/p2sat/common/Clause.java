/*
 * Represents a clause as a hash set of literals, so adding a literal already present leaves it
 * unchanged. Unit and empty checks go only by set size.
 */
package tr.edu.elnotra.cmpe.cmpe58s.p2sat.common;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Clause
{
	private Set<Literal> literals = new HashSet<Literal>();

	public Set<Literal> getLiterals()
	{
		return literals;
	}

	/**
	 * Stores the caller's set itself, so later changes made through either reference show up in
	 * both.
	 */
	public void setLiterals(Set<Literal> literals)
	{
		this.literals = literals;
	}

	public void addLiteral(Literal literal)
	{
		literals.add(literal);
	}

	public void removeLiteral(Literal literal)
	{
		if (literals.contains(literal))
		{
			literals.remove(literal);
		}
	}

	public boolean containsLiteral(Literal literal)
	{
		return literals.contains(literal);
	}

	public boolean isUnitClause()
	{
		if (literals.size() == 1)
		{
			return true;
		}
		return false;
	}

	public boolean isEmpty()
	{
		if (literals.size() == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Literals print in hash-set iteration order, each followed by a space. A negated literal
	 * whose symbol value is x prints as "-x ".
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer("");

		Iterator<Literal> l = literals.iterator();

		while (l.hasNext())
		{
			Literal literal = l.next();

			if (literal.isNegated())
			{
				sb.append("-");
			}

			sb.append(literal.getSymbol().getValue() + " ");
		}

		return sb.toString();
	}
}
