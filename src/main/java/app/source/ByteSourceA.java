/*
 * Declares nothing itself; it only inherits the three source getters of SourceProvider.
 */
package app.source;

public interface ByteSourceA extends SourceProvider{
}
