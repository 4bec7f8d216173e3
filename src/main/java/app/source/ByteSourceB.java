/*
 * Empty subinterface that only inherits SourceProvider's three source getters.
 */
package app.source;

public interface ByteSourceB extends SourceProvider{
}
