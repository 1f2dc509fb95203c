/*
 * Picks known arguments out of a parsed Sdk by exact, case-sensitive key and keeps each in a
 * static field for lookup. Fields stay null until a matching key is seen. A later call only
 * overwrites fields whose keys reappear, so values from an earlier config remain for keys that are
 * absent. Note the mixed casing: "maxday" matches but "maxDay" does not, while "crashDelayTime"
 * must be camel case.
 */
package app.sdk.config.model;

import com.tordevel.sitesdk.util.Logger;

import java.util.Iterator;

public class ArgumentRegistry {
    public static Argument imei = null;
    public static Argument oaid = null;
    public static Argument adid = null;
    public static Argument autoTrackPage = null;
    public static Argument manualTrackPage = null;
    public static Argument maxDay = null;
    public static Argument crashDelayTime = null;

    /**
     * 按 key 记录各配置参数
     */
    public static void assignArguments(Sdk sdk) {
        try {
            if (sdk != null && sdk.arguments != null && sdk.arguments.size() > 0) {
                Iterator<Argument> ite = sdk.arguments.iterator();
                while (ite.hasNext()) {
                    Argument argument = ite.next();
                    // With duplicate keys, the last one in the list wins.
                    switch (argument.key) {
                        case "imei":
                            imei = argument;
                            break;
                        case "oaid":
                            oaid = argument;
                            break;
                        case "adid":
                            adid = argument;
                            break;
                        case "maxday":
                            maxDay = argument;
                            break;
                        case "autotrackpage":
                            autoTrackPage = argument;
                            break;
                        case "manualtrackpage":
                            manualTrackPage = argument;
                            break;
                        case "crashDelayTime":
                            crashDelayTime = argument;
                            break;
                        // "idfa" is accepted but not stored; unknown keys fall through unmatched.
                        case "idfa":
                            break;
                    }
                }
            }
        } catch (Throwable t) {
            // An exception stops the loop midway, leaving fields assigned before it updated.
            Logger.printThrowable(t);
        }
    }
}
