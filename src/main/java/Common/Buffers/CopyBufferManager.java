/*
 * Shares one pool of direct buffers across the process. Allocate hands out the first free buffer
 * whose capacity is big enough, cleared, or else makes a new one. Free returns a buffer to the
 * pool, and both methods lock the instance.
 */
package Common.Buffers;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out direct buffers and takes them back for reuse.
 */
public class CopyBufferManager {
    private static final CopyBufferManager __Instance = new CopyBufferManager();
    private final List<CopyBuffer> __Free = new ArrayList<>();

    public static CopyBufferManager Instance() {
        return __Instance;
    }

    public synchronized CopyBuffer Allocate(int size) {
        for (CopyBuffer buffer : __Free) {
            if (buffer.Buffer().capacity() >= size) {
                // Removing inside the loop is fine because the method returns before the iterator
                // moves on.
                __Free.remove(buffer);
                buffer.Buffer().clear();
                return buffer;
            }
        }
        return new CopyBuffer(size);
    }

    public synchronized void Free(CopyBuffer buffer) {
        if (buffer != null && !__Free.contains(buffer))
            __Free.add(buffer);
    }
}
