/*
 * Tests a node server through its line-based socket protocol. startNode runs a node with the
 * shipped settings on a daemon thread and waits until it accepts connections, and solve carries
 * out one SOLVE exchange on that port. A second test checks how GenericSatAlgorithm maps a
 * solver's printed output to its result constants.
 */
package tr.edu.elnotra.cmpe.cmpe58s.p2sat.node;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class P2SatNodeTest {
	/**
	 * The first is satisfied by 1 false and 2 true; the second is unsatisfiable because it holds
	 * both unit clauses 1 and -1.
	 */
	static final String SATISFIABLE = "p cnf 2 2\n1 2 0\n-1 0\n";
	static final String UNSATISFIABLE = "p cnf 1 2\n1 0\n-1 0\n";

	/** Starts a node with the shipped settings of conf/node1.properties on a free loopback port; returns the port. */
	public static int startNode(Path tmpDir) throws Exception {
		Properties p = new Properties();
		p.load(new FileInputStream("conf/node1.properties"));
		// Binding port 0 asks the OS for a free port, and the socket is closed so the node can
		// bind that port itself.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		p.setProperty("port", String.valueOf(port));
		p.setProperty("tmpDir", tmpDir.toString());
		Thread node = new Thread(() -> {
			try {
				new P2SatNode(p);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// The thread is a daemon so the running node does not keep the JVM alive after the tests.
		node.setDaemon(true);
		node.start();
		// Tries up to 101 connections 50 ms apart (about 5 s) because the node binds on its own
		// thread, and it closes each probe connection at once.
		for (int i = 0;; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return port;
			} catch (IOException e) {
				if (i == 100) throw e;
				Thread.sleep(50);
			}
		}
	}

	/**
	 * Sends SOLVE, ALGORITHM and START_PROBLEM, each answered by ACK, then the problem text closed
	 * by an END_PROBLEM line, and reads one RESULT line; if the ALGORITHM step is not
	 * acknowledged, that reply is returned at once.
	 */
	private static String solve(int port, int algorithmId, String problem) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out.println("SOLVE");
			assertEquals("ACK", in.readLine());
			out.println("ALGORITHM " + algorithmId);
			String answer = in.readLine();
			if (!answer.equals("ACK")) return answer;
			out.println("START_PROBLEM");
			assertEquals("ACK", in.readLine());
			// The problem strings end with a newline, so END_PROBLEM starts its own line.
			out.print(problem + "END_PROBLEM\n");
			out.flush();
			return in.readLine();
		}
	}

	@Test
	public void answersWithTheResultOfTheConfiguredSolver(@TempDir Path tmpDir) throws Exception {
		int port = startNode(tmpDir);
		assertEquals("RESULT SATISFIABLE", solve(port, 1, SATISFIABLE));
		assertEquals("RESULT UNSATISFIABLE", solve(port, 2, UNSATISFIABLE));
		// Id 9 is answered at the ALGORITHM step, so the early return in solve yields this reply.
		assertEquals("RESULT ALGORITHMNOTSUPPORTED", solve(port, 9, SATISFIABLE));
	}

	@Test
	public void readsTheSolversOutput() throws Exception {
		// echo prints its argument: the solver's output
		GenericSatAlgorithm echo = new GenericSatAlgorithm(1, "echo", "echo", "SATISFIABLE", "UNSATISFIABLE");
		// The argument given to execute decides the output; text that matches neither configured
		// string gives UNKNOWN.
		assertEquals(GenericSatAlgorithm.UNSATISFIABLE, echo.execute("UNSATISFIABLE"));
		assertEquals(GenericSatAlgorithm.UNKNOWN, echo.execute("INDETERMINATE"));
	}
}
