/*
 * Records database version 5030 when the update is running. UpdateContent logs the step and opens
 * the base, and its finally closes it again, with no data pass between the two calls.
 */
package de.zenlatro.update;

import de.zenlatro.config.local.LogHelper;

public class UpdateDB5030 extends UpdateDBCore
{
	// ----------------------------------------------------------------------------------------------
	public static void Start() throws Exception
	{
		if(UpdateDBCore.IsRunning() == true)
		{
			UpdateContent();			
			UpdateDBCore.SetVersion(5030);
		}
	}
	// ----------------------------------------------------------------------------------------------
	private static void UpdateContent() throws Exception
	{
		LogHelper.Log("Update auf Version 5.030");
		
		try
		{
			UpdateDBCore.OpenAnwaltBase();
		}
		finally
		{
			UpdateDBCore.CloseAnwaltBase();
		}
	}
	// ----------------------------------------------------------------------------------------------
}
