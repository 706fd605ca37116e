package com.garribex.mnemo;

import com.fazecast.jSerialComm.SerialPort;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Transfers the memory of the survey device, from its serial port or from a dump file, and
 * reads its sections and shots.
 * <p>
 * The memory, called the transfer buffer, is a sequence of bytes. A dump file (.dmp) holds it as
 * text: the signed decimal value of each byte, separated by ';' (blanks and line breaks are
 * ignored), for example {@code 2;24;5;17;10;30;66;65;83;0;1;...}. The bytes hold, one after the
 * other, sections made of:
 * <ul>
 * <li>a header of 10 bytes: the file version (a positive value; 0, or -1 for erased memory,
 * ends the data), the date as year - 2000, month, day, hour, minute, the name as 3 ASCII
 * characters, and the direction (0 surveyed in, any other value surveyed out);</li>
 * <li>its shots, each one the byte 1 followed by 11 big-endian signed 16-bit values, heading in,
 * heading out (tenths of a degree), length, depth in, depth out (centimeters), pitch in, pitch
 * out (tenths of a degree), left, right, up, down (centimeters), then the marker index (an
 * unsigned byte, 0 for none): 24 bytes;</li>
 * <li>the byte 2, which closes the section.</li>
 * </ul>
 * Reading stops at the end of the data, at a section that is cut short (its complete shots are
 * kept) or at any other byte where a shot or a section end is expected.
 */
public final class Mnemo {

    /**
     * Header offsets: 0 version, 1 to 5 date, 6 to 8 name, 9 direction.
     */
    static final int HEADER_SIZE = 10;
    /**
     * One record byte, 11 two-byte values and one marker byte: 1 + 22 + 1 = 24.
     */
    static final int SHOT_SIZE = 24;
    static final byte SHOT_RECORD = 1;
    static final byte END_OF_SECTION = 2;
    /** Request the device answers with its whole memory, after which it falls silent. */
    static final byte[] READ_MEMORY_COMMAND = {'D'};
    /** Longest wait for the first byte of the answer, then for each following byte. */
    static final long FIRST_BYTE_WAIT_MS = 5000;
    /**
     * Once the first byte has come, 1000 ms with nothing new ends the transfer.
     */
    static final long IDLE_END_MS = 1000;

    private static final Logger LOGGER = Logger.getLogger(Mnemo.class.getName());

    /**
     * Volatile, so a port or buffer stored on one thread is seen by the others.
     */
    private static volatile SerialPort devicePort;
    private static volatile byte[] transferBuffer;

    private Mnemo() {
    }

    /**
     * Looks for the device among the serial ports: a port whose name or description carries the
     * device's name. Answers false when none is connected (or serial ports can't be reached).
     */
    public static boolean initMnemo() {
        // Cleared first, so a failed search leaves no port from an earlier one.
        devicePort = null;
        try {
            for (SerialPort port : SerialPort.getCommPorts()) {
                // Lower-cased with the root locale, so the match ignores case in any default
                // locale.
                String names = (port.getDescriptivePortName() + " " + port.getPortDescription()).toLowerCase(Locale.ROOT);
                if (names.contains("mnemo")) {
                    devicePort = port;
                    return true;
                }
            }
        } catch (LinkageError ex) {
            // A LinkageError, such as a native library that fails to load, counts as no device.
            LOGGER.log(Level.WARNING, "Serial ports unavailable", ex);
        }
        return false;
    }

    /**
     * Asks the device found by initMnemo for its memory at the given baud rate (8 data bits, 1
     * stop bit, no parity), keeps it as the transfer buffer and adds its sections to the list.
     */
    public static void readMnemoData(ArrayList<Section> sections, int baudRate) throws InterruptedException, IOException {
        SerialPort port = devicePort;
        if (port == null) {
            throw new IOException("No device connected");
        }
        port.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        // Non-blocking: readBytes returns at once with 0 when nothing waits, so the loop below
        // keeps its own time.
        port.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
        if (!port.openPort()) {
            throw new IOException("Cannot open " + port.getSystemPortName());
        }
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        try {
            port.writeBytes(READ_MEMORY_COMMAND, READ_MEMORY_COMMAND.length);
            byte[] chunk = new byte[4096];
            // The deadline runs from the last byte received: 5000 ms for the first one, then 1000
            // ms.
            long wait = FIRST_BYTE_WAIT_MS;
            long last = System.currentTimeMillis();
            while (System.currentTimeMillis() - last < wait) {
                int n = port.readBytes(chunk, chunk.length);
                if (n < 0) {
                    throw new IOException("Read error on " + port.getSystemPortName());
                } else if (n > 0) {
                    received.write(chunk, 0, n);
                    last = System.currentTimeMillis();
                    wait = IDLE_END_MS;
                } else {
                    // Short pause so an empty port does not spin the processor.
                    Thread.sleep(20);
                }
            }
        } finally {
            // Closed on every path, including read errors and interruption.
            port.closePort();
        }
        // Only a complete transfer replaces the buffer; after an exception the previous one stays.
        transferBuffer = received.toByteArray();
        readSections(transferBuffer, sections);
    }

