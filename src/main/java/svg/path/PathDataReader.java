package svg.path;

/**
 * Reads SVG path data from left to right: command letters through position and advance(), numbers
 * through nextFloat(), which also steps over the whitespace and commas that follow a number.
 */
class PathDataReader {
    private final String s;
    private final int length;
    int position;

    PathDataReader(String s) {
        this.s = s;
        this.length = s.length();
    }

    void skipWhitespace() {
        while (position < length && Character.isWhitespace(s.charAt(position))) position++;
    }

    void advance() {
        position++;
    }

    /**
     * The number at the current position. A sign starts a new number, as does a second point, so
     * "10-5" and ".5.5" are two numbers each. Nothing readable there gives NaN without moving.
     */
    float nextFloat() {
        skipSeparators();
        int start = position;
        boolean point = false, exponent = false, digits = false;
        while (position < length) {
            char c = s.charAt(position);
            if (Character.isDigit(c)) {
                digits = true;
            } else if ((c == '-' || c == '+') && (position == start || exponent && "eE".indexOf(s.charAt(position - 1)) >= 0)) {
                // sign at the start of the number or of its exponent
            } else if (c == '.' && !point && !exponent) {
                point = true;
            } else if ((c == 'e' || c == 'E') && digits && !exponent) {
                exponent = true;
            } else {
                break;
            }
            position++;
        }
        float value;
        try {
            value = Float.parseFloat(s.substring(start, position));
        } catch (NumberFormatException e) {
            position = start;
            return Float.NaN;
        }
        skipSeparators();
        return value;
    }

    private void skipSeparators() {
        while (position < length && (Character.isWhitespace(s.charAt(position)) || s.charAt(position) == ',')) position++;
    }
}
