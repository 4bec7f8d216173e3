/*
 * Adds no members and carries just the getters it inherits from SourceProvider.
 */
package app.source;

public interface StreamSource extends SourceProvider{
}
