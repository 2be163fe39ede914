/*
 * Runs one client conversation with a remote solver node over a line-based socket, with a
 * ClientServerProtocol object tracking the state. The client sends SOLVE, then the chosen
 * algorithm id, then streams the problem file followed by END_PROBLEM, and finally reads the
 * node's result line. Each result is folded into the shared P2SatController, which counts answers
 * and prints the final verdict once the count reaches the expected number of parts. An ERROR or
 * UNKNOWN result ends the whole process at once.
 */
package tr.edu.elnotra.cmpe.cmpe58s.p2sat.controller;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

import tr.edu.elnotra.cmpe.cmpe58s.p2sat.common.ClientServerProtocol;

public class ClientThread extends Thread
{
	/**
	 * Controller that collects results from every client thread; each thread updates its counter
	 * and satisfiable flag.
	 */
	private P2SatController controller = null;

	private String problemFile = null;

	/**
	 * Algorithm id sent in the ALGORITHM command; -1 only until the constructor sets it.
	 */
	private int algorithmId = -1;

	private NodeStub node = null;

	public ClientThread(P2SatController controller, NodeStub node, String problemFile, int algorithmId)
	{
		super("ClientThread");
		this.controller = controller;
		this.problemFile = problemFile;
		this.algorithmId = algorithmId;
		this.node = node;
	}

