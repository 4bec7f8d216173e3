package app.dns;

import de.measite.minidns.DNSName;

import java.io.DataInputStream;
import java.io.IOException;

public class NsRecord extends de.measite.minidns.record.a_2 {

  public NsRecord(DNSName name) {
    super(name);
  }

  /**
   * Reads through f and rewraps the name in an NsRecord.
   */
  public static NsRecord read(DataInputStream dis, byte[] data) throws IOException {
    de.measite.minidns.record.a_2 cname = f(dis, data);
    return new NsRecord(cname.c);
  }

}
