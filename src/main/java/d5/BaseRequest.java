package d5;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A request to the account server; each kind writes its form fields in buildBody.
 */
public abstract class BaseRequest {
    protected Context context;

    public BaseRequest(Context context) {
        this.context = context;
    }

    /**
     * The form fields as key=value&key=value; null when there is nothing to send.
     */
    protected abstract String buildBody();

    /**
     * UTF-8 form encoding; null gives "".
     */
    protected String encodeValue(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * The body of the given request.
     */
    public String serialize(BaseRequest request) {
        return request.buildBody();
    }
}
