/*
 * Keeps MIME part headers in a dictionary where each name maps either to a single String or, once
 * a header is added again, to a String[] of all its values. Single-value readers return the first
 * entry of such an array, while parameter methods only accept single-valued headers and throw
 * otherwise. Parameters are handled as ';'-separated "name=value" segments of the header text, and
 * new or changed values are written in double quotes.
 */
package com.zalnoren.mbs.services.mime;

import com.zalnoren.mbs.services.mime.utils.Address;
import com.zalnoren.mbs.services.mime.utils.MIMEDateParser;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Class for MIME parts Heders storing
 */

public class HeadersImpl extends ExternalizableDictionary implements Headers {
  /** Constructor  */
  public HeadersImpl() {
    super(10);
  }

  /** Sets (inserts) header */
  public void setHeader(String name, String value) {
    put(name,value);
  }

  /** Adds header */
  public void addHeader(String name, String value) {
    // The first value is stored as a plain String, and a second turns it into a two-element array.
    // Each later value copies the array into one that is one slot longer, so adding "a", "b" and
    // "c" gives "a", then {"a","b"}, then {"a","b","c"}.
    Object current = get(name);
    if (current == null)
      put(name,value);
    else {
      if (current instanceof String)
        put(name, new String[]{(String)current, value});
      else {
        String values[] = (String[])current;
        String newValues[] = new String[values.length+1];
        int i = 0;
        for (; i<values.length; i++)
          newValues[i] = values[i];
        newValues[i] = value;
        put(name,newValues);
      }
    }
  }

  /** Sets header that represends some address(es) */
  public void setAddressHeader(String name, Address[] addresses) {
    setHeader(name, Address.toString(addresses));
  }

  /** Gets addresses that are represented as value of certain header */
  public Address[] getAddressHeader(String name) throws Exception {
    // A header holding several values is a String[], so this cast throws a ClassCastException for
    // it.
    return Address.parse((String)get(name));
  }

  /** Sets header that represents some date */
  public void setDateHeader(String name, long millis) throws IllegalArgumentException {
    String date = MIMEDateParser.toString(millis);
    setHeader(name, date);
  }

  /**  Removes the header  */
  public void removeHeader(String name) {
    remove(name);
  }

  /**  Clears all the headers */
  public void clearHeaders() {
    clear();
  }

  /** Gets the header value */
  public String getHeader(String name) {
    Object o = get(name);
    if (o == null)
      return null;
    if (o instanceof String)
      return (String)o;
    String values[] = (String[])o;
    return values[0];
  }

  /** Gets all the values of a header */
  public String[] getHeaders(String name) {
    Object o = get(name);
    if (o == null)
      return null;
    if (o instanceof String)
      return new String[] {(String)o};
    return (String[])o;
  }

  /** Gets header that represents some date */
  public long getDateHeader(String name) {
    // Only the text after the first ';' is parsed as the date. A missing header or an unparseable
    // date yields 0.
    String value = getHeader(name);
    if (value == null)
      return 0L;
    int index = value.indexOf(";");
    if (index != -1)
      value = value.substring(index+1);
    try {
      return MIMEDateParser.parseDate(value).getTime();
    } catch (IllegalArgumentException iae) {
      return 0L;
    }
  }

  /**
   * Gets the value of parameter from a parameterized headerName (like
   * Content-Type: somemethod; parmname=parmval; ...)
   */
  public String getParameterValue(String headerName, String paramName) {
    Object o = get(headerName);
    if (o == null)
      return null;
    if (!(o instanceof String))
      throw new IllegalArgumentException("This header has multivalues, can not provide parameter!");
    String value = (String)o;
    StringTokenizer st = new StringTokenizer(value, ";");
    while (st.hasMoreTokens()) {
      String next = st.nextToken();
      int i = next.indexOf("=");
      // The leading value, such as "text/plain", has no '=' and is skipped. Names are trimmed and
      // compared ignoring case, but the value keeps any spaces after '='.
      if (i != -1 && next.substring(0,i).trim().equalsIgnoreCase(paramName)) {
        String paramValue = next.substring(i + 1);
        // The first and last characters are dropped only when the value starts with a quote and is
        // at least 3 long, so "\"abc\"" gives abc.
        if (paramValue.startsWith("\"") && paramValue.length() >= 3)
          paramValue = paramValue.substring(1, paramValue.length() - 1);
        return paramValue;
      }
    }
    return null;
  }

  /** Adds parameter to the header that should be a parameterized header */
  public void addParameter(String headerName, String paramName, String paramValue) {
    // Values are quoted unless they already start with a quote, so next-part is written as
    // "next-part".
    if (!paramValue.startsWith("\""))
      paramValue = "\"" + paramValue + "\"";
    String value = getHeader(headerName);
    if (value != null) {
      StringBuffer sb = new StringBuffer(value);
      // A value already ending in ';' only gets a space before the new parameter, which avoids
      // writing ";;".
      if (!value.trim().endsWith(";"))
        sb.append("; ");
      else
        sb.append(" ");
      sb.append(paramName);
      sb.append("=");
      sb.append(paramValue);
      setHeader(headerName, sb.toString());
      return;
    }
    throw new IllegalArgumentException("No such header: "+headerName+"! Can not set parameter value!");
  }

  /**
   * Changes the value of a parameter from parameterized headerName
   * (like Content-Type: somemethod; parmname=parmval; ...)
   */
  public void setParameter(String headerName, String paramName, String paramValue) {
    Object o = get(headerName);
    if (o == null)
      throw new IllegalArgumentException("No such header: "+headerName+"! Can not set parameter value!");
    if (!(o instanceof String))
      throw new IllegalArgumentException("This header has multivalues, can not set parameter!");
    String value = (String)o;
    int start = value.indexOf(";");
    // With no ';' the header has no parameters yet, so the new one is appended.
    if (start < 0) {
      addParameter(headerName, paramName, paramValue);
      return;
    }
    if (!paramValue.startsWith("\""))
      paramValue = "\"" + paramValue + "\"";
    int end;
    // Here start is the index of the ';' before the segment being checked, and end is the index of
    // the next ';' or -1 for the last segment.
    do {
      end = value.indexOf(";", start + 1);
      String toCheck;
      if (end >= 0)
        toCheck = value.substring(start + 1, end);
      else
        toCheck = value.substring(start + 1);
      int i = 0;
      if ((i = toCheck.indexOf("=")) >= 0 &&
          toCheck.substring(0, i).trim().equalsIgnoreCase(paramName)) {
        StringBuffer buff = new StringBuffer();
        // For "text/plain; charset=us-ascii", start is 10 and toCheck is " charset=us-ascii" with
        // i = 8. The kept prefix is substring(0, 20), "text/plain; charset=", and the suffix
        // starts at 28, which is empty here.
        buff.append(value.substring(0, start + 1 + i + 1));
        buff.append(paramValue);
        buff.append(value.substring(start + 1 + toCheck.length()));
        setHeader(headerName, buff.toString());
        return;
      }
      start = end;
    } while(end >= 0);
    // paramValue is already quoted at this point, so addParameter leaves it as is.
    addParameter(headerName, paramName, paramValue);
  }

  /** Gets all keys (names of the headers) */
  public Enumeration getHeaderKeys() {
    return keys();
  }
  
  public Object getHeaderObject(String headerName){
    return get(headerName);
  }
    
}
