// Stand-in for the Corona engine (not served by a registry): a task run on the engine's thread.
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
