// Stand-in for the Lua binding of the Corona engine (not served by a registry in this form):
// a Java function callable from Lua; it returns the number of values it left on the stack.
package com.naef.jnlua;

public interface JavaFunction {
    int invoke(LuaState luaState);
}
