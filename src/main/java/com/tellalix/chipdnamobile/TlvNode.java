package com.tellalix.chipdnamobile;

import java.util.ArrayList;

/**
 * A node representing a tag-length-value (TLV) structure
 * 
 */
class TlvNode
{
    public int tag;
    public byte[] value = null;
    /**
     * Set only by Tl.lengthOf: the tag byte count plus the length byte count, used for indentation
     * when formatting.
     */
    int headerLength = 0;
    /**
     * Set only by Tlv.lengthOf as the byte count of the value or of all encoded children. It is
     * stale until encode or format runs.
     */
    private int length = 0;
    public ArrayList<TlvNode> children = new ArrayList<TlvNode>();

    /**
     * Create a new TlvNode with the provided tag
     *
     * @param tag Tag to use for the new TlvNode
     */
    public TlvNode(int tag)
    {
        this.tag = tag;
    }

    /**
     * Create a new TlvNode with the provided tag and value
     *
     * @param tag Tag to use for the new TlvNode
     * @param data Value for the created TlvNode
     */
    public TlvNode(int tag, byte[] data)
    {
        this.tag = tag;
        // The array is stored by reference, not copied, so later changes to data change this
        // node's encoding.
        this.value = data;
    }

    /**
     * Add a new child node to this TlvNode, with the provided tag
     *
     * @param tag Tag of the added child TlvNode
     *
     * @return New TlvNode with the provided tag
     */
    public TlvNode addChild(int tag)
    {
        TlvNode newNode = new TlvNode(tag);
        children.add(newNode);

        return newNode;
    }

    /**
     * Add a new child node to this TlvNode, with the provided tag and value
     *
     * @param tag Tag of the added child TlvNode
     * @param data Value of the added child TlvNode
     *
     * @return New TlvNode with the provided tag and value
     */
    public TlvNode addChild(int tag, byte[] data)
    {
        TlvNode newNode = new TlvNode(tag, data);
        children.add(newNode);

        return newNode;
    }

    /**
     * Add a new child node to this TlvNode
     *
     * @param node Node to add as a child
     *
     * @return The added node
     */
    public TlvNode addChild(TlvNode node)
    {
        // The node is shared, not copied. Adding the same node twice encodes it twice.
        children.add(node);

        return node;
    }

    /**
     * Set the number of content bytes in this TlvNode
     *
     * @param len Number of content bytes
     */
    public void setLength(int len)
    {
        length = len;
    }

    /**
     * Get the number of content bytes in this TlvNode
     *
     * @return Length of the TlvNode
     */
    public int getLength()
    {
        return length;
    }

    @Override
    public String toString()
    {
        return Tlv.format(this, 0);
    }
}
