/*
 * Holds an option whose code has no class of its own. It keeps the numeric code it was created
 * with while getOptionCode reports UNKNOWN, and both text forms are the data in hex.
 */
package net.zalrorix.options;

import de.measite.minidns.EDNS;
import de.measite.minidns.util.Hex;

public class UnknownOption extends EdnsOption {

    protected UnknownOption(int optionCode, byte[] data) {
        super(optionCode, data);
    }

    public EDNS.OptionCode getOptionCode() {
        return EDNS.OptionCode.UNKNOWN;
    }

    @Override
    protected CharSequence describeData() {
        return Hex.from(data);
    }

    @Override
    protected CharSequence describe() {
        return describeData();
    }

}
