package com.nortaren.audioid.framework;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * This interface provides an abstract interface to control audio identification.
 */
public interface IdentificationController
{
	/**
	 * Starting value of queryDelay in the implementation; the time between queries in
	 * milliseconds.
	 */
	int DEFAULT_DELAY_MS = 1000;		// how often to query
	/**
	 * Listed as the maximum wait for a response, in milliseconds.
	 */
	int DEFAULT_TIMEOUT_MS = 2000;		// the maximum time, waiting for a response
	/**
	 * Passed to SampleRecorder as the block length, so audio arrives in 570 ms blocks; at 44100 Hz
	 * one block would be about 25137 samples.
	 */
	int DEFAULT_RECORDING_GRANULARITY = 570; // the audio is recorded in blocks of 570 milliseconds each.

	// Parameters required to add a searcher.
	String AMS_HOST_PARAM = "AMS_HOST_PARAM";
	/**
	 * Keys for the Bundle passed to addSearcherForSolutionType; the AMS keys configure the AMS
	 * searcher and the CDS keys the CDS searcher.
	 */
	String AMS_PORT_PARAM = "AMS_PORT_PARAM";
	String AMS_PATH_PARAM = "AMS_PATH_PARAM";
	String CDS_HOST_PARAM = "CDS_HOST_PARAM";
	String CDS_PORT_PARAM = "CDS_PORT_PARAM";
	String CDS_PATH_PARAM = "CDS_PATH_PARAM";
	/**
	 * Bundle key for the remote request timeout in milliseconds.
	 */
	String TIMEOUT_PARAM = "TIMEOUT_PARAM";
	/**
	 * Bundle key for the benchmark flag passed to the search workers.
	 */
	String BENCHMARKMODE_PARAM = "BENCHMARKMODE_PARAM";

	/**
	 * The ControllerEvents class is an abstract class for the events the IdentificationController
	 * sends to its client.
	 */
	public static abstract class ControllerEvents
	{
		/**
		 * Callback method to inform the client about a full audio buffer.
		 * The callback is only called when the controller is in internal recording mode.
		 * A full audio buffer can come with high frequency, so the method should return
		 * as soon as possible.
		 * @param data pointer to a buffer of audio samples. The buffer contains exactly
		 *             one call of pushSamples worth of samples.
		 */
		protected void audioBufferFull(short[] data) { }

		/**
		 * Callback method to inform the client that audio buffer has overflowed.
		 * which can happen when notifying the client of full buffers takes longer
		 * than recording one buffer.
		 */
		protected void audioBufferDidOverflow() { }

		/**
		 * Callback method to inform the client about changing audio levels.
		 * This method is only called in internal recording mode.
		 * @param level the level of the recorded audio samples.
		 */
		protected void audioLevelDidChange(double level) { }

		/**
		 * Callback method to inform the client that the identification failed.
		 * @param solution type of the identification process.
		 * @param errorMessage error message.
		 * @param errorCode error code.
		 */
		protected void identificationDidFail(SolutionType solution, String errorMessage, Integer errorCode) { }

		/**
		 * Callback method to inform the client that a result is returned by the identification.
		 * @param solution type of the identification process.
		 * @param result an ArrayList of type IdentifyResult with the matches found.
		 * @param searchDuration duration of the search.
		 */
		protected void identifiedResult(SolutionType solution, ArrayList<IdentifyResult> result, long searchDuration) { }
	}

	/**
	 * Method to register a license with the IdentificationController.
	 *
	 * @param context Pointer to the Android context.
	 * @param filePath path to the license file.
	 * @param products List of products the license should be registered for.
	 * @param userId user identifier.
	 * @throws LicenseException if the service is denied.
     */
	void registerLicense(Context context, String filePath, List<LicenseComponent.Info> products, String userId) throws LicenseException;

	/**
	 * Deletes the license.
	 */
	void deregisterLicense();

	/**
	 * Defines what kind of solution the client is querying.
	 */
	enum SolutionType
	{
		/**
		 * The enum names are also used as worker names through name(), so renaming a constant
		 * changes those names.
		 */
		AMS,		/**< fingerprints are sent to the AMS server */
		CDS,		/**< recognition is done via CDS */
		InApp		/**< recognition is done inside of the app; serverless recognition */
	}

	/**
	 * Method to add a searcher for a specific solution type.
	 *
	 * @param type Solution type: InApp, AMS or CDS.
	 * @param params SearchParameter used by the SearchController class.
	 * @throws AudioidException in case the license validation fails
     */
	void addSearcherForSolutionType(EnumSet<SolutionType> type, Bundle params) throws AudioidException;

	/**
	 * Method to remove a previously added searcher for a given solution type.
	 *
	 * @param type Solution type: InApp, AMS or CDS.
     */
	void removeSearcherForSolutionType(EnumSet<SolutionType> type);

