/*
 * Defines two kinds of Bluepad50 operation. A Command collects payload bytes in a buffer, and
 * toBytes wraps them in a two-byte header and a trailing CRC for the device. An Action only
 * carries a type and has no payload.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;

class Bluepad50Operation {

    static class Bluepad50Command extends Bluepad50Operation {
        enum Bluepad50CommandType {
            StartEMVTransaction,
            ContinueEMVTransaction,
            StartContactlessTransaction,
            Abort,
            GetInformation,
            DisplayText,
            GetDateAndTime,
            SetDateAndTime,
            RetrieveNumber,
            SetLanguage,
            RestartDevice,
            CardStatus,
            KeyboardStatus,
            StartFileLoad,
            WriteFile,
            EndFileLoad,
            KeyStatus
        }

        /**
         * Sent as the first header byte of every framed command.
         */
        static final byte PROTOCOL_VERSION = 1;
        private ByteBuilder buffer;
        private Bluepad50CommandType type;

        Bluepad50Command(Bluepad50CommandType type) {
            buffer = new ByteBuilder();
            this.type = type;
        }

        Bluepad50CommandType getType() {
            return type;
        }

        /**
         * Keeps only the low 8 bits: 0x1234 is written as 0x34, and 300 as 44.
         */
        void writeInt(int i) {
            writeByte((byte) i);
        }

        void writeAll(ArrayList<Integer> data) {
            for (int i : data) {
                writeInt(i);
            }
        }

        void writeByte(byte b) {
            buffer.appendByte(b);
        }

        /**
         * Writes one byte per char with no length prefix or terminator, so only chars up to 0xFF
         * come through unchanged. A null string writes nothing.
         */
        void writeString(String s) {
            if (s != null) {
                char[] chars = s.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    this.writeInt(chars[i]);
                }
            }
        }

        void writeBytes(byte[] bytes) {
            buffer.appendBytes(bytes, 0, bytes.length);
        }

        /**
         * Builds the framed command: protocol version byte, a reserved zero byte, the command data,
         * then the CRC of all preceding bytes, high byte first.
         *
         * @return An array of bytes.
         */
        byte[] toBytes() {
            ByteBuilder commandBuilder = new ByteBuilder();
            commandBuilder.appendByte(PROTOCOL_VERSION);                    //Header Byte 1: Protocol version
            commandBuilder.appendByte((byte) 0);                            //Header Byte 2: Reserved (always 0)
            // Only the first size() bytes of the buffer follow the header. The buffer is read here
            // and not changed.
            commandBuilder.appendBytes(buffer.toByteArray(), 0, buffer.size());

            int crc = ChipDnaMessageHelper.crc16(commandBuilder.toByteArray());
            // The CRC covers both header bytes and the payload; only its low 16 bits are sent,
            // high byte first. For example, 0xA1B2 is sent as 0xA1, then 0xB2, so a one-byte
            // payload produces a 5-byte frame.
            commandBuilder.appendByte((byte) ((crc >> 8) & 0xff));          //CRC byte 1
            commandBuilder.appendByte((byte) (crc & 0xff));                 //CRC byte 2

            return commandBuilder.toByteArray();
        }
    }

    static class Bluepad50Action extends Bluepad50Operation {

        /**
         * The action type is this object's only state.
         */
        private Bluepad50ActionType actionType;

        Bluepad50Action(Bluepad50ActionType bluepad50ActionType) {
            actionType = bluepad50ActionType;
        }

        Bluepad50ActionType getActionType() {
            return actionType;
        }

        enum Bluepad50ActionType {
            StartTransaction,
            OnlineAuthorisation,
            OnlineConfirmation,
            OnlineVoid,
            OfflineNotification,
            VoiceReferralNotification,
            MerchantTerminate,
            PinPadTerminate,
            ContactlessConfiguration,
            CloseConnection,
            CheckConfiguration,
            SignatureVerificationCallback,
            VoiceReferralCallback,
            IdVerificationCallback,
            PartialApprovalCallback,
            SignatureCaptureCallback
        }
    }
}
