package app.source;

/**
 * Gives three sources. The first two are typed as this package's own subinterfaces.
 */
public interface SourceProvider {
    ByteSourceB getFirstSource();
    StreamSource getSecondSource();
    javax.xml.stream.b_2 getThirdSource();
}
