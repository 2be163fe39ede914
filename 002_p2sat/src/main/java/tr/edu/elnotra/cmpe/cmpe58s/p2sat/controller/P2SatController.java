/*
 * Splits one CNF problem into 2^n sub-problems, picks a solver for each with a trained neural
 * network, and sends each sub-problem to a remote node. main loads a properties file, and the
 * constructor reads the solver list, the node list and two required paths. start derives n from
 * the node count, parses the problem and runs divideProblem, which writes each leaf sub-problem to
 * a temporary file and passes it to interrogate. interrogate feeds features of that file to a
 * deserialized NNetSAT with a SATNNetListener, and solveProblem maps two numeric values to the
 * closest configured solver and starts a ClientThread. Client threads report back through
 * setSatisfiable, incrementNumOfResults and isFinished.
 */
package tr.edu.elnotra.cmpe.cmpe58s.p2sat.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import tr.edu.elnotra.cmpe.cmpe58s.nnet.NNetSAT;
import tr.edu.elnotra.cmpe.cmpe58s.nnet.traningset.NNetTrainingSetCreator;
import tr.edu.elnotra.cmpe.cmpe58s.p2sat.common.Clause;
import tr.edu.elnotra.cmpe.cmpe58s.p2sat.common.Literal;
import tr.edu.elnotra.cmpe.cmpe58s.p2sat.parser.CNFParser;

public class P2SatController
{
	private Properties prop = new Properties();

	private int port;

	/**
	 * Solver id to SatAlgorithm, filled from SATSolver-1, SATSolver-2 and so on, up to the first
	 * missing key.
	 */
	private HashMap algorithms = new HashMap();

	/**
	 * Node id to NodeStub, filled the same way from Node-<i> keys; solveProblem looks a node up by
	 * the id passed to it.
	 */
	private HashMap nodes = new HashMap();

	private String nnetObjectPath = null;

	private String tmpDir = null;

	private SATNNetListener listener = null;

	private String problemFile = null;

	private boolean satisfiable = false;

	/**
	 * Number of results reported so far by client threads; compared with numberOfSolvers in
	 * isFinished.
	 */
	private int numOfResults = 0;

	/**
	 * Sequential number of the next sub-problem, starting at 1; it is passed to interrogate as
	 * nodeId.
	 */
	private int solverId = 1;

	/**
	 * Expected number of results, 2^n, set in start; -1 before that, so isFinished cannot be true
	 * earlier.
	 */
	private int numberOfSolvers = -1;

	public P2SatController(Properties p) throws Exception
	{
		this.prop = p;
		this.listener = new SATNNetListener(this);
		loadConfiguration(prop);
	}

