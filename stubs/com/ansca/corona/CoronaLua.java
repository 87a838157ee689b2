// Stand-in for the Corona engine (not served by a registry): events and references on a LuaState.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.ArrayList;
import java.util.Map;

public final class CoronaLua {
    private CoronaLua() {}

    /** The stand-in's Lua state holds no registry, so there is no reference to release. */
    public static void deleteRef(LuaState L, int ref) {}

    public static void newEvent(LuaState L, String eventName) {
        L.newTable();
        L.pushString(eventName);
        L.setField(-2, "name");
    }

    /** Pops the event at the top of the stack and calls the runtime listeners of its name. */
    public static void dispatchRuntimeEvent(LuaState L, int listenerRef) {
        Map<?, ?> event = (Map<?, ?>) L.toJavaObject(-1);
        L.pop(1);
        for (JavaFunction listener : new ArrayList<JavaFunction>(L.getRuntimeEventListeners(event.get("name"))))
            L.call(listener, event);
    }
}
