/*
 * Streams the XML with a pull parser. It builds one Argument between each argument start and end
 * tag and appends it to an Sdk created at document start. Child tags key, value, urlEncode and
 * isRequired fill the current Argument only while one is open. The flags become true only for the
 * text "true", in any case. On a parse error the Sdk is returned with the arguments finished
 * before the error, or null if parsing never began.
 */
package app.sdk.config.parser;

import app.sdk.config.model.Argument;
import app.sdk.config.model.Sdk;

import android.util.Xml;

import com.tordevel.sitesdk.util.Logger;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class XmlConfigParser {

    public static Sdk parseSdk(InputStream inputStream) {
        Sdk nSdk = null;
        Argument nArgument = null;
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            if (xmlPullParser == null || inputStream == null) {
                return null;
            }
            xmlPullParser.setInput(inputStream, "UTF-8");
            // The first event is START_DOCUMENT, which creates the Sdk before any tag is handled.
            for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String name = xmlPullParser.getName();
                        if (name.equals("argument")) {
                            nArgument = new Argument();
                        } else if (name.equals("key") && nArgument != null) {
                            nArgument.key = xmlPullParser.nextText();
                        } else if (name.equals("value") && nArgument != null) {
                            nArgument.value = xmlPullParser.nextText();
                        } else if (name.equals("urlEncode") && nArgument != null) {
                            nArgument.urlEncoded = Boolean.parseBoolean(xmlPullParser.nextText());
                        } else if (name.equals("isRequired") && nArgument != null) {
                            nArgument.required = Boolean.parseBoolean(xmlPullParser.nextText());
                        }
                        break;
                    }
                    case XmlPullParser.START_DOCUMENT: // 文档开始
                        nSdk = new Sdk();
                        break;
                    case XmlPullParser.END_TAG:
                        String name = xmlPullParser.getName();
                        if ("argument".equals(name)) {
                            if (nSdk != null) {
                                nSdk.arguments.add(nArgument);
                            }
                            // Clearing the reference keeps child tags that follow outside any
                            // argument from changing an entry already added.
                            nArgument = null;
                        }
                        break;
                }
            }
        } catch (Throwable th) {
            Logger.printThrowable(th);
        }
        return nSdk;
    }


}
