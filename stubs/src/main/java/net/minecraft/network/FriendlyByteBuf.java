// Stand-in for Minecraft's FriendlyByteBuf (a stand-in, not the real class): a byte buffer with
// the reads and writes the mod's messages use. Write, then flip, then read.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public class FriendlyByteBuf {
    private final ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);

    /** Host helper: switches from writing to reading. */
    public FriendlyByteBuf flip() {
        buffer.flip();
        return this;
    }

    public FriendlyByteBuf writeInt(int value) {
        buffer.putInt(value);
        return this;
    }

    public int readInt() {
        return buffer.getInt();
    }

    public FriendlyByteBuf writeFloat(float value) {
        buffer.putFloat(value);
        return this;
    }

    public float readFloat() {
        return buffer.getFloat();
    }

    public FriendlyByteBuf m_130077_(UUID uuid) {
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() {
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public FriendlyByteBuf m_130064_(BlockPos pos) {
        buffer.putInt(pos.m_123341_());
        buffer.putInt(pos.m_123342_());
        buffer.putInt(pos.m_123343_());
        return this;
    }

    public BlockPos m_130135_() {
        return new BlockPos(buffer.getInt(), buffer.getInt(), buffer.getInt());
    }
}
