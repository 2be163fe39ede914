/*
 * Converts between CNF text and sets of `Clause` objects. `parse` skips lines starting with "c" or
 * "p" and reads each other line of two or more tokens as one clause. It drops the line's last
 * token, and a leading "-" on a token marks the literal as negated. `save` writes each clause as
 * its literals followed by " 0". It then prepends a "p cnf" header holding the number of distinct
 * symbols and the number of clauses, and clause order follows the set's iteration order.
 */
package tr.edu.elnotra.cmpe.cmpe58s.p2sat.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import tr.edu.elnotra.cmpe.cmpe58s.p2sat.common.Clause;
import tr.edu.elnotra.cmpe.cmpe58s.p2sat.common.Literal;
import tr.edu.elnotra.cmpe.cmpe58s.p2sat.common.Symbol;

/**
 * Simple parser for CNF format.
 * 
 */
public class CNFParser {

	/**
	 * Example: the line "1 -3 0" splits into [1, -3, 0], giving literals for symbol "1" not
	 * negated and symbol "3" negated.
	 */
	public static Set<Clause> parse(File file) throws IOException {
		Set<Clause> clauses = new HashSet<Clause>();
		BufferedReader input = new BufferedReader(new FileReader(file));
		
		String line = input.readLine();
		while(line != null) {
			line = line.trim();
			if(line.startsWith("c")) {
				//ignore comment lines
			} else if(line.startsWith("p")) {
				//ignore cnf header lines
			} else {
				String values[] = line.split("\\s+");
				// Blank lines split to a single empty token and lines with one token, such as a
				// lone "0", are skipped here.
				if(values.length > 1) {
					Clause clause = new Clause();
					for(int i=0; i<values.length-1; i++) {		//Loop to values.length-1 since last value will always be a zero
						values[i] = values[i].trim();
						if(values[i].startsWith("-")) {
							Symbol symbol = new Symbol(values[i].substring(1));
							Literal literal = new Literal(symbol, true);
							clause.addLiteral(literal);
						} else {
							Symbol symbol = new Symbol(values[i]);
							Literal literal = new Literal(symbol, false);
							clause.addLiteral(literal);
						}
					}
					clauses.add(clause);
				}
			}
			line = input.readLine();
		}
		
		return clauses;
	}

	public static void save(Set<Clause> clauses, String file) throws IOException {
		// Counts distinct symbol values regardless of sign; clauses {1 -2} and {2 3} give 3
		// variables.
		Set<String> globalLiterals = new HashSet<String>();
		Iterator<Clause> iterator = clauses.iterator();
		
		StringBuffer output = new StringBuffer();
		
	
		while(iterator.hasNext()) {
			Clause clause = iterator.next();
			
			Set<Literal> literals = clause.getLiterals();
			Iterator<Literal> i = literals.iterator();
			String line = "";
			while(i.hasNext()) {
				Literal literal = i.next();
				
				if(literal.isNegated()) {
					line = line + " -" + literal.getSymbol().getValue();
				} else {
					line = line + " " + literal.getSymbol().getValue();
				}
				globalLiterals.add(literal.getSymbol().getValue());
			}
		
			// The trim removes the leading space added before the first literal.
			output.append(line.trim() + " 0\n");
		}
		// The header is inserted only after every clause is written, when both counts are known.
		output.insert(0, "p cnf " + globalLiterals.size() + " " + clauses.size() + "\n");
		
		FileWriter fw = new FileWriter(file);
		fw.write(output.toString());
		fw.close();
	}
	
}
