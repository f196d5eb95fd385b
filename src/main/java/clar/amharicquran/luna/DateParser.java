/*
 * Tries a fixed list of SimpleDateFormat patterns in order and returns the first date that parses,
 * or null for null input or when none parses. It uses the US locale so English day and month names
 * match on any device.
 */
package clar.amharicquran.luna;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates of feeds: RFC 822 as RSS writes them, and ISO 8601.
 */
public final class DateParser
{
   private static final String[] FORMATS = {
      "EEE, d MMM yyyy HH:mm:ss Z",
      "EEE, d MMM yyyy HH:mm:ss zzz",
      "d MMM yyyy HH:mm:ss Z",
      "EEE, d MMM yyyy HH:mm Z",
      "yyyy-MM-dd'T'HH:mm:ssXXX",
      "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
      "yyyy-MM-dd"
   };

   private DateParser()
   {
   }

   /**
    * Returns null when no format fits the whole text.
    */
   public static Date parse(String text)
   {
      if (text == null)
         return null;
      String trimmed = text.trim();
      for (String format : FORMATS)
      {
         // A new parser for each attempt because SimpleDateFormat keeps state and is not
         // thread-safe. Non-lenient parsing rejects values such as month 13 instead of rolling
         // them over.
         SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
         parser.setLenient(false);
         try
         {
            return parser.parse(trimmed);
         }
         catch (ParseException e)
         {
            // try the next format
         }
      }
      return null;
   }
}
