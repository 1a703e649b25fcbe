/*
 * Builds the raw byte sequences for each reader command as MiuraCommand objects tagged with their
 * command type. Every builder writes four header bytes (class, instruction, two parameters).
 * Commands that carry data then add a length byte and, in most cases, an E0 template of TLV
 * entries. Those length bytes are hard-coded to match the fixed entries that follow, so adding or
 * removing an entry means updating both the outer length and the E0 length. Amounts, dates, times
 * and currency codes are formatted as decimal digit strings and packed two digits per byte by
 * TlvCodec.hexToBytes. The "...At" builders take an explicit Date, and their plain wrappers pass
 * the current time.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.AuthorisationEntity;
import com.tellalix.ICCTag;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("MagicNumber")
class MiuraCommandFactory
{
    //public methods to construct properly formatted miura commands for each command type.

    static MiuraCommand getNumericData(int configuration)
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.GetNumericData);
        command.addByte(0xD2);
        command.addByte(0x04);
        command.addByte(0x00);
        command.addByte(0x01);
        command.addByte(0x12); //18 is length of data
        // The E0 length 0x10 (16) covers two entries: DFA206 with 4 tag/length bytes plus 6 value
        // bytes, and DFA207 with 4 plus 2; 10 + 6 = 16. The outer 0x12 adds the E0 tag and its
        // length byte.
        command.addByte(0xE0);
        command.addByte(0x10);
        command.addByte(0xDF);
        command.addByte(0xA2);
        command.addByte(0x06);
        command.addByte(0x06);
        command.addByte(0x00);
        command.addByte(0x00);
        command.addByte(0x00);
        command.addByte(0x2D);
        command.addByte(0x00);
        command.addByte(0x00);
        command.addByte(0xDF);
        command.addByte(0xA2);
        command.addByte(0x07);
        command.addByte(0x02);
        command.addByte(0x06);
        // The second DFA207 value byte is the caller's configuration, cast to byte, so only its
        // low 8 bits are sent; 0x106 sends 0x06.
        command.appendByte((byte) configuration);
        return command;
    }
    //TODO check valid response
    //TODO read data out and split into various parts

    static MiuraCommand getNumericData()
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.GetNumericData);

        command.addByte(0xD2);
        command.addByte(0x04);
        command.addByte(0x01);
        command.addByte(0x01);

        command.addByte(0x12);  //18 data bytes in command

        //extra payload unique to command D204 0101
        command.addByte(0xE0);
        // Same 16-byte layout as the overload above, but every DFA206 and DFA207 value byte is
        // fixed.
        command.addByte(0x10);
        command.addByte(0xDF);
        command.addByte(0xA2);
        command.addByte(0x06);
        command.addByte(0x06);
        command.addByte(0x00);
        command.addByte(0x39);
        command.addByte(0x00);
        command.addByte(0x3A);
        command.addByte(0x00);
        command.addByte(0x3B);
        command.addByte(0xDF);
        command.addByte(0xA2);
        command.addByte(0x07);
        command.addByte(0x02);
        command.addByte(0x01);
        command.addByte(0x00);
        
        return command;
    }


    static MiuraCommand getConfiguration()
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.GetConfiguration);
        command.addByte(0xD0);
        command.addByte(0x01);
        command.addByte(0x00);
        command.addByte(0x00);
        return command;
    }

    static MiuraCommand resetDevice(Boolean softReset)
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.ResetDevice);
        command.addByte(0xD0);
        command.addByte(0x00);
        // softReset picks the third header byte, 0x00 for soft and 0x01 otherwise. A null Boolean
        // throws NullPointerException when it is unboxed here.
        if (softReset)
        {
            command.addByte(0x00);
        }
        else
        {
            command.addByte(0x01);
        }
        command.addByte(0x00);
        return command;
    }

    /**
     *
     * @return the keyboard status command (D061)
     */
    static MiuraCommand keyboardStatus()
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.KeyboardStatus);
        command.addByte(0xD0);
        command.addByte(0x61);
        command.addByte(0x01);
        command.addByte(0x00);
        return command;
    }

    /**
     *
     * @return the card status command (D060)
     */
    static MiuraCommand cardStatus()
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.CardStatus);
        command.addByte(0xD0);
        command.addByte(0x60);
        command.addByte(0x0F);              //wait
        command.addByte(0x01);              //check contactless
        return command;
    }

    /**
     *
     * @param text Text to show on the screen
     * @param newLine add new line after text
     * @param clearDisplay clear the displayed text. If false, text will be appended to existing text on display.
     * @return the display text (D201) command
     */
    static MiuraCommand displayText(String text, boolean newLine, boolean clearDisplay)
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.DisplayText);

        command.addByte(0xD2);
        command.addByte(0x01);

        // The first flag byte clears the display and the second adds a line break; each is written
        // as 0x01 when true and 0x00 when false.
        if (clearDisplay)
        {
            command.addByte(0x01);
        }
        else
        {
            command.addByte(0x00);
        }

        if (newLine)
        {
            command.addByte(0x01);
        }
        else
        {
            command.addByte(0x00);
        }

        // The length byte is the character count of text, taken before addEncodedString writes the
        // content.
        command.addByte(text.length());
        command.addEncodedString(text);
        return command;
    }

    static MiuraCommand displayLines(String[] lines)
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.DisplayText);

        command.addByte(0xD2);
        command.addByte(0x01);

        command.addByte(0x00); // no clear
        command.addByte(0x81); // align centre, new line

        // The length sums the three lines plus the 3 and 4 inserted bytes. Lines "A", "BC", "D"
        // give 1 + 3 + 2 + 4 + 1 = 11. The array needs at least three entries, and any further
        // entries are ignored.
        command.addByte(lines[0].length()
                + 3                 //+ 0xE2 0x9C 0x93  (tick)
                + lines[1].length()
                + 4                 //+ 0xC2 0x81 0xC2 0x82
                + lines[2].length());

        command.addEncodedString(lines[0]);
        command.addByte(0xE2);
        command.addByte(0x9C);
        command.addByte(0x93);
        command.addEncodedString(lines[1]);
        command.addByte(0xC2);
        command.addByte(0x81);
        command.addByte(0xC2);
        command.addByte(0x82);
        command.addEncodedString(lines[2]);

        return command;
    }

    static MiuraCommand startTransactionAt(String amount, long restAmount, TransactionTypeEnum transactionType, String currencyCode, int currencyExponent, int allowedMethods, Date date)
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.StartTransaction);

        command.addByte(0xDE); //Send transaction template
        command.addByte(0xD1);
        command.addByte(0x00);
        command.addByte(0x00);

        // 0x36 = 54 = the E0 tag byte + its length byte + the 52-byte payload.
        command.addByte(0x36); //template length

        command.addByte(0xE0); //Send payload template

        // 52 = 9F02 (2+1+6) + 9A (1+1+3) + 9F21 (2+1+3) + 9C (1+1+1) + DFA203 (5) + 5F2A (2+1+2) +
        // 5F36 (2+1+1) + DFA204 (5) + DFA20D (5) + DFA20B (5).
        command.addByte(0x34); //payload length

        /**********************************************************************/
        /* TAG 1 - AMOUNT (9F02) */
        /**********************************************************************/

        command.addByte(0x9F);
        command.addByte(0x02);

        //Length of amount
        command.addByte(0x06);


        // The amount and the rest amount are combined as a string by addToAmount; Long.parseLong
        // throws NumberFormatException if the result is not a plain integer.
        long actualAmount = Long.parseLong(CardDataUtils.addToAmount(amount, restAmount));
        // Padding to 12 digits fills the declared 6 bytes at two digits per byte; 1234 becomes
        // "000000001234" and is sent as 00 00 00 00 12 34.
        final String amount12DigitHex = String.format(Locale.US, "%012d", actualAmount);
		command.appendBytes(TlvCodec.hexToBytes(amount12DigitHex));

        /**********************************************************************/
        /* TAG 2 - TRANSACTION DATE (9A) */
        /**********************************************************************/

        command.addByte(0x9A);

        //Length of transaction date
        command.addByte(0x03);

        // "yyMMdd" yields six digits that pack into the three bytes declared above; the time entry
        // below uses "HHmmss" the same way, in the JVM default time zone.
        final byte[] dateArray = TlvCodec.hexToBytes(new SimpleDateFormat("yyMMdd", Locale.US).format(date));
        command.appendBytes(dateArray);

        /**********************************************************************/
        /* TAG 3 - TRANSACTION TIME (9F21) */
        /**********************************************************************/

        command.addByte(0x9F);
        command.addByte(0x21);

        //Length of transaction time
        command.addByte(0x03);

        final byte[] timeArray = TlvCodec.hexToBytes(new SimpleDateFormat("HHmmss", Locale.US).format(date));
        command.appendBytes(timeArray);

        /**********************************************************************/
        /* TAG 4 - TRANSACTION TYPE (9C) */
        /**********************************************************************/

        command.addByte(0x9C);

        command.addByte(0x01);

        // Only REFUND sends 0x20; every other transaction type sends 0x00.
        if(transactionType == TransactionTypeEnum.REFUND)
        {
        	command.addByte(0x20);
        }
        else
        {
        	command.addByte(0x00);
        }

        //Merchant configurable data
        /**********************************************************************/
        /* Offline CVM (replace by EMV 'CVM Results') (DFA203) */
        /**********************************************************************/
        command.addByte(0xDF);
        command.addByte(0xA2);
        command.addByte(0x03);
        command.addByte(0x01);
        command.addByte(0x01);

        /**********************************************************************/
        /* Currency code (5F2A) */
        /**********************************************************************/
        command.addByte(0x5F);
        command.addByte(0x2A);
        command.addByte(0x02);

        //TODO this might be an issue
        command.appendBytes(TlvCodec.hexToBytes("0" + currencyCode)); //CURRENCY CODE

        /**********************************************************************/
        /* Currency exponent (5F36) */
        /**********************************************************************/
        command.addByte(0x5F);
        command.addByte(0x36);
        command.addByte(0x01);

        // The exponent is cast to byte, so only its low 8 bits are sent.
        command.appendByte((byte) currencyExponent);

        /**********************************************************************/
        /* Configure post-EMV cancellation timeout (DFA204) */
        /**********************************************************************/
        command.addByte(0xDF);
        command.addByte(0xA2);
        command.addByte(0x04);
        command.addByte(0x01);

        command.addByte(0x01);

        /**********************************************************************/
        /* Allowed Methods Bitmap (DFA20D) */
        /**********************************************************************/
        command.addByte(0xDF);
        command.addByte(0xA2);
        command.addByte(0x0D);
        command.addByte(0x01);
        // allowedMethods is the caller's bitmap, sent as the single value byte.
        command.addByte(allowedMethods);

        /**********************************************************************/
        /* Configure AIP revocation (DFA20B) */
        /**********************************************************************/
        command.addByte(0xDF);
        command.addByte(0xA2);
        command.addByte(0x0B);
        command.addByte(0x01);
        command.addByte(0x01);

        return command;
    }

    static MiuraCommand startTransaction(String amount, long restAmount, TransactionTypeEnum transactionType, String currencyCode, int currencyExponent, int allowedMethods)
    {
        return startTransactionAt(amount, restAmount, transactionType, currencyCode, currencyExponent, allowedMethods, new Date());
    }

    static MiuraCommand startContactlessTransactionAt(String amount, long restAmount, TransactionTypeEnum transactionType, String currencyCode, int currencyExponent, Date date)
    {

        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.StartContactlessTransaction);

        command.addByte(0xDE); //Send transaction template
        command.addByte(0xC1);
        command.addByte(0x07); //Data format 07
        command.addByte(0x00);

        // 0x22 = 34 = the E0 tag byte + its length byte + the 32-byte payload.
        command.addByte(0x22); //template length

        command.addByte(0xE0); //Send payload template

        // 32 = 9F02 (9) + 9A (5) + 9F21 (6) + 9C (3) + 5F2A (5) + 5F36 (4); there are no DFA2
        // entries in this template.
        command.addByte(0x20); //payload length

        /**********************************************************************/
        /* TAG 1 - AMOUNT (9F02) */
        /**********************************************************************/

        command.addByte(0x9F);
        command.addByte(0x02);

        //Length of amount
        command.addByte(0x06);


        long actualAmount = Long.parseLong(CardDataUtils.addToAmount(amount, restAmount));
        final String amountString = String.format(Locale.US, "%012d", actualAmount);
        // Packed exactly as in startTransactionAt: 12 decimal digits into the declared 6 bytes.
        command.appendBytes(TlvCodec.hexToBytes(amountString));

        /**********************************************************************/
        /* TAG 2 - TRANSACTION DATE    (9A) */
        /**********************************************************************/

        command.addByte(0x9A);

        //Length of transaction date
        command.addByte(0x03);

        final byte[] dateArray = TlvCodec.hexToBytes(new SimpleDateFormat("yyMMdd", Locale.US).format(date));
        command.appendBytes(dateArray);

        /**********************************************************************/
        /* TAG 3 - TRANSACTION TIME    (9F21) */
        /**********************************************************************/

        command.addByte(0x9F);
        command.addByte(0x21);

        //Length of transaction time
        command.addByte(0x03);

        final byte[] timeArray = TlvCodec.hexToBytes(new SimpleDateFormat("HHmmss", Locale.US).format(date));
        command.appendBytes(timeArray);

        /**********************************************************************/
        /* TAG 4 - TRANSACTION TYPE    (9C) */
        /**********************************************************************/

        command.addByte(0x9C);

        command.addByte(0x01);

        // As in the contact builder, only REFUND is sent as 0x20.
        if(transactionType == TransactionTypeEnum.REFUND)
        {
            command.addByte(0x20);
        }
        else
        {
            command.addByte(0x00);
        }

        /**********************************************************************/
        /* Currency code (5F2A) */
        /**********************************************************************/
        command.addByte(0x5F);
        command.addByte(0x2A);
        command.addByte(0x02);

        //TODO this might be an issue
        command.appendBytes(TlvCodec.hexToBytes("0" + currencyCode)); //CURRENCY CODE

        /**********************************************************************/
        /* Currency exponent (5F36) */
        /**********************************************************************/
        command.addByte(0x5F);
        command.addByte(0x36);
        command.addByte(0x01);

        command.appendByte((byte) currencyExponent);

        return command;
    }

    static MiuraCommand startContactlessTransaction(String amount, long restAmount, TransactionTypeEnum transactionType, String currencyCode, int currencyExponent)
    {
        return startContactlessTransactionAt(amount, restAmount, transactionType, currencyCode, currencyExponent, new Date());
    }

    @SuppressWarnings("LabeledStatement")
    static MiuraCommand continueTransaction(MiuraPinPad.State state, AuthResponse authResponse, String responseCode)
    {
        // issuerAuthData stays null unless online authorisation completed with a non-empty result;
        // in that case the command is sent without a data field.
        ByteBuilder issuerAuthData = null;

        switch (state)
        {
            case StateOnlineAuthComplete:
            {
                if (authResponse.getOnlineResult() != OnlineResult.Empty)
                {
                    if (authResponse.getAuthorisationEntity() == AuthorisationEntity.Acquirer
                     || authResponse.getAuthorisationEntity() == AuthorisationEntity.CardAcceptor)
                    {
                        // Acquirer or card-acceptor authorisation exits the switch with
                        // issuerAuthData still null, so only the four header bytes are sent.
                        break;
                    }

                    issuerAuthData = new ByteBuilder();

                    ICCTag codeTag = null;
                    List<ICCTag> responseTags = authResponse.getICCTags();
                    if (responseTags != null && responseTags.size() > 0)
                    {
                        for (ICCTag iccTag : responseTags)
                        {
                            // Tag 91 from the response is re-encoded as a full TLV and copied
                            // unchanged.
                            if ("0x91".compareToIgnoreCase(iccTag.getID()) == 0)
                            {
                                byte[] tagBytes = TlvCodec.encodeTag(iccTag);
                                issuerAuthData.append(tagBytes, 0, tagBytes.length);
                            }
                            else if ("IssuerScriptData".compareToIgnoreCase(iccTag.getID()) == 0)
                            {
                                String value = iccTag.getValue();
                                // Leading '0', 'F' and 'f' characters are skipped before the rest
                                // is converted, so "00FF7102" appends the bytes for "7102". If the
                                // value is nothing but these characters, nothing is appended.
                                int zeros = 0;
                                for (int cnt = 0; cnt < value.length(); cnt++)
                                {
                                    char temp = value.charAt(cnt);
                                    if (temp != '0' && temp != 'F' && temp != 'f')
                                        break;
                                    zeros++;
                                }
                                if (zeros < value.length())
                                {
                                    byte[] tagBytes = TlvCodec.hexToBytes(value.substring(zeros));
                                    issuerAuthData.append(tagBytes, 0, tagBytes.length);
                                }
                            }
                            else if ("0x8a".compareToIgnoreCase(iccTag.getID()) == 0)
                            {
                                // A non-empty responseCode argument takes the place of the 8A
                                // value from the response; otherwise the tag received is kept as
                                // it is.
                                if (responseCode != null && responseCode.length() > 0)
                                {
                                    codeTag = new ICCTag("0x8a", responseCode);
                                }
                                else
                                {
                                    codeTag = iccTag;
                                }
                            }
                        }
                    }

                    // If the response had no 8A tag, one is built from the online result: "3030"
                    // for Approved, "3032" for VoiceReferralRequired, "3531" for any other result.
                    if (codeTag == null)
                    {
                        String hexCode = null;
                        if (authResponse.getOnlineResult() == OnlineResult.Approved)
                            hexCode = "3030";
                        else if (authResponse.getOnlineResult() == OnlineResult.VoiceReferralRequired)
                            hexCode = "3032";
                        else
                            hexCode = "3531";

                        codeTag = new ICCTag("0x8a", hexCode);
                    }

                    byte[] tagBytes = TlvCodec.encodeTag(codeTag);
                    issuerAuthData.append(tagBytes, 0, tagBytes.length);
                }
            }

            // The case above has no break, so it falls through to here, which only leaves the
            // switch.
            default:
                break;
        }
        //Build Continue transaction command
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.ContinueTransaction);

        command.addByte(0xDE);
        command.addByte(0xD2);
        command.addByte(0x00);
        command.addByte(0x00);
        // With no issuer data the command stops after the header and has no length byte.
        if (issuerAuthData != null && issuerAuthData.length() > 0)
        {
            byte[] lenBytes = TlvCodec.encodeLength(issuerAuthData.length());
            // The outer length counts the E0 byte, the encoded length bytes and the data. With 20
            // bytes of data and a one-byte encoded length, this gives 1 + 1 + 20 = 22.
            command.addByte((lenBytes.length + 1 + issuerAuthData.length()));       //0xE0 of tag for data length
            command.addByte(0xE0);
            command.appendBytes(lenBytes);
            command.appendBytes(issuerAuthData.toByteArray());
        }
        return command;
    }

    /**
     * Builds continue transaction command to set terminal result data. If useDefaultData is set
     * the default data is sent, otherwise trmData is sent if provided.
     */
    static MiuraCommand continueTransactionTrm(boolean useDefaultData, byte[] trmData)
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.ContinueTransactionTRM);

        // Terminal results are sent when the default is requested or caller bytes are supplied; a
        // null trmData without the default sends an empty E0 template.
        boolean sendTermResults = (useDefaultData || (trmData != null));

        command.addByte(0xDE);
        command.addByte(0xD2);
        command.addByte(0x00);
        command.addByte(0x00);

        if (sendTermResults)
        {
            // 8 = E0 tag + its length byte + the 6-byte 9F33 entry; without results, 2 = E0 tag +
            // a zero length byte.
            command.addByte(0x08);
        }
        else
        {
            command.addByte(0x02);
        }

        command.addByte(0xE0);  //Data
        if (sendTermResults)
        {
            // 6 = 9F33 (2 tag bytes) + its length byte + 3 value bytes.
            command.addByte(0x06);  //Data Length
            command.addByte(0x9F);  //Tag
            command.addByte(0x33);  //Tag
            command.addByte(0x03);  //Length;

            if(useDefaultData)
            {
                //send default data
                command.addByte(0xE0);  //E008C8
                command.addByte(0x08);
                command.addByte(0xC8);
            }
            else
            {
                // The lengths above assume exactly 3 bytes, so trmData must be 3 bytes long for
                // the command to be consistent.
                command.appendBytes(trmData);   //Bytes provided by caller.
            }
        }
        else
        {
            command.addByte(0x00);
        }

        return command;
    }

    static MiuraCommand selectFile(final String filename, MiuraPinPad.State state, boolean firstOccurance)
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.SelectFile);

        int class_byte = 0x00;               //Class
        command.addByte(class_byte);
        int INS = 0xA4;                      //Instruction
        command.addByte(INS);
        // P1 is 0x01 in the config-update and P2PE-import states, 0x80 only for the first request
        // in the validation get-file state, and 0x00 otherwise.
        if (state == MiuraPinPad.State.StateConfigUpdateRequired || state == MiuraPinPad.State.StateP2PEImport)
        {
            int P1 = 0x01;                   //Parameter 1
            command.addByte(P1);
        }
        else
        {
            int P1;                          //Parameter 1

            if (firstOccurance && (state == MiuraPinPad.State.StateConfigValidationValidationGetFile))
            {
                P1 = 0x80;
            }
            else
            {
                P1 = 0x00;
            }
            command.addByte(P1);
        }

        int P2 = 0x00;                        //Parameter 2
        command.addByte(P2);

        int P3;                               //Parameter 3  length of filename or file path
        // P3 is the number of characters in filename, followed by the name written through
        // addString.
        P3 = filename.length();
        command.addByte(P3);

        command.addString(filename);           //Set content

        return command;
    }

    static MiuraCommand setSystemClock(Date date)
    {
        //D0 10 00 00, XX, E0 XX,
        // 9A, 03, YY YY YY,       YY = yymmdd
        // 9F21, 03, ZZ ZZ ZZ,     ZZ = hhmmss
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.SetSystemClock);

        command.addByte(0xD0);
        command.addByte(0x10);
        command.addByte(0x00);
        command.addByte(0x00);
        // 13 = E0 tag + its length byte + 11; 11 = 9A (1+1+3) + 9F21 (2+1+3).
        command.addByte(0x0D);
        command.addByte(0xE0);
        command.addByte(0x0B);
        command.addByte(0x9A);
        command.addByte(0x03);
        final byte[] dateArray = TlvCodec.hexToBytes(new SimpleDateFormat("yyMMdd", Locale.US).format(date));
        command.appendBytes(dateArray);
        command.addByte(0x9F);
        command.addByte(0x21);
        command.addByte(0x03);
        final byte[] timeArray = TlvCodec.hexToBytes(new SimpleDateFormat("HHmmss", Locale.US).format(date));
        command.appendBytes(timeArray);

        return command;
    }

    static MiuraCommand setSystemClockNow()
    {
        return setSystemClock(new Date());
    }

    static MiuraCommand getSystemClock()
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.GetSystemClock);

        command.addByte(0xD0);
        command.addByte(0x10);
        command.addByte(0x00);
        command.addByte(0x00);
        return command;
    }

    //TODO check response for busy flag indicating BUSY

    static MiuraCommand p2peStatus()
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.P2PEStatus);
        command.addByte(0xEE);
        command.addByte(0xE0);
        command.addByte(0x00);
        command.addByte(0x00);
        return command;
    }

    //TODO check response for status

    static MiuraCommand p2peInitialise()
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.P2PEInitialise);
        command.addByte(0xEE);
        command.addByte(0xE1);
        command.addByte(0x00);
        command.addByte(0x00);
        return command;
    }

    static MiuraCommand p2peImport()
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.P2PEImport);
        command.addByte(0xEE);
        command.addByte(0xE2);
        command.addByte(0x00);
        command.addByte(0x00);
        return command;
    }

    static MiuraCommand updateBinary(byte[] fileContent, int offset, int bytesSent)       //TODO this and stream binary both move stuff from contentArray to the miura command. Remove from here and make method in miura command?
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.UpdateBinary);

        byte CLA = 0x00;
        command.addByte(CLA);
        int INS = 0xD6;
        command.addByte(INS);

        //P1,P2 is bytes offset and 0x80 tells miura to use the lower 7 bits.
        int P1 = 0x80;
        // The offset is split across P1 (bits 16-22 OR 0x80), P2 (bits 8-15) and DATA[0] (bits
        // 0-7). Offset 0x012345 gives P1 0x81, P2 0x23, DATA[0] 0x45. Bit 23 and above are masked
        // off, so only offsets up to 0x7FFFFF can be expressed.
        P1 |= (offset & 0x7F0000)>>16;
        command.addByte(P1);
        int P2 = (offset & 0x00FF00)>>8;
        command.addByte(P2);

        // The length covers the offset byte written as DATA[0] plus the copied bytes; sending 100
        // bytes gives 101.
        int lengthOfBytesSent = bytesSent + 1;                                             //Length is data portion + DATA[0]
        command.addByte(lengthOfBytesSent);

        command.addByte(offset & 0x0000FF);                                               //DATA[0]

        int maxIndex = bytesSent + offset;

        // Copies fileContent[offset] up to but not including offset + bytesSent, so the caller
        // must keep that range inside the array or an ArrayIndexOutOfBoundsException is thrown.
        for (int i = offset; i < maxIndex; i++)
        {
            command.appendByte(fileContent[i]);
        }

        return command;
    }

    static MiuraCommand readBinary(int offset, int responseSize)
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.ReadBinary);

        byte CLA = 0x00;
        command.addByte(CLA);
        int INS = 0xB0;
        command.addByte(INS);

        //P1,P2 is bytes offset and 0x80 tells miura to use the lower 7 bits.
        int P1 = 0x80;
        // Same offset split as updateBinary: 0x80 plus bits 16-22 in P1, bits 8-15 in P2, and the
        // low byte in the data field.
        P1 |= (offset & 0x7F0000)>>16;
        command.addByte(P1);
        int P2 = (offset & 0x00FF00)>>8;
        command.addByte(P2);

        byte lengthOfBytesSent = (byte) (0x01);
        command.addByte(lengthOfBytesSent);        //only use 1 byte to indicate to miura to read all the data

        command.addByte(offset & 0xFF);
        // responseSize follows the data byte as the number of bytes requested back.
        command.addByte(responseSize);

        return command;
    }

    static MiuraCommand streamBinary(int offset, int bytesToRequest)
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.StreamBinary);

        command.addByte(0x00);     //DATA TRANSLATION VALUE CLA=00 INS=D7
        command.addByte(0xD7);     //DATA TRANSLATION VALUE CLA=00 INS=D7
        command.addByte(0x00);     //
        command.addByte(0x00);     //P1,P2 unused  (offset is in the data field)

        // 0x15 = 21 = E0 tag + its length byte + 19; 19 = offset entry (4+3) + request entry (4+3)
        // + max-bytes entry (4+1).
        command.addByte(0x15);     //Data len starts here
        command.addByte(0xE0);
        command.addByte(0x13);

        command.addByte(0xDF);     //OFFSET TLV
        command.addByte(0xA3);
        command.addByte(0x01);
        command.addByte(0x03);     //Offset length
        // Unlike updateBinary, the offset is sent as three plain big-endian bytes with no 0x80
        // flag; 70000 (0x011170) becomes 01 11 70. Bits above 23 are dropped.
        command.addByte((offset & 0xFF0000) >> 16);     //Offset D[0]
        command.addByte((offset & 0x00FF00) >> 8);      //Offset D[1]
        command.addByte(offset & 0x0000FF);             //Offset D[2]

        command.addByte(0xDF);     //BYTES TO REQUEST TLV
        command.addByte(0xA3);
        command.addByte(0x02);
        command.addByte(0x03);     //Bytes to request len
        // Encoded like the offset: three big-endian bytes, so requests above 0xFFFFFF lose their
        // high bits.
        command.addByte((bytesToRequest & 0xFF0000) >> 16);      //bytes to request  D[0]
        command.addByte((bytesToRequest & 0x00FF00) >> 8);      //bytes to request  D[1]
        command.addByte(bytesToRequest & 0x0000FF);             //bytes to request  D[2]

        command.addByte(0xDF);     //MAX BYTES EXPECTED TLV
        command.addByte(0xA3);
        command.addByte(0x03);
        command.addByte(0x01);     //Length of max bytes expected
        command.addByte(0x64);     //Values of max bytes expected

        return command;
    }

    static MiuraCommand getDeviceInfo()
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.GetDeviceInfo);
        command.addByte(0xD0);
        command.addByte(0x02);
        command.addByte(0x00);
        command.addByte(0x00);
        return command;
    }

    static MiuraCommand abort()
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.Abort);

        command.addByte(0xD0);
        command.addByte(0xFF);
        command.addByte(0x00);
        command.addByte(0x00);

        return command;
    }

    static MiuraCommand usbDisconnect()
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.UsbDisconnect);
        command.addByte(0xD0);
        command.addByte(0xC0);
        command.addByte(0x00);
        command.addByte(0x00);
        return command;
    }

    static MiuraCommand onlinePin(PinPad.InterfaceType interfaceType, ArrayList<Integer> tags, String amount, long restAmount, String currencyCode, int currencyExponent)
    {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.OnlinePin);

        command.addByte(0xDE); //Send transaction template
        command.addByte(0xD6);
        command.addByte(0x01);
        command.addByte(0x00);

        // Template length = E0 tag + its length byte + payload, that is tags.size() + 27.
        command.addByte(tags.size() + 27); //template length

        command.addByte(0xE0); //Send payload template

        // 25 fixed bytes = 9F02 (9) + tag 50 (3) + DFAE22/DFAE57 header (4) + 5F2A (5) + 5F36 (4);
        // each entry of tags adds one byte.
        command.addByte(tags.size() + 25); //payload length

        /**********************************************************************/
        /* TAG 1 - AMOUNT (9F02) */
        /**********************************************************************/

        command.addByte(0x9F); //tag
        command.addByte(0x02);

        command.addByte(0x06);


        long actualAmount = Long.parseLong(CardDataUtils.addToAmount(amount, restAmount));
        final String amountString = String.format(Locale.US, "%012d", actualAmount);
        command.appendBytes(TlvCodec.hexToBytes(amountString));

        /**********************************************************************/
        /* TAG 2 - PIN ENTRY TIMEOUT (50) */
        /**********************************************************************/

        command.addByte(0x50); //tag

        command.addByte(0x01); //Length

        command.addByte(0x20); //Time (not used)

        /**********************************************************************/
        /* TAG 3 - TARGET ENCRYPTION KEY (DFAE22 / DFAE57) */
        /**********************************************************************/

        command.addByte(0xDF); //tag
        command.addByte(0xAE);

        /* Last tag byte depends on the interface type */
        if(interfaceType == PinPad.InterfaceType.ContactMag)
        {
            command.addByte(0x22); //tag
        }
        else
        {
            command.addByte(0x57); //tag
        }

        // The key entry's length is the number of entries in tags, one value byte per entry.
        command.addByte(tags.size());

        command.addBytes(tags);

        /**********************************************************************/
        /* 2A - Currency Code */
        /**********************************************************************/

        command.addByte(0x5F); //tag
        command.addByte(0x2A);

        command.addByte(0x02); //Length

        //TODO this might be an issue
        command.appendBytes(TlvCodec.hexToBytes("0" + currencyCode)); //CURRENCY CODE

        /**********************************************************************/
        /* 36 - Currency exponent */
        /**********************************************************************/

        command.addByte(0x5F); //tag
        command.addByte(0x36);

        command.addByte(0x01); //Length

        // Only the low 8 bits of the exponent are sent.
        command.appendByte((byte) currencyExponent);

        return command;
    }
}
