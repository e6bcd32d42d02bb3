/*
 * Converts between Date values and ISO-8601 date-time text. parse splits the input at 'T' and
 * picks a SimpleDateFormat pattern for each part from the length-keyed tables built in the static
 * block. It rewrites the fractional seconds and the zone offset into a form the 'Z' pattern reads,
 * then parses the joined string. coerceToDate wraps parse and can rebuild the result as a Date
 * subclass. format goes the other way and then puts a colon into the offset; the tables are filled
 * once and only read afterwards.
 */
package oracle.adfmf.misc;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ISO8601DateTimeUtil {

  // Accepted date and time layouts; they are looked up by the length of the
  // matching part of the input string.
    
  private static final String ISO8601_DATE_FORMAT_0 = "yyyy-MM-dd";
  private static final String ISO8601_DATE_FORMAT_1 = "yyyyMMdd";
  
  private static final String ISO8601_TIME_FORMAT_0 = "HH:mm:ss";
  private static final String ISO8601_TIME_FORMAT_1 = "HHmmss";
  private static final String ISO8601_TIME_FORMAT_2 = "HH:mm";
  private static final String ISO8601_TIME_FORMAT_3 = "HHmm";
  private static final String ISO8601_TIME_FORMAT_4 = "HH";
  
  /**
   * Pattern letter for an offset such as +0100; makeFormatInfo rewrites every accepted zone, a
   * trailing Z included, into that four-digit form.
   */
  private static final String TIMEZONE_FORMAT = "Z";
  
  /**
   * Only the lengths of these three (6, 5 and 3) are used, to tell which zone form the input
   * carries; they are never handed to SimpleDateFormat.
   */
  private static final String ISO8601_TIMEZONE_FORMAT_0 = "+hh:mm";
  private static final String ISO8601_TIMEZONE_FORMAT_1 = "+hhmm";
  private static final String ISO8601_TIMEZONE_FORMAT_2 = "+hh";
  
  private static final String ISO8601_DATE_FORMAT        = "yyyy-MM-dd";
  private static final String ISO8601_DATE_RETURN_FORMAT = "yyyy-MM-ddZ";
  
  private static final String ISO8601_TIME_FORMAT        = "HH:mm:ss.SSS";
  private static final String ISO8601_TIME_RETURN_FORMAT = "HH:mm:ss.SSSZ";

  private static final String ISO8601_DATETIME_RETURN_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

  /**
   * Each map keys a pattern by its own length, and the lengths are distinct within a map: 10 and 8
   * for dates; 8, 6, 5, 4 and 2 for times. A part whose length matches no key is rejected.
   */
  private static final Map s_dateFormats;
  private static final Map s_timeFormats;
  
  static
  {
    s_dateFormats = new HashMap();
    
    s_dateFormats.put(new Integer(ISO8601_DATE_FORMAT_0.length()), ISO8601_DATE_FORMAT_0);
    s_dateFormats.put(new Integer(ISO8601_DATE_FORMAT_1.length()), ISO8601_DATE_FORMAT_1);
    
    s_timeFormats = new HashMap();
    
    s_timeFormats.put(new Integer(ISO8601_TIME_FORMAT_0.length()), ISO8601_TIME_FORMAT_0);
    s_timeFormats.put(new Integer(ISO8601_TIME_FORMAT_1.length()), ISO8601_TIME_FORMAT_1);
    s_timeFormats.put(new Integer(ISO8601_TIME_FORMAT_2.length()), ISO8601_TIME_FORMAT_2);
    s_timeFormats.put(new Integer(ISO8601_TIME_FORMAT_3.length()), ISO8601_TIME_FORMAT_3);
    s_timeFormats.put(new Integer(ISO8601_TIME_FORMAT_4.length()), ISO8601_TIME_FORMAT_4);
  }

  private ISO8601DateTimeUtil()
  {
  }

  /**
   * For any class other than Date itself, the parsed milliseconds are passed to the class's public
   * constructor taking a long. classType must be Date or a subclass with such a constructor, or
   * the reflection call throws; a ParseException from parse passes through.
   */
  public static Date coerceToDate( Class classType, String value )
    throws ParseException, NoSuchMethodException,
           InvocationTargetException, IllegalAccessException,
           InstantiationException
  {
    Date dateValue = parse( value );
    
    if ( Date.class != classType )
    {
      Constructor constructor = classType.getConstructor( new Class[] { Long.TYPE } );

      return (Date)constructor.newInstance( new Object[] { new Long( dateValue.getTime() ) } );
    }

    return dateValue;    

  }
    
  /**
   * True for Date and its subclasses, the only classes whose instances coerceToDate can return as
   * a Date.
   */
  public static boolean isDateType( Class classType )
  {
    return Date.class.isAssignableFrom( classType );
  }
  
  // Returns { normalized value, matching SimpleDateFormat pattern }, or null
  // if the value is not in a supported ISO-8601 date-time layout.
  private static String [] makeFormatInfo( String value )
  {
    String [] retInfo = null;
    
    int valueLength = value.length();
    
    int tPos = value.indexOf( 'T' );

    // A value with no 'T', or nothing after it, has no time part and is rejected.
    if ( tPos < 0 || tPos + 1 >= valueLength )
      return null;
    
    String dateString = value.substring( 0, tPos );
    String timeString = value.substring( tPos +1 );
    
    String matchDateFormat = (String)s_dateFormats.get( new Integer( dateString.length() ) );
    
    if ( matchDateFormat == null )
      return null;

    String timeFormat;
    
    int timeStringLength = timeString.length();
    
    String timezoneFormat;
    
    String timezoneString;
    
    // A trailing Z means UTC and is rewritten as +0000.
    if ( timeString.endsWith( "Z" ) )
    {
      timeString = timeString.substring( 0, timeStringLength -1 );
      
      timezoneString = "+0000";
      timezoneFormat = TIMEZONE_FORMAT;
    }
    else
    {
      // The search covers only the time part, so the hyphens of a date are never taken for a
      // negative offset.
      int timezoneStartPos = timeString.indexOf( '+' );
      
      if ( timezoneStartPos < 0 )
        timezoneStartPos = timeString.indexOf( '-' );
      
      // Rejects a sign with nothing after it. With no sign this reads 0 >= length, which cannot
      // hold, because the time part is non-empty here.
      if ( timezoneStartPos + 1 >= timeStringLength )
        return null;
      
      if (timezoneStartPos >= 0 )
      {
        timezoneFormat = TIMEZONE_FORMAT;
        
        timezoneString = timeString.substring( timezoneStartPos );
        
        timeString = timeString.substring( 0, timezoneStartPos );
        
        int timezoneLength = timezoneString.length();
        
        // For example, +01:00 (length 6) drops its colon to become +0100, +0100 is kept, and +01
        // gains 00; any other length is rejected.
        if ( timezoneLength == ISO8601_TIMEZONE_FORMAT_0.length() )
        {
          timezoneString = timezoneString.substring(0, 3) + timezoneString.substring(4);
        }
        else
        if ( timezoneLength == ISO8601_TIMEZONE_FORMAT_1.length() )
        {
          ;
        }
        else
        if ( timezoneLength == ISO8601_TIMEZONE_FORMAT_2.length() )
        {
          timezoneString = timezoneString + "00";
        }
        else
          return null;
      }
      else
      {  
        timezoneFormat = "";
        
        timezoneString = "";
      }  
    }
    
    String milliSecondsFormat;
    
    String milliSecondsString;
    
    int millisecondsStartPos = timeString.indexOf( '.' );
    
    if ( millisecondsStartPos < 0 )
      millisecondsStartPos = timeString.indexOf( ',' );
    
    if ( millisecondsStartPos > -1 )
    {
      if ( millisecondsStartPos + 1 >= timeString.length() )
        return null;
      
      // The fraction is cut or padded to three digits, so ".1" reads 100 ms and ".123456" 123 ms.
      milliSecondsString = "." + ( timeString.substring( millisecondsStartPos +1 ) + "00" ).substring( 0, 3 );
      milliSecondsFormat = ".SSS";
      
      timeString = timeString.substring( 0, millisecondsStartPos );
    }
    else
    {
      milliSecondsString = "";
      
      milliSecondsFormat = "";
    }
    
    // The lookup runs after the zone and fraction are cut off, so 03:04:05.5+01:00 is left as
    // 03:04:05, length 8, matching HH:mm:ss.
    String matchTimeFormat = (String)s_timeFormats.get( new Integer( timeString.length() ) );
    
    if ( matchTimeFormat == null )
      return null;
    
    retInfo = new String[2];
    
    // Values and patterns are joined the same way, so they line up field by field:
    // 03:04:05.5+01:00 becomes 03:04:05.500+0100 against HH:mm:ss.SSSZ.
    retInfo[0] = dateString + " " + timeString + milliSecondsString + timezoneString;
    retInfo[1] = matchDateFormat + " " + matchTimeFormat + milliSecondsFormat + timezoneFormat;
    
    return retInfo;
  }
  
  public static Date parse( String value ) throws ParseException
  {
    String [] valueInfo = makeFormatInfo( value );
    
    if ( valueInfo == null )
      throw new ParseException("Unable to parse '" + value + "' - value must be in the ISO-8601 date-time format", -1);
    
    // A new formatter per call, so none is shared between threads. Text without a zone is read in
    // the default time zone, and the lenient default rolls out-of-range fields over rather than
    // failing.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat( valueInfo[1] );
    return simpleDateFormat.parse( valueInfo[0] );
  }
  
  public static String format( Date dateValue )
  {
    return format( dateValue, null );
  }
  
  /**
   * "date" or "time" picks a date-only or time-only layout; null or any other value gives the full
   * date-time. A null date gives an empty string, and the default time zone is used.
   */
  public static String format( Date dateValue, String includeDateTimeUnit )
  {
    String retString = "";
    
    if ( dateValue != null )
    {
      String formatString = ISO8601_DATETIME_RETURN_FORMAT;
      
      if ( includeDateTimeUnit != null )
      {
        if ( includeDateTimeUnit.equals("date") )
          formatString = ISO8601_DATE_RETURN_FORMAT;
        else
        if ( includeDateTimeUnit.equals("time") )
          formatString = ISO8601_TIME_RETURN_FORMAT;
      }
      
      SimpleDateFormat format = new SimpleDateFormat( formatString );
      retString = format.format( dateValue );
      
      int length = retString.length();
      
      // turn the "+hhmm" zone offset into "+hh:mm"
      if ( length > 2 )
        retString = retString.substring( 0, length -2) + ":" + retString.substring( length -2 );
    }
    
    return retString;
  }

}
