package w6;

/**
 * A service of the engine: the engine starts each one when it starts.
 */
public interface ContactServiceApi {
    boolean start();
}
