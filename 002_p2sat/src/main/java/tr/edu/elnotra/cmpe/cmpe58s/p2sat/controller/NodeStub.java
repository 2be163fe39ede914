/*
 * Holds a node's numeric id and the host and port it is reached at, set once in the constructor.
 */
package tr.edu.elnotra.cmpe.cmpe58s.p2sat.controller;

public class NodeStub
{
	private int id;

	private String host = null;

	private int port;

	public NodeStub(int id, String host, int port)
	{
		this.id = id;
		this.host = host;
		this.port = port;
	}

	public int getId()
	{
		return id;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}
}