    /** Reads a dump file into the transfer buffer and adds its sections to the list. */
    public static void loadMnemoDMP(ArrayList<Section> sections, File file) {
        try {
            // split drops trailing empty strings, and blank entries are skipped below.
            String[] values = Files.readString(file.toPath(), StandardCharsets.US_ASCII).split(";");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (String value : values) {
                if (!value.isBlank()) {
                    // The cast keeps the low 8 bits, so 200 becomes -56; values from -128 to 127
                    // save back unchanged.
                    bytes.write((byte) Integer.parseInt(value.strip()));
                }
            }
            // A parse error is thrown before this, leaving the buffer and the list untouched.
            transferBuffer = bytes.toByteArray();
            readSections(transferBuffer, sections);
        } catch (IOException | NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "Cannot read dump file " + file, ex);
        }
    }

    /** Writes the last transfer (from the device or a dump file) as a dump file. */
    public static void saveTransferBuffer(File file) {
        byte[] buffer = transferBuffer;
        if (buffer == null) {
            LOGGER.warning("No transfer to save");
            return;
        }
        // Room for about 4 characters per byte, such as "-12;".
        StringBuilder text = new StringBuilder(buffer.length * 4);
        for (int i = 0; i < buffer.length; i++) {
            // No separator before the first value; an empty buffer gives an empty file.
            text.append(i == 0 ? "" : ";").append(buffer[i]);
        }
        try {
            Files.writeString(file.toPath(), text, StandardCharsets.US_ASCII);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Cannot write dump file " + file, ex);
        }
    }

    /** Reads the sections of a transfer buffer, as laid out in the class comment. */
    static void readSections(byte[] data, List<Section> sections) {
        int i = 0;
        // Stops when fewer than 10 bytes are left or the version is 0 or negative (erased memory
        // is -1).
        while (i + HEADER_SIZE <= data.length && data[i] > 0) {
            // trim drops padding spaces around the 3 name characters.
            String name = new String(data, i + 6, 3, StandardCharsets.US_ASCII).trim();
            Section section = new Section(name, data[i + 9] == 0 ? SurveyDirection.SURVEY_IN : SurveyDirection.SURVEY_OUT);
            // Added before its shots are read, so a section that is cut short is still kept.
            sections.add(section);
            i += HEADER_SIZE;
            while (i + SHOT_SIZE <= data.length && data[i] == SHOT_RECORD) {
                // Lengths, depths and LRUD turn from centimeters to meters (1550 gives 15.5);
                // headings and pitches stay in tenths. The marker is read unsigned, so the byte
                // -56 gives 200.
                section.getShots().add(new Shot(word(data, i + 1), word(data, i + 3), word(data, i + 5) / 100.0,
                        word(data, i + 7) / 100.0, word(data, i + 9) / 100.0, word(data, i + 11), word(data, i + 13),
                        word(data, i + 15) / 100.0, word(data, i + 17) / 100.0, word(data, i + 19) / 100.0,
                        word(data, i + 21) / 100.0, data[i + 23] & 0xFF));
                i += SHOT_SIZE;
            }
            // A missing end byte stops all reading; the shots read so far stay in the section.
            if (i >= data.length || data[i] != END_OF_SECTION) {
                return;
            }
            i++;
        }
    }

    /**
     * Big-endian signed: bytes 6, 14 give 1550, and -1, -1 give -1. The mask stops the low byte
     * from spreading its sign; the short cast makes the high bit the sign, so -128, 0 gives
     * -32768.
     */
    private static int word(byte[] data, int at) {
        return (short) ((data[at] << 8) | (data[at + 1] & 0xFF));
    }
}
