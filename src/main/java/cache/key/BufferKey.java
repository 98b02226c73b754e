/*
 * Hash key pairing a byte buffer with a sequence number; two keys match only when they are of
 * exactly this class and have equal buffers and equal sequences.
 */
package cache.key;

import java.nio.ByteBuffer;

public final class BufferKey
{
    public final ByteBuffer buffer;
    public final Long sequence;
    
    public BufferKey(final ByteBuffer buffer, final Long sequence) {
        this.buffer = buffer;
        this.sequence = sequence;
    }
    
    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (this.getClass() != o.getClass()) return false;
        final BufferKey other = (BufferKey)o;
        final ByteBuffer buffer = other.buffer;
        if (!this.buffer.equals(buffer)) return false;
        final Long sequence = other.sequence;
        return this.sequence.equals(sequence);
    }
    
    @Override
    public final int hashCode() {
        // ByteBuffer equality and hash depend on the remaining bytes, so changing a buffer's
        // position or contents after storing the key changes its hash.
        final int n = this.buffer.hashCode() + 31;
        return n * 31 + this.sequence.hashCode();
    }
}
