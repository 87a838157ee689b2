package com.nortaren.audioid.framework;

/**
 * Base of the search workers: holds the worker's name and its native peer, and searches a query.
 */
abstract class SearchWorker
{
	/**
	 * Name of the worker, the name of its solution type.
	 */
	protected String name;

	/**
	 * Native peer, set by the native constructor of the worker and cleared by disposeJNI.
	 */
	@SuppressWarnings("unused")
	private long nativePeer;

	/**
	 * Searches the query in the worker's references.
	 * @param samples 16-bit mono samples of the query.
	 * @return the matches found, best first.
	 * @throws AudioidException if the search fails.
	 */
	public native IdentifyResult[] search(short[] samples) throws AudioidException;

	/**
	 * Frees the native resources of the worker.
	 */
	public abstract void destroy();
}
