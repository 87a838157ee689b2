/*
 * Exposes license component ids through public static getters, each of which forwards to a native
 * function. RemoteSearchWorker uses the AMS and CDS session ids. Info pairs an id with a
 * registration code, and lists of Info go to License.registerComponents.
 */
package com.nortaren.audioid.framework;

public class LicenseComponent
{
	public static int getExtractorId(){ return GetExtractorId(); }
	public static int getRefdbId(){ return GetRefdbId(); }
	public static int getAmsSessionId(){ return GetAmsSessionId(); }
	public static int getCdsSessionId(){ return GetCdsSessionId(); }
	public static int getPredatorId(){ return GetPredatorId(); }

	@SuppressWarnings("unused")
	private native static int GetExtractorId();

	@SuppressWarnings("unused")
	private native static int GetRefdbId();

	@SuppressWarnings("unused")
	private native static int GetAmsSessionId();

	@SuppressWarnings("unused")
	private native static int GetCdsSessionId();

	@SuppressWarnings("unused")
	private native static int GetPredatorId();

	@SuppressWarnings("unused")
	private native static int GetControlCenterId();

	/**
	 * Both fields are final and are set only in the constructor.
	 */
	public static class Info
	{
		private final int id;
		private final String regcode;

		public Info(int id, String regcode)
		{
			this.id = id;
			this.regcode = regcode;
		}
	}
}
