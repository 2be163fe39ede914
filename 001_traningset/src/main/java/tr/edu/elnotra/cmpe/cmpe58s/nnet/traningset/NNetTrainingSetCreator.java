/*
 * Builds a neural-network training set from three benchmark categories. For each category it loads
 * a solver competition result page and reads the solver columns from the page's header row. It
 * then walks a directory of CNF files and pairs each file's clause statistics with the two fastest
 * accepted solvers on that file's result row. Static fields carry state between these steps, so
 * for each category the page must be loaded into results and createSolverMaps must run before
 * visitAllFiles. The collected records are then extended with a value in [0, 1) for each solver id
 * and written, with the solver lists, to three output files. Files for which no accepted solver
 * has a result are deleted from disk.
 */
package tr.edu.elnotra.cmpe.cmpe58s.nnet.traningset;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**************************************************************************************************************************
 * 
 * DESCRIPTION
 * 
 *     This class is used to create a neural network training set from solver competition result pages
 *     and CNF benchmark files.
 * 
 * 
 **************************************************************************************************************************/


public class NNetTrainingSetCreator {
    /**
     * Category codes that getType appends after "0.", so the type feature is 0.0, 0.1 or 0.2.
     */
    public static String RANDOM = "0";
    public static String APPLICATION = "1";
    public static String CRAFTED = "2";
    /**
     * Text of the current category's result page, with its lines joined and no separator between
     * them; it is replaced before each category and searched by createSolverMaps and getResults.
     */
    private static StringBuffer results = null;
    /**
     * Parallel arrays indexed by solver column order in the page header; createSolverMaps refills
     * them from index 0 for each page, so entries past the new count keep values from an earlier
     * page, and more than 100 columns would not fit.
     */
    private static String[] solverID = new String[100];
    private static String[] solverName = new String[100];
    private static BufferedWriter outputFile = null;
    private static BufferedWriter solverOutputFile = null;
    private static BufferedWriter unifiedSolverOutputFile = null;
    /**
     * Each element is a double[7]: type, four clause statistics, then the first and second solver
     * ids; unifiedTrainingSet holds the same fields with the two mapped ids appended, as
     * double[9].
     */
    private static ArrayList trainingSet = new ArrayList();
    private static ArrayList unifiedTrainingSet = new ArrayList();
    
