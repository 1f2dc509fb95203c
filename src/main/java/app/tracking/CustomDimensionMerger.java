package app.tracking;

import com.tordevel.sitesdk.util.Logger;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CustomDimensionMerger {
    public CustomDimensionMerger() {
    }

    /**
     * Fills keys from self into flat only where flat has no meaningful value. flat is modified in
     * place and returned.
     */
    public static JSONObject mergeParams(Map<String, String> self, JSONObject flat) {
        try {
            Iterator iterator = self.keySet().iterator();

            while(iterator.hasNext()) {
                String flatKey = (String)iterator.next();
                String flatValue = flat.optString(flatKey);
                String selfValue = (String)self.get(flatKey);
                // only cd1..cd25 and cm1..cm25 are accepted as custom keys
                if(flatKey.startsWith("cd")) {
                    boolean cIResponse = false;

                    for(int isfire = 1; isfire < 26; ++isfire) {
                        String cIResponse1 = "cd" + isfire;
                        if(flatKey.equals(cIResponse1)) {
                            cIResponse = true;
                        }
                    }

                    if(!cIResponse) {
                        continue;
                    }
                }

                if(flatKey.startsWith("cm")) {
                    boolean isLegalKey = false;

                    for(int msgvalue = 1; msgvalue < 26; ++msgvalue) {
                        String brustId = "cm" + msgvalue;
                        if(flatKey.equals(brustId)) {
                            isLegalKey = true;
                        }
                    }

                    if(!isLegalKey) {
                        continue;
                    }
                }

                if(!StringUtils.isMeaningful(flatValue)) {
                    // A null selfValue given to org.json put removes the key instead of storing
                    // null.
                    flat.put(flatKey, selfValue);
                }
            }

            return flat;
        } catch (Throwable t) {
            Logger.printThrowable(t);
            // On error, flat may already be partly updated.
            return flat;
        }
    }
}
