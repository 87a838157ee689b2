// Stand-in for the Corona engine (not served by a registry): runs tasks on the engine's thread,
// which here is the main looper.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

public class CoronaRuntimeTaskDispatcher {
    private final CoronaRuntime runtime;
    private final Handler handler = new Handler(Looper.getMainLooper());

    CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) { this.runtime = runtime; }

    public boolean isRuntimeAvailable() { return runtime.running; }

    public void send(final CoronaRuntimeTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (runtime.running)
                    task.executeUsing(runtime);
            }
        });
    }
}
