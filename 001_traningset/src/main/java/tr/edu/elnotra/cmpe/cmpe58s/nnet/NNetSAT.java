/*
 * Reads a training file, trains a small feed-forward network on it and serializes the whole
 * object, which interrogate later uses to score rows of features. main parses each line into five
 * inputs and two targets, hands them to train, then writes the object with ObjectOutputStream.
 * train builds the network and runs resilient propagation until the error is low enough or an
 * iteration cap is reached. interrogate needs network to be set, either by train or by reading
 * back a serialized object.
 */
package tr.edu.elnotra.cmpe.cmpe58s.nnet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.encog.engine.network.activation.ActivationSigmoid;
import org.encog.ml.data.MLData;
import org.encog.ml.data.basic.BasicMLData;
import org.encog.ml.data.basic.BasicMLDataSet;
import org.encog.neural.networks.BasicNetwork;
import org.encog.neural.networks.layers.BasicLayer;
import org.encog.neural.networks.training.propagation.resilient.ResilientPropagation;

/**************************************************************************************************************************
 * 
 * DESCRIPTION
 * 
 *     The neural network that picks SAT solvers: it learns, from the training set that NNetTrainingSetCreator
 *     writes, the two unified solver ids (columns 8 and 9) of a benchmark's features (columns 1 to 5).
 * 
 **************************************************************************************************************************/

public class NNetSAT implements Serializable {
    private static final int INPUTS = 5;
    private static final int HIDDEN = 10;
    private static final int OUTPUTS = 2;
    /**
     * Training stops once the error is at or below this, or after MAX_ITERATIONS rounds, whichever
     * comes first.
     */
    private static final double MAX_ERROR = 0.0005;
    private static final int MAX_ITERATIONS = 20000;
    /**
     * Null until train runs; interrogate calls compute on it.
     */
    private BasicNetwork network = null;

    public static void main(String args[]) {
        try {
            if ( args.length != 2 ) {
                System.err.println( "Usage: NNetSAT <trainingSetFile> <nnetObjectFile>" );
                System.exit(-1);
            }

            ArrayList input = new ArrayList();
            ArrayList ideal = new ArrayList();
            BufferedReader reader = new BufferedReader( new FileReader( args[0] ) );
            String line = reader.readLine();
            while( line != null ) {
                // Trimming first keeps leading spaces from making an empty first field; a blank or
                // short line throws, and the outer catch ends the run after printing the trace.
                String[] values = line.trim().split(" +");
                double[] record = new double[INPUTS];
                for ( int i=0; i < INPUTS; i++ ) {
                    record[i] = Double.parseDouble( values[i] );
                }
                input.add( record );
                // Zero-based indexes 7 and 8 are the eighth and ninth fields.
                ideal.add( new double[] { Double.parseDouble( values[7] ), Double.parseDouble( values[8] ) } );
                line = reader.readLine();
            }
            reader.close();

            NNetSAT sat = new NNetSAT();
            sat.train( (double[][]) input.toArray( new double[0][] ), (double[][]) ideal.toArray( new double[0][] ) );

            ObjectOutputStream oos = new ObjectOutputStream( new FileOutputStream( args[1] ) );
            oos.writeObject( sat );
            oos.close();
        }catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    private void train( double[][] input, double[][] ideal ) {
        network = new BasicNetwork();
        network.addLayer( new BasicLayer( null, true, INPUTS ) );
        network.addLayer( new BasicLayer( new ActivationSigmoid(), true, HIDDEN ) );
        network.addLayer( new BasicLayer( new ActivationSigmoid(), false, OUTPUTS ) );
        network.getStructure().finalizeStructure();
        // reset randomizes the weights, so it must follow finalizeStructure, and each run starts
        // from different weights.
        network.reset();

        ResilientPropagation train = new ResilientPropagation( network, new BasicMLDataSet( input, ideal ) );
        do {
            train.iteration();
        } while( train.getError() > MAX_ERROR && train.getIteration() < MAX_ITERATIONS );
        train.finishTraining();
        System.out.println( "Trained in " + train.getIteration() + " iterations, error " + train.getError() );
    }

    /**
     * Writes a line with the network's two outputs for each row of input, taking the 1-based columns
     * that the comma separated list names, then tells the listener.
     */
    public void interrogate( NNetListener listener, double[][] input, String columns, String outputFile ) throws Exception {
        String[] column = columns.split(",");
        BufferedWriter writer = new BufferedWriter( new FileWriter( outputFile ) );
        for ( int i=0; i < input.length; i++ ) {
            double[] record = new double[column.length];
            for ( int j=0; j < column.length; j++ ) {
                // Column names are 1-based and trimmed, so "2, 4" selects input[i][1] and
                // input[i][3].
                record[j] = input[i][Integer.parseInt( column[j].trim() ) - 1];
            }
            MLData output = network.compute( new BasicMLData( record ) );
            writer.write( output.getData(0) + " " + output.getData(1) + "\n" );
        }
        writer.close();
        // Reached only after the writer closes, so the listener sees a complete file; any earlier
        // exception skips it.
        listener.interrogationFinished();
    }
}
