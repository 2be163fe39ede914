package tr.edu.elnotra.cmpe.cmpe58s.p2sat.node;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Properties;

public class P2SatNode {
	Properties prop = new Properties();
	HashMap algorithms = new HashMap();
	private int port;
	private String tmpDir;	
	
	private boolean exit=false;
	
	/**
	 * <code>public P2SatNode(Properties p) throws Exception</code>
	 * Creates the node from the configuration and serves incoming connections
	 * @param p Configuration parameters for SAT Solvers
	 * @throws Exception
	 */
	public P2SatNode(Properties p) throws Exception{
		// The constructor never returns while serving; it loads config, binds the port and loops
		// on accept.
		prop = p;
		
		
		loadConfiguration(prop);
		
		ServerSocket serverSocket = null;

        try { 
            serverSocket = new ServerSocket(port);
        } catch (IOException e) { 
            System.err.println("Could not listen on port: " + port); 
            System.exit(-1); 
        }
        
        // The exit flag is checked only after accept returns, so stop takes effect after the next
        // connection arrives. Each connection is handled on its own thread.
        while(!exit)
        	new ServerThread(this,serverSocket.accept()).start();

        serverSocket.close();
	}
	
	/**
	 * <code>public static void main(String[] args)</code> Main method, creates the node 
	 * @param args configuration file path
	 */
	public static void main(String[] args){
		if(args.length != 1){
			System.err.println("Usage: ./P2SATNode.sh <configFile>"); 
            System.exit(-1);
		}
		
		try {
			Properties p = new Properties();
						
			p.load(new FileInputStream(args[0]));
			
			new P2SatNode(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * <code>private void loadConfiguration(Properties prop) throws Exception</code> Reading the configuration parameters for SAT solvers
	 * @param prop parameters
	 */
	private void loadConfiguration(Properties prop) throws Exception{
		// Solver keys are read as SATSolver-1, SATSolver-2, ... and the first missing number ends
		// the scan, so entries after a gap are never loaded.
		int i = 1;
		String solver = prop.getProperty("SATSolver-"+String.valueOf(i));
		// format: id,name,executable,satisfiableMatchPattern,unsatisfiableMatchPattern
		while(solver != null){
			// Fewer than five comma-separated fields throws here; fields past the fifth are
			// ignored, so a pattern cannot contain a comma.
			String[] params = solver.split(",");
			int id = Integer.parseInt(params[0]);
			String name = params[1];
			String executable = params[2];
			String satisfiableMatchPattern = params[3];
			String unsatisfiableMatchPattern = params[4];
			
			GenericSatAlgorithm algorithm = new GenericSatAlgorithm(id,name,executable,satisfiableMatchPattern,unsatisfiableMatchPattern);
			// A repeated id replaces the solver loaded earlier under that id.
			algorithms.put(id, algorithm);
			System.out.println("SATSolver loaded: "+id+" "+name+" "+executable+" "+satisfiableMatchPattern+" "+unsatisfiableMatchPattern);
			i++;
			solver = prop.getProperty("SATSolver-"+String.valueOf(i));
		}
		
		
		// A missing port property makes parseInt throw.
		port = Integer.parseInt(prop.getProperty("port"));
		
		tmpDir = prop.getProperty("tmpDir");
	}
	
	/**
	 * <code>public int executeAlgorithm(int id, String inputFile) throws Exception</code> Executing the given instance by the solver with the given algorithm id 
	 * @param id solvers id
	 * @param inputFile instance which will be given to the solver, given as a file 
	 * @return solvers result, can be SATISFIABLE,UNSATISFIABLE,UNKNOWN,ERROR
	 * @throws Exception
	 */
	public int executeAlgorithm(int id,String inputFile) throws Exception{
		
		GenericSatAlgorithm algorithm = (GenericSatAlgorithm)algorithms.get(id);
		
		if(algorithm != null){
			int result = algorithm.execute(inputFile);
			
			if(result == GenericSatAlgorithm.ERROR){
				System.out.println("Error occured while executing algorthm "+id);
			}
			else if(result == GenericSatAlgorithm.UNKNOWN){
				System.out.println("Unknown result while executing algorthm "+id);
			}
			else if(result == GenericSatAlgorithm.SATISFIABLE){
				System.out.println("File "+inputFile+" is satisfiable by algorthm "+id);
			}
			else if(result == GenericSatAlgorithm.UNSATISFIABLE){
				System.out.println("File "+inputFile+" is unsatisfiable by algorthm "+id);
			}
			
			return result;
		}
		else{
			System.out.println("Algorithm "+id+" not found");
		}
		
		return GenericSatAlgorithm.ERROR;	
	}
	
	public void stop(){
		exit = true;
	}

	/**
	 * <code>public String getTmpDir()</code> Return path of the temp directory defined by tmpDir parameter in the config file
	 * @return temp dir
	 */
	public String getTmpDir() {
		return tmpDir;
	}
	
	/**
	 * <code>public boolean isSupportedAlgorithm(int algorithmId)</code> Checking if a given algorithm is supported or not
	 * @param algorithmId
	 * @return supported or not
	 */
	public boolean isSupportedAlgorithm(int algorithmId){
		GenericSatAlgorithm algorithm = (GenericSatAlgorithm)algorithms.get(algorithmId);
		
		if(algorithm != null){
			return true;
		}
		else{
			return false;
		}
	}
	
	
	

}
