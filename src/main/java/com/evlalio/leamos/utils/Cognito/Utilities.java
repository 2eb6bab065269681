/*
 * Static helpers with no shared state. They count the days until a loan book expires and build an
 * ISO 8601 timestamp for the current time. They also pull a quoted value that follows a key out of
 * a raw string, and produce a lowercase hex HMAC-SHA256 signature through the nested Signer.
 */
package com.evlalio.leamos.utils.Cognito;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.Request;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.AbstractAWSSigner;
import com.amazonaws.util.DateUtils;
import com.evlalio.leamos.models.Book;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.joda.time.Interval;
import org.joda.time.PeriodType;

public class Utilities {

    public static int getExpirationDays(Book book) {
        int daysExpiration = 0;
        try {
            // A book whose type is null or not exactly "loan" always gets 1 day.
            if (book.getType() == null || !book.getType().equals("loan")) {
                daysExpiration = 1;
            } else {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat dt = new SimpleDateFormat("yyyy/M/dd hh:mm:ss");
                // Formatting the current time and parsing it back with the same pattern drops
                // milliseconds, so both ends are compared at whole-second precision.
                String currDateInStringFormat = dt.format(calendar.getTime());
                // Dashes become slashes so the value matches "yyyy/M/dd hh:mm:ss". A value that
                // does not parse, or a null expiration, lands in the catch and leaves 0.
                Date expirationDate = dt.parse(book.getExpiration().replace("-", "/"));
                Date currentDate = dt.parse(currDateInStringFormat);
                long startDateMillis = currentDate.getTime();
                long endDateMillis = expirationDate.getTime();
                // Joda's Interval rejects an end before its start, so an already expired loan
                // throws here and the method returns 0. Days are whole, so 36 hours left gives 1.
                Interval interval = new Interval(startDateMillis, endDateMillis);
                daysExpiration = interval.toPeriod(PeriodType.days()).getDays();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return daysExpiration;
    }

    public static String getTimestamp() {
        return DateUtils.formatISO8601Date(new Date(System.currentTimeMillis()));
    }

    public static String extractElement(String source, String key) {
        boolean exist = (source.indexOf(key) != -1);
        if(exist){
            Log.i("help",source);
            // Example: in {"token":"abc"} with key "token", the key starts at 2 and the quote
            // search begins at 2+6=8. It finds a quote at 9, so the value spans 10 to 13 and "abc"
            // is returned.
            int offset = key.length()+1;
            int startAt = source.indexOf("\"",source.indexOf(key)+offset)+1;
            int endAt = source.indexOf("\"",startAt);
            Log.i("help",source.substring(startAt,endAt));
            return source.substring(startAt,endAt);
        }
        return null;
    }

    public static String getSignature(String stringSigned, String awsSecretKey) {
        String signature = null;
        Signer s = new Signer();
        signature = s.getSignature(stringSigned, awsSecretKey);
        return signature;
    }

    static class Signer extends AbstractAWSSigner {

        public String getSignature(String stringToSign, String awsSecretKey) {

            byte[] data;
            try {
                data = stringToSign.getBytes("UTF8");

                // The result is the HMAC-SHA256 of the UTF-8 text keyed with the UTF-8 secret,
                // written as 64 lowercase hex characters. Any exception, such as a null argument,
                // yields null.
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(awsSecretKey.getBytes("UTF8"), "HmacSHA256"));
                char[] encoded = Hex.encodeHex(mac.doFinal(data));
                return new String(encoded);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void addSessionCredentials(Request<?> arg0, AWSSessionCredentials arg1) {
        }

        @Override
        public void sign(Request<?> arg0, AWSCredentials arg1) throws AmazonClientException {
        }
    }

}