	public static void main(String[] args)
	{
		if (args.length != 2)
		{
			System.err.println("Usage: ./P2SATController.sh <configFile> <problemFile>");
			System.exit(-1);
		}

		try
		{
			Properties p = new Properties();
			p.load(new FileInputStream(args[0]));
			P2SatController controller = new P2SatController(p);
			controller.setProblemFile(args[1]);
			controller.start();
		}
		catch (FileNotFoundException e)
		{
			System.err.println("File " + args[1] + " is not found");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void loadConfiguration(Properties prop) throws Exception
	{
		int i = 1;
		// Keys must be numbered from 1 with no gaps: SATSolver-1 and SATSolver-3 without
		// SATSolver-2 loads only the first. Values have the form "id,name,unifiedId"; a missing or
		// non-numeric field throws and stops construction.
		String solver = prop.getProperty("SATSolver-" + String.valueOf(i));
		while (solver != null)
		{
			String[] params = solver.split(",");

			int id = Integer.parseInt(params[0].trim());
			String name = params[1];
			double unifiedId = Double.parseDouble(params[2]);

			SatAlgorithm algorithm = new SatAlgorithm(id, name, unifiedId);

			// A repeated id replaces the earlier entry.
			algorithms.put(id, algorithm);

			System.out.println("SATSolver loaded: " + id + " " + name + " " + unifiedId);

			i++;
			solver = prop.getProperty("SATSolver-" + String.valueOf(i));
		}

		i = 1;
		String node = prop.getProperty("Node-" + String.valueOf(i));

		while (node != null)
		{
			String[] params = node.split(",");

			int id = Integer.parseInt(params[0].trim());
			String host = params[1].trim();
			int port = Integer.parseInt(params[2].trim());

			NodeStub nodeStub = new NodeStub(id, host, port);
			nodes.put(id, nodeStub);

			System.out.println("Node loaded: " + id + " " + host + " " + port);

			i++;
			node = prop.getProperty("Node-" + String.valueOf(i));
		}

		// Both paths are required; tmpDir is used as a plain string prefix for file names, so it
		// must end with a path separator for files to land inside it.
		nnetObjectPath = prop.getProperty("nnetObjectPath");

		if (nnetObjectPath == null)
		{
			throw new Exception("Can not load parameter: nnetObjectPath");
		}

		tmpDir = prop.getProperty("tmpDir");

		if (tmpDir == null)
		{
			throw new Exception("Can not load parameter: tmpDir");
		}
		System.out.println("nnetObjectPath : " + nnetObjectPath);
	}

	public boolean isSupportedAlgorithm(int algorithmId)
	{
		SatAlgorithm algorithm = (SatAlgorithm) algorithms.get(algorithmId);

		if (algorithm != null)
		{
			return true;
		}

		return false;
	}

	private void start() throws Exception
	{
		System.out.println("--- Started problem division " + new Date() );

		// This gives floor(log2(node count)): for example, 5 nodes give 2 divisions and 4
		// sub-problems, never more sub-problems than nodes.
		int numberOfDivision = calculateNumOfDivision(nodes.size());
		System.out.println("Number of Nodes " + nodes.size() + " " + new Date() );
		System.out.println("Number of divisions " + numberOfDivision + " " + new Date() );

		Set<Clause> clauses = CNFParser.parse(new File(problemFile));

		// One result is expected per sub-problem; 0 divisions gives 1.
		numberOfSolvers = (int) Math.pow(2, numberOfDivision);

		// With no division the original file is interrogated directly as part 1, and divideProblem
		// then returns at once.
		if (numberOfDivision == 0)
		{
			interrogate(problemFile, solverId);
		}

		divideProblem(clauses, numberOfDivision);
	}

	private void divideProblem(Set<Clause> clauses, int numOfDivision) throws Exception
	{
		if (numOfDivision == 0)
		{
			return;
		}

		// Only the last level writes files and interrogates them; deeper levels (the else branch)
		// split and recurse, so exactly the 2^n leaves are sent out, in depth-first order.
		if (numOfDivision == 1)
		{
			// Splitting on literal x gives one copy with the unit clause {x} and one with its
			// negation, so every model of the original satisfies exactly one branch; the problem
			// is satisfiable if and only if some leaf is.
			Literal literal = chooseLiteral(clauses);

			Set<Clause> newClauses1 = cloneClauses(clauses);
			Set<Clause> newClauses2 = cloneClauses(clauses);

			Clause c1 = new Clause();
			c1.addLiteral(literal);

			newClauses1.add(c1);

			Clause c2 = new Clause();

			// The negated literal reuses the same symbol object; only the sign flips.
			Literal literal2 = new Literal(literal.getSymbol(), !(literal.isNegated()));

			c2.addLiteral(literal2);

			newClauses2.add(c2);

			String tmpFile1 = "";
			String tmpFile2 = "";

			// The category tag comes from the problem path, tested in the order random, appli,
			// crafted. The names also carry the split variable and a _1/_2 suffix, so the two
			// files differ even within the same millisecond.
			if (problemFile.indexOf("random") >= 0)
			{
				tmpFile1 = tmpDir + System.currentTimeMillis() + "_random_" + literal.getSymbol().getValue()
								+ "_1.cnf";

				tmpFile2 = tmpDir + System.currentTimeMillis() + "_random_" + literal.getSymbol().getValue()
								+ "_2.cnf";
			}
			else
			{
				if (problemFile.indexOf("appli") >= 0)
				{
					tmpFile1 = tmpDir + System.currentTimeMillis() + "_appli_"
									+ literal.getSymbol().getValue() + "_1.cnf";

					tmpFile2 = tmpDir + System.currentTimeMillis() + "_appli_"
									+ literal.getSymbol().getValue() + "_2.cnf";
				}
				else
				{
					if (problemFile.indexOf("crafted") >= 0)
					{
						tmpFile1 = tmpDir + System.currentTimeMillis() + "_crafted_"
										+ literal.getSymbol().getValue() + "_1.cnf";

						tmpFile2 = tmpDir + System.currentTimeMillis() + "_crafted_"
										+ literal.getSymbol().getValue() + "_2.cnf";
					}
					else
					{
						throw new Exception("Type can not be found for file " + problemFile);
					}
				}
			}

			CNFParser.save(newClauses1, tmpFile1);
			CNFParser.save(newClauses2, tmpFile2);

			// Each half is interrogated right after being saved; incrementing solverId numbers the
			// leaves 1 to 2^n.
			interrogate(tmpFile1, solverId);
			solverId++;

			interrogate(tmpFile2, solverId);
			solverId++;

			// numOfDivision - 1 is 0 here, so these calls return immediately.
			divideProblem(newClauses1, numOfDivision - 1);
			divideProblem(newClauses2, numOfDivision - 1);
		}
		else
		{
			Literal literal = chooseLiteral(clauses);

			Set<Clause> newClauses1 = cloneClauses(clauses);
			Set<Clause> newClauses2 = cloneClauses(clauses);

			Clause c1 = new Clause();
			c1.addLiteral(literal);

			newClauses1.add(c1);

			Clause c2 = new Clause();

			Literal literal2 = new Literal(literal.getSymbol(), !(literal.isNegated()));

			c2.addLiteral(literal2);

			newClauses2.add(c2);

			divideProblem(newClauses1, numOfDivision - 1);
			divideProblem(newClauses2, numOfDivision - 1);
		}
	}

	private void interrogate(String file, int nodeId) throws Exception
	{
		System.out.println("--- Started interogation " + new Date() );

		// The file is reduced to one feature vector and wrapped as a single-row input.
		double[] input1 = NNetTrainingSetCreator.getInputData(new File(file));
		double[][] input = { input1 };

		FileInputStream fis = new FileInputStream(nnetObjectPath);
		ObjectInputStream ois = new ObjectInputStream(fis);

		// The network is read again from nnetObjectPath on every call.
		NNetSAT sat = (NNetSAT) ois.readObject();

		String outputFile = tmpDir + System.currentTimeMillis() + ".out";
		System.out.println("Temporary output file to be used: " + outputFile);

		// The one shared listener is reconfigured before each call, so it carries the file names
		// and node id of the latest interrogate call.
		this.listener.setOutputFileName(outputFile);
		this.listener.setInputFileName(file);
		this.listener.setNodeId(nodeId);

		sat.interrogate(this.listener, input, "1,2,3,4,5", outputFile);
	}

	public void solveProblem(String[] solvers, int nodeId, String file)
	{
		System.out.println("--- Started problem distribution " + new Date() );

		// Linear nearest-value search: for each parsed value, keep the solver id whose unifiedId
		// is closest, with ties keeping the first id in HashMap order. For example, unifiedIds 1.0
		// and 2.0 with the value 1.4 pick the solver at 1.0; with no solvers configured the id
		// stays -1.
		Set keys = algorithms.keySet();
		Iterator i = keys.iterator();

		double value = -1;
		double difference1 = Double.MAX_VALUE;
		int id1 = -1;
		double difference2 = Double.MAX_VALUE;
		int id2 = -1;

		// solvers needs at least two numeric entries; otherwise the parse or index exception
		// escapes to the caller, because it is outside the try.
		double found1 = Double.parseDouble(solvers[0]);
		double found2 = Double.parseDouble(solvers[1]);

		while (i.hasNext())
		{
			int id = ((Integer) i.next()).intValue();
			SatAlgorithm alg = (SatAlgorithm) algorithms.get(id);

			value = alg.getUnifiedId();

			if (Math.abs(found1 - value) < difference1)
			{
				difference1 = Math.abs(found1 - value);
				id1 = id;
			}

			if (Math.abs(found2 - value) < difference2)
			{
				difference2 = Math.abs(found2 - value);
				id2 = id;
			}
		}

		System.out.println("Found solvers");
		System.out.println("Sover id " + id1 + " NNet value " + found1);
		System.out.println("Sover id " + id2 + " NNet value " + found2);

		try
		{
			// If no node has this id, node is null and the client thread fails on its first use of
			// it.
			NodeStub node = (NodeStub) nodes.get(nodeId);
			ClientThread client1 = new ClientThread(this, node, file, id1);
			client1.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public String getProblemFile()
	{
		return problemFile;
	}

	public void setProblemFile(String problemFile)
	{
		this.problemFile = problemFile;
	}

	/**
	 * Returns the first literal of the first non-empty clause, in the set's iteration order;
	 * returns null when no clause has literals, and divideProblem then fails at
	 * literal.getSymbol().
	 */
	public Literal chooseLiteral(Set<Clause> clauses)
	{
		Iterator<Clause> c = clauses.iterator();

		while (c.hasNext())
		{
			Clause clause = c.next();
			Iterator<Literal> l = clause.getLiterals().iterator();

			if (l.hasNext())
			{
				return l.next();
			}
		}

		return null;
	}

	/**
	 * Copies clause and literal objects, so adding a unit clause to one branch leaves the other
	 * branch and the parent unchanged; symbol objects are shared.
	 */
	private Set<Clause> cloneClauses(Set<Clause> clauses)
	{
		Set<Clause> newClauses = new HashSet<Clause>();

		Iterator<Clause> c = clauses.iterator();

		while (c.hasNext())
		{
			Clause clause = c.next();

			Clause newClause = new Clause();

			Iterator<Literal> l = clause.getLiterals().iterator();

			while (l.hasNext())
			{
				Literal literal = l.next();

				newClause.addLiteral(new Literal(literal.getSymbol(), literal.isNegated()));
			}

			newClauses.add(newClause);
		}

		return newClauses;
	}

	public void setSatisfiable(boolean sat)
	{
		this.satisfiable = sat;
	}

	public boolean getSatisfiable()
	{
		return this.satisfiable;
	}

	public void incrementNumOfResults()
	{
		this.numOfResults++;
	}

	public boolean isFinished()
	{
		if (numOfResults == numberOfSolvers)
		{
			return true;
		}

		return false;
	}

	/**
	 * tmp doubles from 2 while it stays at most size: size 1 gives 0, size 2 or 3 gives 1, sizes 4
	 * to 7 give 2, and size 8 gives 3.
	 */
	public int calculateNumOfDivision(int size)
	{
		int m = 0;
		int tmp = 2;

		while (tmp <= size)
		{
			tmp = 2 * tmp;
			m++;
		}

		return m;
	}
}
