package app.tracking;

import com.tordevel.sitesdk.util.Logger;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CustomDimensionMerger {
    public CustomDimensionMerger() {
    }

    /**
     * Fills keys from customMap into properties only where properties has no meaningful value.
     * properties is modified in place and returned.
     */
    public static JSONObject mergeParams(Map<String, String> customMap, JSONObject properties) {
        try {
            Iterator<String> iterator = customMap.keySet().iterator();

            while(iterator.hasNext()) {
                String key = iterator.next();
                String propertyValue = properties.optString(key);
                String customValue = customMap.get(key);
                // only cd1..cd25 and cm1..cm25 are accepted as custom keys
                if(key.startsWith("cd")) {
                    boolean isLegalKey = false;

                    for(int i = 1; i < 26; ++i) {
                        String legalKey = "cd" + i;
                        if(key.equals(legalKey)) {
                            isLegalKey = true;
                        }
                    }

                    if(!isLegalKey) {
                        continue;
                    }
                }

                if(key.startsWith("cm")) {
                    boolean isLegalKey = false;

                    for(int i = 1; i < 26; ++i) {
                        String legalKey = "cm" + i;
                        if(key.equals(legalKey)) {
                            isLegalKey = true;
                        }
                    }

                    if(!isLegalKey) {
                        continue;
                    }
                }

                if(!StringUtils.isMeaningful(propertyValue)) {
                    // A null customValue given to org.json put removes the key instead of storing
                    // null.
                    properties.put(key, customValue);
                }
            }

            return properties;
        } catch (Throwable t) {
            Logger.printThrowable(t);
            // On error, properties may already be partly updated.
            return properties;
        }
    }
}
