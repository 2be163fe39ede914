/*
 * Runs an external SAT solver command on a problem file and turns what it prints into one of four
 * result codes. The constructor and the pattern setters trim both match patterns, so they must not
 * be null. `execute` launches the process and reads all of standard output, then all of standard
 * error. It then waits for the exit code, echoes both streams to the console, and classifies the
 * run by looking for the patterns as substrings of standard output.
 */
package tr.edu.elnotra.cmpe.cmpe58s.p2sat.node;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class GenericSatAlgorithm {
	/**
	 * Result codes returned by `execute`; callers compare against these constants rather than raw
	 * numbers.
	 */
	public static final int ERROR = -1;
	public static final int SATISFIABLE = 0;
	public static final int UNSATISFIABLE = 1;
	public static final int UNKNOWN = 2;

	private int id;
	private String name;
	
	private String executable;
	private String satisfiableMatchPattern;
	private String unsatisfiableMatchPattern;
	
	public GenericSatAlgorithm(int id,String name, String executable, String satisfiableMatchPattern, String unsatisfiableMatchPattern) {
		this.id = id;
		this.name = name;
		this.executable = executable;
		this.satisfiableMatchPattern = satisfiableMatchPattern.trim();
		this.unsatisfiableMatchPattern = unsatisfiableMatchPattern.trim();
	}
	
	
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExecutable() {
		return executable;
	}

	public void setExecutable(String executable) {
		this.executable = executable;
	}

	public String getSatisfiableMatchPattern() {
		return satisfiableMatchPattern;
	}

	public void setSatisfiableMatchPattern(String satisfiableMatchPattern) {
		this.satisfiableMatchPattern = satisfiableMatchPattern.trim();
	}

	public String getUnsatisfiableMatchPattern() {
		return unsatisfiableMatchPattern;
	}

	public void setUnsatisfiableMatchPattern(String unsatisfiableMatchPattern) {
		this.unsatisfiableMatchPattern = unsatisfiableMatchPattern.trim();
	}

	public int execute(String filePath) throws Exception {
		System.out.println("Executing : "+executable+" "+filePath);
		Runtime runtime = Runtime.getRuntime();
		// `Runtime.exec` splits this single string on whitespace, so `executable` may carry its
		// own arguments, and the file path becomes the last token.
		Process process = runtime.exec (executable+" "+filePath);
		BufferedReader reader =
			new BufferedReader(new InputStreamReader (process.getInputStream ()));
		String line = reader.readLine ();
		StringBuffer output = new StringBuffer();
		while (line != null) {
			output.append(line+"\n");			
			line = reader.readLine ();
		}
		
		// Standard error is drained only after standard output reaches end of stream, which
		// happens once the process closes it.
		StringBuffer error = new StringBuffer();
		
		reader =
			new BufferedReader(new InputStreamReader (process.getErrorStream ()));
		line = reader.readLine ();
		while (line != null) {
			error.append(line+"\n");			
			line = reader.readLine ();
		}
		
		// Only a negative exit code counts as ERROR; a nonzero positive code still goes through
		// pattern matching, so exit 10 with the unsatisfiable pattern in the output yields
		// UNSATISFIABLE.
		int exitVal = process.waitFor();
		
		System.out.println(output.toString());
		
		System.err.println(error.toString());
		
		// The unsatisfiable pattern is tested first because it may contain the satisfiable one;
		// with patterns "UNSATISFIABLE" and "SATISFIABLE", output "UNSATISFIABLE" matches both and
		// must map to UNSATISFIABLE.
		if(exitVal<0) return ERROR;
		else if(output.indexOf(unsatisfiableMatchPattern) >= 0) return UNSATISFIABLE;
		else if(output.indexOf(satisfiableMatchPattern) >= 0) return SATISFIABLE;
		else return UNKNOWN;
	}
	
	
}
