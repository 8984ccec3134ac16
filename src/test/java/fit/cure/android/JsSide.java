/*
 * Plays the JavaScript side of the React Native bridge in Robolectric tests. The constructor takes
 * the application's ReactInstanceManager and its current context, then registers for every emitted
 * event, which it stores in a list that tolerates concurrent writes. call finds the named
 * @ReactMethod by reflection and fills each Promise or Callback parameter with one fresh Answer.
 * It converts the remaining arguments, invokes the method, then idles the main looper so that
 * posted work has run before the caller inspects the Answer. Answer records a promise's single
 * outcome or a callback's latest arguments and prints through its JsSide.
 */
package fit.cure.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plays the JavaScript side against the app's host: calls module methods by their JavaScript names,
 * hands in a promise or callback where a method takes one, and records (and, given a stream, prints)
 * each resolve, reject, callback and event.
 */
public class JsSide implements ReactContext.JSEventListener {

    /** What one call answered: a promise's outcome or a callback's arguments. */
    public static class Answer implements Promise, Callback {
        /**
         * The owning side, used only for printing.
         */
        private final JsSide js;
        /**
         * "Module.method", used in printed lines and in the double-settle error.
         */
        private final String label;
        /**
         * Set by a resolve, any reject or a callback invocation; tests read it to see whether a
         * call has answered yet.
         */
        public boolean settled;
        public boolean resolved;
        public Object value;
        public String code;
        public String message;
        /**
         * Arguments of the latest callback invocation, replaced on each call.
         */
        public Object[] args;

        Answer(JsSide js, String label) {
            this.js = js;
            this.label = label;
        }

        @Override
        public void resolve(Object value) {
            settle(true, value, null, null);
        }

        @Override
        public void reject(String code, String message) {
            settle(false, null, code, message);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            // Only the throwable's message is kept as the message.
            settle(false, null, code, throwable.getMessage());
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            settle(false, null, code, message);
        }

        @Override
        public void reject(Throwable throwable) {
            // No code is given, so code stays null.
            settle(false, null, null, throwable.getMessage());
        }

        @Override
        public void invoke(Object... args) {
            // Unlike settle, this does not check settled, so a callback may fire repeatedly and
            // the last arguments win.
            this.settled = true;
            this.args = args;
            js.print("callback " + label + " " + json(java.util.Arrays.asList(args)));
        }

        private void settle(boolean resolved, Object value, String code, String message) {
            // A promise that resolves or rejects twice throws here, so such a module fails the
            // test instead of being overwritten silently.
            if (settled) {
                throw new IllegalStateException(label + " settled twice");
            }
            this.settled = true;
            this.resolved = resolved;
            this.value = value;
            this.code = code;
            this.message = message;
            // Printed as, for example, "resolve FacebookLink.getInitialURL null" or "reject
            // Module.method CODE message".
            js.print(resolved ? "resolve " + label + " " + json(value)
                    : "reject " + label + " " + code + " " + message);
        }
    }

    /** One event the native side emitted. */
    public static class Event {
        public final int targetTag;
        public final String name;
        public final Object data;

        Event(int targetTag, String name, Object data) {
            this.targetTag = targetTag;
            this.name = name;
            this.data = data;
        }
    }

    public final ReactInstanceManager host;
    public final ReactContext context;
    /**
     * Copy-on-write, so events(name) can iterate while other threads add events without a
     * ConcurrentModificationException.
     */
    public final List<Event> events = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final PrintStream out;

    public JsSide(PrintStream out) {
        this.out = out;
        // The application must implement ReactApplication. Events are heard only from the context
        // the host holds at this moment.
        host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
        context = host.getCurrentReactContext();
        context.addJSEventListener(this);
    }

    /**
     * Records answers and events but prints nothing.
     */
    public JsSide() {
        this(null);
    }

    @Override
    public void onEvent(int targetTag, String eventName, Object data) {
        events.add(new Event(targetTag, eventName, data));
        // A target tag of -1 prints no tag; any other prints as "@tag".
        print("event " + eventName + (targetTag == -1 ? "" : " @" + targetTag) + " " + json(data));
    }

    /** The events of one name, in order. */
    public List<Object> events(String name) {
        // Keeps only the data of matching events, in arrival order.
        List<Object> found = new ArrayList<>();
        for (Event event : events) {
            if (event.name.equals(name)) found.add(event.data);
        }
        return found;
    }

    public NativeModule module(String name) {
        // Linear search by the JavaScript-visible module name; the first match wins.
        for (NativeModule module : host.getNativeModules()) {
            if (module.getName().equals(name)) return module;
        }
        throw new IllegalArgumentException("No module " + name);
    }

