/*
 * Checks that CNFParser.parse ignores the comment line and accepts tabs and doubled spaces between
 * literals, and that save writes a header plus clauses that parse back to the same literal sets.
 */
package tr.edu.elnotra.cmpe.cmpe58s.p2sat.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tr.edu.elnotra.cmpe.cmpe58s.p2sat.common.Clause;

public class CNFParserTest {

	@Test
	public void savedClausesParseBackTheSame(@TempDir Path dir) throws Exception {
		Path problem = dir.resolve("problem.cnf");
		Files.writeString(problem, "c a comment\np cnf 3 4\n1 -2 0\n2\t3 0\n-1  3 0\n-3 -2 0\n");
		Set<Clause> clauses = CNFParser.parse(problem.toFile());
		String saved = dir.resolve("saved.cnf").toString();
		CNFParser.save(clauses, saved);

		// The saved header keeps the input's counts of 3 variables and 4 clauses.
		assertEquals("p cnf 3 4", Files.readAllLines(Path.of(saved)).get(0));
		assertEquals(Set.of(Set.of("1", "-2"), Set.of("2", "3"), Set.of("-1", "3"), Set.of("-3", "-2")), literals(clauses));
		assertEquals(literals(clauses), literals(CNFParser.parse(new File(saved))));
	}

	/**
	 * Compares clauses as sets of literal strings, so neither clause order nor literal order
	 * inside a clause matters; this relies on Clause.toString listing literals separated by single
	 * spaces.
	 */
	private static Set<Set<String>> literals(Set<Clause> clauses) {
		return clauses.stream().map(c -> Set.of(c.toString().trim().split(" "))).collect(Collectors.toSet());
	}
}
