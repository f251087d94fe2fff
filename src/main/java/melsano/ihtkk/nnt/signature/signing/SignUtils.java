package melsano.ihtkk.nnt.signature.signing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class SignUtils {

    /**
     * Reads a date written with an Oracle-style mask (DD, MM, YYYY, HH or HH24, MI, SS) in the
     * given time zone.
     */
    public static Calendar convertStringToDate(String date, String oracleMask, String timezone) throws ParseException {
        // Mask tokens are rewritten as Java pattern letters; MM and HH already match Java.
        // Example: "DD/MM/YYYY HH24:MI:SS" becomes "dd/MM/yyyy HH:mm:ss".
        String javaMask = oracleMask.replace("YYYY", "yyyy").replace("DD", "dd").replace("HH24", "HH")
                .replace("MI", "mm").replace("SS", "ss");
        SimpleDateFormat format = new SimpleDateFormat(javaMask);
        // A null timezone falls back to the JVM default zone.
        TimeZone timeZone = null != timezone ? TimeZone.getTimeZone(timezone) : TimeZone.getDefault();
        format.setTimeZone(timeZone);

        // The calendar uses the same zone as the parser, so its fields read back the wall-clock
        // values written in the string.
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(format.parse(date));
        return calendar;
    }
}
