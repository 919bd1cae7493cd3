package AlmeVio;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Builds a JSON text from values set at paths such as "/json/reportMetadata/sortBy[0]/sortOrder":
 * "/json" is the top object, a step names a member and "[n]" an element (from 0) of an array.
 * A value is written as a string, or as it is for JsonOp.BOOLEAN, or null for JsonOp.NULL.
 */
public class JsonBuilder {
    private Map<String, Object> root = new LinkedHashMap<String, Object>();

    public void set(String path, String value, Object type) {
        Object target = root;
        String[] steps = path.split("/");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i];
            if (step.length() == 0 || (i == 1 && step.equals("json"))) {
                continue;
            }
            boolean last = i == steps.length - 1;
            int bracket = step.indexOf('[');
            String name = bracket < 0 ? step : step.substring(0, bracket);
            Map<String, Object> object = (Map<String, Object>) target;
            if (bracket < 0) {
                target = last ? null : object.computeIfAbsent(name, k -> new LinkedHashMap<String, Object>());
                if (last) {
                    object.put(name, typed(value, type));
                }
                continue;
            }
            int index = Integer.parseInt(step.substring(bracket + 1, step.indexOf(']')));
            Vector<Object> list = (Vector<Object>) object.computeIfAbsent(name, k -> new Vector<Object>());
            while (list.size() <= index) {
                list.add(last ? null : new LinkedHashMap<String, Object>());
            }
            if (last) {
                list.set(index, typed(value, type));
            }
            target = list.get(index);
        }
    }

    public void put(String path, String value, Object type) {
        set(path, value, type);
    }

    public void clear() {
        root = new LinkedHashMap<String, Object>();
    }

    public String toString() {
        return JsonResultParser.write(root);
    }

    private static Object typed(String value, Object type) {
        if (value == null || type.equals(JsonOp.NULL)) {
            return null;
        }
        return type.equals(JsonOp.BOOLEAN) ? (Object) Boolean.valueOf(value) : value;
    }
}
