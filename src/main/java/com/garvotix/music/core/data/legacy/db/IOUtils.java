/*
 * Static helpers for moving bytes between files and streams, reading a stream as UTF-8 text or
 * JSON, and converting Serializable objects to and from byte arrays. The JSON readers are built on
 * isToString and turn any failure into null instead of throwing. The object converters log
 * failures through L.w and return an empty array or null. Most stream helpers close the streams
 * they are given once they finish.
 */
package com.garvotix.music.core.data.legacy.db;

import com.garvotix.music.core.data.legacy.L;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

public class IOUtils {

    /**
     * Greedy and DOTALL, so it spans from the first opening brace or bracket to the last closing
     * one, even across lines.
     */
    private static final Pattern PATTERN_JSON = Pattern.compile("[\\{\\[].*[\\}\\]]", Pattern.DOTALL);

    public static void copyFile(File from, File to) throws IOException {
        // FileOutputStream truncates an existing destination, so the copy replaces its contents
        // instead of overwriting only part of them.
        if (!to.exists()) to.createNewFile();
        FileChannel src = new FileInputStream(from).getChannel();
        FileChannel dst = new FileOutputStream(to).getChannel();
        dst.transferFrom(src, 0, src.size());
        src.close();
        dst.close();
    }

    public static void isToOs(InputStream in, OutputStream os) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocateDirect(8 * 1024);

        ReadableByteChannel src = Channels.newChannel(in);
        WritableByteChannel dest = Channels.newChannel(os);

        // The loop keeps running after end of input while bytes remain in the buffer. flip exposes
        // the filled part for writing, and compact moves any unwritten bytes to the front before
        // the next read.
        while (src.read(buffer) > -1 || buffer.position() > 0) {
            ((Buffer) buffer).flip();
            dest.write(buffer);
            buffer.compact();
        }

        src.close();
        dest.close();
    }

    /**
     * Чтение данных из потока как строки
     *
     * @param in - входящий поток данных
     * @return сроковое представление данных
     * @throws IOException
     */
    public static String isToString(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder(4096);
        InputStreamReader isr = new InputStreamReader(in, Charset.forName("utf-8"));
        char[] ca = new char[4096];
        int i;
        while ((i = isr.read(ca)) != -1) sb.append(ca, 0, i);
        // Closes the caller's stream, so it cannot be read again after this call.
        in.close();
        return sb.toString();
    }

    /**
     * Чтение данных из потока как JSONObject
     *
     * @param in - входящий потоп данных
     * @return JSONObject или null если входные данные не коректны
     */
    public static JSONObject isToJSONObject(InputStream in) {
        JSONObject json;
        try {
            json = stringToJSONObject(isToString(in));
        } catch (Exception e) {
            json = null;
        }
        return json;
    }

    public static Object isToJSON(InputStream in) {

        Object json;
        try {
            // nextValue may return a JSONObject, JSONArray, String, Number, Boolean or
            // JSONObject.NULL, depending on the first token of the text.
            json = in == null ? null : new JSONTokener(isToString(in)).nextValue();
        } catch (Exception e) {
            json = null;
        }
        return json;
    }

    public static byte[] objectToBytes(Serializable value) {
        // A null value is returned as an empty array, the same value returned on failure, so
        // callers cannot tell the two cases apart.
        if (value == null) return new byte[0];
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(value);
            oos.close();
            return bos.toByteArray();
        } catch (Exception e) {
            L.w(e);
            return new byte[0];
        }
    }

    public static <T> T bytesToObject(byte[] bytes, Class<T> type) {
        // Returns null for empty input and also when the decoded object is not an instance of
        // type.
        if (bytes == null || bytes.length == 0) return null;
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            Object o = ois.readObject();
            ois.close();
            if (type.isInstance(o)) return type.cast(o);
        } catch (Exception e) {
            L.w(e);
        }
        return null;
    }

    /**
     * Преобразует строку в JSONObject
     *
     * @param value - строка json
     * @return будет возвращено JSONObject если данные корректны. иначе будет возвращено null
     */
    public static JSONObject stringToJSONObject(String value) {
        JSONObject json = null;
        try {
            if (value == null) return json;
            Matcher matcher = PATTERN_JSON.matcher(value);
            // Text containing no braces or brackets fails here, and the method returns null.
            if (!matcher.find()) return null;
            // Strips any surrounding text; for example, callback({"a":1}); becomes {"a":1}. A
            // match that starts with a bracket makes the JSONObject constructor throw, so the
            // method returns null.
            value = matcher.group();
            json = new JSONObject(value);
        } catch (Exception e) {
            json = null;
        }
        return json;
    }
}
