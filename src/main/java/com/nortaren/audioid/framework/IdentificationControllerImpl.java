package com.nortaren.audioid.framework;

import android.content.Context;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * implements the audioid callback interface. Single instance object.
 */
public class IdentificationControllerImpl implements SampleRecorder.Listener, SearchController.Listener, IdentificationController
{
	// single instance
	private static IdentificationControllerImpl ourInstance = new IdentificationControllerImpl();
	/**
	 * Static and created lazily, so all callers share one SearchController; destroy sets it to
	 * null and the next getter call builds a fresh one.
	 */
	private static SearchController searchController;
	/**
	 * Static, so setting a listener replaces the previous one for every caller; null turns all
	 * callbacks off.
	 */
	private static ControllerEvents events = null;
	private String VERSION = "1.1.1";

	// library initialization (required for JNI)
	static {System.loadLibrary("audioid");	}

	private int queryDelay = DEFAULT_DELAY_MS;			// how often to query
	private int recordingGranularity = DEFAULT_RECORDING_GRANULARITY;
	private boolean isRecording = false;

	private SampleRecorder recorder = null;

	private IdentificationControllerImpl() {}

	/**
	 * Eager singleton; the static block loads the native library "audioid" when the class
	 * initializes, before any native method is called.
	 */
	public static IdentificationControllerImpl getInstance() { return ourInstance; }

	/**
	 * Lazy creation registers this object as the listener, so search results and errors always
	 * come back through onSearchResult and onSearchError.
	 */
	private SearchController getSearchController()
	{
		if(searchController == null)
		{
			searchController = new SearchController();
			searchController.setListener(this);
		}

		return searchController;
	}

	public int getQueryDelay() { return queryDelay; }
	/**
	 * No range check; the value is only read when startIdentification creates the next
	 * SampleRecorder, so a change does not affect a recording already running.
	 */
	public void setQueryDelay(int value) { queryDelay = value; }

	public boolean isRecording() { return isRecording; }

	public void setListener(ControllerEvents e) { events = e; }

	public int getQueryDuration() { return getSearchController().getQueryDuration(); }
	public void setQueryDuration(int value) { getSearchController().setQueryDuration(value); }

	public int getSampleRate() { return getSearchController().getSampleRate(); }
	public void setSampleRate(int value) { getSearchController().setSampleRate(value); }

	public int getConfidenceThreshold() { return getSearchController().getConfidenceThreshold(); }
	public void setConfidenceThreshold(int value) { getSearchController().setConfidenceThreshold(value); }

	public long getRefDbCount() { return getSearchController().getRefDbCount(); }

	public boolean useOverlap() { return getSearchController().useOverlap(); }
	public void setUseOverlap(boolean value) { getSearchController().setUseOverlap(value); }

	public short getMaxThreads() { return getSearchController().getMaxThreads(); }
	public void setMaxThreads(short value) { getSearchController().setMaxThreads(value); }

	public  String getVersion() { return VERSION; }

	@Override
	public void registerLicense(Context context, String filePath, List<LicenseComponent.Info> products, String userId) throws LicenseException {

		// An unreadable file raises LicenseException before anything is registered; an empty file
		// becomes an empty key string.
		String licenseKey = License.getLicenseString(readLicenseFromFile(filePath));

		License.register(context, licenseKey, userId);

		License.registerComponents(products);
	}

	@Override
	public void deregisterLicense() {
		License.deregister();
	}

	@Override
	public void addSearcherForSolutionType(EnumSet<SolutionType> t, Bundle params) throws AudioidException {
		getSearchController().addSearcherForSolutionType(t, params);
	}

	@Override
	public void removeSearcherForSolutionType(EnumSet<SolutionType> t) {
		getSearchController().removeSearcherForSolutionType(t);
	}

	@Override
	public boolean hasSearcherOfType(EnumSet<SolutionType> t) {
		return getSearchController().hasSearcherOfType(t);
	}

	@Override
	public void addFingerprintToRefDb(String path) throws AudioidException {
		getSearchController().addFingerprintToRefDb(path);
	}

	@Override
	public void addFingerprintToRefDb(String path, String fpHexId) throws AudioidException {
		getSearchController().addFingerprintToRefDb(path, fpHexId);
	}

	@Override
	public void removeFingerprintFromRefDb(String fpHexId) throws AudioidException {
		getSearchController().removeFingerprintFromRefDb(fpHexId);
	}

	@Override
	public void destroy() {

		// The recorder is stopped before the search controller is torn down, so it does not push
		// samples into a destroyed controller.
		stopIdentification();

		if(searchController != null) {
			searchController.destroy();
			searchController = null;
		}

		// Also deregisters the license, so registerLicense must be called again after destroy.
		License.deregister();
	}

