/*
 * Holds the NSID option. getText shows its data as hex, while toString prefixes the option name to
 * the raw bytes decoded with the platform default charset.
 */
package net.zalrorix.options;

import de.measite.minidns.EDNS;
import de.measite.minidns.util.Hex;

public class NsidOption extends EdnsOption {

    public static final NsidOption EMPTY = new NsidOption();

    private NsidOption() {
        this(new byte[0]);
    }

    public NsidOption(byte[] data) {
        super(data);
    }

    @Override
    protected CharSequence describeData() {
        return Hex.from(data);
    }

    public EDNS.OptionCode getOptionCode() {
        return EDNS.OptionCode.NSID;
    }

    @Override
    protected CharSequence describe() {
        return EDNS.OptionCode.NSID + ": " + new String(data);
    }

}
