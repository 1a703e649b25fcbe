/*
 * Encodes TlvNode trees into BER-style tag-length-value bytes, parses such bytes back into trees,
 * and dumps trees as hex text. Encoding takes two passes. lengthOf first walks the tree and stores
 * each node's content length and header length, and writeNode and formatNode then read those
 * stored values. The stored lengths are current only after lengthOf has run. A node with a null
 * value is a master whose content is its children; any other node's content is its value bytes.
 */
package com.tellalix.chipdnamobile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Class for working with TLV encoded data
 * 
 */
class Tlv
{
    /**
     * Sizes the whole subtree first, because writeNode reads the lengths that lengthOf stores.
     * Returns two zero bytes if writing to the in-memory stream raises IOException.
     */
    public static byte[] encode(TlvNode node)
    {
        lengthOf(node);

        ByteArrayOutputStream tlvByteStream = new ByteArrayOutputStream(500);
        DataOutputStream out = new DataOutputStream(tlvByteStream);

        try
        {
            writeNode(node, out);
            out.flush();

            return tlvByteStream.toByteArray();
        }
        catch (IOException ex)
        {
            return new byte[] { 0, 0 };
        }
    }

    private static void writeNode(TlvNode node, DataOutputStream out) throws IOException
    {
        writeTag(out, node.tag);
        writeLength(out, node.getLength());

        if (node.value == null)
        {
            // This is a master tag - write each child node
            for (TlvNode n : node.children)
            {
                writeNode(n, out);
            }
        }
        else
        {
            // This is a single tag - write the contents
            out.write(node.value, 0, node.value.length);
        }
    }

    /**
     * Returns the node's full encoded size (tag bytes, length bytes and content) and stores its
     * content length and header length. A master's content length is the sum of its children's
     * full sizes. Example: a leaf with tag 0x9F02 and a 6-byte value has tagLen 2 and lenLen 1, so
     * it returns 9.
     */
    private static int lengthOf(TlvNode node)
    {
        if (node == null)
        {
            return 0;
        }

        // Determine length of child nodes
        int valueLen = 0;
        if (node.value == null)
        {
            // This is a master tag, lengthOf all children
            for (TlvNode n : node.children)
            {
                valueLen += lengthOf(n);
            }
        }
        else
        {
            // This is a single tag, length is just the value;
            valueLen = node.value.length;
        }

        // Determine length of tag
        int tagLen = 4;
        // Counts tag bytes from the highest non-zero byte down, matching writeTag, which drops
        // leading zero bytes. A tag of 0 counts as zero bytes.
        for (; tagLen > 0; tagLen--)
        {
            if ((byte)((node.tag >> (8 * (tagLen - 1))) & 0xff) != 0)
            {
                break;
            }
        }

        // Determine length of length
        int lenLen = 0;
        // Mirrors writeLength: one byte for lengths up to 127, otherwise a marker byte plus one to
        // four length bytes. So a length of 200 takes 2 bytes and 300 takes 3.
        if (valueLen <= 127)
        {
            lenLen = 1;
        }
        else if (valueLen <= 255)
        {
            lenLen = 2;
        }
        else if (valueLen <= 65535)
        {
            lenLen = 3;
        }
        else if (valueLen <= 16777215)
        {
            lenLen = 4;
        }
        else if (valueLen <= Integer.MAX_VALUE)
        {
            lenLen = 5;
        }

        node.setLength(valueLen);
        node.headerLength = tagLen + lenLen;

        return tagLen + lenLen + valueLen;
    }

    /**
     * Writes the tag big-endian with leading zero bytes dropped, so 0x9F02 becomes 9F 02 and 0x5A
     * becomes 5A.
     */
    private static void writeTag(DataOutputStream out, int tag) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(tag);
        ((Buffer) buffer).position(0);
        byte[] tagBytes = buffer.array();

