/*
 * Converts between hex text, byte arrays and lists of integers 0 to 255, and reads and writes
 * BER-TLV data. Parsing runs through parseEntries: from start, it sizes each tag with
 * readTagHeader, decodes the length with readLength and slices out the value. parseTags and
 * parseTagMap wrap these entries as ICCTag objects, and parseTagMap also fills a map keyed by tag.
 * encodeTag reverses this, turning an ICCTag back into tag, length and value bytes.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Pattern;

class TlvCodec {

    /**
     * Turns two ASCII hex digits into one byte: '0'-'9' subtract 0x30, 'A'-'F' subtract 0x37 and
     * 'a'-'f' subtract 0x57. For "B7", 'B' is 0x42, minus 0x37 gives 11, shifted to 0xB0, and '7'
     * adds 7 to give 0xB7. Any other character makes the whole pair return 0.
     */
    private static byte hexNibblePair(byte n1, byte n2) {    
        byte hbyte = 0;
        if (n1 >= 0x30 && n1 <= 0x39) {
            hbyte = (byte)(n1 - 0x30);
        } else if (n1 > 0x40 && n1 < 0x47) {
            hbyte = (byte)(n1 - 0x37);
        } else if (n1 > 0x60 && n1 < 0x67) {
            hbyte = (byte)(n1 - 0x57);
        } else {
            return 0;
        }
        hbyte = (byte)(hbyte << 4);
        if (n2 >= 0x30 && n2 <= 0x39) {
            hbyte |= (byte)(n2 - 0x30);
        } else if (n2 > 0x40 && n2 < 0x47) {
            hbyte |= (byte)(n2 - 0x37);
        } else if (n2 > 0x60 && n2 < 0x67) {
            hbyte |= (byte)(n2 - 0x57);
        } else {
            return 0;
        }
        return hbyte;
    }

    //
    // Decodes an input hex string into a byte array. The hex string must be
    // comprised of an even number of charecters (two chars per hex byte).
    //
    static byte[] hexToBytes(String sData) {
        
        // Only even length is checked, so a non-hex pair still decodes, to 0. The check counts
        // chars while the loop walks getBytes(), and the two agree for ASCII hex text.
        if ((sData.length() % 2) != 0) {
            throw new IllegalArgumentException("Hex value is not properly formatted");
        }

        ByteBuilder result = new ByteBuilder();
        
        byte[] sHex = sData.getBytes();

        for (int i = 0; i < sHex.length; i += 2) {
            result.append(hexNibblePair(sHex[i], sHex[i+1]));
        }

        return result.toByteArray();
    }

    static ArrayList<Integer> hexToIntList(String sData) {
        
        if ((sData.length() % 2) != 0) {
            throw new IllegalArgumentException("Hex value is not properly formatted");
        }

        ArrayList<Integer> result = new ArrayList<Integer>();
        
        byte[] sHex = sData.getBytes();

        for (int i = 0; i < sHex.length; i += 2) {
            // Masking with 0xff turns the signed byte into 0..255, so "FF" gives 255 rather than
            // -1.
            result.add(hexNibblePair(sHex[i], sHex[i+1]) & 0xff);
        }

        return result;
    }
    
    /**
     * Returns the tag as lower-case hex with its byte count. When the low five bits of the first
     * byte are all set, later bytes continue the tag while their top bit is set, and the first
     * byte with that bit clear ends it. For 9F 02 the size is 2; for 5F 81 01 it is 3.
     */
    private static TlvTagResult readTagHeader(ArrayList<Integer> data) {
        if (data.isEmpty()) {
            throw new IllegalArgumentException("TLV tag is truncated");
        }
        int tagSize = 1;
        if ((data.get(0) & 0x1f) == 0x1f) {
            // multi-byte tag: following bytes continue while bit 8 is set
            int i = 1;
            while (true) {
                if (i >= data.size()) {
                    throw new IllegalArgumentException("TLV tag is truncated");
                }
                if ((data.get(i) & 0x80) == 0x80) {
                    i++;
                } else {
                    break;
                }
            }
            tagSize += i;
        }
        return new TlvTagResult(toHexString(data, tagSize), tagSize);
    }

    /**
     * A byte below 0x80 is the length itself, so 0x1A gives 26 with size 1. Otherwise its low
     * seven bits count the big-endian length bytes that follow, at most four: 82 01 2C gives
     * 0x012C = 300 with size 3. A negative result means a four-byte length overflowed int and is
     * rejected.
     */
    static TlvLengthResult readLength(ArrayList<Integer> data, int index) {
        if (index < 0 || index >= data.size()) {
            throw new IllegalArgumentException("TLV length is truncated");
        }
        if ((data.get(index) & 0x80) == 0x80) {
            int count = (data.get(index) & 0x7f);
            if (count > 4 || count >= data.size() - index) {
                throw new IllegalArgumentException("TLV length is not properly formatted");
            }
            int result = 0;
            int i = index + 1;
            for (; count > 0; count--) {
                result = (result << 8) + data.get(i++);
            }
            if (result < 0) {
                throw new IllegalArgumentException("TLV length is not properly formatted");
            }
            return new TlvLengthResult(result, (data.get(index) & 0x7f) + 1);
        }
        return new TlvLengthResult(data.get(index), 1);
    }

    static ArrayList<ICCTag> parseTags(ArrayList<Integer> data, int start, int end) {
        return parseTagsInto(data, start, end, null);
    }

    static Hashtable<String, ArrayList<Integer>> parseTagMap(ArrayList<Integer> data, int start, int end) {
        Hashtable<String, ArrayList<Integer>> result = new Hashtable<String, ArrayList<Integer>>();
        parseTagsInto(data, start, end, result);
        return result;
    }
    
    /**
     * Widens each signed byte to 0..255 for the integer-based parser; start and end index the
     * widened list, which has one element per byte.
     */
    static ArrayList<TlvEntry> parseEntryBytes(byte[] data, int start, int end) {
        ArrayList<Integer> inData = new ArrayList<Integer>();
        for (byte b: data) {
            inData.add(b & 0xff);
        }
        return parseEntries(inData, start, end);
    }

    static ArrayList<TlvEntry> parseEntries(ArrayList<Integer> data, int start, int end) {
        ArrayList<TlvEntry> result = new ArrayList<TlvEntry>();
        int index = start;
        while (index < end) {
            // Tag and length are read from copies that begin at the current position, so the sizes
            // they return are added to index.
            TlvTagResult headerResult = readTagHeader(new ArrayList<Integer>(data.subList(index, data.size())));
            int idx = index + headerResult.getSize();
            TlvLengthResult lengthResult = readLength(new ArrayList<Integer>(data.subList(idx, data.size())), 0);
            idx += lengthResult.getSize();
            if (lengthResult.getLength() > data.size() - idx) {
                throw new IllegalArgumentException("TLV value is truncated");
            }
            ArrayList<Integer> value = new ArrayList<Integer>(data.subList(idx, idx + lengthResult.getLength()));
            index = idx + lengthResult.getLength();
            // An entry with a zero-length value is consumed but not returned.
            if (headerResult.getTag().length() > 0 && value.size() > 0) {
                result.add(new TlvEntry(headerResult.getTag(), value));
            }
        }
        return result;
    }

    static ArrayList<ICCTag> parseTagsInto(ArrayList<Integer> data, int start, int end, Hashtable<String, ArrayList<Integer>> hashResult) {
        ArrayList<ICCTag> result = new ArrayList<ICCTag>();
        for (TlvEntry entry: parseEntries(data, start, end)) {
            // The ID is "0x" plus the upper-case tag, e.g. "0x9F02", and the value is lower-case
            // hex. The map keys by the lower-case tag, so a repeated tag overwrites its map entry
            // while the list keeps both.
            result.add(new ICCTag(String.format("0x%s", entry.getName().toUpperCase(Locale.US)), toHexString(entry.getValue(), entry.getValue().size())));
            if (hashResult != null) {
                hashResult.put(entry.getName(), entry.getValue());
            }
        }
        return result;
    }
    
    /**
     * Up to 0x7F takes one byte (5 gives 05), up to 0xFF takes a 0x81 prefix (200 gives 81 C8),
     * and above that takes 0x82 plus two big-endian bytes (300 gives 82 01 2C), which hold only
     * bits 0-15.
     */
    static byte[] encodeLength(int length) {
        ByteBuilder builder = new ByteBuilder();

        if (length > 0x7f) {
            if (length > 0xFF) {
                builder.append((byte)0x82);
            } else {
                builder.append((byte)0x81);
            }
        }

        if (length > 0xFF) {
            builder.append((byte)((length & 0xFF00) >> 8));
        }

        builder.append((byte)(length & 0xFF));
        
        return builder.toByteArray();
    }

    static byte[] encodeTag(ICCTag tag) {
        // substring(2) drops the "0x" prefix that parseTagsInto adds, and the value must be
        // even-length hex or hexToBytes throws.
        byte[] tagBytes = hexToBytes(tag.getID().substring(2));
        byte[] valueBytes = hexToBytes(tag.getValue());
        byte[] length = encodeLength(valueBytes.length);
        ByteBuilder b = new ByteBuilder();
        b.append(tagBytes, 0, tagBytes.length);
        b.append(length, 0, length.length);
        b.append(valueBytes, 0, valueBytes.length);
        return b.toByteArray();
    }

    /**
     * Writes the first length elements as two lower-case hex digits each; length must not exceed
     * the list size.
     */
    static String toHexString(ArrayList<Integer> data, int length) {
        StringBuffer result = new StringBuffer();        
        for (int i = 0; i < length; i++) {
            result.append(String.format("%02x", data.get(i)));
        }
        return result.toString();
    }

    /**
     * Treats each element as a char code and drops zeros, so padding bytes vanish from the text.
     */
    static String toAscii(ArrayList<Integer> data) {
        StringBuilder result = new StringBuilder();
        for (Integer i: data) {
            char c = (char)i.intValue();
            if (c != 0) {
                result.append(c);
            }
        }
        return result.toString();
    }

    static byte[] stringToBytes(String s) {
        byte[] result = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            result[i] = (byte)s.charAt(i);
        }
        return result;
    }

    /**
     * Each char code is written without padding, so codes below 0x10 give a single digit and the
     * result may not split back into pairs; "AB" gives "4142".
     */
    static String toHexChars(String data) {
        char[] chars = data.toCharArray();
        StringBuilder hex = new StringBuilder();
        for (char ch: chars) {
            hex.append(Integer.toHexString(ch).toUpperCase());
        }
        return hex.toString();
    }

    /**
     * The optional 0x prefix counts toward the even-length check, so "0xABC" fails on length
     * before the pattern is tried.
     */
    static boolean isHexString(String s) {
        if ((s.length() % 2) != 0)  return false;
        if (Pattern.matches("^(0x|0X)?[a-fA-F0-9]+$", s) == false) return false;
        return true;
    }

    static abstract class TlvResult {
        protected Object value;
        protected int size;

        protected TlvResult(Object value, int size) {
            this.value = value;
            this.size = size;
        }

        int getSize() {
            return size;
        }
    }

    static class TlvLengthResult extends TlvResult {
        TlvLengthResult(int value, int size) {
            super(value, size);
        }
        int getLength() {
            // Unboxes the stored Integer; TlvLengthResult is only built from an int, so the cast
            // holds.
            return Integer.valueOf((Integer)value);
        }
    }

    static class TlvTagResult extends TlvResult {
        TlvTagResult(String value, int size) {
            super(value, size);
        }
        String getTag() {
            return (String)value;
        }
    }

    static class TlvEntry {
        private String name;
        private ArrayList<Integer> value;

        TlvEntry(String name, ArrayList<Integer> value) {
            this.name = name;
            this.value = value;
        }

        String getName() {
            return this.name;
        }

        ArrayList<Integer> getValue() {
            return this.value;
        }

        byte[] toBytes() {
            byte[] result = new byte[this.value.size()];
            int index = 0;
            for (int i: this.value) {
                result[index++] = (byte)i;
            }
            return result;
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            for (int i: this.value) {
                buffer.append(String.format("%02x", i));
            }
            return name + ": " + buffer.toString();
        }
    }
}
