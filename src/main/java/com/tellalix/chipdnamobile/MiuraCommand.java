package com.tellalix.chipdnamobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * A command that will be sent to the Miura device
 */
class MiuraCommand
{
	static final byte STX = 0x01;

	/**
	 * Types of command that will be sent to the Miura device
	 */
	enum MiuraCommandType
	{
		Empty,
		GetConfiguration,
		ResetDevice,
		KeyboardStatus,
		CardStatus,
		DisplayText,
		StartTransaction,
		StartContactlessTransaction,
		ContinueTransactionTRM,
		ContinueTransaction,
		SelectFile,
		UpdateBinary,
		StreamBinary,
		ReadBinary,
		GetSystemClock,
		GetNumericData,
		SetSystemClock,
		OnlinePin,
		P2PEStatus,
		P2PEInitialise,
		P2PEImport,
		GetDeviceInfo,
		UsbDisconnect,
		Abort,
		GetSecureData,
		GetStoredSecureData,
		ClearStoredSecureData,
	}

	private MiuraCommandType type;
	private ByteBuilder buffer;

	MiuraCommand(MiuraCommandType type)
	{
		buffer = new ByteBuilder();

		this.type = type;
	}

	MiuraCommandType getType()
	{
		return type;
	}

	void addByte(int number)
	{
		appendByte((byte)number);
	}

	void appendByte(byte b)
	{
		buffer.append(b);
	}

	/**
	 * Each char is truncated to its low 8 bits, so only characters up to U+00FF survive intact; a
	 * null string adds nothing.
	 */
	void addString(String str)
	{
		if (str != null)
		{
			char[] chars = str.toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				addByte(chars[i]);
			}
		}
	}

	/**
	 * On an encoding or write error the exception is printed and no bytes are added to the
	 * command.
	 */
	void addEncodedString(String str)
	{
		if (str != null)
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream(str.length());
			try
			{
				// Select the windows-1252 character set for encoding the string
				OutputStreamWriter writer = new OutputStreamWriter(stream, "windows-1252");

				// Write the string to the buffer as bytes
				writer.write(str, 0, str.length());
				writer.close();

				// Write the bytes to this packet
				appendBytes(stream.toByteArray());
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each Integer keeps only its low 8 bits; for example 256 becomes 0.
	 */
	void addBytes(ArrayList<Integer> data)
	{
		byte[] bytes = new byte[data.size()];
		for (int i = 0; i < data.size(); i++)
		{
			bytes[i] = data.get(i).byteValue();
		}
		appendBytes(bytes);
	}

	void appendBytes(byte[] data)
	{
		buffer.append(data, 0, data.length);
	}

	/**
	 * Frame layout is STX, a two-byte length, the payload, then an XOR checksum. The length's high
	 * byte is always 0, so a payload over 255 bytes keeps only its low 8 bits; 300 bytes would be
	 * sent as 0x00 0x2C.
	 */
	byte[] build()
	{
		ByteBuilder builder = new ByteBuilder();

		// Write the STX
		builder.append(STX);

		// Write the data size
		builder.append((byte)0x00);
		builder.append((byte)(buffer.size()));

		// Write the data
		builder.append(buffer.toByteArray(), 0, buffer.size());

		// Write the checksum
		builder.append((checksum(builder.toByteArray())));

		return builder.toByteArray();
	}

	/**
	 * XOR of every byte; for example 0x01 ^ 0x00 ^ 0x02 ^ 0x41 ^ 0x42 = 0x02.
	 */
	private byte checksum(byte[] data)
	{
		byte checksum = 0x00;

		for (int i = 0; i < data.length; i++)
		{
			checksum ^= data[i];
		}

		return checksum;
	}
}
