/*
 * Receives the network's completion and reads the first line of its output file. It prints that
 * line and passes its space-separated values, together with the node id and input file name, to
 * the controller's solveProblem. The three setters must be called before interrogation finishes,
 * because the fields start as null and -1.
 */
package tr.edu.elnotra.cmpe.cmpe58s.p2sat.controller;

import java.io.BufferedReader;
import java.io.FileReader;

import tr.edu.elnotra.cmpe.cmpe58s.nnet.NNetListener;

public class SATNNetListener implements NNetListener
{
	private P2SatController controller = null;

	private String outputFileName = null;

	private String inputFileName = null;

	private int nodeId = -1;

	public SATNNetListener(P2SatController controller)
	{
		this.controller = controller;
	}

	public void interrogationFinished() throws Exception
	{
		BufferedReader reader = new BufferedReader(new FileReader(outputFileName));
		String line = reader.readLine();
		reader.close();

		System.out.println("NNet result for " + inputFileName + " : " + line);

		// trim keeps a trailing newline or space from adding an empty token, so "0.0 0.5 " splits
		// into the two values "0.0" and "0.5".
		controller.solveProblem(line.trim().split(" "), nodeId, inputFileName);
	}

	public void setOutputFileName(String outputFileName)
	{
		this.outputFileName = outputFileName;
	}

	public void setInputFileName(String inputFileName)
	{
		this.inputFileName = inputFileName;
	}

	public void setNodeId(int nodeId)
	{
		this.nodeId = nodeId;
	}
}
