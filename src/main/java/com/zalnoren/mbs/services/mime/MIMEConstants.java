package com.zalnoren.mbs.services.mime;

/**
 * Defines some MIME constants which should be exported to
 * interested clients
 */

public interface MIMEConstants extends RFC822Constants {
  /** MIME headers constants */
  /** MIME version header's name */
  public static final String MIME_VERSION = "MIME-Version";
  /** content type header's name */
  public static final String CONTENT_TYPE = "Content-Type";
  /** content transfer encoding header's name */
  public static final String CONTENT_TRANSFER_ENCODING
                                               = "Content-Transfer-Encoding";
  /** content id header's name */
  public static final String CONTENT_ID = "Content-ID";
  /** content description header's name */
  public static final String CONTENT_DESCRIPTION = "Content-Description";
  /** content disposition header's name */
  public static final String CONTENT_DISPOSITION = "Content-Disposition";
  /** content transfer encoding: no encoding */
  public static final String _7BIT = "7bit";
  /** content transfer encoding: no encoding */
  public static final String _8BIT = "8bit";
  /** content transfer encoding: no encoding */
  public static final String BINARY = "binary";
  /** content transfer encoding: base64 */
  public static final String BASE64 = "base64";
  /** content transfer encoding: quoted-printable */
  public static final String QUOTED_PRINTABLE = "quoted-printable";
  /** the attachment value for content disposition */
  public static final String ATTACHMENT = "attachment";
  /** the inlined value for content disposition */
  public static final String INLINED = "inline";
  /** priority header name */
  public static final String PRIORITY = "X-Priority";
}
