package com.zalnoren.mbs.services.mime.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * An RFC 822 mail address: an optional personal name and the address.
 */
public class Address {

    /** Chars that make a personal name quoted */
    private static final String SPECIALS = ",;:<>@\"";

    private String personal;

    private String address;

    /**
     * @param personal the personal name, or null
     * @param address the address, like <code>john@example.com</code>
     */
    public Address(String personal, String address) {
        this.personal = personal;
        this.address = address;
    }

    public String getPersonal() {
        return personal;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Returns <code>personal &lt;address&gt;</code>, or the bare address when
     * there is no personal name.
     */
    public String toString() {
        if (personal == null) {
            return address;
        }
        String name = personal;
        // The name is quoted only when it holds one of SPECIALS, so "Doe, John" is quoted and
        // "John Doe" stays bare.
        for (int i = 0; i < SPECIALS.length(); i++) {
            if (personal.indexOf(SPECIALS.charAt(i)) >= 0) {
                // Backslashes are escaped before quotes, so the backslash added before a quote is
                // not doubled. For example, Doe, "John" becomes "Doe, \"John\"", and addEntry's
                // replaceAll undoes this.
                name = "\"" + personal.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
                break;
            }
        }
        return name + " <" + address + ">";
    }

    /**
     * Joins the addresses with ", ".
     */
    public static String toString(Address[] addresses) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(addresses[i]);
        }
        return sb.toString();
    }

    /**
     * Parses a comma separated list of addresses.
     * @return the addresses, or null for a null value
     * @throws Exception if a quote or a '&lt;' is not closed
     */
    public static Address[] parse(String value) throws Exception {
        if (value == null) {
            return null;
        }
        List<Address> result = new ArrayList<Address>();
        // A comma inside a quoted name or between '<' and '>' does not end an entry.
        boolean quoted = false;
        boolean angle = false;
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (quoted) {
                if (c == '\\') {
                    // Skips the escaped char, so \" does not close the quote.
                    i++;
                } else if (c == '"') {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '<') {
                angle = true;
            } else if (c == '>') {
                angle = false;
            } else if (c == ',' && !angle) {
                // Empty entries, as in "a@x,,b@y", are dropped by addEntry.
                addEntry(value.substring(start, i).trim(), result);
                start = i + 1;
            }
        }
        if (quoted || angle) {
            throw new Exception("Unclosed quote or '<' in " + value);
        }
        addEntry(value.substring(start).trim(), result);
        return result.toArray(new Address[result.size()]);
    }

    /**
     * Adds the address of one entry of the list, if it is not empty.
     */
    private static void addEntry(String entry, List<Address> result) {
        if (entry.length() == 0) {
            return;
        }
        // The last '<' is used, so a '<' inside a quoted name before the address does not split
        // there.
        int lt = entry.lastIndexOf('<');
        if (lt < 0) {
            result.add(new Address(null, entry));
            return;
        }
        String name = entry.substring(0, lt).trim();
        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        String addr = entry.substring(lt + 1, entry.lastIndexOf('>')).trim();
        result.add(new Address(name.length() > 0 ? name : null, addr));
    }
}
