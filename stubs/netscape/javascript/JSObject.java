/*
 * Stand-in for the browser's JavaScript bridge (the browser is not available here; JDK 17's
 * jdk.jsobject module has no getWindow(Applet)). One window per applet: getElementById gives one
 * element object per id, members hold values, and call prints the JavaScript call.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSObject {

    private static final Map<Applet, JSObject> WINDOWS = new WeakHashMap<Applet, JSObject>();

    private static final Pattern GET_ELEMENT_BY_ID = Pattern.compile("document\\.getElementById\\('(.*)'\\)");

    private final Map<String, Object> members = new HashMap<String, Object>();

    private final Map<String, JSObject> elements = new HashMap<String, JSObject>();

    public static synchronized JSObject getWindow(Applet applet) {
        return WINDOWS.computeIfAbsent(applet, a -> new JSObject());
    }

    public synchronized Object eval(String script) {
        Matcher matcher = GET_ELEMENT_BY_ID.matcher(script);
        if (!matcher.matches()) {
            // Any other script throws here, where a browser would run it.
            throw new IllegalArgumentException("Script not supported by the stand-in: " + script);
        }
        return elements.computeIfAbsent(matcher.group(1), id -> new JSObject());
    }

    public synchronized Object getMember(String name) {
        return members.get(name);
    }

    public synchronized void setMember(String name, Object value) {
        members.put(name, value);
    }

    public Object call(String methodName, Object[] args) {
        System.out.println("JavaScript: " + methodName + (args == null ? "()" : Arrays.toString(args)));
        return null;
    }
}
