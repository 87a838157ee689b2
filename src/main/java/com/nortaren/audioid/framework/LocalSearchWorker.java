package com.nortaren.audioid.framework;

class LocalSearchWorker extends SearchWorker
{
	/**
	 * name is set to the solution type's name before the native constructor runs.
	 */
	public LocalSearchWorker(IdentificationController.SolutionType solutionType, int maxFingerPrints, short maxThreads,
						short maxMatches, boolean benchmarkMode){
		name = solutionType.name();
		LocalSearchWorkerJNI(maxFingerPrints, maxThreads, maxMatches, benchmarkMode);
	}

	/**
	 * Native resources are freed only here; call it when the worker is no longer needed.
	 */
	public void destroy(){
		disposeJNI();
	}

	//JNI initialization
	private native void LocalSearchWorkerJNI(int maxFingerPrints, short maxThreads, short maxMatches, boolean benchmarkMode);

	private native void disposeJNI();

	/**
	 * Adds a PCM16 mono WAV file to the reference database, under fpHexId or, if null, a hex hash
	 * of its samples.
	 */
	public native void addFingerprint(String path, String fpHexId) throws AudioidException;

	public native void removeFingerprint(String fpHexId) throws AudioidException;

	public native long getRefDbCount();
}
