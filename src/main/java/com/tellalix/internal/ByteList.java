/*
 * Accumulates bytes in a buffer that starts at 1024 bytes and grows on demand; toArray returns a
 * copy trimmed to the bytes added so far.
 */
package com.tellalix.internal;

import java.util.Arrays;

/**
 * A byte array that grows as bytes are added.
 */
public class ByteList
{
	private byte[] m_bytes = new byte[1024];
	private int m_size = 0;

	public void add(byte[] bytes, int offset, int length)
	{
		if (m_size + length > m_bytes.length)
		{
			// Grows to double the capacity or to exactly what is needed, whichever is larger: with
			// 1024 bytes full, adding 3000 grows the buffer to 4024.
			m_bytes = Arrays.copyOf(m_bytes, Math.max(m_bytes.length * 2, m_size + length));
		}
		System.arraycopy(bytes, offset, m_bytes, m_size, length);
		m_size += length;
	}

	public byte[] toArray()
	{
		return Arrays.copyOf(m_bytes, m_size);
	}
}
