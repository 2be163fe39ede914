/*
 * Holds a solver's id, name and unifiedId; only unifiedId can be read back.
 */
package tr.edu.elnotra.cmpe.cmpe58s.p2sat.controller;

public class SatAlgorithm
{
	private int id;

	private String name = null;

	private double unifiedId;

	public SatAlgorithm(int id, String name, double unifiedId)
	{
		this.id = id;
		this.name = name;
		this.unifiedId = unifiedId;
	}

	public double getUnifiedId()
	{
		return unifiedId;
	}
}
