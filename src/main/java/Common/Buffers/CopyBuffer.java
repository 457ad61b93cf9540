package Common.Buffers;

import java.nio.ByteBuffer;

/**
 * A direct buffer handed out by CopyBufferManager.
 */
public class CopyBuffer {
    private final ByteBuffer __Buffer;

    CopyBuffer(int size) {
        __Buffer = ByteBuffer.allocateDirect(size);
    }

    public ByteBuffer Buffer() {
        return __Buffer;
    }
}