    public static void main(String args[]) {
        try {
            
            if ( args.length != 5 ) {
                System.err.println( "Usage NNetTrainingSetCreator.bat <dataDirectory> <resultHtmlFile> <outputFile> <solverOutputFile> <unifiedSolverOutputFile>" );
                System.exit(-1);
            }
            
            // FileWriter truncates any existing file at these paths before any page is read.
            outputFile = new BufferedWriter( new FileWriter( args[2] ) );
            solverOutputFile = new BufferedWriter( new FileWriter( args[3] ) );
            unifiedSolverOutputFile = new BufferedWriter( new FileWriter( args[4] ) );
            // Each page is read line by line and appended without line breaks, so markup split
            // across lines is matched as if it were on one line.
            results = new StringBuffer();
            BufferedReader reader = new BufferedReader( new FileReader( args[1]+"/random.htm" ) );
            String line = reader.readLine();
            while( line != null ) {
              results.append( line );  
              line = reader.readLine();
            }
            // Solver columns must be mapped before the files are visited, because getResults picks
            // ids by column position.
            createSolverMaps();
            visitAllFiles(new File(args[0]+"/random"));

            // Same three steps for the application category; solverID is overwritten, but records
            // already in trainingSet keep the ids they parsed.
            results = new StringBuffer();
            reader = new BufferedReader( new FileReader( args[1]+"/appli.htm" ) );
            line = reader.readLine();
            while( line != null ) {
              results.append( line );  
              line = reader.readLine();
            }
            createSolverMaps();
            visitAllFiles(new File(args[0]+"/appli"));

            results = new StringBuffer();
            reader = new BufferedReader( new FileReader( args[1]+"/crafted.htm" ) );
            line = reader.readLine();
            while( line != null ) {
              results.append( line );  
              line = reader.readLine();
            }
            createSolverMaps();
            visitAllFiles(new File(args[0]+"/crafted"));
            
            // Maps each distinct solver id, as a Double, to a value; -1 marks an id not yet
            // assigned, which no assigned value can equal because assigned values start at 0.
            HashMap idMap = new HashMap();
            
            Iterator iter = trainingSet.iterator();
            while( iter.hasNext()) {
                
                double[] record = (double[]) iter.next();
                idMap.put( new Double(record[5]), new Double(-1.0) );
                idMap.put( new Double(record[6]), new Double(-1.0) );
            }
            
            // Example: three distinct ids give a step of 0.333..., so the ids get 0, 0.333 and
            // 0.667. With no records size is 0 and step is infinite, but nothing uses it.
            int size = idMap.size();
            double step = 1.0/size;
            double current = 0;
            
            System.out.println("Size1 : " + size );
            System.out.println("Step1 : " + step );
            
            // assign each solver id an evenly spaced value in [0, 1)
            iter = trainingSet.iterator();
            // Order of first appearance in trainingSet decides which id gets which value, with the
            // first id of a record taken before the second.
            while( iter.hasNext()) {
                double[] record = (double[]) iter.next();
                Double d = (Double)idMap.get( new Double(record[5]) );
                if ( d.doubleValue() == -1 ) {
                    idMap.put( new Double(record[5]), new Double(current) );
                    current += step;
                    System.out.println("Set " + record[5] + " to : " + current );
                }
                d = (Double)idMap.get( new Double(record[6]) );
                if ( d.doubleValue() == -1 ) {
                    idMap.put( new Double(record[6]), new Double(current) );
                    current += step;
                    System.out.println("Set " + record[6] + " to : " + current );
                }
            }
            
            // Builds the nine-field records: the seven collected fields followed by the mapped
            // values of the two ids; every id is found because the previous pass assigned all of
            // them.
            iter = trainingSet.iterator();
            while( iter.hasNext()) {
                double[] record = (double[]) iter.next();
                double[] unifiedRecord = new double[9];   
                for ( int i=0; i < 7; i++ ) {
                    unifiedRecord[i] = record[i];
                }
                
                Double d = (Double)idMap.get( new Double(record[5]) );
                unifiedRecord[7] = d.doubleValue();
                d = (Double)idMap.get( new Double(record[6]) );   
                unifiedRecord[8] = d.doubleValue();
                
                unifiedTrainingSet.add( unifiedRecord );
            }
            
            // Writes one record per line, with nine values separated by single spaces.
            iter = unifiedTrainingSet.iterator();
            while( iter.hasNext() ) {
                double[] record = (double[]) iter.next();    
                
                outputFile.write( String.valueOf( record[0]) + " "); //Type
                outputFile.write( String.valueOf( record[1]) + " "); //Num of var
                outputFile.write( String.valueOf( record[2]) + " "); //Num of clause
                outputFile.write( String.valueOf( record[3]) + " "); //Max pos or neg
                outputFile.write( String.valueOf( record[4]) + " "); //Min pos or neg
                outputFile.write( String.valueOf( record[5]) + " "); //Solver ID 1
                outputFile.write( String.valueOf( record[6]) + " "); //Solver ID 2
                outputFile.write( String.valueOf( record[7]) + " "); //Unified solver ID 1
                outputFile.write( String.valueOf( record[8]) ); //Unified solver ID 2
                outputFile.write( "\n" );    
                
            }
           
            // HashMap iteration order is unspecified, so these id/value lines come out in no set
            // order.
            iter = idMap.keySet().iterator();
            while( iter.hasNext() ) {
                Double d = (Double)iter.next();
                Double u = (Double)idMap.get(d);
                unifiedSolverOutputFile.write( String.valueOf( d.doubleValue()) + " ");  
                unifiedSolverOutputFile.write( String.valueOf( u.doubleValue()));  
                unifiedSolverOutputFile.write( "\n" );     
            }
            
            outputFile.close();
            solverOutputFile.close();
            unifiedSolverOutputFile.close();
        }catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Recurses depth first through every subdirectory and passes every non-directory entry,
     * whatever its extension, to process; list() gives no fixed order, which affects the order of
     * records and so the order in which id values are assigned.
     */
    public static void visitAllFiles(File dir) throws Exception{
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                visitAllFiles(new File(dir, children[i]));
            }
        } else {
            process(dir);
        }
    }
    
    /**
     * Files missing from the page are skipped. getResults returns id "0" in both slots when no
     * accepted solver has a result, so the test deletes exactly those files; otherwise both ids
     * come from accepted solvers.
     */
    public static void process( File inputFile ) throws Exception {
        String[] results = getResults( inputFile );
        if ( results == null )
            return;
        if ( !isValidId(results[1]) &&  !isValidId(results[4]) ) {
            System.out.println("File not valid " + inputFile );
            inputFile.delete();
        } else {
            String[] stats =  getStats( inputFile );
            String type = getType( inputFile );
            System.out.println("File " + inputFile.getName() );
            System.out.println(" Min1 " + results[0] + " ID: " + results[1] + " Name " + results[2] );
            System.out.println(" Min2 " + results[3] + " ID: " + results[4] + " Name " + results[5] );
            // Only the ids are stored; the times in results[0] and results[3] are printed but not
            // kept.
            double[] record = new double[7];
            record[0] = Double.parseDouble( type );
            record[1] = Double.parseDouble( stats[0] );
            record[2] = Double.parseDouble( stats[1] );
            record[3] = Double.parseDouble( stats[2] );
            record[4] = Double.parseDouble( stats[3] );
            record[5] = Double.parseDouble( results[1] );
            record[6] = Double.parseDouble( results[4] );
            trainingSet.add( record );
        }
    }
    
    /**
     * Returns the first five fields of a process record, type and four statistics, for a single
     * file, without reading the result page.
     */
    public static double[] getInputData( File inputFile ) throws Exception {
        String[] stats =  getStats( inputFile );
        String type = getType( inputFile );
        System.out.println("File " + inputFile.getName() );
        double[] record = new double[5];
        record[0] = Double.parseDouble( type );
        record[1] = Double.parseDouble( stats[0] );
        record[2] = Double.parseDouble( stats[1] );
        record[3] = Double.parseDouble( stats[2] );
        record[4] = Double.parseDouble( stats[3] );
        return record;
    }
    
    /**
     * Reads a DIMACS CNF file: the "p cnf" header gives the variable and clause counts, and every
     * other non-comment, non-blank line is taken as clause literals. Returns four strings:
     * variables, clauses, and the highest and lowest number of times any one variable occurs.
     */
    public static String[] getStats( File inputFile ) throws Exception {
        BufferedReader reader = new BufferedReader( new FileReader( inputFile ) );
        String line = reader.readLine();
        String[] stats = new String[4];
        HashMap literalCount = new HashMap();
        
        while( line != null ) {
            // The header is split on single spaces, so tmp[2] and tmp[3] hold the counts only when
            // fields are separated by exactly one space.
            if ( line.startsWith("p cnf ") ) {
                String[] tmp = line.split(" ");
                // counts are written as fractions of 10^10 (an int has at most ten digits), so that they keep their order
                stats[0] = "0."+String.format("%010d", Integer.parseInt( tmp[2] )); //var count
                stats[1] = "0."+String.format("%010d", Integer.parseInt( tmp[3] )); //clause count
            } else if ( !line.startsWith("c") && !line.startsWith("%") && line.trim().length() > 0 ){
                String[] literals = line.trim().split(" +");
                for ( int i=0; i < literals.length; i++ ) {
                    // The sign is dropped and the terminating 0 is skipped, so a variable's count
                    // covers both polarities. Example: clauses "1 -2 0" and "-1 3 0" give counts
                    // 1:2, 2:1 and 3:1, so max is 2 and min is 1.
                    int c = Math.abs(Integer.parseInt( literals[i].trim() ));
                    if ( c != 0 ) {
                        Integer lit = (Integer)literalCount.get( new Integer(c) );
                        if ( lit == null ) {
                            literalCount.put( new Integer(c), new Integer(1) );
                        } else {
                            literalCount.put( new Integer(c), new Integer(lit.intValue()+1) );
                        }                    
                    }
                }
            }
            line = reader.readLine();
        }
        System.out.println("Calculating max and average");
        Set col = literalCount.keySet();
        Iterator iter = col.iterator();
        // Only variables that appear in some clause have an entry, so for a file with clauses min
        // is at least 1.
        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        while( iter.hasNext() ) {
            Integer i = (Integer)literalCount.get( iter.next() );
            if ( i.intValue() > max ) {
                max = i.intValue();
            }
            if ( i.intValue() < min ) {
                min = i.intValue();
            }
        }
        // Example: a max of 42 becomes "0.0000000042".
        stats[2] = "0."+String.format("%010d", max); //max number of pos or neg literal
        stats[3] = "0."+String.format("%010d", min); //min number of pos or neg literal
        // A file with no "p cnf" line fails here even if it has clauses, and only after the whole
        // file has been read.
        if ( stats[0] == null )
            throw new Exception("No data found for file " + inputFile.getName() );
        return stats;
    }
    
    /**
     * Matches against the whole lower-cased absolute path, including parent directories, and the
     * first match wins in the order random, app, craft. For example, .../appli/x.cnf gives "0.1"
     * unless an ancestor directory name contains "random".
     */
    public static String getType( File inputFile ) throws Exception {
        if (inputFile.getAbsolutePath().toLowerCase().indexOf( "random" ) > 0 ) {
            return "0."+RANDOM;
        } else if (inputFile.getAbsolutePath().toLowerCase().indexOf( "app" ) > 0 ) {
            return "0."+APPLICATION;
        } else if (inputFile.getAbsolutePath().toLowerCase().indexOf( "craft" ) > 0 ) {
            return "0."+CRAFTED;
        } else {
            throw new Exception("Type can not be found for file " + inputFile.getAbsolutePath() );
        }
    }

    /**
     * Finds the file name in the page and scans the cells of that row up to "</tr>", keeping the
     * two smallest times from cells marked as best-complete or good results by accepted solvers.
     * Returns min1 time, id and name, then min2 time, id and name, with "0.0", "0" and "N/A" when
     * nothing qualifies.
     */
    public static String[] getResults( File inputFile ) {
        
        float min1 = Float.MAX_VALUE;
        float min2 = Float.MAX_VALUE;
        String min1ID = "0";
        String min1Name = "N/A";
        String min2ID = "0";
        String min2Name = "N/A";
        
        int index = results.indexOf(inputFile.getName());
        if ( index < 0 ) {
            System.err.println( "Can not find " + inputFile.getName() + " in result file" );
            return null;
        } else {
            int index2 = results.indexOf( "</tr>", index );
            // Cell number counter is read as solver column counter-1, so the first cell after the
            // name is one position ahead of the header's solver list.
            int td_index = results.indexOf( "<td", index );
            int counter = 0;
            while( td_index < index2 ) { 
                int td_end_index = results.indexOf( "</td", td_index );
                String line = results.substring(td_index,td_end_index);
                if ( line.indexOf("bestresultcomplete") > 0 || 
                     line.indexOf("goodresult") > 0           ) {
                    // Parsing starts just past "TT" and the one character after it, and stops at
                    // the next "<br>".
                    int tt_index = line.indexOf("TT");
                    int tt_end_index = line.indexOf("<br>", tt_index );
                    float value = Float.parseFloat(line.substring( tt_index+3, tt_end_index ));
                    // Example with accepted solvers A 5.0, B 3.0, C 4.0 in that order: A sets both
                    // slots to 5.0/A; B moves A to second and becomes first at 3.0; C beats only
                    // the second, giving 3.0/B and 4.0/C. With a single accepted result both slots
                    // name the same solver.
                    if ( value < min1 && isValidId(solverID[counter-1]) ) {
                       if ( min1 == Float.MAX_VALUE  ) {
                           min2 = value;
                           min2ID = solverID[counter-1];
                           min2Name = solverName[counter-1];
                           min1 = value;
                           min1ID = solverID[counter-1];
                           min1Name = solverName[counter-1];    
                       } else {
                           min2 = min1;
                           min2ID = min1ID;
                           min2Name = min1Name;
                           min1 = value;
                           min1ID = solverID[counter-1];
                           min1Name = solverName[counter-1];  
                       }
                    } else if ( ( value < min2 || min2ID.equals(min1ID) ) && isValidId(solverID[counter-1]) ) {
                        min2 = value;
                        min2ID = solverID[counter-1];
                        min2Name = solverName[counter-1]; 
                    }
                }
                counter++;
                td_index = results.indexOf( "<td", td_end_index );
            }
        }
        String[] result = new String[6];
        // Times get the same "0." prefix as the other features; process only prints them.
        if ( min1 == Float.MAX_VALUE ) {
            result[0] = "0.0";
        } else {
            result[0] = "0."+String.valueOf(min1);
        }
        result[1] = min1ID;
        result[2] = min1Name;
        
        if ( min2 == Float.MAX_VALUE ) {
            result[3] = "0.0";
        } else {
            result[3] = "0."+String.valueOf(min2);
        }
        result[4] = min2ID;
        result[5] = min2Name;
        return result;
    }
     
    /**
     * Reads the header row that holds "Bench name": each "idsolver" link up to the row's "</tr>"
     * gives an id, the text before the closing quote and bracket, and a name, the rest of the link
     * with its "<br><i>" breaks turned into spaces. Ids and names go into solverID and solverName
     * in column order and are appended to solverOutputFile, so a solver listed on several pages is
     * written once per page.
     */
    public static void createSolverMaps() throws Exception {
        int bench_name_index = results.indexOf("Bench name");
        // Without the header the arrays keep whatever the previous page left in them.
        if ( bench_name_index < 0 ) {
            System.err.println( "Can not find Bench Name" );
            return;
        } else {
            int index = 0;
            int index2 = results.indexOf( "</tr>", bench_name_index );
            int idsolver_index = results.indexOf( "idsolver", bench_name_index );
            while( idsolver_index < index2 ) { 
                // Each link segment ends at "</i><br", which bounds both the id and the name.
                int idsolver_end_index = results.indexOf( "</i><br", idsolver_index );
                String line = results.substring(idsolver_index,idsolver_end_index);
                int id_end_index = line.indexOf("\">");
                // id starts after the "idsolver=" prefix
                String id = line.substring(9,id_end_index);
                String name = line.substring(id_end_index+2);
                name = name.replaceAll("<br><i>"," ");
                System.out.println("Index: " + index + " Id: " + id + " Name: " + name );
                solverID[index] = id;
                solverName[index] = name;
                index++;
                solverOutputFile.write(id + " " + name + "\n");
                idsolver_index = results.indexOf( "idsolver", idsolver_end_index );
            }
        }
    }
    
    /**
     * Accepts exactly six listed solver ids; getResults ignores results from every other solver,
     * and process deletes files that have no result from any of these.
     */
    public static boolean isValidId( String id ) {
        if (id.equals("587") ||
            id.equals("583") ||
            id.equals("637") ||
            id.equals("668") ||
            id.equals("607") ||
            id.equals("610") ) {
           return true; 
        }
        return false;
    }
    
}
