// Stand-in for the Corona engine (not served by a registry): the runtime listener interface.
package com.ansca.corona;

public interface CoronaRuntimeListener {
    void onLoaded(CoronaRuntime runtime);
    void onStarted(CoronaRuntime runtime);
    void onSuspended(CoronaRuntime runtime);
    void onResumed(CoronaRuntime runtime);
    void onExiting(CoronaRuntime runtime);
}
