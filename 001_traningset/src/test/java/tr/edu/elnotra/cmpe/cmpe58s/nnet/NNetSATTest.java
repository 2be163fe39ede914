/*
 * Trains a network on a three-row training set through NNetSAT.main and reads the serialized
 * network back from the path given as main's second argument. It then interrogates the network one
 * row at a time with each row's five feature columns, and checks two things: the listener is
 * notified, and the output file holds two values within 0.1 of that row's last two columns.
 */
package tr.edu.elnotra.cmpe.cmpe58s.nnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NNetSATTest {

    @Test
    public void learnsTheUnifiedSolverIdsOfATrainingSet( @TempDir Path dir ) throws Exception {
        Path trainingSet = dir.resolve( "trainingset.txt" );
        Files.writeString( trainingSet,
            "0.0 0.3 0.4 0.3 0.2 583.0 587.0 0.0 0.5\n" +
            "0.1 0.4 0.3 0.2 0.1 587.0 587.0 0.5 0.5\n" +
            "0.2 0.2 0.4 0.4 0.4 583.0 583.0 0.0 0.0\n" );
        String nnetObject = dir.resolve( "nnetsat.obj" ).toString();
        NNetSAT.main( new String[] { trainingSet.toString(), nnetObject } );

        // NNetSAT.main is expected to have written the trained object to nnetObject, so it is
        // deserialized here instead of being trained again.
        ObjectInputStream ois = new ObjectInputStream( new FileInputStream( nnetObject ) );
        NNetSAT sat = (NNetSAT) ois.readObject();
        ois.close();

        // the controller's rows have the 5 feature columns only; one row at a time, as it asks
        String outputFile = dir.resolve( "out" ).toString();
        // A one-element array lets the lambda listener set a flag, and it is reset before each row
        // so that a true left over from the previous row cannot make the assertion pass.
        boolean[] told = new boolean[1];
        double[][] expected = { { 0.0, 0.5 }, { 0.5, 0.5 }, { 0.0, 0.0 } };
        double[][] input = { { 0.0, 0.3, 0.4, 0.3, 0.2 }, { 0.1, 0.4, 0.3, 0.2, 0.1 }, { 0.2, 0.2, 0.4, 0.4, 0.4 } };
        for ( int i=0; i < input.length; i++ ) {
            told[0] = false;
            sat.interrogate( () -> told[0] = true, new double[][] { input[i] }, "1,2,3,4,5", outputFile );
            assertTrue( told[0] );
            String[] values = Files.readString( Path.of( outputFile ) ).trim().split(" ");
            assertEquals( 2, values.length );
            // The tolerance is 0.1 because training only approaches targets such as 0.0 and 0.5.
            assertEquals( expected[i][0], Double.parseDouble( values[0] ), 0.1 );
            assertEquals( expected[i][1], Double.parseDouble( values[1] ), 0.1 );
        }
    }
}
