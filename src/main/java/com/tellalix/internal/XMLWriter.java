/*
 * Streams XML to a Writer as a small state machine: writeStartElement writes "<name" and leaves
 * the tag open so attributes can follow, and the next text, comment, child or end call finishes
 * it. A stack of open element names lets writeEndElement write the matching closing tag. An
 * element that received nothing since its start is closed as "/>" instead. Text and attribute
 * values pass through xmlSpecialChars, while element names, attribute names and comments are
 * written as given.
 */
package com.tellalix.internal;

import com.tellalix.XMLEncoding;

import java.io.IOException;
import java.io.Writer;
import java.util.Stack;

public class XMLWriter
{
	/**
	 * Used only by writeStartDocument to fill the encoding attribute; null leaves the attribute
	 * out.
	 */
	private XMLEncoding m_encoding = XMLEncoding.UTF_8;
	/**
	 * True while the current element has had no text, comment or child, so start then end yields
	 * "<a/>".
	 */
	private boolean m_isNodeEmpty = false;
	/**
	 * True between "<name" and the ">" that closeTag appends.
	 */
	private boolean m_isTagOpen = false;
	private Stack<String> m_tags = new Stack<String>();
	private Writer m_writer;

	public XMLWriter(Writer writer, XMLEncoding encoding)
	{
		m_writer = writer;
		m_encoding = encoding;
	}

	public XMLWriter(Writer writer)
	{
		this(writer, XMLEncoding.UTF_8);
	}

	public void close() throws IOException
	{
		m_writer.close();
		// The writer is closed before the stack check; the message names the innermost unclosed
		// tag.
		if (!m_tags.empty())
		{
			throw new IOException("Tags are not all closed ("
					+ m_tags.pop() + "?)");
		}
	}

	private void closeTag() throws IOException
	{
		if (m_isTagOpen)
		{
			m_writer.write(">");
			m_isTagOpen = false;
		}
	}

	public void writeAttributeString(String name, String value)
			throws IOException
	{
		// Attributes are accepted only while the start tag is still open, directly after
		// writeStartElement and before any content.
		if (m_isTagOpen)
		{
			m_writer.write(" " + name + "=\"" + xmlSpecialChars(value) + "\"");
		}
		else
		{
			throw new IOException("No open tag found");
		}
	}

	public void writeComment(String comment) throws IOException
	{
		// The comment markers must be written raw, not escaped as text
		closeTag();
		m_writer.write("<!--" + comment + "-->");
		m_isNodeEmpty = false;
	}

	public void writeElementString(String name, String value)
			throws IOException
	{
		writeStartElement(name);
		writeString(value);
		writeEndElement();
	}

	public void writeEndDocument()
	{
	}

	public void writeEndElement() throws IOException
	{
		if (!m_tags.empty())
		{
			Object elem = m_tags.pop();
			// writeStartElement("a") then writeEndElement() gives "<a/>"; with writeString("x") in
			// between it gives "<a>x</a>".
			if (m_isNodeEmpty)
			{
				m_writer.write("/>");
			}
			else
			{
				m_writer.write("</" + elem + ">");
			}
			// Clearing the flag makes the parent count as non-empty, so the parent later gets a
			// full closing tag.
			m_isNodeEmpty = false;
			m_isTagOpen = false;
		}
		else
		{
			throw new IOException("No open element found");
		}
	}

	public void writeStartDocument() throws IOException
	{
		writeStartDocument(false);
	}

	public void writeStartDocument(boolean standAlone) throws IOException
	{
		m_writer.write("<?xml version=\"1.0\"");
		if (m_encoding != null)
		{
			m_writer.write(" encoding=\"" + xmlSpecialChars(m_encoding.toString()) + "\"");
		}
		if (standAlone)
		{
			m_writer.write(" standalone=\"yes\"");
		}
		m_writer.write("?>");
	}

	public void writeStartElement(String name) throws IOException
	{
		writeStartElement(name, null);
	}

	public void writeStartElement(String name, String namespace)
			throws IOException
	{
		closeTag();
		m_writer.write("<" + name);
		m_isTagOpen = true;
		m_isNodeEmpty = true;
		m_tags.add(name);
		if (namespace != null)
		{
			this.writeAttributeString("xmlns", namespace);
		}
	}

	public void writeString(String str) throws IOException
	{
		closeTag();
		m_writer.write(xmlSpecialChars(str));
		m_isNodeEmpty = false;
	}

	private String xmlSpecialChars(String str)
	{
		// '&' is replaced first so the entities added by later replacements are not escaped again,
		// e.g. a<b&"c" becomes a&lt;b&amp;&quot;c&quot; rather than a&amp;lt;b....
		return str.replaceAll("&", "&amp;").replaceAll("\"", "&quot;")
				.replaceAll("'", "&apos;").replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;").toString();
	}
}
