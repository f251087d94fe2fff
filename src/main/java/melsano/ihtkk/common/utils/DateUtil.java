/*
 * Static helpers that format, parse, shift and snap java.util.Date values. Each calendar-based
 * method builds its own instance in the default time zone, so calls share no state. The period
 * methods take a scope code in any letter case: adds accepts D, M, Q or Y, while the first-day and
 * last-day methods accept only M, Q or Y. The snapping methods keep the time of day of the input.
 */
package melsano.ihtkk.common.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateUtil
{
    public DateUtil()
        {
        }

/*
 * The following method accepts a date and returns a nicely formatted
 * date
 */
public static String getLongStringDate(java.util.Date utilDate)
        {
                String strDate = null;
               	// Indexed directly by Calendar.MONTH, which is zero-based, so index 0 gives
               	// January; the day is not zero-padded.
               	String[] months = {"January", "February", "March","April","May","June","July","August",
                                        "September","October","November","December"};

                GregorianCalendar g = new GregorianCalendar();
                g.setTime(utilDate);

                int day = g.get(g.DAY_OF_MONTH);

                int year = g.get(g.YEAR);

                int month = g.get(g.MONTH);

                strDate = months[month]+" "+day+", "+year+"";

                return strDate;
        }

/*
 * The following method accepts a date and returns a nicely formatted
 * date
 */
public static String getStringDate(java.util.Date utilDate)
        {
                String strDate = null;

                GregorianCalendar g = new GregorianCalendar();
                g.setTime(utilDate);

                int day = g.get(g.DAY_OF_MONTH);

                int year = g.get(g.YEAR);

                int month = g.get(g.MONTH);

                // MONTH is zero-based, hence the +1; nothing is zero-padded, so the fifth of March
                // gives 3/5/ followed by the year.
                strDate = (month+1)+"/"+day+"/"+year;

                return strDate;
        }

/*
 * This method accepts a string date formatted as {month}/{day}/{year}
 * and converts it to a java.util.Date object
 *
 * @returns a java.util.Date object for this string date
 */
public static java.util.Date convertStringDate(String strDate)
        {
                java.util.StringTokenizer st = new java.util.StringTokenizer(strDate, "/");
                // Holds month, day and year in token order. A fourth token overflows this array, a
                // missing token leaves 0, and a non-numeric token makes parseInt throw
                // NumberFormatException.
                int day[] = new int[3];

                //download the data tokens into and integer array
                int i = 0;
                while(st.hasMoreTokens())
                        {
                                day[i] = Integer.parseInt(st.nextToken());
                                i++;
                        }

                // Tokens 3 and 15 plus a year become month index 2, day 15, at midnight. The
                // calendar is lenient, so day 31 in a 30-day month rolls into the next month.
                return (new GregorianCalendar(day[2], (day[0]-1), day[1]).getTime());
        }

/*
 * Returns the zero-based month, the day of month and the year as strings.
 */
public static String[]  convertArrayDate(java.util.Date utilDate)
        {
                String[] strArray = new String[3];

                GregorianCalendar g = new GregorianCalendar();
                g.setTime(utilDate);

                // Unlike getStringDate, the month here stays zero-based.
                strArray[0] = g.get(g.MONTH) + "";

                strArray[1] = g.get(g.DAY_OF_MONTH) + "";

                strArray[2] = g.get(g.YEAR) + "";

                return strArray;
        }

public static java.util.Date buildDate(java.util.Date utilDate, String hour, String minute, String ampm)
        {
                // Calendar.HOUR is the 12-hour field running 0 to 11, so the AM_PM field set below
                // alone decides between noon and midnight.
                GregorianCalendar g = new GregorianCalendar();
                g.setTime(utilDate);

                //1st argument relates to hour
                //12:00 AM has a military time of 0:00 (should really be
                //changed later) so we have a conditional statement
                if(Integer.parseInt(hour.trim()) == 12)
                        g.set(g.HOUR, 0);
                else
                        g.set(g.HOUR, Integer.parseInt(hour.trim()));

                //2nd argument relates to minute
                g.set(g.MINUTE, Integer.parseInt(minute.trim()));

                //3rd argument relates to AM/PM
                g.set(g.AM_PM, Integer.parseInt(ampm.trim()));

                // Seconds and milliseconds are kept from utilDate. ampm must parse to Calendar.AM
                // (0) or Calendar.PM (1), and non-numeric text throws NumberFormatException.
                return g.getTime();
        }

 /**
   * Takes the int value for month, day, and year and returns
   * a java.util.Date object
   */
    public static java.util.Date intMonthDayYearToDate(int month, int day, int year)
    {
      java.util.Calendar calendar = java.util.Calendar.getInstance();
      // month is 1-based and is shifted to Calendar's zero-based index; the time of day stays that
      // of the current moment taken by getInstance.
      calendar.set(year, month-1, day);

      java.util.Date date = calendar.getTime();
      return date;
    }
    /**
     * Returns the time since start in minutes
     */
    public static double stopWatch(java.util.Date start, java.util.Date stop)
    {
      double result = 0;
      if ((start != null) && (stop != null)) {
        long startStamp = start.getTime();
        long stopStamp = stop.getTime();
        // Both operands are long, so the division truncates before widening to double: a
        // 150-second gap gives 2.0. A null date leaves 0.
        result = (stopStamp - startStamp) / 1000 / 60; // in minutes
      }
      return result;
    }

  /**
   * Returns a java.util.Date holding the current date and time.
   */
    public static java.util.Date getSysDate()
    {
      return new java.util.Date(new java.util.Date().getTime());
    }

  public static java.util.Date adds(java.util.Date datein, int interval, String datescope) {

      Calendar c = Calendar.getInstance();
      c.setTime(datein);

      // An unrecognised scope returns an unchanged copy. Calendar.add clamps the day, so one month
      // after a 31st lands on the last day of a shorter month.
      if (datescope.equalsIgnoreCase("D")) {
          c.add(Calendar.DAY_OF_MONTH, interval);
        } else if (datescope.equalsIgnoreCase("M")) {
          c.add(Calendar.MONTH, interval);
        } else if (datescope.equalsIgnoreCase("Q")) {
          c.add(Calendar.MONTH, 3 * interval);
        } else if (datescope.equalsIgnoreCase("Y")) {
          c.add(Calendar.YEAR, interval);
        }

      return new java.util.Date(c.getTime().getTime());
    }

    public static java.util.Date getFirstday(java.util.Date datein, String datescope)
  {

      Calendar c = Calendar.getInstance();

      c.setTime(datein);

      if (datescope.equalsIgnoreCase("M")) {
          c.set(c.DAY_OF_MONTH, 1);
        } else if (datescope.equalsIgnoreCase("Q")) {

          // Quarters are month indexes 0-2, 3-5, 6-8 and 9-11; an August date (index 7) snaps to
          // index 6, giving the first of July.
          int m = c.get(Calendar.MONTH);
          if (m <= 2) {
                c.set(c.MONTH, 0);
              } else if (m <= 5) {
                c.set(c.MONTH, 3);
              } else if (m <= 8) {
                c.set(c.MONTH, 6);
              } else {
                c.set(c.MONTH, 9);
              }

          c.set(c.DAY_OF_MONTH, 1);
        } else if (datescope.equalsIgnoreCase("Y")) {
          c.set(c.DAY_OF_MONTH, 1);
          c.set(c.MONTH, 0);
        } else {
          // D and any other unknown scope yield null, so callers must check the result.
          return null;
        }

      java.util.Date returnDate = new java.util.Date(c.getTime().getTime());
      return returnDate;
    }

  public static String getSqlText(java.util.Date datein) {
      // The mask given to To_date is DD/MM/YYYY, so ConvertToString.formatDate must produce that
      // layout for the SQL fragment to parse.
      return new String("To_date('" + ConvertToString.formatDate(datein) + "', 'DD/MM/YYYY')");
    }

    public static java.util.Date getLastday(java.util.Date datein, String datescope)
  {

      Calendar c = Calendar.getInstance();

      c.setTime(datein);

      if (datescope.equalsIgnoreCase("M")) {
          // Going to day 1 before adding a month keeps the add from clamping: a 31st becomes the
          // 1st, then the 1st of next month, then one day back to this month's last day, including
          // leap-year February.
          c.set(Calendar.DAY_OF_MONTH, 1);
          c.add(Calendar.MONTH, 1);
          c.add(Calendar.DAY_OF_MONTH, -1);
        } else if (datescope.equalsIgnoreCase("Q")) {

          // An August date sets month index 8, then the steps below give the 1st of October minus
          // one day, the 30th of September.
          int m = c.get(Calendar.MONTH);
          if (m <= 2) {
                c.set(c.MONTH, 2);
              } else if (m <= 5) {
                c.set(c.MONTH, 5);
              } else if (m <= 8) {
                c.set(c.MONTH, 8);
              } else {
                c.set(c.MONTH, 11);
              }

          c.set(Calendar.DAY_OF_MONTH, 1);
          c.add(Calendar.MONTH, 1);
          c.add(Calendar.DAY_OF_MONTH, -1);
        } else if (datescope.equalsIgnoreCase("Y")) {
          // Calendar.set only records fields until the next read, so day 31 followed by month 11
          // gives the 31st of December even when the starting month is shorter.
          c.set(c.DAY_OF_MONTH, 31);
          c.set(c.MONTH, 11);
        } else {
          return null;
        }

      java.util.Date returnDate = new java.util.Date(c.getTime().getTime());
      return returnDate;
    }

  public static java.util.Date getFirstDateOfMonth(java.util.Date date) {

    java.util.Date newDate;
    try {

      Calendar calendar = java.util.Calendar.getInstance();
      calendar.setTime(date);

      // Only the day changes. A null date makes setTime throw, and the catch hands the input back,
      // so a null input returns null.
      calendar.set(Calendar.DAY_OF_MONTH, 1);

      newDate = calendar.getTime();
    } catch (Exception e) {
      return date;
    }
    return newDate;
  }

    public static java.util.Date getLastDateOfMonth(java.util.Date date)
    {
      java.util.Date newDate;
      try {
              Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);

        // getActualMaximum gives the length of the month that holds date, such as 29 for a
        // leap-year February.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        newDate = calendar.getTime();
      } catch (Exception e) {
        return date;
      }
      return newDate;
    }

}