	/**
	 * Method to check if a searcher for the given solution type is available.
	 *
	 * @param type Solution type: InApp, AMS or CDS.
	 * @return true if a searcher is available, false otherwise.
     */
	boolean hasSearcherOfType(EnumSet<SolutionType> type);

	/**
	 * Method used to add a reference to the Reference Database Server.
	 * After the extraction the fingerprint is locally stored.
	 *
	 * @param path path to an audio file.
	 * @throws AudioidException in case the license validation fails
     */
	void addFingerprintToRefDb(String path) throws AudioidException;

	/**
	 * Method used to add a reference to the Reference Database Server.
	 * After the extraction the fingerprint is locally stored.
	 * Faster version, where the fingerprint is already available.
	 *
	 * @param path path to an audio file.
	 * @param fpHexId associated fingerprint.
	 * @throws AudioidException in case the license validation fails
     */
	void addFingerprintToRefDb(String path, String fpHexId) throws AudioidException;

	/**
	 * Method used to remove a fingerprint.
	 * @param fpHexId associated fingerprint.
	 * @throws AudioidException in case the license validation fails
     */
	void removeFingerprintFromRefDb(String fpHexId) throws AudioidException;

	/**
	 * Releases used resources.
	 */
	void destroy();

	/**
	 *  Starts the audio identification.
	 * @throws AudioidException in case the identification process is not started.
     */
	void startIdentification() throws AudioidException;

	/**
	 * Stops the audio identification.
     */
	void stopIdentification();

	/**
	 * Provides the addition of audio samples to the queue.
	 * @param samples samples array.
	 * @throws AudioidException in case the license validation fails
     */
	void pushSamples(short[] samples) throws AudioidException;

	/**
	 * This property defines the duration of audio that is send to the search server.
	 * The manual value, specified with the setter, can be changed without notice, when the 
	 * search controller advises a better query duration.
	 *
	 * @param queryDuration length of audio in milliseconds.
     */
	void setQueryDuration(int queryDuration);

	/**
	 * This property defines the duration of audio that is send to the search server.
	 * The manual value, specified with the setter, can be changed without notice, when the 
	 * search controller advises a better query duration.
	 *
	 * @return length of audio in milliseconds.
     */
	int getQueryDuration();

	/**
	 * Defines the delay between queries.
	 *
	 * @param queryDelay duration in milliseconds, defaults to 1000ms.
     */
	void setQueryDelay(int queryDelay);

	/**
	 * Returns the delay between queries.
	 *
	 * @return duration in milliseconds, defaults to 1000ms.
     */
	int getQueryDelay();

	/**
	 * Number of references in the reference database.
	 *
	 * @return number of references in the reference database.
     */
	long getRefDbCount();

	/**
	 * Minimum confidence threshold to declare a result a match.
	 *
	 * @param confidenceThreshold minimum confidence.
     */
	void setConfidenceThreshold(int confidenceThreshold);

	/**
	 * Minimum confidence threshold to declare a result a match.
	 *
	 * @return minimum confidence.
     */
	int getConfidenceThreshold();

	/**
	 * Current audio sample rate.
	 *
	 * @param sampleRate sample rate in Hz.
	 *                   Depending on the hardware, the actual sample rate can differ.
     */
	void setSampleRate(int sampleRate);

	/**
	 * Current audio sample rate in samples per second (Hz).
	 *
	 * @return sample rate in Hz.
	 *         Depending on the hardware, the actual sample rate can differ.
     */
	int getSampleRate();

	/**
	 * This property defines if the queries use overlapping audio.
	 *
	 * @param useOverlap true to use overlapping audio; otherwise false.
     */
	void setUseOverlap(boolean useOverlap);

	/**
	 * This property defines if the queries use overlapping audio.
	 *
	 * @return true if overlapping audio is used; otherwise false.
     */
	boolean useOverlap();

	/**
	 * Maximum number of threads that can be utilized by the fingerprinting algorithm.
	 *
	 * @param maxThreads Maximum number of threads.
     */
	void setMaxThreads(short maxThreads);

	/**
	 * Maximum number of threads that can be utilized by the fingerprinting algorithm.
	 *
	 * @return Maximum number of threads.
     */
	short getMaxThreads();

	/**
	 * Method used to receive information about the status of the internal recording thread.
	 * @return true if the identification controller is recording, otherwise false.
     */
	boolean isRecording();

	/**
	 * Event function for audio identification recording. Mostly used when the search event requires
	 * a callback function, such as updating a display or audio level measurement.
	 *
	 * @param events event listener whose methods are called
     */
	void setListener(ControllerEvents events);

	/**
	 * Returns the current framework version.
	 *
	 * @return version as string, ex.: 1.1.1
     */
	String getVersion();
}
