package json;

import java.util.HashMap;
import java.util.Map;

import rest.SaveableModel;

/**
 * Copies the properties of a model into a plain map.
 */
public final class ModelMapper {

    private ModelMapper() {
    }

    /**
     * Null values are left out unless includeNulls, empty strings unless includeEmpty.
     */
    public static Map<String, Object> getProperties(SaveableModel model, boolean includeNulls, boolean includeEmpty) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : model.toMap().entrySet()) {
            Object value = entry.getValue();
            if ((value != null || includeNulls) && (!"".equals(value) || includeEmpty))
                map.put(entry.getKey(), value);
        }
        return map;
    }
}
