/*
 * Date parsed from the /Date(millis)/ text form by stripping the wrapper.
 */
package eu.galrezo.primaerp.time.android.common;

import java.util.Date;

/** Subclass for casting from string
 */
public class PrimaDate extends Date {
    private static final long serialVersionUID = 7624475964329010284L;

    public PrimaDate(String dateString) {
        // Any leftover non-digits make parseLong throw NumberFormatException.
        super(Long.parseLong(dateString.replace("/Date(", "").replace(")/", "")));
    }
}
