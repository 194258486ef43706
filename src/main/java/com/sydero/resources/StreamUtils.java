/*
 * Holds two static helpers. readStream drains an InputStream as UTF-8 text into a String and
 * closes the stream even when a read fails. toJsonArray turns an int array into its JSON text.
 */
package com.sydero.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

import org.json.JSONArray;

public final class StreamUtils {

    /**
     *
     * @param inputStream InputStream
     * @return String
     * @throws IOException
     */
    public static String readStream(InputStream inputStream)
            throws IOException {
        StringWriter stringWriter = new StringWriter();
        char[] buf = new char[2048];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            int l;
            // read fills up to 2048 chars per call, and only the l chars actually read are copied,
            // until read returns -1 at end of stream.
            while ((l = reader.read(buf)) != -1) {
                stringWriter.write(buf, 0, l);
            }
        } finally {
            // Closing in finally releases the stream even when a read throws; the IOException
            // still reaches the caller.
            inputStream.close();
        }
        return stringWriter.toString();
    }

    /**
     *
     * @param dimensions int[]
     * @return String
     */
    public static String toJsonArray(int[] dimensions) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < dimensions.length; i++) {
            try {
                // Each value goes to its own index, so {320, 50} gives "[320,50]" and an empty
                // array gives "[]".
                result.put(i, dimensions[i]);
            } catch (Exception e) {
            }
        }
        return result.toString();
    }

}
