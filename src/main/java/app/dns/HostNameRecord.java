/*
 * Parses a CNAME record through the library's parse and rewraps its name; the constructor is
 * package-private, so outside code goes through read.
 */
package app.dns;

import de.measite.minidns.DNSName;

import java.io.DataInputStream;
import java.io.IOException;

public class HostNameRecord extends de.measite.minidns.record.CNAME {

  HostNameRecord(DNSName name) {
    super(name);
  }

  public static HostNameRecord read(DataInputStream dis, byte[] data) throws IOException {
    de.measite.minidns.record.CNAME cname = parse(dis, data);
    return new HostNameRecord(cname.name);
  }

}
