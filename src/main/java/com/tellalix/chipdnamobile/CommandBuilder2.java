/*
 * Builds the byte sequences sent to the Bluepad50 PIN pad, with one static factory per command.
 * Each factory creates a Bluepad50Command of its own type and writes four header bytes, then a
 * two-byte body length, then the body if there is one; a command with no body ends in 00 00.
 * Bodies are tag-length-value items, mostly wrapped in an E0 template, and TlvCodec packs digit
 * strings into bytes. Text for the display, the number prompt and the language goes through
 * encodeText, which picks an ISO-8859 charset from a numeric language id. Both transaction starts
 * share buildTransactionData, and the continue command takes its body from buildAuthorisationData.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.AuthorisationEntity;
import com.tellalix.ICCTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

class CommandBuilder2 {

    /**
     * encodeText picks among these names: language ids 1 to 9 map in order to ISO-8859-2 through
     * ISO-8859-10, and 0 or any other value uses ISO-8859-1.
     */
    private static final String iso88591Charset = "ISO-8859-1";
    private static final String iso88592Charset = "ISO-8859-2";
    private static final String iso88593Charset = "ISO-8859-3";
    private static final String iso88594Charset = "ISO-8859-4";
    private static final String iso88595Charset = "ISO-8859-5";
    private static final String iso88596Charset = "ISO-8859-6";
    private static final String iso88597Charset = "ISO-8859-7";
    private static final String iso88598Charset = "ISO-8859-8";
    private static final String iso88599Charset = "ISO-8859-9";
    private static final String iso885910Charset = "ISO-8859-10";

    /**
     * Six fixed bytes, D1 01 00 00 00 00: the header and a zero body length, with no body.
     */
    static Bluepad50Operation.Bluepad50Command getInformationCommand() {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.GetInformation);
        command.writeInt(0xD1);
        command.writeInt(0x01);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x00);

        return command;
    }

    /**
     * Uses the same D1 03 header as setDateAndTimeCommand, but with a zero body length and no
     * body.
     */
    static Bluepad50Operation getDateAndTimeCommand() {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.GetDateAndTime);
        command.writeInt(0xD1);
        command.writeInt(0x03);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x00);

        return command;
    }

    static Bluepad50Operation.Bluepad50Command setDateAndTimeCommand(Date date) {

        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.SetDateAndTime);
        command.writeInt(0xD1);
        command.writeInt(0x03);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x00);
        // Body length 13: the E0 byte and its length (2), 9A 03 plus three date bytes (5), and 9F
        // 21 03 plus three time bytes (6).
        command.writeInt(0x0D);

        // The template length 0x0B = 11 covers the two inner items, 5 + 6 bytes.
        command.writeInt(0xE0);
        command.writeInt(0x0B);
        command.writeInt(0x9A);
        command.writeInt(0x03);

        // yyMMdd yields six digits, which hexToBytes reads as pairs into the three bytes declared
        // by 9A 03; Locale.US keeps the digits in ASCII whatever the default locale.
        String dateString = new SimpleDateFormat("yyMMdd", Locale.US).format(date);
        command.writeBytes(TlvCodec.hexToBytes(dateString));


        command.writeInt(0x9F);
        command.writeInt(0x21);
        command.writeInt(0x03);

        // Takes the time from the same Date as the date, so both items describe one instant;
        // 09:30:05 becomes the string 093005 and the bytes 09 30 05.
        String timeString = new SimpleDateFormat("HHmmss", Locale.US).format(date);
        command.writeBytes(TlvCodec.hexToBytes(timeString));

        return command;
    }

    /**
     * The message is encoded with language id 0, so always in ISO-8859-1, and its byte count n
     * feeds both length fields below.
     */
    static Bluepad50Operation.Bluepad50Command retrieveNumberCommand(int dataType, String message) {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.RetrieveNumber);
        command.writeInt(0xD1);
        command.writeInt(0x06);
        command.writeInt(0x00);
        command.writeInt(0x00);

        byte[] data = encodeText(message, 0);
        command.writeInt(0x00);
        // Body length 0x10 + n: the E0 byte and its length (2), plus the template's 14 fixed bytes
        // and the n message bytes; a 5-byte message gives 0x15.
        command.writeInt(0x10 + data.length);
        command.writeInt(0xE0);
        // Template length 0x0E + n: items C1, C2, C4 and C5 take three bytes each (12), and C3
        // takes its tag, its length byte and the n message bytes.
        command.writeInt(0x0E + data.length);
        // Item C1 has length 1, and its single value byte is the 0xC1 on the next line; item C2
        // starts after that.
        command.writeInt(0xC1);
        command.writeInt(0x01);

        command.writeInt(0xC1);
        command.writeInt(0xC2);
        command.writeInt(0x01);
        // The cast to byte keeps only the low 8 bits of dataType.
        command.writeByte((byte) dataType);

        command.writeInt(0xC3);
        // Each length in this command takes one byte in the counts above, so 0x10 + n must fit in
        // one byte, which limits the message to 239 bytes.
        command.writeInt(data.length);
        command.writeBytes(data);

        command.writeInt(0xC4);
        command.writeInt(0x01);
        command.writeInt(0x00);

        command.writeInt(0xC5);
        command.writeInt(0x01);
        command.writeInt(0x00);

        return command;
    }

    static Bluepad50Operation.Bluepad50Command keyboardStatusCommand() {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.KeyboardStatus);
        command.writeInt(0xD1);
        command.writeInt(0x05);
        command.writeInt(0x01);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x00);

        return command;
    }

    static Bluepad50Operation.Bluepad50Command cardStatusCommand() {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.CardStatus);
        command.writeInt(0xD1);
        command.writeInt(0x04);
        command.writeInt(0x01);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x00);

        return command;
    }

    /**
     * languageId must be a decimal integer string, or Integer.parseInt throws
     * NumberFormatException; the parsed number is sent as the third header byte and also picks the
     * charset for every line.
     */
    static Bluepad50Operation.Bluepad50Command displayTextCommand(String[] lines, String languageId) {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.DisplayText);
        command.writeInt(0xD1);
        command.writeInt(0x02);
        command.writeInt(Integer.parseInt(languageId));
        ArrayList<ArrayList<Integer>> textEntries = buildTextEntries(lines, Integer.parseInt(languageId));
        // The fourth header byte is the number of entries, not lines.length, because
        // buildTextEntries skips empty strings.
        command.writeInt(textEntries.size());
        command.writeInt(0x00);
        // The body length is the sum of all entry sizes, and a line of n characters makes n + 5
        // items: {"HI", "", "OK"} gives two entries of 7 items and a length of 14, so the header
        // is D1 02 id 02 00 0E.
        int totalSize = totalItemCount(textEntries);
        command.writeInt(totalSize);
        for (int index = 0; index < textEntries.size(); index += 1) {
            ArrayList<Integer> stringData = textEntries.get(index);
            for (int lineIndex = 0; lineIndex < stringData.size(); lineIndex += 1) {
                command.writeInt(stringData.get(lineIndex));
            }
        }

        return command;
    }

    /**
     * Unlike displayTextCommand, this sends the id as text: it is encoded in ISO-8859-1 as the
     * value of item C1, whose declared length is 2, so languageId must encode to exactly two
     * bytes.
     */
    static Bluepad50Operation.Bluepad50Command setLanguageCommand(String languageId) {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.SetLanguage);
        command.writeInt(0xD1);
        command.writeInt(0x07);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x00);

        byte[] languageIdArray = encodeText(languageId, 0);
        // Body length 6 = the E0 byte and its length (2) + C1 and its length (2) + the two id
        // bytes; the template length 4 leaves out the E0 pair itself.
        command.writeInt(0x06);
        command.writeInt(0xE0);
        command.writeInt(0x04);
        command.writeInt(0xC1);
        command.writeInt(0x02);
        command.writeBytes(languageIdArray);

        return command;
    }

    /**
     * Header 00 A4 00 00 and a body length of 1, for the one-byte file identifier.
     */
    static Bluepad50Operation.Bluepad50Command startFileLoadCommand(byte fileIdentifier) {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.StartFileLoad);
        command.writeInt(0x00);
        command.writeInt(0xA4);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x01);
        command.writeByte(fileIdentifier);

        return command;
    }

    /**
     * Spreads offset over three bytes: bits 16 to 23 go in the third header byte, bits 8 to 15 in
     * the fourth, and bits 0 to 7 become the first body byte, so only 24 bits of offset are sent.
     */
    static Bluepad50Operation.Bluepad50Command writeFileCommand(byte[] data, int offset) {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.WriteFile);
        command.writeInt(0x00);
        command.writeInt(0xD6);
        command.writeInt((0xFF0000 & offset) >> 16);
        command.writeInt((0x00FF00 & offset) >> 8);

        // The body is the low offset byte plus the data, hence the + 1; 100 data bytes at offset
        // 0x012345 give 00 D6 01 23 00 65 45 followed by the data.
        int dataLength = data.length + 1;
        // The length is sent high byte first, and the masks keep only its low 16 bits.
        int length1 = (0xFF00 & dataLength) >> 8;
        int length2 = 0xFF & dataLength;

        command.writeInt(length1);
        command.writeInt(length2);
        command.writeInt(0xFF & offset);
        command.writeBytes(data);

        return command;
    }

    /**
     * Header 00 D7 00 00 and a zero body length.
     */
    static Bluepad50Operation.Bluepad50Command endFileLoadCommand() {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.EndFileLoad);
        command.writeInt(0x00);
        command.writeInt(0xD7);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x00);

        return command;
    }

    static Bluepad50Operation.Bluepad50Command restartDeviceCommand() {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.RestartDevice);
        command.writeInt(0xD1);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x00);

        return command;
    }

    /**
     * Sums the sizes of the inner lists; an empty outer list gives 0, which displayTextCommand
     * sends as a zero body length.
     */
    private static int totalItemCount(ArrayList<ArrayList<Integer>> lines) {
        int length = 0;

        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex += 1)
        {
            ArrayList<Integer> currentLine = lines.get(lineIndex);
            length += currentLine.size();
        }

        return length;
    }

    // This function encodes the supplied string into an array based on the valid ISO8859
    // 1-10 charsets and converts that text into a text entry sequence so that it can be sent to the
    // PinPad as DisplayText commands. If the charset is not found, it will default to ISO-8859-1 and
    // the characters will be derived from there.
    private static ArrayList<ArrayList<Integer>> buildTextEntries(String[] lines, int languageId) {
        // Each entry holds 0, n + 1, the n encoded characters, 0, 255 and the line's index; n
        // counts characters, and because ISO-8859 charsets use one byte per character it also
        // matches the encoded length.
        ArrayList<ArrayList<Integer>> textEntries = new ArrayList<>();

        for (int lineIndex = 0; lineIndex < lines.length; lineIndex += 1) {
            String currentLine = lines[lineIndex];

            // Skips empty lines, but lineIndex still advances, so the index sent is the line's
            // position in the input: {"A", "", "B"} gives entries tagged 0 and 2. Every element
            // must be non-null, or length() throws.
            if (currentLine.length() == 0) {
                continue;
            }

            ArrayList<Integer> array = new ArrayList<>();

            array.add(0);
            array.add(currentLine.length() + 1);

            byte[] encoded = encodeText(currentLine, languageId);
            for (int encodedIndex = 0; encodedIndex < encoded.length; encodedIndex += 1) {
                // The cast keeps the byte's sign, so a byte of 0x80 or more is stored as a
                // negative int; 0xE9 becomes -23.
                array.add((int) encoded[encodedIndex]);
            }

            array.add(0);
            array.add(255);
            array.add(lineIndex);
            textEntries.add(array);
        }

        return textEntries;
    }

    /**
     * text must be non-null, since the ByteArrayOutputStream below reads text.length() before the
     * try block; the capacity matches the output of a one-byte-per-character charset.
     */
    private static byte[] encodeText(String text, int languageId) {
        byte[] encoded = new byte[]{ };
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(text.length());
        String charset;

        switch (languageId) {
            case 1:
                charset = iso88592Charset;
                break;
            case 2:
                charset = iso88593Charset;
                break;
            case 3:
                charset = iso88594Charset;
                break;
            case 4:
                charset = iso88595Charset;
                break;
            case 5:
                charset = iso88596Charset;
                break;
            case 6:
                charset = iso88597Charset;
                break;
            case 7:
                charset = iso88598Charset;
                break;
            case 8:
                charset = iso88599Charset;
                break;
            case 9:
                charset = iso885910Charset;
                break;
            default:
                charset = iso88591Charset;
                break;
        }

        try {
            OutputStreamWriter writer;

            // If the platform lacks the chosen charset, a warning is logged and the text is
            // written in ISO-8859-1.
            if (Charset.isSupported(charset)) {
                writer = new OutputStreamWriter(outputStream, charset);
            } else {
                Timber.w("Error: Unsupported Charset " + charset);
                writer = new OutputStreamWriter(outputStream, iso88591Charset);
            }

            // OutputStreamWriter does not throw on characters the charset cannot represent; it
            // writes the encoder's replacement byte in their place.
            writer.write(text, 0, text.length());
            // close flushes the writer's buffer into outputStream, so it must come before
            // toByteArray, or the last characters could be missing.
            writer.close();

            encoded = outputStream.toByteArray();
        } catch (IllegalCharsetNameException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return encoded;
    }

    /**
     * Header D0 D0 00 00, then a two-byte length whose high byte is always 0 and whose low byte is
     * data.size() + 2, then E0 and data.size(); with three-digit cardNumber and
     * applicationExpiryDate and no fallback, data is 33 bytes, giving 00 23 E0 21.
     */
    static Bluepad50Operation startEmvTransactionCommand(
            String amount,
            long sequenceNumber,
            TransactionTypeEnum transactionType,
            String cardNumber,
            String applicationExpiryDate,
            boolean isFallback) {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.StartEMVTransaction);
        command.writeInt(0xD0);
        command.writeInt(0xD0);
        command.writeInt(0x00);
        command.writeInt(0x00);

        ArrayList<Integer> data = buildTransactionData(amount, sequenceNumber, transactionType, cardNumber, applicationExpiryDate, isFallback);

        command.writeInt(0x00);
        command.writeInt(data.size() + 0x02);
        command.writeInt(0xE0);
        command.writeInt(data.size());
        command.writeAll(data);

        return command;
    }

    /**
     * Writes the items in this order: 9F02 amount, 9A date, 9F21 time, 9C type, 9F33 only when
     * isFallback, 5F2A from cardNumber and 9F1A from applicationExpiryDate.
     */
    private static ArrayList<Integer> buildTransactionData(String amount,
                                                  long sequenceNumber,
                                                  TransactionTypeEnum transactionType,
                                                  String cardNumber,
                                                  String applicationExpiryDate,
                                                  boolean isFallback) {
        ArrayList<Integer> data = new ArrayList<>();
        data.add(0x9F);
        data.add(0x02);

        // amount
        data.add(0x06);
        // CardDataUtils.addToAmount combines amount with sequenceNumber, and the result must parse
        // as a long. %012d pads it to 12 digits, which pack into the 6 bytes declared above (1250
        // gives 00 00 00 00 12 50), so the value must fit in 12 digits.
        long largeAmount = Long.parseLong(CardDataUtils.addToAmount(amount, sequenceNumber));
        String formattedAmount = String.format(Locale.US, "%012d", largeAmount);
        byte[] amountInBytes = TlvCodec.hexToBytes(formattedAmount);
        for (int dataIndex = 0; dataIndex < amountInBytes.length; dataIndex += 1) {
            data.add((int) amountInBytes[dataIndex]);
        }

        // local date
        data.add(0x9A);
        data.add(0x03);
        // The date and the time each come from their own new Date(), taken when the command is
        // built.
        String localDateString = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());
        byte[] localDate = TlvCodec.hexToBytes(localDateString);
        for (int dataIndex = 0; dataIndex < localDate.length; dataIndex += 1) {
            data.add((int) localDate[dataIndex]);
        }

        // local time
        data.add(0x9F);
        data.add(0x21);
        data.add(0x03);
        String localTimeString = new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
        byte[] localTime = TlvCodec.hexToBytes(localTimeString);
        for (int dataIndex = 0; dataIndex < localTime.length; dataIndex += 1) {
            data.add((int) localTime[dataIndex]);
        }

        // transaction type
        data.add(0x9C);
        data.add(0x01);
        // REFUND is sent as 0x20, and every other transaction type as 0x00.
        if (transactionType == TransactionTypeEnum.REFUND) {
            data.add(0x20);
        } else {
            data.add(0x00);
        }

        // A fallback transaction adds 9F33 with the fixed bytes E0 08 C8, which makes data 6 bytes
        // longer (39 instead of 33).
        if (isFallback) {
            data.add(0x9F);
            data.add(0x33);
            data.add(0x03);
            data.add(0xE0);
            data.add(0x08);
            data.add(0xC8);
        }

        data.add(0x5F);
        data.add(0x2A);
        data.add(0x02);
        // The leading 0 turns three digits into four, which pack into the two bytes declared by
        // 02: "123" gives 01 23. Any other length puts a different byte count under that
        // declaration.
        String cardNumberString = "0" + cardNumber;
        byte[] cardNumberInBytes = TlvCodec.hexToBytes(cardNumberString);
        for (int dataIndex = 0; dataIndex < cardNumberInBytes.length; dataIndex += 1) {
            data.add((int) cardNumberInBytes[dataIndex]);
        }

        data.add(0x9F);
        data.add(0x1A);
        data.add(0x02);
        // Applies the same padding to applicationExpiryDate for the two-byte 9F1A value.
        String currencyCodeScriptString = "0" + applicationExpiryDate;
        byte[] currencyCodeScript = TlvCodec.hexToBytes(currencyCodeScriptString);
        for (int dataIndex = 0; dataIndex < currencyCodeScript.length; dataIndex += 1) {
            data.add((int) currencyCodeScript[dataIndex]);
        }

        return data;
    }

    /**
     * Header D0 D1 00 00; when buildAuthorisationData returns an empty list, the command ends with
     * a zero length and has no E0 template.
     */
    static Bluepad50Operation continueEmvTransactionCommand(Bluepad50State state, AuthResponse response) {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.ContinueEMVTransaction);
        command.writeInt(0xD0);
        command.writeInt(0xD1);
        command.writeInt(0x00);
        command.writeInt(0x00);

        ArrayList<Integer> data = buildAuthorisationData(state, response);

        if (data.size() != 0) {
            // allDataSize counts the E0 byte, the encoded length bytes and the data; if
            // encodeLength returns one byte for 20 data bytes, the total is 22, sent high byte
            // first as 00 16.
            byte[] length = TlvCodec.encodeLength(data.size());

            int allDataSize = 0x01 + length.length + data.size();

            int length1 = (0xFF00 & allDataSize) >> 8;
            int length2 = 0xFF & allDataSize;

            command.writeInt(length1);
            command.writeInt(length2);
            command.writeInt(0xE0);

            command.writeBytes(length);

            for (int dataIndex = 0; dataIndex < data.size(); dataIndex += 1) {
                command.writeInt(data.get(dataIndex));
            }
        } else {
            command.writeInt(0x00);
            command.writeInt(0x00);
        }

        return command;
    }

    /**
     * Returns an empty list unless the state is OnlineAuthorisationComplete, the online result is
     * not Empty and the entity is neither Acquirer nor CardAcceptor. response is only read in that
     * state, so it may be null in any other.
     */
    private static ArrayList<Integer> buildAuthorisationData(Bluepad50State state, AuthResponse response) {
        ByteBuilder data = null;

        switch (state) {
            case OnlineAuthorisationComplete:
                if (response.getOnlineResult() != OnlineResult.Empty) {
                    AuthorisationEntity entity = response.getAuthorisationEntity();

                    if (entity != AuthorisationEntity.Acquirer && entity != AuthorisationEntity.CardAcceptor) {
                        data = new ByteBuilder();
                        ICCTag authorisationResponseTag = null;

                        List<ICCTag> tags = response.getICCTags();

                        // Tag 91 items are encoded whole and script data is appended raw, both in
                        // list order; an 8A tag is only kept for later, with the last one found
                        // taking effect, so it is written after all of them.
                        if (tags != null && tags.size() > 0) {
                            for (ICCTag tag : tags) {
                                if ("0x91".compareToIgnoreCase(tag.getID()) == 0) {
                                    byte[] tagArray = TlvCodec.encodeTag(tag);
                                    data.append(tagArray, 0, tagArray.length);
                                } else if ("IssuerScriptData".compareToIgnoreCase(tag.getID()) == 0) {
                                    String scriptData = tag.getValue();
                                    // Counts the leading '0', 'F' and 'f' characters and drops
                                    // them before decoding: "00FF8612" sends 86 12. A value made
                                    // only of these characters, or an empty one, adds nothing.
                                    int numberOfZeros = 0;
                                    for (int scriptDataIndex = 0; scriptDataIndex < scriptData.length(); scriptDataIndex += 1) {
                                        char c = scriptData.charAt(scriptDataIndex);
                                        if (c == '0' || c == 'F' || c == 'f') {
                                            numberOfZeros += 1;
                                        } else {
                                            break;
                                        }
                                    }

                                    if (numberOfZeros < scriptData.length()) {
                                        byte[] scriptDataInBytes = TlvCodec.hexToBytes(scriptData.substring(numberOfZeros));
                                        data.append(scriptDataInBytes, 0, scriptDataInBytes.length);
                                    }
                                } else if ("0x8a".compareToIgnoreCase(tag.getID()) == 0) {
                                    authorisationResponseTag = tag;
                                }
                            }
                        }

                        // If the list has no 8A tag, one is built from the online result: Approved
                        // gives 3030, VoiceReferralRequired gives 3032, and any other non-Empty
                        // result gives 3531.
                        if (authorisationResponseTag == null) {
                            String authResponse;
                            // we need to construct the element
                            if (response.getOnlineResult() == OnlineResult.Approved) {
                                authResponse = "3030";
                            } else if (response.getOnlineResult() == OnlineResult.VoiceReferralRequired) {
                                authResponse = "3032";
                            } else {
                                authResponse = "3531";
                            }

                            authorisationResponseTag = new ICCTag("0x8a", authResponse);
                        }

                        byte[] tagArray = TlvCodec.encodeTag(authorisationResponseTag);
                        data.append(tagArray, 0, tagArray.length);
                    }
                }
                break;
            default:
                break;
        }

        ArrayList<Integer> returnData = new ArrayList<>();

        // data is null when the conditions above fail, and the result is then empty; otherwise
        // each byte becomes an int with its sign kept, as in buildTextEntries.
        if (data != null) {
            if (data.length() > 0) {
                byte[] scriptDataInBytes = data.toByteArray();

                for (int scriptDataIndex = 0; scriptDataIndex < scriptDataInBytes.length; scriptDataIndex += 1) {
                    returnData.add((int) scriptDataInBytes[scriptDataIndex]);
                }
            }
        }

        return returnData;
    }

    /**
     * Header D2 D0 00 00 with no body; no other command here starts with D2.
     */
    static Bluepad50Operation.Bluepad50Command keyStatusCommand() {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.KeyStatus);
        command.writeInt(0xD2);
        command.writeInt(0xD0);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x00);

        return command;
    }

    /**
     * Builds the same body as startEmvTransactionCommand through buildTransactionData and differs
     * only in the second header byte, D3. The parameter order differs, though: transactionType
     * comes after applicationExpiryDate here.
     */
    static Bluepad50Operation.Bluepad50Command startContactlessTransactionCommand(String amount,
                                                                         long sequenceNumber,
                                                                         String cardNumber,
                                                                         String applicationExpiryDate,
                                                                         TransactionTypeEnum transactionType,
                                                                         boolean isFallback) {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.StartContactlessTransaction);
        command.writeInt(0xD0);
        command.writeInt(0xD3);
        command.writeInt(0x00);
        command.writeInt(0x00);

        ArrayList<Integer> data = buildTransactionData(amount, sequenceNumber, transactionType, cardNumber, applicationExpiryDate, isFallback);

        command.writeInt(0x00);
        command.writeInt(data.size() + 0x02);
        command.writeInt(0xE0);
        command.writeInt(data.size());
        command.writeAll(data);

        return command;
    }

    /**
     * Header D0 DF 00 00 with no body; it shares the first byte D0 with the transaction commands.
     */
    static Bluepad50Operation.Bluepad50Command abortCommand() {
        Bluepad50Operation.Bluepad50Command command = new Bluepad50Operation.Bluepad50Command(Bluepad50Operation.Bluepad50Command.Bluepad50CommandType.Abort);
        command.writeInt(0xD0);
        command.writeInt(0xDF);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x00);
        command.writeInt(0x00);

        return command;
    }
}
