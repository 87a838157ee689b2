/*
 * Exposes a Lua library to Corona apps that sends comScore view events and drives an
 * identification service implemented by the hosting activity. Loading the module registers six
 * functions under the requested name, and each wrapper forwards to a method here or calls the
 * activity directly. sync restarts identification with a callback that hands each reported
 * timestamp to the Corona runtime thread as a "syncEvent" runtime event, and stop halts it.
 * Functions that reach the activity cast it to INortaren, and each does nothing when no Corona
 * activity exists.
 */
package plugin.comscore;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.comscore.analytics.comScore;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;

/**
 * This corresponds to the following Lua code:
 * <pre>
 *    local plugin = require "plugin.comscore"
 * </pre>
 */
@SuppressWarnings({"WeakerAccess", "SameReturnValue", "unused"})
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

    // Lua registry reference released on exit; -1 means no reference is held.
    private int fListener;

    /**
     * Creates a new Lua interface to this plugin.
     */
    public LuaLoader() {
        fListener = -1;

        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);

    }

    // Runs on require: builds the wrapper functions and registers them in a table named by
    // argument 1, the module name.
    @Override
    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new ViewEventWrapper(),
                new InitWrapper(),
                new SyncWrapper(),
                new StopWrapper(),
                new SetFingerprintWrapper(),
                new SetLicenceWrapper()
        };
        String libName = L.toString(1);
        L.register(libName, luaFunctions);

        // Returns one value, the library table that register leaves on the stack, which becomes
        // the result of require.
        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        LuaState L = runtime.getLuaState();

        // Frees the registry slot before the Lua state goes away; resetting to -1 marks that
        // nothing is held any more.
        CoronaLua.deleteRef(L, fListener);

        fListener = -1;
    }


    /**
     * Sends a comScore view event for the view name given as the first Lua argument.
     * <pre>
     * viewEvent( "viewName" )
     * </pre>
     */
    public int viewEvent(LuaState L) {
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity != null) {
            // checkString raises a Lua error if argument 1 is not a string, so no event is sent;
            // viewEvent("home") gives a map with name=home plus the fixed labels below.
            String viewName = L.checkString(1);
            HashMap<String, String> labelDict = new HashMap<String, String>();
            labelDict.put("name", viewName);
            labelDict.put("c2", "YOUR_COMSCORE_C2_ID");
            // Site specific labels
            labelDict.put("ns_site", "mainsite");
            labelDict.put("ns_vsite", "example-app-quiz");
            labelDict.put("ns_ap_an", "Example Quiz App");
            labelDict.put("srg_appv", "5.8");
            labelDict.put("srg_unit", "EXAMPLE");
            labelDict.put("srg_env", "prod");
            labelDict.put("srg_tag_ver", "example_17.08.2016");
            labelDict.put("srg_ap_push", "0");

            // All labels go out as one view measurement; with no activity nothing is sent and the
            // function still returns no Lua values.
            comScore.view(labelDict);
        }
        return 0;
    }


    public int sync(final LuaState L) {
        Log.e("Nortaren", "calling sync");

        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity != null) {

            // The running activity must implement INortaren; otherwise this cast throws
            // ClassCastException back into Lua.
            INortaren nortaren = (INortaren)activity;
            // Stops any current run, registers the callback, then starts again, so the new
            // callback is in place before startIdentification is called.
            nortaren.stopIdentification();
            nortaren.registerCallback(new INortarenCallback() {
                @Override
                public void call(final int timestamp) {
                    // Tests the LuaState captured from the sync call; the event itself is built on
                    // the runtime's own state inside the task.
                    if (L!=null) {
                        Log.e("Nortaren", "sync found|" + timestamp);
                        try {
                            CoronaRuntimeTaskDispatcher dispatcher = activity.getRuntimeTaskDispatcher();
                            // Lua may only be touched on the Corona runtime thread, so the event
                            // is queued through the dispatcher; if the runtime is not available
                            // the timestamp is dropped.
                            if (dispatcher.isRuntimeAvailable()) {
                                dispatcher.send(new CoronaRuntimeTask() {
                                    @Override
                                    public void executeUsing(CoronaRuntime runtime) {

                                        // Uses the LuaState passed to the task on the runtime
                                        // thread, shadowing the one captured from sync.
                                        LuaState L = runtime.getLuaState();
                                        Log.e("Nortaren", "in dispatcher task: " + L);
                                        if ( L != null) {
                                            // Builds the event table {name="syncEvent",
                                            // timestamp=t}; a report of 42 gives timestamp=42 to
                                            // the Lua listener.
                                            CoronaLua.newEvent(L, "syncEvent");
                                            L.pushInteger(timestamp);
                                            L.setField(-2, "timestamp");
                                            Log.e("Nortaren", "before dispatchRuntimeEvent");
                                            // Dispatches the table at the top of the stack to
                                            // listeners added with
                                            // Runtime:addEventListener("syncEvent", ...).
                                            CoronaLua.dispatchRuntimeEvent(L, 0 );
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Failures while queuing are only printed, so they do not propagate
                            // back into the identification service that called call.
                            e.printStackTrace();
                        }
                    }
                }
            });
            nortaren.startIdentification();
        }
        return 0;
    }


    // Halts identification without registering or clearing any callback; returns no Lua values.
    public int stop(LuaState L)
    {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity != null) {

            // Assumes the activity implements INortaren, like sync.
            INortaren nortaren = (INortaren)activity;
            nortaren.stopIdentification();
        }

        return 0;
    }

    // Registered as init; it accepts any arguments and returns nothing to Lua.
    private class InitWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState luaState) {
            return 0;
        }
    }


    // Lua name stop, forwarding to stop().
    private class StopWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "stop";
        }

        @Override
        public int invoke(LuaState luaState) {
            return stop(luaState);
        }
    }


    // Lua name sync, forwarding to sync() with the caller's LuaState.
    private class SyncWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "sync";
        }

        @Override
        public int invoke(LuaState luaState) {
            return sync(luaState);
        }
    }

    // Lua name viewEvent, forwarding to viewEvent().
    private class ViewEventWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "viewEvent";
        }

        @Override
        public int invoke(LuaState luaState) {
            return viewEvent(luaState);
        }
    }

    // Lua setLicence(path): passes the path to the activity's setLicence and returns no values.
    private class SetLicenceWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "setLicence";
        }

        @Override
        public int invoke(LuaState luaState) {
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity != null) {

                // The activity must implement INortaren or the cast throws.
                INortaren nortaren = (INortaren) activity;

                // Raises a Lua error if argument 1 is not a string; otherwise the path is handed
                // on unchanged.
                String path = luaState.checkString(1);
                if (path != null) {
                    Log.e("Nortaren", "calling setLiecnce  at path:" + path);
                    nortaren.setLicence(path);
                }
            }
            return 0;
        }
    }

    // Lua setFingerprint(path): same shape as setLicence, but the path goes to setFingerprint.
    private class SetFingerprintWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "setFingerprint";
        }

        @Override
        public int invoke(LuaState luaState) {
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity != null) {

                // The activity must implement INortaren or the cast throws.
                INortaren nortaren = (INortaren) activity;

                // Raises a Lua error if argument 1 is not a string, so nothing reaches the
                // activity.
                String path = luaState.checkString(1);
                if (path != null) {
                    Log.e("Nortaren", "calling setingerprint  at path:" + path);
                    nortaren.setFingerprint(path);
                }
            }
            return 0;
        }
    }
}
