package Common;

/**
 * Outcome of a device operation, with the error text when it failed.
 */
public class Result {
    private final String __Error;

    private Result(String error) {
        __Error = error;
    }

    public static Result Ok() {
        return new Result(null);
    }

    public static Result Error(String error) {
        return new Result(error);
    }

    public boolean OK() {
        return __Error == null;
    }

    public boolean IsNotOK() {
        return !OK();
    }

    @Override
    public String toString() {
        return OK() ? "OK" : __Error;
    }
}
