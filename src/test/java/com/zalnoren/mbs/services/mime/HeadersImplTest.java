/*
 * Checks HeadersImpl through its public calls: repeated headers, Content-Type parameters, address
 * and date headers read back from their string form, and a round trip through Java serialization.
 */
package com.zalnoren.mbs.services.mime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zalnoren.mbs.services.mime.utils.Address;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class HeadersImplTest {

    @Test
    public void editsHeaders() throws Exception {
        HeadersImpl headers = new HeadersImpl();
        headers.addHeader("Received", "a");
        headers.addHeader("Received", "b");
        headers.addHeader("Received", "c");
        assertArrayEquals(new String[] {"a", "b", "c"}, headers.getHeaders("Received"));
        assertEquals("a", headers.getHeader("Received"));

        headers.setHeader("Content-Type", "text/plain; charset=us-ascii; format=flowed");
        // Parameter names are expected to match regardless of case, so "CHARSET" finds the
        // lowercase charset parameter.
        assertEquals("us-ascii", headers.getParameterValue("Content-Type", "CHARSET"));
        headers.setParameter("Content-Type", "charset", "utf-8");
        headers.addParameter("Content-Type", "name", "a.txt");
        // The expected string shows setParameter replacing the value in place, addParameter
        // appending at the end, and both writing their value quoted while format=flowed keeps its
        // bare form.
        assertEquals("text/plain; charset=\"utf-8\"; format=flowed; name=\"a.txt\"", headers.getHeader("Content-Type"));
        assertEquals("utf-8", headers.getParameterValue("Content-Type", "charset"));
        // Parameter calls are expected to fail both for a header never set (Content-Disposition)
        // and for Received, whose values carry no parameters.
        assertThrows(IllegalArgumentException.class, () -> headers.setParameter("Content-Disposition", "name", "x"));
        assertThrows(IllegalArgumentException.class, () -> headers.setParameter("Received", "name", "x"));
        assertThrows(IllegalArgumentException.class, () -> headers.addParameter("Content-Disposition", "name", "x"));
        assertThrows(IllegalArgumentException.class, () -> headers.getParameterValue("Received", "name"));

        // The comma and quotes in the first name make Address.toString quote the name and escape
        // its inner quotes; reading back must undo both.
        Address[] to = {new Address("Doe, \"John\"", "john@example.com"), new Address(null, "jane@example.org")};
        headers.setAddressHeader("To", to);
        Address[] back = headers.getAddressHeader("To");
        assertEquals(2, back.length);
        assertEquals("Doe, \"John\"", back[0].getPersonal());
        assertEquals("john@example.com", back[0].getAddress());
        assertEquals("jane@example.org", back[1].toString());

        // 1797081300000 is the instant UtilsTest formats as 14:15 at +0100; it must come back to
        // the same millisecond.
        headers.setDateHeader("Date", 1797081300000L);
        assertEquals(1797081300000L, headers.getDateHeader("Date"));
        headers.setHeader("Date", "yesterday");
        // A value that is not a date is expected to read as 0, not throw.
        assertEquals(0L, headers.getDateHeader("Date"));
    }

    @Test
    public void survivesSerialization() throws Exception {
        HeadersImpl headers = new HeadersImpl();
        headers.setHeader("Subject", "Hello");
        headers.addHeader("Received", "a");
        headers.addHeader("Received", "b");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(headers);
        out.close();
        HeadersImpl back = (HeadersImpl) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Hello", back.getHeader("Subject"));
        assertArrayEquals(new String[] {"a", "b"}, back.getHeaders("Received"));
        // Two names holding three values give size 2, so size counts header names, not values.
        assertEquals(2, back.size());
    }
}
