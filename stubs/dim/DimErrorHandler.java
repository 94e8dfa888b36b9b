package dim;

/**
 * Stand-in for the DIM client library's error handler, not the real library: it is told of each
 * error that the stand-in DimClient meets.
 */
public interface DimErrorHandler {
    void errorHandler(int severity, int code, String msg);
}
