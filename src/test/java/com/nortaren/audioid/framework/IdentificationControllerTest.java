/*
 * Robolectric tests of the controller singleton against a reference of 4 s of seed-1 noise written
 * as a WAV file. Tests either push slices of it directly or play it into the shadowed microphone.
 * Each result is recorded as the string "type id confidence timestamp". Because the controller is
 * one shared instance, tearDown destroys it, drops the listener and clears the audio source, so
 * every test starts with no workers, references or audio.
 */
package com.nortaren.audioid.framework;

import static com.nortaren.audioid.framework.TestAudio.RATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.nortaren.audioid.framework.IdentificationController.SolutionType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IdentificationControllerTest
{
	private static final EnumSet<SolutionType> IN_APP = EnumSet.of(SolutionType.InApp);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The same instance in every test, so any state a test leaves stays unless tearDown clears it.
	 */
	private final IdentificationControllerImpl controller = IdentificationControllerImpl.getInstance();
	private final Events events = new Events();
	private short[] reference;
	private File referenceFile;

	/**
	 * Records callbacks as strings in synchronized lists, and counts down latches so recording
	 * tests can wait for events that may come from the recorder's thread.
	 */
	static class Events extends IdentificationController.ControllerEvents
	{
		final List<String> results = Collections.synchronizedList(new ArrayList<String>());
		final List<String> failures = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch identified = new CountDownLatch(1);
		final CountDownLatch levelChanged = new CountDownLatch(1);
		final CountDownLatch bufferFull = new CountDownLatch(1);

		@Override
		protected void identifiedResult(SolutionType solution, ArrayList<IdentifyResult> result, long searchDuration)
		{
			for(IdentifyResult match : result)
				results.add(solution + " " + match.getId() + " " + match.getConfidence() + " " + match.getTimestamp());
			identified.countDown();
		}

		@Override
		protected void identificationDidFail(SolutionType solution, String errorMessage, Integer errorCode)
		{
			failures.add(solution + " " + errorMessage);
		}

		@Override
		protected void audioLevelDidChange(double level) { levelChanged.countDown(); }

		@Override
		protected void audioBufferFull(short[] data) { bufferFull.countDown(); }
	}

	@Before
	public void setUp() throws Exception
	{
		// 4 * 44100 = 176400 samples, enough for slices up to 4000 ms.
		reference = TestAudio.noise(1, 4 * RATE);
		referenceFile = TestAudio.writeWav(folder.newFile("reference.wav"), reference);
		controller.setListener(events);
	}

	@After
	public void tearDown()
	{
		controller.destroy();
		controller.setListener(null);
		ShadowAudioRecord.clearSource();
	}

	private short[] slice(int fromMs, int toMs)
	{
		// Milliseconds become sample indexes: slice(1000, 3000) is samples 44100 to 132300,
		// exactly one default 2 s query.
		return Arrays.copyOfRange(reference, fromMs * RATE / 1000, toMs * RATE / 1000);
	}

	private Bundle serverParams(String prefix, int port)
	{
		Bundle params = new Bundle();
		// Keys are formed from the prefix, so "AMS" gives AMS_HOST_PARAM, AMS_PORT_PARAM and
		// AMS_PATH_PARAM; the host is the loopback address.
		params.putString(prefix + "_HOST_PARAM", "127.0.0.1");
		params.putInt(prefix + "_PORT_PARAM", port);
		params.putString(prefix + "_PATH_PARAM", "/search");
		return params;
	}

	@Test
	public void licenseIsRefused() throws Exception
	{
		File license = folder.newFile("license.lic");
		// A license whose content is not valid must be refused, and so must a path to a file that
		// does not exist.
		Files.write(license.toPath(), "KEY".getBytes());
		List<LicenseComponent.Info> products = Arrays.asList(new LicenseComponent.Info(LicenseComponent.getExtractorId(), "CODE"));

		assertThrows(LicenseException.class, () -> controller.registerLicense(RuntimeEnvironment.getApplication(),
				license.getPath(), products, "user"));
		assertThrows(LicenseException.class, () -> controller.registerLicense(RuntimeEnvironment.getApplication(),
				new File(folder.getRoot(), "missing.lic").getPath(), products, "user"));
	}

	@Test
	public void inAppSearcherIsAddedAndRemoved() throws Exception
	{
		// Starting without any searcher fails.
		assertThrows(AudioidException.class, controller::startIdentification);

		controller.addSearcherForSolutionType(IN_APP, new Bundle());
		assertTrue(controller.hasSearcherOfType(IN_APP));
		assertFalse(controller.hasSearcherOfType(EnumSet.of(SolutionType.AMS)));

		controller.removeSearcherForSolutionType(IN_APP);
		assertFalse(controller.hasSearcherOfType(IN_APP));
	}

	@Test
	public void referenceDatabaseAddsAndRemovesFingerprints() throws Exception
	{
		// Without an InApp worker there is no reference database to add to.
		assertThrows(AudioidException.class, () -> controller.addFingerprintToRefDb(referenceFile.getPath()));
		controller.addSearcherForSolutionType(IN_APP, new Bundle());

		controller.addFingerprintToRefDb(referenceFile.getPath());
		File other = TestAudio.writeWav(folder.newFile("other.wav"), TestAudio.noise(2, RATE));
		controller.addFingerprintToRefDb(other.getPath(), "other");
		assertEquals(2, controller.getRefDbCount());

		controller.removeFingerprintFromRefDb("other");
		assertEquals(1, controller.getRefDbCount());
		// Removing an id that is already gone fails rather than being ignored.
		assertThrows(AudioidException.class, () -> controller.removeFingerprintFromRefDb("other"));

		File text = folder.newFile("notes.txt");
		Files.write(text.toPath(), "not audio".getBytes());
		// A file that is not WAV audio is rejected and the count stays at 1.
		assertThrows(AudioidException.class, () -> controller.addFingerprintToRefDb(text.getPath()));
		assertEquals(1, controller.getRefDbCount());
	}

	@Test
	public void pushedSliceIsIdentifiedAboveTheThreshold() throws Exception
	{
		controller.addSearcherForSolutionType(IN_APP, new Bundle());
		controller.addFingerprintToRefDb(referenceFile.getPath(), "ref");

		controller.pushSamples(slice(1000, 3000));
		// An exact copy matches with confidence 100 and a timestamp equal to the slice's start,
		// 1000 ms.
		assertEquals(Arrays.asList("InApp ref 100 1000"), events.results);

		// two of every five samples changed: 60 % stand equal
		short[] changed = slice(1500, 3500);
		// XOR with 1 changes only the lowest bit, and only at indexes 1 and 2 of every five.
		for(int i = 0; i < changed.length; i++)
			if(i % 5 == 1 || i % 5 == 2)
				changed[i] ^= 1;
		events.results.clear();
		// 61 is above the confidence of 60, so nothing is reported; 60 itself passes. Each push is
		// a full query, and without overlap the buffer is empty again after it.
		controller.setConfidenceThreshold(61);
		controller.pushSamples(changed);
		assertTrue(events.results.isEmpty());
		controller.setConfidenceThreshold(60);
		controller.pushSamples(changed);
		assertEquals(Arrays.asList("InApp ref 60 1500"), events.results);
	}

	@Test
	public void queriesCollectQueryDurationAndOverlapOnlyWhenSet() throws Exception
	{
		controller.addSearcherForSolutionType(IN_APP, new Bundle());
		controller.addFingerprintToRefDb(referenceFile.getPath(), "ref");

		controller.pushSamples(slice(0, 1000));
		// 1 s is half a query, so nothing is searched yet.
		assertTrue(events.results.isEmpty());
		controller.pushSamples(slice(1000, 2000));
		controller.pushSamples(slice(2000, 3000));
		// The second push completes 0 to 2000 ms, which is found at timestamp 0; the third leaves
		// 1 s waiting.
		assertEquals(Arrays.asList("InApp ref 100 0"), events.results);

		controller.stopIdentification();
		controller.setUseOverlap(true);
		// With overlap the 2 s query stays collected, so the next 1 s push makes 3 s, whose newest
		// 2 s, 2000 to 4000 ms, are searched again.
		controller.pushSamples(slice(1000, 3000));
		controller.pushSamples(slice(3000, 4000));
		assertEquals(Arrays.asList("InApp ref 100 0", "InApp ref 100 1000", "InApp ref 100 2000"), events.results);
	}

	@Test
	public void recordingIdentifiesTheMicrophone() throws Exception
	{
		controller.addSearcherForSolutionType(IN_APP, new Bundle());
		controller.addFingerprintToRefDb(referenceFile.getPath(), "ref");
		// Playback starts at offset RATE, one second into the reference, which is why the first
		// match is at 1000 ms.
		TestAudio.play(reference, RATE);

		controller.startIdentification();
		assertTrue(controller.isRecording());
		// While the microphone feeds the controller, pushing samples by hand is refused.
		assertThrows(AudioidException.class, () -> controller.pushSamples(slice(0, 2000)));
		assertTrue(events.identified.await(10, TimeUnit.SECONDS));
		assertTrue(events.levelChanged.await(1, TimeUnit.SECONDS));
		assertTrue(events.bufferFull.await(1, TimeUnit.SECONDS));
		// A second start while already recording does not throw.
		controller.startIdentification();
		controller.stopIdentification();

		assertFalse(controller.isRecording());
		// getAllStackTraces lists only live threads, so this checks that no recorder thread
		// survives stop.
		for(Thread thread : Thread.getAllStackTraces().keySet())
			assertFalse(thread instanceof SampleRecorder);
		assertEquals("InApp ref 100 1000", events.results.get(0));
	}

	@Test
	public void recorderInitErrorFailsEachAddedType() throws Exception
	{
		// Port 1 is never contacted here; the AMS worker only has to exist.
		controller.addSearcherForSolutionType(EnumSet.of(SolutionType.InApp, SolutionType.AMS), serverParams("AMS", 1));

		// Each added type gets one failure with the same message, in SolutionType order.
		controller.onRecorderInitError(null);

		assertEquals(Arrays.asList("InApp recorder initialization failed", "AMS recorder initialization failed"), events.failures);
	}

	@Test
	public void remoteSearchersAskTheServer() throws Exception
	{
		// The port the server reports is passed on to both remote searchers.
		SearchServer server = new SearchServer(0, "/search", referenceFile.getPath());
		try {
			controller.addSearcherForSolutionType(IN_APP, new Bundle());
			controller.addFingerprintToRefDb(referenceFile.getPath());
			controller.addSearcherForSolutionType(EnumSet.of(SolutionType.AMS), serverParams("AMS", server.getPort()));
			controller.addSearcherForSolutionType(EnumSet.of(SolutionType.CDS), serverParams("CDS", server.getPort()));

			controller.pushSamples(slice(1000, 3000));
			// The InApp line comes third in SolutionType order; the remote types must report the
			// same id, confidence and timestamp.
			String match = events.results.get(2).substring("InApp".length());
			assertEquals(Arrays.asList("AMS" + match, "CDS" + match, "InApp" + match), events.results);
			assertTrue(match.endsWith(" 100 1000"));
		} finally {
			server.stop();
		}

		// With the server stopped, only the two remote types fail, each with a connection error
		// naming the host.
		controller.pushSamples(slice(1000, 3000));
		assertEquals(2, events.failures.size());
		assertTrue(events.failures.get(0), events.failures.get(0).startsWith("AMS cannot connect to 127.0.0.1"));
		assertTrue(events.failures.get(1), events.failures.get(1).startsWith("CDS cannot connect to 127.0.0.1"));
	}
}
