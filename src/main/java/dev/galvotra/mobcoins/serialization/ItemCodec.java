package dev.galvotra.mobcoins.serialization;

import dev.galvotra.mobcoins.platform.ServerPlatform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Chooses the item encoding that works on this server.
 *
 * Where the platform offers native item bytes, items are written in that
 * format; otherwise they are written with {@code BukkitObjectOutputStream}.
 * The choice is made once, when the codec is created.
 */
public final class ItemCodec {

    private final boolean nativeBytes;

    public ItemCodec(ServerPlatform platform) {
        // Native data written here can only be read back where native bytes exist as well.
        this.nativeBytes = platform.hasNativeItemBytes();
    }

    /** True when items are written in the platform's native byte format. */
    public boolean usesNativeFormat() {
        return nativeBytes;
    }

    public byte[] serialize(ItemStack item) {
        // Empty stacks are rejected on both sides, so stored data never stands for "no item".
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            throw new IllegalArgumentException("Refusing to serialize an empty item stack");
        }
        return nativeBytes
                ? ItemSerializer.wrap(ItemSerializer.FORMAT_PAPER, item.serializeAsBytes())
                : ItemSerializer.wrap(ItemSerializer.FORMAT_BUKKIT, toBukkitBytes(item));
    }

    /**
     * @throws ItemSerializer.ItemDeserializationException if the data cannot be
     * decoded to a non-empty stack, including when it was written in a format
     * this server cannot read
     */
    public ItemStack deserialize(byte[] data) {
        ItemSerializer.Payload payload = ItemSerializer.unwrap(data);
        ItemStack item = switch (payload.format()) {
            case ItemSerializer.FORMAT_PAPER -> readNative(payload.bytes());
            case ItemSerializer.FORMAT_BUKKIT -> readBukkit(payload.bytes());
            // An unknown format byte gets its own message, separate from a bad header or corrupt
            // bytes.
            default -> throw new ItemSerializer.ItemDeserializationException(
                    "Item data uses unsupported format version " + payload.format());
        };
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            throw new ItemSerializer.ItemDeserializationException("Item data decoded to an empty stack");
        }
        return item;
    }

    private ItemStack readNative(byte[] bytes) {
        if (!nativeBytes) {
            // Native data cannot be read here; refuse rather than return an empty stack.
            throw new ItemSerializer.ItemDeserializationException("This listing was created on Paper and cannot be "
                    + "read on this server. Run the marketplace on Paper, or remove the listing to return the item.");
        }
        try {
            // Any failure, including linkage errors from the platform, is turned into the codec's
            // own exception.
            return ItemStack.deserializeBytes(bytes);
        } catch (Throwable ex) {
            throw new ItemSerializer.ItemDeserializationException("Could not decode stored item data", ex);
        }
    }

    private ItemStack readBukkit(byte[] bytes) {
        try (ByteArrayInputStream input = new ByteArrayInputStream(bytes);
             BukkitObjectInputStream objects = new BukkitObjectInputStream(input)) {
            Object value = objects.readObject();
            if (value instanceof ItemStack stack) {
                return stack;
            }
            throw new ItemSerializer.ItemDeserializationException("Stored data is not an item stack");
        } catch (ItemSerializer.ItemDeserializationException ex) {
            throw ex;
        } catch (IOException | ClassNotFoundException | RuntimeException ex) {
            throw new ItemSerializer.ItemDeserializationException("Could not decode stored item data", ex);
        }
    }

    private byte[] toBukkitBytes(ItemStack item) {
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream();
             BukkitObjectOutputStream objects = new BukkitObjectOutputStream(buffer)) {
            objects.writeObject(item);
            objects.flush();
            return buffer.toByteArray();
        } catch (IOException ex) {
            // This uses the deserialization exception type even though the failure happened while
            // writing.
            throw new ItemSerializer.ItemDeserializationException("Could not encode the item", ex);
        }
    }
}
