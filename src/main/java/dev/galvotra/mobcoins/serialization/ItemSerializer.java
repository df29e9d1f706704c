package dev.galvotra.mobcoins.serialization;

import java.util.Arrays;
import java.util.Base64;

/**
 * Frames serialised items with a header that records which format wrote them.
 *
 * The header is a four-byte marker followed by one format byte, so a reader can
 * tell a format it cannot handle apart from damaged data.
 */
public final class ItemSerializer {

    private ItemSerializer() {
    }

    /** Marks an item written in Paper's native byte format. */
    public static final byte FORMAT_PAPER = 0x01;
    /** Marks a Bukkit {@code BukkitObjectOutputStream} payload. */
    public static final byte FORMAT_BUKKIT = 0x02;

    /**
     * The four ASCII bytes at the start let unwrap reject data that was never framed by this
     * class.
     */
    private static final byte[] MAGIC = {'P', 'M', 'K', 'T'};
    private static final int HEADER_LENGTH = MAGIC.length + 1;

    /** Wraps a payload with the format header. */
    static byte[] wrap(byte format, byte[] payload) {
        byte[] framed = new byte[HEADER_LENGTH + payload.length];
        System.arraycopy(MAGIC, 0, framed, 0, MAGIC.length);
        framed[MAGIC.length] = format;
        System.arraycopy(payload, 0, framed, HEADER_LENGTH, payload.length);
        return framed;
    }

    public record Payload(byte format, byte[] bytes) {
    }

    /**
     * Splits stored bytes into their format header and payload.
     *
     * Data that is missing, too short or lacks the header is rejected.
     */
    public static Payload unwrap(byte[] stored) {
        // The payload must hold at least one byte, so data that is exactly the header is treated
        // as truncated.
        if (stored == null || stored.length <= HEADER_LENGTH) {
            throw new ItemDeserializationException("Item data is missing or truncated");
        }
        if (!Arrays.equals(stored, 0, MAGIC.length, MAGIC, 0, MAGIC.length)) {
            throw new ItemDeserializationException("Item data has an unrecognised header");
        }
        byte format = stored[MAGIC.length];
        // The payload is copied, so changes to the returned bytes do not touch the stored array.
        byte[] payload = Arrays.copyOfRange(stored, HEADER_LENGTH, stored.length);
        return new Payload(format, payload);
    }

    /** Reports which format wrote {@code stored}. */
    public static byte formatOf(byte[] stored) {
        return unwrap(stored).format();
    }

    /** Encodes serialised items as Base64 text. */
    public static String toBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Decodes items previously produced by {@link #toBase64(byte[])}. */
    public static byte[] fromBase64(String encoded) {
        try {
            return Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException ex) {
            // Bad Base64 is reported through the same exception type as every other decode
            // failure.
            throw new ItemDeserializationException("Item data is not valid Base64", ex);
        }
    }

    public static class ItemDeserializationException extends RuntimeException {
        public ItemDeserializationException(String message) {
            super(message);
        }

        public ItemDeserializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
