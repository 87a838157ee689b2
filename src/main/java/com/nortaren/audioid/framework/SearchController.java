/*
 * Keeps one search worker per solution type and turns pushed audio into queries for them. Each
 * push is appended to a growing buffer. Once queryDuration ms at sampleRate are there, the newest
 * query's worth is cut off and searched by each worker in turn, on the pushing thread. Results
 * under confidenceThreshold are dropped and the rest reach the listener per type. A worker's
 * AudioidException becomes onSearchError. The worker map and the collected buffer are shared state
 * held under the object's monitor. Fingerprints can only be added once an InApp worker exists, and
 * a query only finds something through the workers added by then.
 */
package com.nortaren.audioid.framework;

import android.os.Bundle;

import com.nortaren.audioid.framework.IdentificationController.SolutionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Keeps the search workers per solution type, collects the pushed samples into queries and
 * searches each query with every worker.
 */
class SearchController
{
	/**
	 * Receives the results and errors of the searches, per solution type.
	 */
	interface Listener
	{
		void onSearchResult(ArrayList<IdentifyResult> result, long searchDuration, SolutionType solutionType);

		void onSearchError(String errorMessage, Integer error, SolutionType solutionType);
	}

	/**
	 * Handed, together with MAX_MATCHES and maxThreads, to each InApp worker when it is created.
	 */
	private static final int MAX_FINGERPRINTS = 1000;
	private static final short MAX_MATCHES = 10;

	private final EnumMap<SolutionType, SearchWorker> workers = new EnumMap<SolutionType, SearchWorker>(SolutionType.class);
	private Listener listener;
	/**
	 * Milliseconds of audio per query: with the defaults, 2000 ms at 44100 Hz gives 88200 samples.
	 */
	private int queryDuration = 2000;
	private int sampleRate = SampleRecorder.SAMPLE_RATE;
	private int confidenceThreshold = 50;
	private boolean useOverlap = false;
	/**
	 * Only read when an InApp worker is created, so a later change leaves an existing worker as it
	 * was.
	 */
	private short maxThreads = 1;
	/**
	 * Samples pushed since the last query; with overlap on, the last query itself.
	 */
	private short[] collected = new short[0];

	void setListener(Listener l) { listener = l; }

	int getQueryDuration() { return queryDuration; }
	void setQueryDuration(int value) { queryDuration = value; }

	int getSampleRate() { return sampleRate; }
	void setSampleRate(int value) { sampleRate = value; }

	int getConfidenceThreshold() { return confidenceThreshold; }
	void setConfidenceThreshold(int value) { confidenceThreshold = value; }

	boolean useOverlap() { return useOverlap; }
	void setUseOverlap(boolean value) { useOverlap = value; }

	short getMaxThreads() { return maxThreads; }
	void setMaxThreads(short value) { maxThreads = value; }

	/**
	 * Adds a worker for each type that has none: InApp searches the local reference database, AMS
	 * and CDS the server that the params name.
	 */
	synchronized void addSearcherForSolutionType(EnumSet<SolutionType> types, Bundle params) throws AudioidException
	{
		for(SolutionType type : types)
		{
			// A type that already has a worker keeps it, with its reference database, and the
			// params given for that type are not read.
			if(workers.containsKey(type))
				continue;

			switch (type)
			{
				case InApp:
					// Bundle.getBoolean gives false for a missing key, so an empty Bundle means
					// benchmark mode off.
					workers.put(type, new LocalSearchWorker(type, MAX_FINGERPRINTS, maxThreads, MAX_MATCHES,
							params.getBoolean(IdentificationController.BENCHMARKMODE_PARAM)));
					break;
				case AMS:
					workers.put(type, newRemoteWorker(type, params, IdentificationController.AMS_HOST_PARAM,
							IdentificationController.AMS_PORT_PARAM, IdentificationController.AMS_PATH_PARAM));
					break;
				case CDS:
					workers.put(type, newRemoteWorker(type, params, IdentificationController.CDS_HOST_PARAM,
							IdentificationController.CDS_PORT_PARAM, IdentificationController.CDS_PATH_PARAM));
					break;
			}
		}
	}

