package app.dns;

import de.measite.minidns.DNSSECConstants;

import java.io.DataInputStream;
import java.io.IOException;

public class DsRecord extends de.measite.minidns.record.c {

	public DsRecord(int keyTag, DNSSECConstants.SignatureAlgorithm algorithm, DNSSECConstants.DigestAlgorithm digestAlgorithm, byte[] digest) {
		super(keyTag, algorithm, digestAlgorithm, digest);
	}

	/**
	 * Reads through g, then rewraps its fields in constructor order so callers receive a DsRecord.
	 */
	public static DsRecord read(DataInputStream dis, int length) throws IOException {
		de.measite.minidns.record.c ds = g(dis, length);

		return new DsRecord(ds.c_3, ds.d, ds.f, ds.h);
	}

}
