/*
 * Renders Intents, Bundles and ContentValues as readable strings for logging, writing "null" for
 * null input. The Intent form embeds the Bundle form of its extras.
 */
package com.dortatra.wcl.util;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import java.util.Iterator;
import java.util.Set;

public class ObjectPrinter {

    public static String toString(Intent intent) {
        if (intent == null) {
            return "null";
        } else {
            return "Intent [action=" + intent.getAction() +
                    ", type=" + intent.getType() +
                    ", data=" + intent.getData() +
                    ", clipData=" + intent.getClipData() +
                    ", extras=" + ObjectPrinter.toString(intent.getExtras()) +
                    "]";
        }
    }

    public static String toString(Bundle dictionary) {
        if (dictionary == null) {
            return "null";
        } else if (dictionary.isEmpty()) {
            return "{}";
        } else {
            // A Bundle holding a and b, for example, prints as {a=1, b=2}.
            StringBuilder buffer = new StringBuilder();
            buffer.append('{');
            Set<String> keys = dictionary.keySet();
            for (String key : keys) {
               buffer.append(key).append('=');
               Object entry = dictionary.get(key);
               // A Bundle that contains itself prints "(this Map)" instead of itself.
               if (entry == dictionary) {
                   entry = "(this Map)";
               }
               buffer.append(entry).append(", ");
            }
            // drop the trailing separator
            buffer.delete(buffer.length() - 2, buffer.length());
            buffer.append('}');
            return buffer.toString();
        }
    }

    public static String toString(ContentValues contentValues) {
        if (contentValues == null) {
            return "null";
        } else {
            Set<String> s = contentValues.keySet();
            Iterator<String> it = s.iterator();
            StringBuilder buffer = new StringBuilder();
            buffer.append('{');
            while (it.hasNext()) {
                String k = it.next();
                Object v = contentValues.get(k);
                buffer.append(k).append('=').append(v);
                // The separator goes only between entries, so empty values give "{}" without a
                // special case.
                if (it.hasNext()) {
                    buffer.append(", ");
                }
            }
            buffer.append('}');
            return buffer.toString();
        }
    }

}
