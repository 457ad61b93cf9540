package Common;

/**
 * A run of Count sectors starting at LBA.
 */
public class Block {
    private final long __LBA;
    private final long __Count;

    public Block(long lba, long count) {
        __LBA = lba;
        __Count = count;
    }

    public long LBA() {
        return __LBA;
    }

    public long Count() {
        return __Count;
    }

    public int CountAsInt() {
        return Math.toIntExact(__Count);
    }

    public long LastLBA() {
        return __LBA + __Count - 1;
    }

    /**
     * The block of the same size that follows this one.
     */
    public static Block Next(Block block) {
        return new Block(block.__LBA + block.__Count, block.__Count);
    }
}