    /**
     * Calls the @ReactMethod of that name, whatever its visibility, as the host does; JSON-like
     * values (maps, lists, JSONObject, JSONArray) become readable maps and arrays. Runs what the
     * call posted to the main looper.
     */
    public Answer call(String moduleName, String methodName, Object... args) {
        NativeModule module = module(moduleName);
        Answer answer = new Answer(this, moduleName + "." + methodName);
        // Walks up through superclasses so inherited methods are found. The first annotated method
        // with the name is used, so overloads are not told apart by their arguments.
        for (Class<?> type = module.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) {
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                int given = 0;
                for (int i = 0; i < types.length; i++) {
                    // Every Promise or Callback parameter receives the same Answer, so a method
                    // with success and error callbacks records whichever one fires.
                    if (types[i] == Promise.class || types[i] == Callback.class) {
                        values[i] = answer;
                    } else {
                        // Given arguments fill the other parameters in order. Too few throws
                        // ArrayIndexOutOfBoundsException; extras are ignored.
                        values[i] = convert(args[given++], types[i]);
                    }
                }
                try {
                    // Lets non-public @ReactMethods be called, as the host allows.
                    method.setAccessible(true);
                    method.invoke(module, values);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The module's own exception is unwrapped so callers see it directly; a
                    // checked one is wrapped in a RuntimeException.
                    throw e.getCause() instanceof RuntimeException
                            ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                // Handlers the call posted to the main looper run now, so an answer given from a
                // posted task has settled by the time this returns.
                idle();
                return answer;
            }
        }
        throw new IllegalArgumentException("No method " + moduleName + "." + methodName);
    }

    public static void idle() {
        // Runs the tasks due on the main looper now; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object convert(Object value, Class<?> type) {
        // Numbers are narrowed to the parameter's numeric type; for example 2.7 given to an int
        // becomes 2. A number for any other type passes through readable unchanged.
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == float.class || type == Float.class) return number.floatValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
        }
        return readable(value);
    }

    /** Maps and lists (or their JSON forms) as the host hands them to a module. */
    public static Object readable(Object value) {
        // JSONObject.NULL becomes Java null, as a JavaScript null would be.
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) {
            WritableMap map = new WritableNativeMap();
            JSONObject json = (JSONObject) value;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values are converted recursively, so nested objects and arrays become nested
                // maps and arrays.
                put(map, key, readable(json.opt(key)));
            }
            return map;
        }
        if (value instanceof Map) {
            WritableMap map = new WritableNativeMap();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are cast to String; a map with other key types throws ClassCastException.
                put(map, (String) entry.getKey(), readable(entry.getValue()));
            }
            return map;
        }
        if (value instanceof JSONArray || value instanceof List) {
            List<Object> items = new ArrayList<>();
            if (value instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) items.add(((JSONArray) value).opt(i));
            } else {
                items.addAll((List<?>) value);
            }
            WritableArray array = new WritableNativeArray();
            for (Object item : items) {
                Object readable = readable(item);
                // Every number is pushed as a double, so 3 comes back as 3.0 from getDouble. Any
                // element that is not null, Boolean, Number, String or map is cast to
                // WritableArray.
                if (readable == null) array.pushNull();
                else if (readable instanceof Boolean) array.pushBoolean((Boolean) readable);
                else if (readable instanceof Number) array.pushDouble(((Number) readable).doubleValue());
                else if (readable instanceof String) array.pushString((String) readable);
                else if (readable instanceof WritableMap) array.pushMap((WritableMap) readable);
                else array.pushArray((WritableArray) readable);
            }
            return array;
        }
        return value;
    }

    /**
     * Same type dispatch as for array elements, with numbers likewise stored as doubles.
     */
    private static void put(WritableMap map, String key, Object value) {
        if (value == null) map.putNull(key);
        else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
        else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
        else if (value instanceof String) map.putString(key, (String) value);
        else if (value instanceof WritableMap) map.putMap(key, (WritableMap) value);
        else map.putArray(key, (WritableArray) value);
    }

    static String json(Object value) {
        Object readable = readable(value);
        // Strings are quoted JSON-style; everything else prints through String.valueOf on its
        // readable form.
        return readable instanceof String ? JSONObject.quote((String) readable) : String.valueOf(readable);
    }

    void print(String line) {
        // Without a stream, lines are dropped and only the recorded fields remain.
        if (out != null) out.println(line);
    }
}
