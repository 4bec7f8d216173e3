/*
 * Reuses the library's CNAME parsing and storage for a name-server record, overriding only getType
 * to report NS, so the record's domain name sits in the CNAME name field.
 */
package app.dns;

import de.measite.minidns.DNSName;
import de.measite.minidns.Record.TYPE;

import java.io.DataInputStream;
import java.io.IOException;

public class NsRecord extends de.measite.minidns.record.CNAME {

  public NsRecord(DNSName name) {
    super(name);
  }

  @Override
  public TYPE getType() {
    return TYPE.NS;
  }

  /**
   * Reads through parse and rewraps the name in an NsRecord.
   */
  public static NsRecord read(DataInputStream dis, byte[] data) throws IOException {
    de.measite.minidns.record.CNAME cname = parse(dis, data);
    return new NsRecord(cname.name);
  }

}
