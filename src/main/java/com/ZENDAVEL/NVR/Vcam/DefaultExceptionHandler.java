/*
 * Turns any uncaught exception into an application relaunch, printing any error that relaunch
 * throws.
 */
package com.ZENDAVEL.NVR.Vcam;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler
{
	public void uncaughtException(Thread thread, Throwable e)
	{
		try {
			VcamApplication.getInstance().doRelaunch();
		} catch(Exception ex) {
		    ex.printStackTrace();
        }
		
	}

}
