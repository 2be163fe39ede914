package tr.edu.elnotra.cmpe.cmpe58s.nnet.traningset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NNetTrainingSetCreatorTest {

    @Test
    public void writesTheTrainingSetOfTheSolvedBenchmarks( @TempDir Path dir ) throws Exception {
        // the sample's benchmarks are copied, since those that no listed solver solved are deleted
        Path sample = Path.of( "src/test/resources/sample" );
        // Files.walk visits a directory before its contents, so each folder is created before
        // files are copied into it.
        for ( Path from : (Iterable<Path>) Files.walk( sample )::iterator ) {
            // The path is rebuilt as a string under dir, so the source layout is copied into the
            // temp folder.
            Path to = dir.resolve( sample.relativize( from ).toString() );
            if ( Files.isDirectory( from ) ) {
                Files.createDirectories( to );
            } else {
                Files.copy( from, to );
            }
        }
        Path out = dir.resolve( "trainingset.txt" );
        Path solvers = dir.resolve( "solvers.txt" );
        Path unified = dir.resolve( "unified.txt" );
        // Arguments: benchmark folder, results folder, training set output, solver list output,
        // unified id output.
        NNetTrainingSetCreator.main( new String[] { dir.resolve( "data" ).toString(), dir.resolve( "results" ).toString(),
            out.toString(), solvers.toString(), unified.toString() } );

        // r2.cnf was solved by the unlisted solver 999 only, r3.cnf is not on its page; the two ids of r1.cnf, the
        // first benchmark, are unified first; a1.cnf's second best is the slower 583, c1.cnf's only solver is both
        assertEquals( List.of( "0.0 3.0E-10 4.0E-10 3.0E-10 2.0E-10 583.0 587.0 0.0 0.5",
                               "0.1 4.0E-10 3.0E-10 2.0E-10 1.0E-10 587.0 583.0 0.5 0.0",
                               "0.2 2.0E-10 4.0E-10 4.0E-10 4.0E-10 583.0 583.0 0.0 0.0" ), Files.readAllLines( out ) );
        // r2.cnf is deleted because no listed solver solved it; r3.cnf is kept even though its
        // page does not list it.
        assertFalse( Files.exists( dir.resolve( "data/random/r2.cnf" ) ) );
        assertTrue( Files.exists( dir.resolve( "data/random/r1.cnf" ) ) );
        assertTrue( Files.exists( dir.resolve( "data/random/r3.cnf" ) ) );
        // The file has 9 lines but only the 3 distinct solvers, so entries repeat.
        assertEquals( 9, Files.readAllLines( solvers ).size() );
        assertEquals( Set.of( "587 minisat 2.0", "583 picosat 535", "999 othersat 1.0" ), new HashSet<>( Files.readAllLines( solvers ) ) );
        // Unified ids map 583 to 0.0 and 587 to 0.5, the values in the last two training columns.
        assertEquals( Set.of( "583.0 0.0", "587.0 0.5" ), new HashSet<>( Files.readAllLines( unified ) ) );
    }
}
