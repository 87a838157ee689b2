package com.nortaren.audioid.framework;

/**
 * This class implements an exception class used to signal that a license was refused
 * or could not be read.
 */
public class LicenseException extends AudioidException
{
	/**
	 * Fixed so the serialized form does not depend on the build of the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a LicenseException object with specified detail message.
	 * @param message the detail message.
	 */
	public LicenseException(String message) { super(message); }
}
