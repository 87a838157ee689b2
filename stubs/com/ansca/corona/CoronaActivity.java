// Stand-in for the Corona engine (not served by a registry): the host activity holds the runtime
// and its task dispatcher and calls the runtime listeners at the matching lifecycle points.
// At exit the listeners are dropped with the runtime.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.function.Consumer;

public class CoronaActivity extends Activity {
    private final CoronaRuntime runtime = new CoronaRuntime();
    private final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(runtime);

    public CoronaRuntime getRuntime() { return runtime; }

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() { return dispatcher; }

    private void notifyListeners(Consumer<CoronaRuntimeListener> call) {
        new ArrayList<CoronaRuntimeListener>(CoronaEnvironment.listeners).forEach(call);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.activity = this;
        notifyListeners(listener -> listener.onLoaded(runtime));
    }

    @Override
    protected void onStart() {
        super.onStart();
        notifyListeners(listener -> listener.onStarted(runtime));
    }

    @Override
    protected void onPause() {
        super.onPause();
        notifyListeners(listener -> listener.onSuspended(runtime));
    }

    @Override
    protected void onResume() {
        super.onResume();
        notifyListeners(listener -> listener.onResumed(runtime));
    }

    @Override
    protected void onDestroy() {
        notifyListeners(listener -> listener.onExiting(runtime));
        CoronaEnvironment.listeners.clear();
        CoronaEnvironment.activity = null;
        runtime.running = false;
        super.onDestroy();
    }
}
