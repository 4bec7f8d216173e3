/*
 * DNS A record holding a 4-byte IPv4 address. read takes exactly four bytes, and readFully throws
 * EOFException if fewer remain. The constructor rejects any other length. toString masks each byte
 * with 0xff, so 0xC0 prints as 192 rather than -64.
 */
package app.dns;

import java.io.DataInputStream;
import java.io.IOException;

public class Ipv4Record extends de.measite.minidns.record.InternetAddressRR {

  public Ipv4Record(byte[] ip) {
    super(ip);
    if (ip.length != 4) {
      throw new IllegalArgumentException("IPv4 address in A record is always 4 byte");
    }
  }

  public static Ipv4Record read(DataInputStream dis) throws IOException {
    byte[] ip = new byte[4];
    dis.readFully(ip);
    return new Ipv4Record(ip);
  }

  @Override
  public de.measite.minidns.Record.TYPE getType() {
    return de.measite.minidns.Record.TYPE.A;
  }

  @Override
  public String toString() {
    return Integer.toString(ip[0] & 0xff) + '.'
        + Integer.toString(ip[1] & 0xff) + '.'
        + Integer.toString(ip[2] & 0xff) + '.'
        + Integer.toString(ip[3] & 0xff);
  }
}
