/*
 * Reads each command-line argument as a date through DateUtil.convertStringDate and prints, for
 * that one date, what DateUtil's formatting, building, period-boundary, arithmetic and stopwatch
 * calls return. Each argument gets its own labelled block of lines, and with no arguments nothing
 * is printed.
 */
package example;

import java.util.Arrays;
import java.util.Date;

import melsano.ihtkk.common.utils.DateUtil;

/**
 * Prints DateUtil's results for each date given as month/day/year.
 * Usage: DateExample 2/14/2024 ...
 */
public class DateExample {

    public static void main(String[] args) {
        for (String arg : args) {
            Date date = DateUtil.convertStringDate(arg);
            System.out.println(arg + ": " + DateUtil.getLongStringDate(date) + " | getStringDate " + DateUtil.getStringDate(date)
                    + " | convertArrayDate " + Arrays.toString(DateUtil.convertArrayDate(date)));
            System.out.println("  buildDate 10:30 PM " + DateUtil.buildDate(date, "10", "30", "1")
                    + " | intMonthDayYearToDate " + DateUtil.intMonthDayYearToDate(12, 31, 2026));
            // Period start and end are asked for only the scopes M, Q and Y; the adds loop below
            // also tries D.
            for (String scope : new String[] {"M", "Q", "Y"}) {
                System.out.println("  " + scope + ": first " + DateUtil.getStringDate(DateUtil.getFirstday(date, scope))
                        + ", last " + DateUtil.getStringDate(DateUtil.getLastday(date, scope)));
            }
            for (String scope : new String[] {"D", "M", "Q", "Y"}) {
                // Each call adds one unit to the parsed date itself, not to the previous loop
                // result.
                System.out.println("  adds 1 " + scope + ": " + DateUtil.getStringDate(DateUtil.adds(date, 1, scope)));
            }
            System.out.println("  month " + DateUtil.getStringDate(DateUtil.getFirstDateOfMonth(date)) + " to "
                    + DateUtil.getStringDate(DateUtil.getLastDateOfMonth(date)) + " | " + DateUtil.getSqlText(date));
            System.out.println("  minutes until now " + DateUtil.stopWatch(date, DateUtil.getSysDate()));
        }
    }
}
