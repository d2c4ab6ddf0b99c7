/*
 * Header field names, spelled as they appear in a message; MessageWriter reads FROM first and
 * writes that header before every other header.
 */
package com.zalnoren.mbs.services.mime;

/**
 * Defines constant fields for commonly used RFC822 headers.
 */
public interface RFC822Constants {
    public static final String DATE = "Date";
    /**
     * MessageWriter skips keys equal to this value, compared case-sensitively, when it enumerates
     * the remaining headers.
     */
    public static final String FROM = "From";
    public static final String SENDER = "Sender";
    public static final String REPLY_TO = "Reply-To";
    public static final String TO = "To";
    public static final String CC = "Cc";
    public static final String BCC = "Bcc";
    public static final String MESSAGE_ID = "Message-ID";
    public static final String SUBJECT = "Subject";
    public static final String RETURN_PATH = "Return-Path";
    public static final String RECEIVED = "Received";
}
