package melsano.ihtkk.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConvertToString {

    /**
     * Formats a date as day/month/year, the form of the Oracle mask DD/MM/YYYY.
     */
    public static String formatDate(Date date) {
        // New formatter per call: SimpleDateFormat is not thread-safe; default zone.
        return new SimpleDateFormat("dd/MM/yyyy").format(date);
    }
}
