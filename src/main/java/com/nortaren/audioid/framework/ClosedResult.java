package com.nortaren.audioid.framework;

import java.io.Serializable;

/**
 * Class used to return data after a successful closed identification.
 */
public final class ClosedResult implements Serializable
{
	/**
	 * Changing this value breaks deserialization of results serialized with the old one.
	 */
	private static final long serialVersionUID = -8942046792233333309L;
	private final String id;
	private final short confidence;
	private final long query_start;
	private final long query_stop;
	private final long ref_start;
	private final long ref_stop;
	
	/**
	 * The private no-argument constructor only yields a null id and zeroed times; instances with
	 * data come from the protected constructor, for example from native code.
	 */
	private ClosedResult ()
	{
		// Final fields must be assigned in every constructor, so this one sets them to null and
		// zero.
		id = null;
		confidence = 0;
		query_start = 0;
		query_stop = 0;
		ref_start = 0;
		ref_stop = 0;
	}
	
	/**
	 * returns the Identifier of the record of the reference database.
	 * @return returns the Identifier of the record of the reference database.
	 */
	public String getId ()
	{ return id; }

	/**
	 * Returns the confidence of the match. The query_start and query_stop attributes indicate
	 * where parts of the search query match with parts of the reference.
	 * @return confidence of the match.
     */
	public short getConfidence() { return confidence; }

	/**
	 * Returns the start of the matching part of the search query in milliseconds.
	 * @return start of the matching part of the search query in milliseconds.
	 */
	public long getQueryStart() { return query_start; }

	/**
	 * Returns the stop time of the matching part of the search query in milliseconds.
	 * @return stop time of the matching part of the search query in milliseconds.
     */
	public long getQueryStop() { return query_stop; }

	/**
	 * Returns the start of the matching part in the reference in milliseconds.
	 * @return start of the matching part in the reference in milliseconds.
     */
	public long getRefStart() { return ref_start; }

	/**
	 * Returns the stop time of the matching part in the reference in milliseconds.
	 * @return stop time of the matching part in the reference in milliseconds.
     */
	public long getRefStop() { return ref_stop; }

	/**
	 * Default constructor for a ClosedResult.
	 * @param id Identifier of the reference in the database.
	 * @param confidence Confidence of the match.
	 * @param query_start Start time of the matching part in the search query in milliseconds.
	 * @param query_stop Stop time of the matching part in the search query in milliseconds.
	 * @param ref_start Start time of the matching part in the reference in milliseconds.
	 * @param ref_stop Stop time of the matching part in the reference in milliseconds.
     */
	protected ClosedResult(String id, short confidence, long query_start, long query_stop, long ref_start, long ref_stop)
	{
		// Values are stored as given, with no check that start is before stop or that confidence
		// lies in any range.
		this.id = id;
		this.confidence = confidence;
		this.query_start = query_start;
		this.query_stop = query_stop;
		this.ref_start = ref_start;
		this.ref_stop = ref_stop;
	}
}
