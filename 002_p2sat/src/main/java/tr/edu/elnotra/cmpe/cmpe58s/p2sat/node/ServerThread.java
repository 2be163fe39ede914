/*
 * Handles one client connection on its own thread with a line-based exchange: SOLVE, then
 * `ALGORITHM <id>`, then START_PROBLEM, each answered with ACK. After that, every line up to
 * END_PROBLEM is copied into a temporary .cnf file under the node's tmpDir, named from the current
 * milliseconds. The protocol position is held in a `ClientServerProtocol` instance and advanced
 * one state per accepted line. At END_PROBLEM the file is closed, solved through the owning node,
 * answered with a single RESULT line and deleted. A line out of order stops the loop without a
 * reply.
 */
package tr.edu.elnotra.cmpe.cmpe58s.p2sat.node;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import tr.edu.elnotra.cmpe.cmpe58s.p2sat.common.ClientServerProtocol;

/**
 * <code>public class ServerThread extends Thread</code> Handle P2Sat protocol
 *
 */

public class ServerThread extends Thread {
    private Socket socket = null;
    /**
     * Owning node, used for the temp directory, the algorithm lookup and solver execution.
     */
    P2SatNode node = null;

    /**
     * <code>public ServerThread(P2SatNode node, Socket socket)</code> Constructor
     * 
     * @param node called P2Sat Node
     * @param socket
     */
    public ServerThread(P2SatNode node, Socket socket) {
	super("ServerThread");
	this.socket = socket;
	this.node = node;
    }

    /**
     * <code>public void run()</code> get problem instance in cnf format; parse
     * algorithm id; execute algorithm; and send result back
     */
    @Override
    public void run() {
	try {
	    // Autoflush on this PrintWriter applies only to println, printf and format, so each
	    // `write` below is followed by an explicit `flush`.
	    PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
	    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

	    String inputLine = null;
	    ClientServerProtocol csp = new ClientServerProtocol();
	    int algorithmId = -1; // SAT solver algorithm id, used to define the
				  // SAT solver
	    String fileName = node.getTmpDir() + "/" + System.currentTimeMillis() + ".cnf";
	    FileWriter tmpProblem = new FileWriter(fileName);
	    boolean process = true;
	    // The loop ends when a state sets `process` to false or when the client closes its side
	    // and `readLine` returns null.
	    while (process && (inputLine = in.readLine()) != null) {
		System.out.println("Read from Socket : " + inputLine);

		switch (csp.getState()) {
		case ClientServerProtocol.NOTINIT_STATE: // waiting for SOLVE
		    if (inputLine.startsWith("SOLVE")) {
			csp.setState(ClientServerProtocol.SOLVE_STATE);
			out.write("ACK\n");
			out.flush();

			System.out.println("Sent ACK for SOLVE");

		    } else {
			System.err.println("Protocol Exception, current state " + csp.getState() + " input: " + inputLine);
			process = false;
		    }

		    break;

		case ClientServerProtocol.SOLVE_STATE: // waiting for ALGORITHM
		    if (inputLine.startsWith("ALGORITHM")) {
			csp.setState(ClientServerProtocol.ALGORITHM_STATE);

			String[] param = inputLine.split(" ");
			// The id is the second space-separated token, so "ALGORITHM 3" selects solver 3.
			algorithmId = Integer.parseInt(param[1]);

			if (node.isSupportedAlgorithm(algorithmId)) {
			    out.write("ACK\n");
			    out.flush();
			    System.out.println("Sent ACK for ALGORITHM");
			} else {
			    // An unknown id ends the session with this reply instead of ACK.
			    out.write("RESULT ALGORITHMNOTSUPPORTED\n");
			    out.flush();
			    process = false;
			}

		    } else {
			System.err.println("Protocol Exception, current state " + csp.getState() + " input: " + inputLine);
			process = false;
		    }

		    break;

		case ClientServerProtocol.ALGORITHM_STATE: // waiting for START_PROBLEM
		    if (inputLine.startsWith("START_PROBLEM")) {
			csp.setState(ClientServerProtocol.START_PROBLEM_STATE);

			out.write("ACK\n");
			out.flush();
			System.out.println("Sent ACK for START_PROBLEM");
		    } else {
			System.err.println("Protocol Exception, current state " + csp.getState() + " input: " + inputLine);
			process = false;
		    }

		    break;

		case ClientServerProtocol.START_PROBLEM_STATE: // receiving problem lines until END_PROBLEM
		    if (inputLine.startsWith("END_PROBLEM")) {
			csp.setState(ClientServerProtocol.END_PROBLEM_STATE);

			// Closing the writer flushes buffered problem lines to disk before the solver process
			// reads the file.
			tmpProblem.close();

			// Blocks this thread until the solver process exits and its output is classified.
			int result = node.executeAlgorithm(algorithmId, fileName);

			if (result == GenericSatAlgorithm.ERROR) {
			    out.write("RESULT ERROR\n");
			    out.flush();
			} else if (result == GenericSatAlgorithm.UNKNOWN) {
			    out.write("RESULT UNKNOWN\n");
			    out.flush();
			} else if (result == GenericSatAlgorithm.SATISFIABLE) {
			    out.write("RESULT SATISFIABLE\n");
			    out.flush();
			} else if (result == GenericSatAlgorithm.UNSATISFIABLE) {
			    out.write("RESULT UNSATISFIABLE\n");
			    out.flush();
			}

			// The temp file is removed only after the result has been sent.
			File tmp = new File(fileName);
			tmp.delete();

			process = false;

		    } else {

			// Problem lines are stored verbatim with a newline; the END_PROBLEM line itself is
			// never written.
			tmpProblem.write(inputLine + "\n");

		    }

		    break;

		// END_PROBLEM_STATE needs no case because the loop is already told to stop when that state
		// is set.
		default:
		    break;
		}
	    }

	    out.close();
	    in.close();
	    socket.close();

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
}
