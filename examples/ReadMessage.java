import com.zalnoren.mbs.services.mime.HeadersImpl;
import com.zalnoren.mbs.services.mime.MessageReader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * Reads the message file named on the command line and prints its headers,
 * then part by part, nested multiparts too, each part's headers and decoded
 * body.
 */
public class ReadMessage {

    public static void main(String[] args) throws IOException {
        // A missing argument ends with ArrayIndexOutOfBoundsException before any file is opened.
        try (InputStream in = new FileInputStream(args[0])) {
            print(new MessageReader(in), "");
        }
    }

    /**
     * Prints the headers of a message, then its parts or its decoded body.
     */
    private static void print(MessageReader reader, String indent) throws IOException {
        HeadersImpl headers = new HeadersImpl();
        // Headers are read once, before any part or body, and their Content-Type decides below
        // whether a body is printed.
        reader.readHeaders(headers);
        for (Enumeration<?> names = headers.getHeaderKeys(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            for (String value : headers.getHeaders(name)) {
                System.out.println(indent + name + ": " + value);
            }
        }
        // Parts are numbered from 1, and each nesting level adds four spaces to the indent.
        for (int part = 1; reader.hasMoreParts(); part++) {
            System.out.println(indent + "--- part " + part);
            print(reader.readNextPart(), indent + "    ");
        }
        // A part with a boundary parameter is a multipart, and its parts were already printed by
        // the loop above.
        if (headers.getParameterValue("Content-Type", "boundary") == null) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = reader.getBody();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1;) {
                body.write(buffer, 0, n);
            }
            String charset = headers.getParameterValue("Content-Type", "charset");
            // Without a charset parameter the body bytes are taken as US-ASCII.
            String text = new String(body.toByteArray(), charset != null ? charset : "US-ASCII");
            System.out.println(indent + "(body)");
            // Only CRLF line ends get the indent, so lines ending in a lone LF are printed
            // unindented.
            System.out.println(indent + text.replace("\r\n", "\n" + indent));
        }
    }
}
