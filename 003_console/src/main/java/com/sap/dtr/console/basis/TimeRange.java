/*
 * Builds GMT date ranges counted back from the current day. Each range ends today at 23:59:59 GMT.
 * Its start is found by stepping a calendar field back n units, moving one day forward and
 * clearing the time to midnight. The "older than" variant uses that computed boundary as its end
 * and leaves the start null.
 */
package com.sap.dtr.console.basis;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeRange {
    private Date from;
    private Date to;
    private DateFormat dateFormat;

    /**
     * Shared by the calendars and by each instance's formatter, so ranges and their printed form
     * agree on GMT.
     */
    private static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT"); 
    
    private TimeRange(Date from, Date to) {
        this.from = from;
        this.to = to;
        
        dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        dateFormat.setTimeZone(gmtTimeZone);
    }
    
    public static TimeRange createLastNDays(int n) {
        return createRange(Calendar.DAY_OF_YEAR, n);        
    }
    
    public static TimeRange createLastNWeeks(int n) {
        return createRange(Calendar.WEEK_OF_YEAR, n);        
    }
    
    public static TimeRange createLastNMonths(int n) {
        return createRange(Calendar.MONTH, n);        
    }
    
    public static TimeRange createOlderThanNMonths(int n) {
        return createUntilRange(Calendar.MONTH, n);        
    }
    
    /**
     * Example: createLastNDays(1) gives to = today 23:59:59 and from = today 00:00:00, which is a
     * single day; n = 7 covers today and the six days before it.
     */
    private static TimeRange createRange(int field, int amount) {
        Calendar cal = createCalendar();
        Date to = cal.getTime();

        shiftTime(cal, field, amount);
        Date from = cal.getTime(); 
        return new TimeRange(from, to); 
    }
   
    // range without a start date
    private static TimeRange createUntilRange(int field, int amount) {
        // Example: createOlderThanNMonths(1) ends at midnight of the day after the same date last
        // month, and it has no lower bound.
        Calendar cal = createCalendar();

        shiftTime(cal, field, amount);
        Date to = cal.getTime(); 
        return new TimeRange(null, to); 
    }
    
    private static Calendar createCalendar() {
        GregorianCalendar cal = new GregorianCalendar(gmtTimeZone);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        return cal;
    }
    
    private static void shiftTime(Calendar cal, int field, int amount) {
        cal.add(field, -1 * amount);
        // The extra day keeps the count inclusive of today, so n units back does not become n+1.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
    }
    
    public Date getFrom() {
        return from;
    }
    
    public Date getTo() {
        return to;
    }
        
    public String toString() {
        // A null start prints as an empty string, so open-ended ranges read "[GMT:  - ...]".
        return "[GMT: " + (from == null ? "" : dateFormat.format(from)) + " - " + dateFormat.format(to) + "]";
     }
}
