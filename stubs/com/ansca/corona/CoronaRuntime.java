// Stand-in for the Corona engine (not served by a registry): the runtime holds the Lua state.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntime {
    private final LuaState luaState = new LuaState();
    boolean running = true;

    public LuaState getLuaState() { return luaState; }
}
