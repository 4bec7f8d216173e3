package app.dns;

import de.measite.minidns.DNSSECConstants;

import java.io.DataInputStream;
import java.io.IOException;

public class DsRecord extends de.measite.minidns.record.DS {

	public DsRecord(int keyTag, DNSSECConstants.SignatureAlgorithm algorithm, DNSSECConstants.DigestAlgorithm digestAlgorithm, byte[] digest) {
		super(keyTag, algorithm, digestAlgorithm, digest);
	}

	/**
	 * Reads through parse, then rewraps its fields in constructor order so callers receive a DsRecord.
	 */
	public static DsRecord read(DataInputStream dis, int length) throws IOException {
		de.measite.minidns.record.DS ds = parse(dis, length);

		return new DsRecord(ds.keyTag, ds.algorithm, ds.digestType, java.util.Arrays.copyOfRange(ds.toByteArray(), 4, ds.length()));
	}

}
