/*
 * Runs the controller end to end against nodes started in this JVM. It trains a network and
 * rewrites the shipped controller settings to point at two local nodes and a temporary folder. It
 * then runs main on satisfiable, unsatisfiable and unit-clause problems and inspects the printed
 * output. It also checks that answers from one node are combined, that a path naming no type is
 * refused, that a single node solves a problem undivided, and how many divisions a node count
 * gives.
 */
package tr.edu.elnotra.cmpe.cmpe58s.p2sat.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tr.edu.elnotra.cmpe.cmpe58s.nnet.NNetSAT;
import tr.edu.elnotra.cmpe.cmpe58s.p2sat.node.P2SatNodeTest;

public class P2SatControllerTest
{
	@Test
	public void solvesAProblemOnTwoNodes(@TempDir Path dir) throws Exception
	{
		Path trainingSet = dir.resolve("trainingset.txt");
		Files.writeString(trainingSet, "0.0 0.3 0.4 0.3 0.2 583.0 587.0 0.0 0.5\n"
						+ "0.1 0.4 0.3 0.2 0.1 587.0 587.0 0.5 0.5\n" + "0.2 0.2 0.4 0.4 0.4 583.0 583.0 0.0 0.0\n");
		NNetSAT.main(new String[] { trainingSet.toString(), dir.resolve("nnetsat.obj").toString() });

		// the shipped settings, pointed at two nodes of this test and at its folder
		Properties p = new Properties();
		// The path is relative, so the test must run from the module directory that holds conf/.
		p.load(new FileInputStream("conf/controller.properties"));
		for (int i = 1; i <= 2; i++)
		{
			Path nodeDir = Files.createDirectory(dir.resolve("node" + i));
			p.setProperty("Node-" + i, i + ",127.0.0.1," + P2SatNodeTest.startNode(nodeDir));
		}
		p.setProperty("nnetObjectPath", dir.resolve("nnetsat.obj").toString());
		p.setProperty("tmpDir", dir + "/");
		String config = dir.resolve("controller.properties").toString();
		p.store(new FileOutputStream(config), null);

		// The problems sit in folders named random and crafted because the controller takes the
		// problem type from the path, and a folder named other is refused below.
		Path sat = Files.createDirectory(dir.resolve("random")).resolve("sat.cnf");
		Files.writeString(sat, "p cnf 3 4\n1 -2 0\n2 3 0\n-1 3 0\n-3 -2 0\n");
		Path unsat = Files.createDirectory(dir.resolve("crafted")).resolve("unsat.cnf");
		Files.writeString(unsat, "p cnf 2 4\n1 2 0\n-1 2 0\n1 -2 0\n-1 -2 0\n");

		assertTrue(finalResult(config, sat).contains("algorithm is SATISFIABLE"));
		assertTrue(finalResult(config, unsat).contains("is UNSATISFIABLE"));

		// each node gets its own sub-problem, the unit clause of its literal added
		Path units = dir.resolve("random").resolve("units.cnf");
		Files.writeString(units, "p cnf 2 2\n1 0\n-2 0\n");
		String printed = finalResult(config, units);
		// With two nodes each sub-problem gains one unit clause, so 2 clauses become "p cnf 2 3";
		// the absence of "p cnf 2 2" shows the unchanged problem is never sent.
		assertTrue(printed.contains("Read from Socket : p cnf 2 3") && !printed.contains("Read from Socket : p cnf 2 2"));

		// the problem is satisfiable when one of its sub-problems is, whichever answers last
		P2SatController controller = new P2SatController(p);
		NodeStub node = new NodeStub(1, "127.0.0.1", Integer.parseInt(p.getProperty("Node-1").split(",")[2]));
		// run is called directly rather than start, so the satisfiable answer arrives first and
		// the unsatisfiable one second on this thread; the flag must stay true after the second.
		new ClientThread(controller, node, sat.toString(), 1).run();
		new ClientThread(controller, node, unsat.toString(), 1).run();
		assertTrue(controller.getSatisfiable());

		// a problem whose path names no type is refused by name
		Path other = Files.createDirectory(dir.resolve("other")).resolve("other.cnf");
		Files.copy(sat, other);
		PrintStream original = System.err;
		ByteArrayOutputStream error = new ByteArrayOutputStream();
		// System.err is captured to read the refusal message, then restored.
		System.setErr(new PrintStream(error, true));
		P2SatController.main(new String[] { config, other.toString() });
		System.setErr(original);
		assertTrue(error.toString().contains("Type can not be found for file " + other));

		// one node solves the whole problem
		p.remove("Node-2");
		p.store(new FileOutputStream(config), null);
		assertTrue(finalResult(config, sat).contains("algorithm is SATISFIABLE"));
	}

	/**
	 * Captures System.out while main runs and polls for "Final Result" every 100 ms, up to 600
	 * times (about 60 s), because the result may be printed after main returns.
	 */
	private static String finalResult(String config, Path problem) throws Exception
	{
		PrintStream original = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			P2SatController.main(new String[] { config, problem.toString() });
			for (int i = 0; i < 600; i++)
			{
				if (printed.toString().contains("Final Result"))
				{
					return printed.toString();
				}
				Thread.sleep(100);
			}
			return "no final result";
		}
		finally
		{
			// Restores System.out even after a timeout or exception, so later tests print
			// normally.
			System.setOut(original);
		}
	}

	@Test
	public void dividesTheProblemIntoAPowerOfTwoNotAboveTheNodes() throws Exception
	{
		Properties p = new Properties();
		p.setProperty("nnetObjectPath", "nnetsat.obj");
		p.setProperty("tmpDir", "/");
		P2SatController controller = new P2SatController(p);
		// Each expected value is the exponent of the largest power of two not above the node
		// count: 1 gives 2^0, 3 gives 2^1 because 2 ≤ 3 < 4, and 4 gives 2^2.
		assertEquals(0, controller.calculateNumOfDivision(1));
		assertEquals(1, controller.calculateNumOfDivision(2));
		assertEquals(1, controller.calculateNumOfDivision(3));
		assertEquals(2, controller.calculateNumOfDivision(4));
	}
}
