/*
 * DNS AAAA record holding a 16-byte IPv6 address. read takes exactly 16 bytes, and the constructor
 * rejects any other length.
 */
package app.dns;

import java.io.DataInputStream;
import java.io.IOException;

public class Ipv6Record extends de.measite.minidns.record.InternetAddressRR {

  public Ipv6Record(byte[] ip) {
    super(ip);
    if (ip.length != 16) {
      throw new IllegalArgumentException("IPv6 address in AAAA record is always 16 byte");
    }
  }

  public static Ipv6Record read(DataInputStream dis) throws IOException {
    byte[] ip = new byte[16];
    dis.readFully(ip);
    return new Ipv6Record(ip);
  }

  @Override
  public de.measite.minidns.Record.TYPE getType() {
    return de.measite.minidns.Record.TYPE.AAAA;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < ip.length; i+=2) {
      if (i != 0) {
        sb.append(':');
      }
      // Each pair of bytes forms one group in lowercase hex, with no leading zeros or ::
      // compression. For example, 0x20,0x01 gives 2001, and 0x00,0x01 gives 1.
      sb.append(Integer.toHexString(((ip[i] & 0xff) << 8) + (ip[i+1] & 0xff)));
    }
    return sb.toString();
  }
}
