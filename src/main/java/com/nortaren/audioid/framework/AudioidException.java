package com.nortaren.audioid.framework;

/**
 * This class implements an exception class used by IdentificationController 
 * to signal errors to the client.
 */
public class AudioidException extends Exception
{
	/**
	 * Fixed version number for serialization; changing it makes instances serialized with the old
	 * value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	* Default constructor for AudioidException.
	*/
	public AudioidException() {}

	/**
	 * Constructs an AudioidException object with the specified detail message and cause.
	 * @param message
	 * the detail message (which is saved for later retrieval by the getMessage() method).
	 * @param cause
	 * the cause (which is saved for later retrieval by the getCause() method).
	 */
	public AudioidException(String message, Throwable cause) { super(message, cause); }

	/**
	 * Constructs an AudioidException object with specified detail message.
	 * @param message
	 * the detail message (which is saved for later retrieval by the getMessage() method).
	 */
	public AudioidException(String message) { super(message); }

	/**
	 * Constructs an AudioidException object with specified cause and a detail message of
     * (cause==null ? null : cause.toString()).
	 * @param cause
	 * the cause (which is saved for later retrieval by the getCause() method).
	 */
	public AudioidException(Throwable cause) { super(cause); }
}
