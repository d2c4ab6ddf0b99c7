package com.zalnoren.mbs.services.mime;

import com.zalnoren.mbs.services.mime.utils.Address;

import java.util.Enumeration;

/**
 * Provides methods for manipulating MIME parts headers,
 * as well as some constants specific for MIME parts headers
 */

public interface Headers extends MIMEConstants {

  /**
   * Sets (inserts) header
   * @param name - the name of the header
   * @param value - the value of the header
   */
  public void setHeader(String name, String value);

  /**
   * Adds header
   * @param name - the name of the header
   * @param value - the value of the header
   */
  public void addHeader(String name, String value);

  /**
   * Sets header that represends some address(es)
   * @param name - the name of the header
   * @param addresses - the addresses to set as value of the header
   */
  public void setAddressHeader(String name, Address[] addresses);

  /**
   * Gets addresses that are represented as value of certain header
   * @param name - the name of the header (usually "To", "From", etc)
   * @return - Address[] contain the parsed addresses
   * @throws Exception - if the address can't be parsed
   */
  public Address[] getAddressHeader(String name) throws Exception;

  /**
   * Sets header that represents some date
   * @param name - the name of the header
   * @param date - the date value
   * @throws IllegalArgumentException if incorrect data
   */
  public void setDateHeader(String name, long date)
                            throws IllegalArgumentException;

  /**
   * Removes the header
   * @param name - the name of the header
   */
  public void removeHeader(String name);

  /**
   * Clears all the headers
   */
  public void clearHeaders();

  /**
   * Gets the header value
   * @param name - the name of the header
   * @return - value of the header specified by its name; null if no such header
   */
  public String getHeader(String name);

  /**
   * Gets all the values of a header.
   * @param name - the name of the header
   * @return - values ot the header specified by its name; null if no such header
   */
  public String[] getHeaders(String name);

  /**
   * Gets header that represents some date
   * @param name - the name of the header
   * @return - the date value
   */
  public long getDateHeader(String name);

  /**
   * Gets the value of parameter from a parameterized headerName (like
   * Content-Type: somemethod; parmname=parmval; ...)
   * @param headerName - the name of the parameterized header (like "Content-Type")
   * @param paramName - the parameter whose value we want (like "boundary")
   * @return - value of the parameter (like "next-part")
   */
  public String getParameterValue(String headerName, String paramName);

  /**
   * Adds parameter to the header that should be a parameterized header
   * (like Content-Type: somemethod; parmname=parmval; ...)
   * @param headerName - the name of the parameterized header (like "Content-Type")
   * @param paramName - the name of the new parameter (like "boundary")
   * @param paramValue - the value of the new parameter (like "next-part")
   */
  public void addParameter(String headerName, String paramName, String paramValue);

  /**
   * Changes the value of a parameter from parameterized headerName
   * (like Content-Type: somemethod; parmname=parmval; ...)
   * @param headerName - the name of the parameterized header (like "Content-Type")
   * @param paramName - the parameter whose value we want to change (like "boundary")
   * @param paramValue - new value of the parameter (like "next-part")
   */
  public void setParameter(String headerName, String paramName, String paramValue);

  /**
   * Gets all keys (names of the headers)
   * @return - Enumeration with all keys
   */
  public Enumeration getHeaderKeys();

  /**
   * Gets the stored value object of a header
   * @param headerName - the name of the header
   * @return a String, a String[] for multiple values, or null if no such header
   */  
  public Object getHeaderObject(String headerName);
}
