/*
 * Builds a native remote search worker for the AMS or CDS solution type. The constructor picks the
 * license component id that matches the type before native setup, and destroy frees the native
 * side.
 */
package com.nortaren.audioid.framework;

class RemoteSearchWorker extends SearchWorker
{
	public RemoteSearchWorker(IdentificationController.SolutionType solutionType, String serverAddress, short serverPort,
						String serverPath, int timeout, boolean benchmarkMode){

		name = solutionType.name();
		int componentId;

		// InApp reaches the default branch and throws before any native setup runs.
		switch (solutionType)
		{
			case AMS:
				componentId = LicenseComponent.getAmsSessionId();
				break;
			case CDS:
				componentId = LicenseComponent.getCdsSessionId();
				break;
			default:
				throw new RuntimeException("invalid component id");
		}

		RemoteSearchWorkerJNI(componentId,serverAddress, serverPort, serverPath, timeout, benchmarkMode);
	}

	/**
	 * Frees native resources, so the worker must not be used afterwards.
	 */
	public void destroy(){
		disposeJNI();
	}

	//JNI initialization
	private native void RemoteSearchWorkerJNI(int componentId, String serverAddress, short serverPort, String serverPath, int timeout, boolean benchmarkMode);

	private native void disposeJNI();
}
