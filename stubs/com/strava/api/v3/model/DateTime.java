/*
 * Holds whole seconds only and always writes UTC ending in Z; text with fractional seconds or
 * without an offset fails to parse and comes out of the adapter as an IOException.
 */
package com.strava.api.v3.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Stand-in for the Strava API v3 model (not served by any registry): a time such as start_date, read from and written as ISO 8601 ("2024-05-01T10:00:00Z"). */
@JsonAdapter(DateTime.Adapter.class)
public class DateTime {
    private final long mEpochSecond;

    public DateTime(long epochSecond) {
        mEpochSecond = epochSecond;
    }

    public long toEpochSecond() {
        return mEpochSecond;
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Override
    public String toString() {
        return format().format(new Date(mEpochSecond * 1000));
    }

    public static class Adapter extends TypeAdapter<DateTime> {
        @Override
        public void write(JsonWriter out, DateTime value) throws IOException {
            if (value == null)
                out.nullValue();
            else
                out.value(value.toString());
        }

        @Override
        public DateTime read(JsonReader in) throws IOException {
            if (in.peek() == com.google.gson.stream.JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String text = in.nextString();
            try {
                return new DateTime(format().parse(text).getTime() / 1000);
            } catch (ParseException e) {
                throw new IOException("Not a date: " + text, e);
            }
        }
    }
}
