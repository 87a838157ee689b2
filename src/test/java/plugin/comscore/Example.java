/*
 * Runs the plugin from end to end as a Corona app would. It reads the WAV file named by the wav
 * property and plays it into the shadowed microphone from offset ms on. It then loads the plugin
 * through LuaLoader inside NortarenActivity and prints each syncEvent timestamp. setLicence,
 * setFingerprint, sync, viewEvent and stop are called in that order, and the log of view events is
 * printed before teardown.
 */
package plugin.comscore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.nortaren.audioid.framework.IdentificationControllerImpl;
import com.nortaren.audioid.framework.TestAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * The start: does the Corona host's part. The microphone plays the WAV file (16-bit mono,
 * 44100 Hz) from the offset on, and a Lua app's calls drive the plugin.
 * mvn -q test -Dtest=Example -Dwav=FILE -Doffset=MS
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        String wav = System.getProperty("wav");
        int offset = Integer.parseInt(System.getProperty("offset", "0"));
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(Paths.get(wav))).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF chunks start after the 12-byte RIFF header. Each chunk has a 4-byte id, a 4-byte
        // size and its body, so the loop skips whole chunks until it reaches "data".
        int at = 12;
        while (!new String(data.array(), at, 4).equals("data"))
            at += 8 + data.getInt(at + 4);
        // The data size is in bytes, and two bytes make one 16-bit sample.
        short[] samples = new short[data.getInt(at + 4) / 2];
        ((ByteBuffer) data.position(at + 8)).asShortBuffer().get(samples);
        // Milliseconds become a sample offset, computed as long against overflow: 1500 ms gives
        // 66150 samples.
        TestAudio.play(samples, (int) ((long) offset * TestAudio.RATE / 1000));

        ActivityController<NortarenActivity> activity = Robolectric.buildActivity(NortarenActivity.class).setup();
        LuaState L = activity.get().getRuntime().getLuaState();
        Map<?, ?> plugin = (Map<?, ?>) L.call(new LuaLoader(), "plugin.comscore").get(0);
        L.addRuntimeEventListener("syncEvent", luaState -> {
            System.out.println("syncEvent timestamp=" + ((Map<?, ?>) luaState.toJavaObject(1)).get("timestamp"));
            return 0;
        });

        // The license path comes from a string resource.
        L.call((JavaFunction) plugin.get("setLicence"), activity.get().getString(R.string.license_file));
        L.call((JavaFunction) plugin.get("setFingerprint"), wav);
        L.call((JavaFunction) plugin.get("sync"));
        // Idles the main looper for 3 s, sleeping 10 ms between passes, so events posted there are
        // delivered while recording runs.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        L.call((JavaFunction) plugin.get("viewEvent"), "home");
        L.call((JavaFunction) plugin.get("stop"));
        activity.pause().stop().destroy();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("comScore"))
            System.out.println(item.msg);
        // The controller is a singleton, so it is destroyed here and the audio source is cleared.
        IdentificationControllerImpl.getInstance().destroy();
        ShadowAudioRecord.clearSource();
    }
}