	@Override
	public void startIdentification() throws AudioidException{

		// Fails early if no searcher was added, before any recorder is created.
		if(!getSearchController().hasSearcher())
			throw new AudioidException("no searcher added");

		// A recording still running is stopped, so its thread does not outlive this recorder.
		stopIdentification();

		recorder = new SampleRecorder(recordingGranularity, queryDelay, this);

		if(recorder == null)
			throw new AudioidException("Instantiation of SampleRecorder failed");

		// Clears the search state before recording starts, so old samples do not join the first
		// query.
		getSearchController().reset();
		recorder.start();
		isRecording = true;
	}

	@Override
	public void stopIdentification() {

		if(recorder != null)
			recorder.cancel();

		isRecording = false;
		// getSearchController here builds a new controller if destroy already cleared it.
		getSearchController().reset();
	}

	@Override
	public void pushSamples(short[] samples) throws AudioidException {
		// Samples may be pushed from outside only in external mode; while internal recording runs
		// the recorder is the only source.
		if(isRecording)
			throw new AudioidException("internal recording running");

		getSearchController().pushSamples(samples);
	}

	// implementation of SampleRecorder's listener methods
	public void onRecorderInit(SampleRecorder r, int sampleRate, int channels) {}

	/**
	 * update callback for the recorder. calculate current audio level, fire level event to the client
	 * @param r Pointer to the recorder instance.
	 * @param data pointer to the data
	 * @param samplesPerBlock number of samples in the buffer.
     */
	@Override
	public void onRecorderUpdate(SampleRecorder r, short[] data, int samplesPerBlock)
	{
		// The level is computed only for a listener, which saves the work per block when no one
		// listens.
		if(events == null)
			return;

		// calculate the current audio level
		double sum = 0;

		for(short s : data)
			sum += s * s;
		// RMS-like level divided by length, clamped to at least 1 so log10 is never negative or
		// infinite, then divided by 3. For example, a result of 1000 gives log10 = 3, so the level
		// is 1.0. An empty array makes this 0/0 = NaN, and max(1, NaN) is NaN.
		double level = Math.log10(Math.max(1, Math.sqrt(sum) / data.length)) / 3;
		events.audioLevelDidChange(level);
	}

	/**
	 * full buffer callback for the recorder. push samples to the search controller,
	 * fire full buffer event to the client
	 * @param r Pointer to the recorder instance.
	 * @param data pointer to the data
     */
	@Override
	public void onRecorded(SampleRecorder r, short[] data)
	{
		// Samples go to the search first, and the client is notified after.
		getSearchController().pushSamples(data);

		if(events != null)
			events.audioBufferFull(data);
	}

	/**
	 * error callback for the recorder that can be used to abort recording identification.
	 * @param r Pointer to the recorder instance.
     */
	@Override
	public void onRecorderInitError(SampleRecorder r)
	{
		// Recording is stopped first, then one failure is reported for each solution type that has
		// a searcher, each with code -1.
		stopIdentification();

		if(events != null)
		{
			if(getSearchController().hasSearcherOfType(EnumSet.of(SolutionType.InApp)))
				events.identificationDidFail(SolutionType.InApp, "recorder initialization failed", -1);

			if(getSearchController().hasSearcherOfType(EnumSet.of(SolutionType.CDS)))
				events.identificationDidFail(SolutionType.CDS, "recorder initialization failed", -1);

			if(getSearchController().hasSearcherOfType(EnumSet.of(SolutionType.AMS)))
				events.identificationDidFail(SolutionType.AMS, "recorder initialization failed", -1);
		}
	}

	/**
	 * Method implementation from the SearchController.Listener interface used to pass along search
	 * errors to the controller event listeners.
	 * @param errorMessage Error message
	 * @param error error number
	 * @param solutionType solution type, type InApp, AMS or CDS
     */
	@Override
	public void onSearchError(String errorMessage, Integer error, SolutionType solutionType)
	{
		if(events != null)
			events.identificationDidFail(solutionType, errorMessage, error);
	}

	/**
	 * Method implementation from the SearchController.Listener interface used to pass along search
	 * results to the controller event listeners.
	 * @param result an ArrayList of match results.
	 * @param searchDuration duration of the search.
	 * @param solutionType solution type, type InApp, AMS or CDS.
     */
	@Override
	public void onSearchResult(ArrayList<IdentifyResult> result, long searchDuration, SolutionType solutionType)
	{
		if(events != null)
			events.identifiedResult(solutionType, result, searchDuration);
	}

	private InputStream readLicenseFromFile(String filePath) throws LicenseException
	{
		try {
			return new FileInputStream(filePath);
		} catch (IOException ex) {
			// Any IOException becomes LicenseException, and the original exception is not kept as
			// the cause.
			throw new LicenseException("license file not found");
		}
	}
}
