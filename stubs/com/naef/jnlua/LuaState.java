// Stand-in for the Lua binding of the Corona engine (not served by a registry in this form).
// Not a Lua VM: a value stack whose tables are maps, plus the host side an example needs, which
// calls a function with arguments on a stack of its own and listens for runtime events.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuaState {
    private ArrayList<Object> stack = new ArrayList<Object>();
    private final Map<Object, List<JavaFunction>> runtimeListeners = new HashMap<Object, List<JavaFunction>>();

    public Object toJavaObject(int index) {
        int i = index > 0 ? index - 1 : stack.size() + index;
        return i >= 0 && i < stack.size() ? stack.get(i) : null;
    }

    public String toString(int index) {
        Object value = toJavaObject(index);
        return value instanceof String || value instanceof Number ? value.toString() : null;
    }

    public String checkString(int index) {
        String value = toString(index);
        if (value == null)
            throw new LuaRuntimeException("bad argument #" + index + " (string expected)");
        return value;
    }

    public void pushInteger(int value) { stack.add(value); }

    public void pushString(String value) { stack.add(value); }

    public void newTable() { stack.add(new HashMap<String, Object>()); }

    public void pop(int count) { stack.subList(stack.size() - count, stack.size()).clear(); }

    @SuppressWarnings("unchecked")
    public void setField(int index, String key) {
        Map<String, Object> table = (Map<String, Object>) toJavaObject(index);
        table.put(key, stack.remove(stack.size() - 1));
    }

    /** Leaves a new table with the functions under their names on the stack. */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        // moduleName is ignored in this stub; JNLua also stores the new module table under that
        // name (in package.loaded) as well as leaving it on the stack.
        newTable();
        for (NamedJavaFunction function : functions) {
            stack.add(function);
            setField(-2, function.getName());
        }
    }

    /** Host side: calls the function with the arguments and returns its results. */
    public List<Object> call(JavaFunction function, Object... arguments) {
        ArrayList<Object> caller = stack;
        stack = new ArrayList<Object>(Arrays.asList(arguments));
        try {
            int results = function.invoke(this);
            return new ArrayList<Object>(stack.subList(stack.size() - results, stack.size()));
        } finally {
            stack = caller;
        }
    }

    /** Host side: Runtime:addEventListener(name, listener). */
    public void addRuntimeEventListener(String name, JavaFunction listener) {
        getRuntimeEventListeners(name).add(listener);
    }

    public List<JavaFunction> getRuntimeEventListeners(Object name) {
        return runtimeListeners.computeIfAbsent(name, key -> new ArrayList<JavaFunction>());
    }
}
