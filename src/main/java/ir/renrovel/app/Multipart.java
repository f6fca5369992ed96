/*
 * Writes a multipart/form-data body in a fixed order: each JSON field as a text part, each
 * attachment as a files[] part, then the closing boundary. Counter only counts the bytes written
 * to it. Passing Counter to write with the same arguments therefore yields the body length without
 * holding the body in memory.
 */
package ir.renrovel.app;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** Multipart form-data encoder; Counter measures the encoded size without keeping the bytes. */
final class Multipart {
    static void text(OutputStream output, String value) throws IOException {
        output.write(value.getBytes("UTF-8"));
    }

    /** Writes all form fields and every attachment, then the closing boundary. */
    static void write(
        OutputStream output, JSONObject fields, List<TimesApp.Attachment> attachments, String boundary
    ) throws Exception {
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            // Field values are written through string conversion of fields.get, and field names
            // are inserted unescaped.
            text(output, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                + "\"\r\n\r\n" + fields.get(name) + "\r\n");
        }
        if (attachments != null) for (TimesApp.Attachment attachment : attachments) {
            // Quotes, backslashes and line breaks in the filename become underscores, and line
            // breaks are removed from the MIME type, so neither can break the part header. For
            // example, a"b.txt is sent as a_b.txt.
            text(output, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"files[]\"; filename=\""
                + attachment.name.replaceAll("[\\r\\n\"\\\\]", "_") + "\"\r\nContent-Type: "
                + attachment.mime.replaceAll("[\\r\\n]", "") + "\r\n\r\n");
            output.write(attachment.bytes); text(output, "\r\n");
        }
        // The trailing "--" after the boundary marks the end of the body.
        text(output, "--" + boundary + "--\r\n");
    }

    static final class Counter extends OutputStream {
        long size;
        @Override public void write(int b) { size++; }
        @Override public void write(byte[] data, int offset, int length) { size += length; }
    }
}
