package app.source;

/**
 * Gives three sources, each typed as one of this package's subinterfaces (the third stood under a
 * shortened name that no class holds).
 */
public interface SourceProvider {
    ByteSourceB getFirstSource();
    StreamSource getSecondSource();
    ByteSourceA getThirdSource();
}
