package tr.edu.elnotra.cmpe.cmpe58s.nnet;

/**************************************************************************************************************************
 * 
 * DESCRIPTION
 * 
 *     Told by NNetSAT.interrogate once the network's outputs are written to its output file.
 * 
 **************************************************************************************************************************/

public interface NNetListener {
    public void interrogationFinished() throws Exception;
}
