package util;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads fields of the WeChat / QQ wallet XML replies and encodes order bodies.
 */
public class PayEncoder {

    /**
     * The text of the first &lt;tag&gt; element of the reply, with a CDATA wrapper removed; ""
     * when the reply is null or has no such element.
     */
    public static String getValue(String xml, String tag) {
        if (xml == null) {
            return "";
        }
        Matcher matcher = Pattern.compile("<" + Pattern.quote(tag) + ">(.*?)</" + Pattern.quote(tag) + ">", Pattern.DOTALL).matcher(xml);
        if (!matcher.find()) {
            return "";
        }
        String value = matcher.group(1).trim();
        if (value.startsWith("<![CDATA[") && value.endsWith("]]>")) {
            value = value.substring(9, value.length() - 3);
        }
        return value;
    }

    /**
     * The body as it is sent: unchanged, or form-encoded (UTF-8) when urlEncode is true.
     */
    public static String encode(String body, boolean urlEncode) {
        if (body == null || !urlEncode) {
            return body;
        }
        try {
            return URLEncoder.encode(body, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return body;
        }
    }
}