	private static RemoteSearchWorker newRemoteWorker(SolutionType type, Bundle params, String hostParam, String portParam,
			String pathParam)
	{
		// A missing timeout falls back to DEFAULT_TIMEOUT_MS; Bundle gives null for a missing host
		// or path and 0 for a missing port.
		return new RemoteSearchWorker(type, params.getString(hostParam), (short) params.getInt(portParam), params.getString(pathParam),
				params.getInt(IdentificationController.TIMEOUT_PARAM, IdentificationController.DEFAULT_TIMEOUT_MS),
				params.getBoolean(IdentificationController.BENCHMARKMODE_PARAM));
	}

	synchronized void removeSearcherForSolutionType(EnumSet<SolutionType> types)
	{
		for(SolutionType type : types)
		{
			// remove gives null for a type without a worker, so removing an absent type does
			// nothing.
			SearchWorker worker = workers.remove(type);
			if(worker != null)
				worker.destroy();
		}
	}

	/**
	 * True only if every requested type has a worker; an empty set gives true.
	 */
	synchronized boolean hasSearcherOfType(EnumSet<SolutionType> types) { return workers.keySet().containsAll(types); }

	synchronized boolean hasSearcher() { return !workers.isEmpty(); }

	private LocalSearchWorker getLocalWorker() throws AudioidException
	{
		SearchWorker worker = workers.get(SolutionType.InApp);
		if(worker == null)
			throw new AudioidException("no InApp searcher added");
		// The cast holds because the InApp case is the only one that puts a worker under InApp,
		// and it puts a LocalSearchWorker.
		return (LocalSearchWorker) worker;
	}

	synchronized void addFingerprintToRefDb(String path) throws AudioidException { getLocalWorker().addFingerprint(path, null); }

	synchronized void addFingerprintToRefDb(String path, String fpHexId) throws AudioidException
	{
		getLocalWorker().addFingerprint(path, fpHexId);
	}

	synchronized void removeFingerprintFromRefDb(String fpHexId) throws AudioidException
	{
		getLocalWorker().removeFingerprint(fpHexId);
	}

	synchronized long getRefDbCount()
	{
		SearchWorker worker = workers.get(SolutionType.InApp);
		// Reports 0 without an InApp worker instead of throwing, unlike the fingerprint methods.
		return worker == null ? 0 : ((LocalSearchWorker) worker).getRefDbCount();
	}

	/**
	 * Drops the collected audio.
	 */
	synchronized void reset() { collected = new short[0]; }

	synchronized void destroy()
	{
		removeSearcherForSolutionType(EnumSet.allOf(SolutionType.class));
		reset();
	}

	/**
	 * Collects the samples; once a query's worth of audio is there, its newest queryDuration ms are
	 * searched by every worker.
	 */
	synchronized void pushSamples(short[] samples)
	{
		short[] joined = Arrays.copyOf(collected, collected.length + samples.length);
		System.arraycopy(samples, 0, joined, collected.length, samples.length);
		collected = joined;

		// Multiplied as long so that long durations cannot overflow int before the division; 2000
		// * 44100 / 1000 = 88200.
		int queryLength = (int) ((long) queryDuration * sampleRate / 1000);
		if(collected.length < queryLength)
			return;

		// Only the newest queryLength samples are searched and any older excess is dropped. For
		// example, 132300 samples collected give a query of samples 44100 to 132300.
		short[] query = Arrays.copyOfRange(collected, collected.length - queryLength, collected.length);
		// With overlap the query's audio stays, so the next query shares it; without, the next
		// query waits for a query's worth of new audio.
		collected = useOverlap ? query : new short[0];

		// EnumMap iterates in SolutionType declaration order, so per query the listener hears from
		// the types in that order.
		for(Map.Entry<SolutionType, SearchWorker> entry : workers.entrySet())
			search(entry.getKey(), entry.getValue(), query);
	}

	private void search(SolutionType type, SearchWorker worker, short[] query)
	{
		// The measured duration covers the worker's search and the filtering.
		long start = System.currentTimeMillis();
		try {
			ArrayList<IdentifyResult> results = new ArrayList<IdentifyResult>();
			// The threshold is inclusive: confidence 60 passes at threshold 60 and fails at 61.
			for(IdentifyResult result : worker.search(query))
				if(result.getConfidence() >= confidenceThreshold)
					results.add(result);

			// A query with no result at or above the threshold reports nothing at all.
			if(!results.isEmpty())
				listener.onSearchResult(results, System.currentTimeMillis() - start, type);
		} catch (AudioidException e) {
			// The error code is -1 for every failure reported here.
			listener.onSearchError(e.getMessage(), -1, type);
		}
	}
}
