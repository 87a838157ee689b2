package com.nortaren.audioid.framework;

import java.io.Serializable;

/**
 * Class with attributes used to access the library's match results.
 * It is returned by the IdentificationController.ControllerEvents method identifiedResult().
 */
public final class IdentifyResult implements Serializable
{
	/**
	 * Changing this value breaks deserialization of results serialized with the old one.
	 */
	private static final long serialVersionUID = -8941046792231333309L;
	private final String id;
	private final short confidence;
	private final long timestamp;

	/**
	 * Gives a null id and zero values; instances with data are made through the protected
	 * constructor.
	 */
	private IdentifyResult ()
	{
		id = null;
		confidence = 0;
		timestamp = 0;
	}

	/**
	 * Returns the Identifier of an audio piece in the reference database.
	 * @return Returns the Identifier of an audio piece.
     */
	public String getId ()
	{ return id; }

	/**
	 * Returns the confidence of the match.
	 * @return Returns the confidence.
     */
	public short getConfidence() { return confidence; }

	/**
	 * Returns the start time the match refers to.
	 * @return Start time in milliseconds since the beginning of the audio from which the query was sent.
     */
	public long getTimestamp() { return timestamp; }

	/**
	 * IdentifyResult instance constructor.
	 * @param id Identifier of the audio in the reference.
	 * @param confidence Confidence of the match.
	 * @param timestamp Start time of the match.
     */
	protected IdentifyResult(String id, short confidence, long timestamp)
	{
		// Stored as given, with no validation.
		this.id = id;
		this.confidence = confidence;
		this.timestamp = timestamp;
	}
}
