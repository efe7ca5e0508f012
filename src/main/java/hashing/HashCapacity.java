package hashing;

public abstract class HashCapacity {
    // Rounds a positive capacity up to a power of two.
    public static int tableSizeFor(int cap) {
        // Example: 17 gives 32 and 16 gives 16. Both 0 and 1 give 1.
        return 1 << 32 - Integer.numberOfLeadingZeros(cap - 1);
    }
}