	public void run()
	{
		try
		{
			// Client side
			Socket socket = null;
			PrintWriter out = null;
			BufferedReader in = null;

			try
			{
				// Connection failures are fatal for the whole JVM: System.exit(1) also stops every
				// other client thread, so out and in are never used while still null.
				socket = new Socket(node.getHost(), node.getPort());
				out = new PrintWriter(socket.getOutputStream(), true);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			}
			catch (UnknownHostException e)
			{
				System.err.println("Node - " + node.getId() + " : Don't know about host: " + node.getHost());
				System.exit(1);
			}
			catch (IOException e)
			{
				System.err.println("Node - " + node.getId() + " : Couldn't get I/O for the connection to: "
								+ node.getHost());
				System.exit(1);
			}

			ClientServerProtocol csp = new ClientServerProtocol();
			String inputLine;
			boolean process = true;

			// The client speaks first, and the state is set right after the write so that the
			// first line read is matched as the reply to SOLVE.
			out.write(ClientServerProtocol.SOLVE + "\n");
			out.flush();
			System.out.println("SOLVE command sent");
			csp.setState(ClientServerProtocol.SOLVE_STATE);

			// The loop ends when a branch clears process or when the node closes the stream
			// (readLine returns null); after a result it stays in END_PROBLEM_STATE and keeps
			// reading.
			while (process && (inputLine = in.readLine()) != null)
			{
				System.out.println("Node - " + node.getId() + " : Read from Socket : " + inputLine);

				switch (csp.getState())
				{
					case ClientServerProtocol.SOLVE_STATE:
						// Replies are matched with startsWith, so any text after the keyword is
						// accepted.
						if (inputLine.startsWith(ClientServerProtocol.ACK))
						{
							out.write(ClientServerProtocol.ALGORITHM + " " + algorithmId + "\n");
							out.flush();
							System.out.println("ALGORITHM " + algorithmId + " command sent");
							csp.setState(ClientServerProtocol.ALGORITHM_STATE);
						}
						else
						{
							System.err.println("Node - " + node.getId() + " : Protocol Exception, current state "
											+ csp.getState() + " input: " + inputLine);
							process = false;
						}
						break;

					case ClientServerProtocol.ALGORITHM_STATE:

						if (inputLine.startsWith(ClientServerProtocol.ACK))
						{
							out.write(ClientServerProtocol.START_PROBLEM + "\n");
							out.flush();
							System.out.println("START_PROBLEM command sent");
							csp.setState(ClientServerProtocol.START_PROBLEM_STATE);
						}
						else if (inputLine.startsWith(ClientServerProtocol.RESULT_ALGORITHMNOTSUPPORTED))
						{
							System.err.println("Node - " + node.getId() + " : Algorithm " + algorithmId
											+ " is not supported at server id: " + node.getId() + " host: "
											+ node.getHost() + " port: " + node.getPort());
							process = false;
						}
						else
						{
							System.err.println("Node - " + node.getId() + " : Protocol Exception, current state "
											+ csp.getState() + " input: " + inputLine);
							process = false;
						}
						break;

					case ClientServerProtocol.START_PROBLEM_STATE:
						// This branch never looks at inputLine: any line the node sends after
						// START_PROBLEM triggers streaming the whole problem file line by line,
						// then END_PROBLEM.
						BufferedReader problemFileReader = new BufferedReader(new InputStreamReader(
										new FileInputStream(problemFile)));
						String line = problemFileReader.readLine();
						while (line != null)
						{
							out.write(line + "\n");
							out.flush();
							line = problemFileReader.readLine();
						}
						out.write(ClientServerProtocol.END_PROBLEM + "\n");
						out.flush();
						System.out.println("END_PROBLEM command sent");
						csp.setState(ClientServerProtocol.END_PROBLEM_STATE);
						break;

					case ClientServerProtocol.END_PROBLEM_STATE:

						if (inputLine.startsWith(ClientServerProtocol.RESULT))
						{

							// The value is the second space-separated token, so a line of the form
							// "<RESULT> <value>" gives <value> in result[1]; a line with no space
							// throws and ends this thread through the outer catch.
							String[] result = inputLine.split(" ");
							System.out.println("--- Node - " + node.getId() + " : Problem executed on node " + node.getId() + " Result is:  " + result[1] + " " + new Date());

							// The unsatisfiable test runs before the satisfiable one, so a token
							// containing both markers counts as unsatisfiable; such a part leaves
							// the flag untouched because one satisfiable part is enough for the
							// whole problem.
							if (result[1].indexOf(ClientServerProtocol.RESULT_UNSATISFIABLE) >= 0)
							{
								// an unsatisfiable part leaves the result as it is
							}
							else if (result[1].indexOf(ClientServerProtocol.RESULT_SATISFIABLE) >= 0)
							{
								controller.setSatisfiable(true);
							}
							else if (result[1].indexOf(ClientServerProtocol.RESULT_ERROR) >= 0)
							{
								System.out.println("----------------------------------------");
								System.out.println("--- Final Result of the algorithm is ERROR " + new Date() );
								System.out.println("----------------------------------------");

								// Exiting here ends every running client thread, so no later
								// result is counted or printed.
								System.exit(0);

							}
							else
							{
								if (result[1].indexOf(ClientServerProtocol.RESULT_UNKNOWN) >= 0)
								{
									System.out.println("----------------------------------------");
									System.out.println("--- Final Result of the algorithm is UNKNOWN " + new Date() );
									System.out.println("----------------------------------------");

									System.exit(0);
								}
							}
							// Counted after the flag update, so isFinished sees this part's
							// answer; only the thread whose increment makes the count equal the
							// expected total prints the verdict.
							controller.incrementNumOfResults();
							if (controller.isFinished())
							{
								System.out.println("----------------------------------------");
								if (controller.getSatisfiable())
								{
									System.out.println("--- Final Result of the algorithm is SATISFIABLE " + new Date() );
								}
								else
								{
									System.out.println("--- Final Result of tje lgorithm is UNSATISFIABLE " + new Date() );
								}
								System.out.println("----------------------------------------");
							}
						}
						else
						{
							System.err.println("--- Node - " + node.getId() + " : Protocol Exception, current state "
											+ csp.getState() + " input: " + inputLine + " " + new Date() );
							process = false;
						}
						break;

					default:
						break;
				}
			}

			out.close();

			in.close();

			socket.close();
		}
		catch (Exception e)
		{
			// Any I/O failure here, including an unreadable problem file, ends only this thread;
			// other threads keep running.
			e.printStackTrace();
		}
	}
}
