// Stand-in for the Lua binding of the Corona engine (not served by a registry in this form):
// a Java function registered in a Lua table under its name.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