        boolean foundNonZero = false;
        for (int i = 0; i < 4; i++)
        {
            byte b = tagBytes[i];
            foundNonZero = foundNonZero || b != 0;
            if (foundNonZero)
            {
                out.write(b);
            }
        }
    }

    /**
     * Lengths up to 127 use the short form. Longer ones use 0x81 to 0x84, followed by that many
     * big-endian length bytes; for example, 300 is written as 82 01 2C.
     */
    private static void writeLength(DataOutputStream out, int len) throws IOException
    {
        if (len <= 127)
        {
            out.write((byte)(len & 0xff));
        }
        else if (len <= 255)
        {
            out.write((byte)0x81);
            out.write((byte)(len & 0xff));
        }
        else if (len <= 65535)
        {
            out.write((byte)0x82);
            out.write((byte)((len >> 8) & 0xff));
            out.write((byte)(len & 0xff));
        }
        else if (len <= 16777215)
        {
            out.write((byte)0x83);
            out.write((byte)((len >> 16) & 0xff));
            out.write((byte)((len >> 8) & 0xff));
            out.write((byte)(len & 0xff));
        }
        else
        {
            out.write((byte)0x84);
            out.write((byte)((len >> 24) & 0xff));
            out.write((byte)((len >> 16) & 0xff));
            out.write((byte)((len >> 8) & 0xff));
            out.write((byte)(len & 0xff));
        }
    }

    public static TlvNode decode(byte[] data)
    {
        return decode(data, 0, 0);
    }

    /**
     * A length below 1 means everything from offset to the end of data. Returns the last top-level
     * node parsed, or null if parsing stops on truncated input.
     */
    public static TlvNode decode(byte[] data, int offset, int length)
    {
        if (data == null) {
            return null;
        }

        if (length < 1)
        {
            length = data.length - offset;
        }

        return parseInto(null, data, offset, length);
    }

    public static TlvNode decodeWrapped(byte[] data)
    {
        return decodeWrapped(data, 0, 0);
    }

    /**
     * Parses every top-level node as a child of a new node with tag 0, so sibling TLVs are all
     * kept. The wrapper is returned even when parsing stops early.
     */
    public static TlvNode decodeWrapped(byte[] data, int offset, int length)
    {
        if (data == null)
        {
            return null;
        }

        if (length < 1)
        {
            length = data.length - offset;
        }

        TlvNode retVal = new TlvNode(0);
        parseInto(retVal, data, offset, length);

        return retVal;
    }

    /**
     * Reads blockSize bytes starting at offset. Each parsed node is added to node's children, or,
     * when node is null, becomes the result. Reads of the tag, length and value are checked
     * against the end of data and return null on overrun.
     */
    private static TlvNode parseInto(TlvNode node, byte[] data, int offset, int blockSize)
    {
        if (data == null || data.length == 0)
        {
            return null;
        }

        TlvNode retVal = null;
        for (int index = offset; index < offset + blockSize; )
        {
            if (index >= data.length)
            {
                return null;
            }

            byte currentByte = data[index];
            int tag = 0;
            boolean isMaster = false;

            // The first byte is taken unsigned, so tags keep their encoded byte values.
            tag = data[index++] & 0xff;
            // Bit 0x20 of the first tag byte marks a constructed node, whose value is parsed as
            // nested TLVs instead of being copied.
            isMaster = (tag & 0x20) == 32;

            // When the low five bits are all set, the tag continues. Each further byte is
            // appended, stopping after the first byte whose top bit is clear; for example, 9F 02
            // gives tag 0x9F02.
            if ((tag & 0x1f) == 0x1f)
            {
                while (true)
                {
                    if (index >= data.length)
                    {
                        return null;
                    }

                    byte b = data[index++];
                    // The OR uses the unsigned byte, so a continuation byte of 0x80 or above
                    // sets only its own eight bits of the tag.
                    tag = (tag << 8) | (b & 0xff);

                    if ((b & 0x80) != 0x80)
                    {
                        break;
                    }
                }
            }

            if (index >= data.length)
            {
                return null;
            }

            int itemlen = 0;
            int numlen = 0;
            byte len = data[index++];

            // In the long form, the low seven bits give how many length bytes follow, read
            // big-endian. So 81 C8 gives 200 and 82 01 2C gives 300.
            if ((len & 0x80) != 0)
            {
                numlen = len & 0x7f;
                while (numlen-- > 0)
                {
                    if (index >= data.length)
                    {
                        return null;
                    }
                    itemlen <<= 8;
                    itemlen |= data[index++] & 0xff;
                }
            }
            else
            {
                itemlen = len & 0x7f;
            }

            // Parsing stops with null on a negative length, which occurs when four length bytes
            // overflow int. It also stops on a length larger than the bytes left in data.
            if (itemlen < 0 || itemlen > data.length - index)
            {
                return null;
            }

            TlvNode child = new TlvNode(tag);
            
            if (node != null)
            {
                node.children.add(child);
            }
            else
            {
                retVal = child;
            }

            if (isMaster)
            {
                parseInto(child, data, index, itemlen);
            }
            else
            {
                child.value = new byte[itemlen];
                System.arraycopy(data, index, child.value, 0, itemlen);
            }

            index += itemlen;
        }

        return retVal;
    }

    public static String format(TlvNode node, int offset)
    {
        // Passes an empty mask list, so no value is hidden.
        return formatNode(node, offset, new ArrayList<Integer>());
    }

    /**
     * Prints one line per node as tag:length:. Leaves are followed by their value in lower-case
     * hex, or by the same number of asterisks when their tag is in masks. Children are indented by
     * the parent's header length times two, the width of that header in hex. Example: a master
     * with tag E1 and a one-byte length moves its children four columns right.
     */
    public static String formatNode(TlvNode node, int offset, ArrayList<Integer> masks)
    {
        if (node == null)
        {
            return "";
        }

        lengthOf(node);
        // An offset of 0 gives no indentation.
        String offsetStr = offset > 0 ? String.format("%" + offset + "s", "") : "";
        String retVal = "";

        if (node.value == null)
        {
            retVal = offsetStr;
            retVal += String.format("%02X:", node.tag);
            retVal += String.format("%02X:", node.getLength());

            retVal += "\r\n";

            for (TlvNode child : node.children)
            {
                retVal += formatNode(child, node.headerLength * 2 + offset, masks);
            }
        }
        else
        {
            retVal = offsetStr;
            retVal += String.format("%02X:", node.tag);
            retVal += String.format("%02X:", node.getLength());

            if (masks.contains(node.tag))
            {
                retVal += mask(toHex(node.value));
            }
            else
            {
                retVal += toHex(node.value);
            }

            retVal += "\r\n";
        }

        return retVal;
    }

    private static String mask(String s)
    {
        if (s != null && s.length() > 0)
        {
            // Builds a run of spaces as long as s, then turns each into an asterisk, so 16 hex
            // characters become 16 asterisks.
            return String.format("%" + s.length() + "s", "").replace(" ", "*");
        }

        return s;
    }

    public static byte[] encodeAll(ArrayList<TlvNode> nodes)
    {
        return encodeAll(nodes, true);
    }

    /**
     * Concatenates each node's encoding in list order. If requested, it appends the total byte
     * count as two bytes, low byte first, keeping only its lower 16 bits; for example, 300 bytes
     * of nodes append 2C 01. The one-argument overload always appends this count.
     */
    public static byte[] encodeAll(ArrayList<TlvNode> nodes, boolean includeOverallLength)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (TlvNode node : nodes)
        {
            byte[] nodeData = encode(node);
            out.write(nodeData, 0, nodeData.length);
        }

        if (includeOverallLength)
        {
            int size = out.size();
            out.write((byte)size);
            out.write((byte)(size >> 8));
        }

        return out.toByteArray();
    }

    /**
     * Produces two lower-case hex digits per byte, so { 0x0A, (byte)0xFF } gives 0aff.
     */
    public static String toHex(byte[] bytes)
    {
        StringBuffer retBuffer = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i)
        {
            retBuffer.append(String.format("%02x", bytes[i]));
        }
        return retBuffer.toString();
    }
}
