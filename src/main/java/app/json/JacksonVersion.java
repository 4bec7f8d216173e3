/*
 * Holds the jackson-core version, parsed from a fixed string for reporting.
 */
package app.json;

import com.fasterxml.jackson.core.Version;

public abstract class JacksonVersion
{
    public static final Version VERSION = com.fasterxml.jackson.core.util.VersionUtil.parseVersion("2.8.2", "com.fasterxml.jackson.core", "jackson-core");
}
