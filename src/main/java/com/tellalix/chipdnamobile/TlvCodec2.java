package com.tellalix.chipdnamobile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class TlvCodec2 {
    /// <summary>
    /// Serialize a single TLV tree to byte array
    /// </summary>
    /// <param name="head">
    /// root node of TLV tree
    /// </param>
    /// <returns></returns>
    public static byte[] encode(TlvNode head) {
        // Lengths and header lengths must be stored on every node before writing, because
        // writeNode reads getLength() and never works it out itself.
        computeLength(head);
        ByteArrayOutputStream ms = new ByteArrayOutputStream(500);
        DataOutputStream writer = new DataOutputStream(ms);
        try {
            writeNode(head, writer);
            // Flush out all the buffered data to the byte stream
            writer.flush();
        } catch (IOException e) {
            // On an IOException the caller gets two zero bytes, not an exception or an empty
            // array.
            return new byte[]{0, 0};
        }

        return ms.toByteArray();
    }

    /// <summary>
    /// Serializer helper method
    /// </summary>
    /// <param name="node"></param>
    /// <param name="writer"></param>
    private static void writeNode(TlvNode node, DataOutputStream writer)
            throws IOException {
        // every node starts with its tag
        writeTag(writer, node.tag);

        // followed by length
        // the nature of the value determines the format of
        // the length field
        if (node.value == null) {
            // compound node
            writeBerLength(writer, node.getLength());
            // followed by any child elements under this node
            for (TlvNode childNode : node.children) {
                writeNode(childNode, writer);
            }
        } else {
            // primitive node
            writeDerLength(writer, node.getLength());
            // followed by the value associated with this node
            writer.write(node.value, 0, node.value.length);
        }
    }


    /// <summary>
    /// Compute length of all nodes under root and store each length
    /// This method MUST be called prior to serializing a TlvTree
    /// </summary>
    /// <param name="node">
    /// root of TLV tree
    /// </param>
    /// <returns>
    /// total length of entire tree
    /// </returns>
    private static int computeLength(TlvNode node) {
        if (node == null) {
            return 0;
        }

        int totalLength = 0;
        if (node.value == null) {
            // compound element = sum of all children where each child is tag + length + value
            for (TlvNode child : node.children) {
                totalLength = totalLength + computeLength(child);
            }
        } else {
            // primitive node = just the value
            totalLength = node.value.length;
        }

        // store the length of this node 
        node.setLength(totalLength);

        // total tag length, plus length id
        // the tag takes up to and including its highest non-zero byte
        int tagLength = 0;
        // The tag size counts bytes up to the highest non-zero byte. Example: 0x9F02 is 2 bytes
        // and 0x5A is 1. A tag of 0 counts as 0 bytes.
        for (int i = 3; i >= 0; i--) {
            byte b = (byte) ((node.tag >> (i * 8)) & 0xFF);
            if (b != 0) {
                tagLength = i + 1;
                break;
            }
        }
        int lengthLength = 0;
        // Sizes the length field in definite-length form. Example: 200 needs 0x81 0xC8, two bytes,
        // and 70000 needs 0x83 plus three bytes, four bytes.
        if (totalLength > 0x00FFFFFF) {
            lengthLength = 5;
        } else if (totalLength > 0x0000FFFF) {
            lengthLength = 4;
        } else if (totalLength > 0x000000FF) {
            lengthLength = 3;
        } else if (totalLength > 0x0000007F) {
            lengthLength = 2;
        } else {
            lengthLength = 1;
        }

        // store in tree
        node.headerLength = tagLength + lengthLength;
        // A parent adds up these returned totals, so its stored length covers each child's tag,
        // length and value.
        return totalLength + tagLength + lengthLength;
    }

    /// <summary>
    /// Helper method: write Tag val
    /// </summary>
    /// <param name="writer">
    /// stream that has been primed to write the tag
    /// </param>
    /// <param name="tag">
    /// TLV tag to be written
    /// </param>
    private static void writeTag(DataOutputStream writer, int tag) throws IOException {
        // write tag as byte array
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(tag);
        ((Buffer) buffer).position(0);
        byte[] bTag = buffer.array();

        // add exactly enough of the tag to represent the tag
        // (leading zero bytes are skipped)
        boolean start = false;
        for (int i = 0; i < 4; i++) {
            byte b = bTag[i];
            // Once the first non-zero byte has been seen, every later byte is written, zeros
            // included. Example: 0x00DF0001 is written as DF 00 01.
            start = start ? true : (b != 0);
            if (start) {
                writer.write(b);
            }
        }
    }

    /// <summary>
    /// Helper method: write Length val
    /// </summary>
    /// <param name="writer">
    /// stream that has been primed to write the length
    /// </param>
    /// <param name="length">
    /// TLV length to be written
    /// </param>
    private static void writeDerLength(DataOutputStream writer, int length) throws IOException {
        // encode the total length of node
        // Length is written in Definite Length Encoding
        if (length <= 0x7F) {
            // Lengths up to 127 fit in one byte. Longer ones are prefixed with 0x80 plus the count
            // of length bytes that follow.
            writer.write((byte) (length & 0xFF));
        } else if (length <= 0xFF) {
            writer.write((byte) 0x81);
            writer.write((byte) (length & 0xFF));
        } else if (length <= 0xFFFF) {
            writer.write((byte) 0x82);
            writer.write((byte) ((length >> 8) & 0xFF));
            writer.write((byte) (length & 0xFF));
        } else if (length <= 0xFFFFFF) {
            writer.write((byte) 0x83);
            writer.write((byte) ((length >> 16) & 0xFF));
            writer.write((byte) ((length >> 8) & 0xFF));
            writer.write((byte) (length & 0xFF));
        } else {
            writer.write((byte) 0x84);
            writer.write((byte) ((length >> 24) & 0xFF));
            writer.write((byte) ((length >> 16) & 0xFF));
            writer.write((byte) ((length >> 8) & 0xFF));
            writer.write((byte) (length & 0xFF));
        }
    }

    private static void writeBerLength(DataOutputStream writer, int length) throws IOException {
        // length bytes without a length-of-length prefix, at least two bytes
        if (length <= 0x7F) {
            // Short lengths are padded with a leading zero byte, so this field is never shorter
            // than two bytes. Example: 0x35 is written as 00 35 and 300 as 01 2C.
            writer.write((byte) 00);
            writer.write((byte) (length & 0xFF));
        } else if (length <= 0xFF) {
            writer.write((byte) 00);
            writer.write((byte) (length & 0xFF));
        } else if (length <= 0xFFFF) {
            writer.write((byte) ((length >> 8) & 0xFF));
            writer.write((byte) (length & 0xFF));
        } else if (length <= 0xFFFFFF) {
            writer.write((byte) ((length >> 16) & 0xFF));
            writer.write((byte) ((length >> 8) & 0xFF));
            writer.write((byte) (length & 0xFF));
        } else {
            // Lengths above 0xFFFFFF take four bytes, with no prefix to say so.
            writer.write((byte) ((length >> 24) & 0xFF));
            writer.write((byte) ((length >> 16) & 0xFF));
            writer.write((byte) ((length >> 8) & 0xFF));
            writer.write((byte) (length & 0xFF));
        }
    }


    /// <summary>
    /// Parse an entire byte array starting at first element
    /// </summary>
    /// <param name="data">
    /// byte array to parse
    /// </param>
    /// <returns>
    /// tree representation of decoded TLV
    /// </returns>
    public static TlvNode decode(byte[] data) {
        return (decodeRange(data, 0, 0));
    }

    /// <summary>
    /// Parse byte array starting at supplied offset for remaining length
    /// </summary>
    /// <param name="data">
    /// byte array to parse
    /// </param>
    /// <param name="offset">
    /// offset within </param> <paramref
    /// name="data"/> to first element of interest
    /// <param name="length">
    /// number of elements to include from </param> <paramref
    /// name="offset"/>
    /// <returns>
    /// tree representation of decoded TLV
    /// </returns>
    public static TlvNode decodeRange(byte[] data, int offset, int length) {
        if (data == null) {
            return null;
        }

        // A length below 1 means the rest of the array from offset.
        if (length < 1) {
            length = data.length - offset;
        }

        // The null root makes parseNodes return a node of its own instead of filling a container.
        TlvNode root = parseNodes(null, data, offset, length);
        return (root);
    }

    /// <summary>
    /// Parse byte array as TLV and create a TLV tree structure
    /// </summary>
    /// <param name="data">
    /// byte array for flat sequence of TLV nodes
    /// </param>
    /// <returns>
    /// root of tree structure
    /// </returns>
    public static TlvNode parseTree(byte[] data) {
        return parseTreeRange(data, 0, 0);
    }

    /// <summary>
    /// Parse byte array as TLV and create a TLV tree structure starting from
    /// supplied offset for remaining length
    /// </summary>
    /// <param name="data">
    /// byte array for flat sequence of TLV nodes
    /// </param>
    /// <param name="offset">
    /// offset within </param> <paramref
    /// name="data"/> to first element of interest
    /// <param name="length">
    /// number of elements to include from </param> <paramref name="offset"/>
    /// <returns>
    /// root of tree structure
    /// </returns>
    public static TlvNode parseTreeRange(byte[] data, int offset, int length) {
        if (data == null) {
            return null;
        }
        if (length < 1) {
            length = data.length - offset;
        }

        // create root structure to hold multiple trees in byte array
        TlvNode root = new TlvNode(0);

        // The tag-0 root only collects the top-level trees. Its own tag and value carry no data.
        parseNodes(root, data, offset, length);

        return root;
    }

    /**
     * Parse byte array storing results in supplied TLV root node
     *
     * @param root   tree root
     * @param data   byte array to parse
     * @param offset first offset of interest in data array
     * @param length length beyond offset to parse
     */
    private static TlvNode parseNodes(TlvNode root, byte[] data, int offset, int length) {
        if (null == data || data.length == 0) {
            return null;
        }

        // With no root, rv is set to each top-level node in turn, so the node returned is the last
        // one parsed in the range.
        TlvNode rv = null;
        // iterate through byte array
        int cursor = offset;
        // Parsing stops at offset + length even when the array goes on. Each child range ends
        // where its parent's value ends.
        int end = offset + length;
        while (cursor < end) {
            int next = cursor; // next points to head of next TLV tuple

            // read tag
            if (next >= data.length) {
                return null;
            }
            byte tagChunk = data[next];
            // The tag byte is widened to int without its sign, so a first tag byte of 0x80 or above
            // stays positive before any further bytes are shifted in.
            int tag = 0x00 ^ (tagChunk & 0xFF);
            // the first tag byte marks a constructed element
            boolean isPrimitive = ((tagChunk & 0x20) == 0x20) ? false : true;
            next++;
            // finish tag if extra byte
            if ((tagChunk & 0x1F) == 0x1F) {
                boolean extTagByte = true;
                while (extTagByte) {
                    if (next >= data.length) {
                        return null;
                    }
                    tagChunk = data[next];
                    tag = (tag << 8) | (tagChunk & 0xFF);
                    extTagByte = ((tagChunk & 0x80) == 0x80) ? true : false;
                    next++;
                }
            }

            // number of extra length bytes
            int lengthLength = 0;
            int length1 = 0x00;
            if (next >= data.length) {
                return null;
            }
            tagChunk = data[next];
            // Example: 0x81 0xC8 means one more length byte follows, giving 200, and 0x82 0x01
            // 0x00 means two follow, giving 256. A single byte such as 0x35 is the length itself.
            if ((tagChunk & 0x80) != 0) {
                // long form: low bits give the count of following length bytes
                lengthLength = tagChunk & 0x7F;
            } else {
                // short form: the length is in this byte
                length1 = tagChunk & 0x7F;
            }

            // read length according to length of length
            next++;
            for (int i = lengthLength; i > 0; i--) {
                if (next >= data.length) {
                    return null;
                }
                tagChunk = data[next];
                length1 = (length1 << 8) | (tagChunk & 0xFF);
                next++;
            }

            // the value must lie within the supplied data
            if (length1 < 0 || length1 > data.length - next) {
                return null;
            }

            // read value byte(s) and construct TlvNode
            TlvNode newNode = new TlvNode(tag);

            // handle returning initial node pointer and first child insertion
            if (root != null) {
                // With a root, every top-level node becomes its child and rv stays null.
                root.children.add(newNode);
            } else {
                // store head of new tree
                rv = newNode;
            }

            // recurse down branches
            if (isPrimitive) {
                // copy this tlv value
                newNode.value = new byte[length1];
                System.arraycopy(data, next, newNode.value, 0, length1);
            } else {
                // parse this sub-element
                parseNodes(newNode, data, next, length1);
            }

            // move to start of next TLV tuple
            cursor = next + length1;
        }

        return rv;
    }

    /**
     * Quick Dump of hex values of TLV tree
     *
     * @param node tree root to output
     * @param tab  tab length
     * @return string representation of tree
     */
    public static String dump(TlvNode node, int tab) {
        return dump(node, tab, new ArrayList<Integer>());
    }

    public static String dump(TlvNode node, int tab, ArrayList<Integer> blockedTags) {
        if (node == null)
            return "";
        // Lengths are worked out again here, so the dump still shows correct values after the tree
        // has been edited.
        computeLength(node);
        StringBuffer sb = new StringBuffer();
        String tabbed = tab > 0 ? String.format("%" + tab + "s", "") : "";
        // print as [tag:len:value]
        sb.append(tabbed);
        // The tag is printed in hex, at least two digits, with no fixed width.
        sb.append(String.format("%02X:", node.tag));
        sb.append(String.format("%02X:", node.getLength()));
        // check node - primitive vs. complex
        if (node.value == null) {
            sb.append("\r\n");
            // complex
            // check for children
            for (TlvNode child : node.children) {
                // Children are indented by twice the parent's header length, one column per hex
                // digit of the header bytes.
                sb.append(dump(child, tab + (node.headerLength * 2), blockedTags));
            }
        } else {
            // check for blocked tags
            if (blockedTags.contains(node.tag)) {
                // A blocked tag's value is replaced by asterisks of the same length as its hex, so
                // its size stays visible.
                sb.append(maskString(toHex(node.value)));
            } else
                sb.append(toHex(node.value));
            sb.append("\r\n");
        }
        return sb.toString();
    }

    private static String maskString(String data) {
        if (data == null || data.length() <= 0)
            return data;
        // Builds a run of spaces as long as the input and turns each one into an asterisk.
        return String.format("%" + data.length() + "s", "").replace(" ", "*");
    }

    /**
     * Encode sequence of TLV trees, appending length to byte array
     *
     * @param nodes ordered list of TLV trees
     * @return byte array with last 2-bytes containing length, low byte first
     */
    public static byte[] encodeAll(ArrayList<TlvNode> nodes) {
        return encodeAllWith(nodes, true);
    }

    public static byte[] encodeAllWith(ArrayList<TlvNode> nodes, boolean useLength) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (TlvNode node : nodes) {
            byte[] data = encode(node);
            // The trees are written one after another, with no separator between them.
            result.write(data, 0, data.length);
        }
        if (useLength) {
            // The low byte is written first. Only 16 bits of the size are kept.
            int size = result.size();
            result.write((byte) size);
            result.write((byte) (size >> 8));
        }
        return result.toByteArray();
    }

    /**
     * Helper method: convert byte array to hex String
     *
     * @param data array to convert
     * @return string representation of byte array
     */
    public static String toHex(byte[] data) {
        // convert byte[] to string of hex's
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Each byte becomes two lower-case hex digits, including bytes above 0x7F.
            sb.append(String.format("%02x", data[i]));
        }
        return sb.toString();
    }
}
