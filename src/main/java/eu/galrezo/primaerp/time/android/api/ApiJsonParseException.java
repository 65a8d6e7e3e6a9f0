/*
 * Unchecked JSON parse error, a subtype of Gson's JsonParseException that callers can catch apart
 * from other parse failures.
 */
package eu.galrezo.primaerp.time.android.api;

import com.google.gson.JsonParseException;

public class ApiJsonParseException extends JsonParseException {

    public ApiJsonParseException(String msg) {
        super(msg);
    }

    public ApiJsonParseException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ApiJsonParseException(Throwable cause) {
        super(cause);
    }
}
