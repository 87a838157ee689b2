/*
 * Tests the plugin's Lua functions as a Corona app would use them. setUp builds NortarenActivity,
 * loads the module through LuaLoader in its Lua state and collects the timestamp of each
 * syncEvent. Tests call functions by name and check the controller singleton, the messages under
 * the activity's log tag and the log of view events. tearDown destroys the activity unless the
 * test already did, then destroys the controller and clears the audio source.
 */
package plugin.comscore;

import static com.nortaren.audioid.framework.TestAudio.RATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;
import com.nortaren.audioid.framework.IdentificationControllerImpl;
import com.nortaren.audioid.framework.TestAudio;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The plugin's Lua functions, required the way a Corona app does it in the running NortarenActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final IdentificationControllerImpl controller = IdentificationControllerImpl.getInstance();
    private final List<Object> syncTimestamps = new ArrayList<Object>();
    private ActivityController<NortarenActivity> activity;
    private LuaState L;
    private Map<?, ?> plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(NortarenActivity.class).setup();
        L = activity.get().getRuntime().getLuaState();
        plugin = (Map<?, ?>) L.call(new LuaLoader(), "plugin.comscore").get(0);
        L.addRuntimeEventListener("syncEvent", luaState -> {
            syncTimestamps.add(((Map<?, ?>) luaState.toJavaObject(1)).get("timestamp"));
            return 0;
        });
    }

    @After
    public void tearDown() {
        // One test destroys the activity itself, so it is only destroyed here if it still runs.
        if (!activity.get().isDestroyed())
            activity.pause().stop().destroy();
        controller.destroy();
        ShadowAudioRecord.clearSource();
    }

    /**
     * Looks the function up by name in the module's table and calls it with the arguments.
     */
    private List<Object> call(String function, Object... arguments) {
        return L.call((JavaFunction) plugin.get(function), arguments);
    }

    /**
     * Joins every message logged under the activity's tag, one per line.
     */
    private String nortarenLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Nortaren"))
            log.append(item.msg).append('\n');
        return log.toString();
    }

    @Test
    public void requireGivesTheFunctionsAndExitRunsOnExiting() {
        // The module exposes exactly these six functions, and init returns nothing.
        assertEquals(new HashSet<String>(Arrays.asList("viewEvent", "init", "sync", "stop", "setFingerprint", "setLicence")),
                plugin.keySet());
        assertTrue(call("init", "ignored", 1).isEmpty());

        activity.pause().stop().destroy();
        // Once the activity is destroyed, the environment no longer holds a current activity.
        assertNull(CoronaEnvironment.getCoronaActivity());
    }

    @Test
    public void viewEventSendsTheNameWithTheFixedLabels() {
        call("viewEvent", "home");
        // A non-string name raises a Lua error and logs no view, so exactly one view is logged.
        assertThrows(LuaRuntimeException.class, () -> call("viewEvent", new HashMap<String, Object>()));

        List<ShadowLog.LogItem> views = ShadowLog.getLogsForTag("comScore");
        assertEquals(1, views.size());
        // The logged view carries the name beside labels that do not depend on the call.
        assertTrue(views.get(0).msg, views.get(0).msg.contains("c2=YOUR_COMSCORE_C2_ID, name=home, ns_ap_an=Example Quiz App"));
    }

    @Test
    public void setLicenceIsRefusedAndLogged() throws Exception {
        // An empty license file is refused, and the exception's message is logged, not thrown.
        call("setLicence", folder.newFile("license.lic").getPath());

        assertTrue(nortarenLog().contains("setLicence failed: license refused"));
    }

    @Test
    public void setFingerprintGrowsTheReferenceDatabase() throws Exception {
        // Each call adds one reference; the InApp searcher is created only by the first call.
        call("setFingerprint", TestAudio.writeWav(folder.newFile("a.wav"), TestAudio.noise(1, RATE)).getPath());
        call("setFingerprint", TestAudio.writeWav(folder.newFile("b.wav"), TestAudio.noise(2, RATE)).getPath());

        assertEquals(2, controller.getRefDbCount());
    }

    @Test
    public void syncSendsSyncEventsAtThePositionInTheReference() throws Exception {
        short[] reference = TestAudio.noise(1, 4 * RATE);
        call("setFingerprint", TestAudio.writeWav(folder.newFile("reference.wav"), reference).getPath());
        // Plays the reference from one second in, so the match is expected at 1000 ms.
        TestAudio.play(reference, RATE);

        call("sync");
        long end = System.currentTimeMillis() + 10000;
        // Idles the main looper until the first syncEvent arrives or 10 s pass.
        while (syncTimestamps.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        call("stop");

        assertEquals(1000, syncTimestamps.get(0));
    }

    @Test
    public void syncWithoutFingerprintIsLogged() {
        // Without a fingerprint there is no searcher, so starting fails, the failure is logged and
        // nothing records.
        call("sync");

        assertFalse(controller.isRecording());
        assertTrue(nortarenLog().contains("startIdentification failed: no searcher added"));
    }

    @Test
    public void stopStopsRecording() throws Exception {
        // A one-second reference is enough to give the controller a searcher, so sync starts
        // recording.
        call("setFingerprint", TestAudio.writeWav(folder.newFile("reference.wav"), TestAudio.noise(1, RATE)).getPath());
        call("sync");
        assertTrue(controller.isRecording());

        call("stop");
        assertFalse(controller.isRecording());
    }
}
