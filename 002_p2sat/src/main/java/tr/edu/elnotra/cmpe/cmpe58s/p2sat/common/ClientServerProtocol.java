/*
 * Defines the string command and result codes exchanged between client and server, integer codes
 * for protocol states, and a holder for one current state. The state starts at NOTINIT_STATE and
 * changes only through setState.
 */
package tr.edu.elnotra.cmpe.cmpe58s.p2sat.common;

public class ClientServerProtocol
{
	// Client Server Protocol codes
	public final static String SOLVE = "SOLVE";

	public final static String ALGORITHM = "ALGORITHM";

	public final static String START_PROBLEM = "START_PROBLEM";

	public final static String END_PROBLEM = "END_PROBLEM";

	public final static String RESULT = "RESULT";

	public final static String QUIT = "QUIT";

	public final static String ACK = "ACK";

	// Protocol state variables
	public final static int NOTINIT_STATE = -1;

	/**
	 * State values count up from 0 in the same order as the commands above, skipping ACK, which
	 * has no state.
	 */
	public final static int SOLVE_STATE = 0;

	public final static int ALGORITHM_STATE = 1;

	public final static int START_PROBLEM_STATE = 2;

	public final static int END_PROBLEM_STATE = 3;

	public final static int RESULT_STATE = 4;

	public final static int QUIT_STATE = 5;

	// Result types
	public final static String RESULT_ERROR = "ERROR";

	public final static String RESULT_SATISFIABLE = "SATISFIABLE";

	public final static String RESULT_UNSATISFIABLE = "UNSATISFIABLE";

	public final static String RESULT_UNKNOWN = "UNKNOWN";

	public final static String RESULT_ALGORITHMNOTSUPPORTED = "ALGORITHMNOTSUPPORTED";

	private int state = NOTINIT_STATE;

	public ClientServerProtocol()
	{
	}

	/**
	 * Accepts any int, including values outside -1 to 5.
	 */
	public void setState(int state)
	{
		this.state = state;
	}

	public int getState()
	{
		return state;
	}
}
