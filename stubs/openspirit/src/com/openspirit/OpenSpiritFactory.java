// Stand-in for the OpenSpirit host: makes the session object.
package com.openspirit;

public class OpenSpiritFactory
{
	public static OpenSpirit createOpenSpirit()
	{
		return new OpenSpirit();
	}
}
