/*
 * Models one EDNS option as a code, a length and raw bytes, and writes it in wire form: a two-byte
 * code, a two-byte length, then the data. create maps a numeric code to NsidOption for NSID and to
 * UnknownOption for every other code, keeping the number given. Subclasses supply the option type
 * and two text forms, which toString and getText compute once and cache.
 */
package net.zalrorix.options;

import de.measite.minidns.EDNS;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class EdnsOption {

    public final int code;

    public final int length;

    protected final byte[] data;

    protected EdnsOption(int optionCode, byte[] data) {
        this.code = optionCode;

        this.length = data.length;
        this.data = data;
    }

    // The option code is taken from the subclass's option type
    protected EdnsOption(byte[] data) {
        // getOptionCode is called here, before the subclass constructor body runs, so an override
        // must not depend on subclass fields.
        this.code = getOptionCode().asInt;

        this.length = data.length;
        this.data = data;
    }

    public static EdnsOption create(int optionCode, byte[] data) {
        EDNS.OptionCode code = EDNS.OptionCode.from(optionCode);

        switch (code) {
            case NSID:
                return new NsidOption(data);
            default:
                return new UnknownOption(optionCode, data);
        }
    }

    private String cachedString;

    @Override
    public final String toString() {
        if (cachedString == null) {
            cachedString = describe().toString();
        }
        return cachedString;
    }

    private String cachedText;

    public final String getText() {
        if (cachedText == null) {
            cachedText = describeData().toString();
        }
        return cachedText;
    }

    public final void writeTo(DataOutputStream dos) throws IOException {
        dos.writeShort(code);
        dos.writeShort(length);
        dos.write(data);
    }

    protected abstract CharSequence describe();

    protected abstract CharSequence describeData();

    public abstract EDNS.OptionCode getOptionCode();
}
