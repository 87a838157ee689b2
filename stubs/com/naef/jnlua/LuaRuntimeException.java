// Stand-in for the Lua binding of the Corona engine (not served by a registry in this form):
// a Lua error raised from Java, e.g. by checkString.
package com.naef.jnlua;

public class LuaRuntimeException extends RuntimeException {
    public LuaRuntimeException(String message) { super(message); }
}
