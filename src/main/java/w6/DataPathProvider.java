package w6;

/**
 * Where the engine keeps its data files (implemented by StoragePaths).
 */
public interface DataPathProvider {
    String getDataPath();
}
