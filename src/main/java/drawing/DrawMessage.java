package drawing;

/**
 * One drawing step sent to the other side of a call: the action ("draw>line", "draw>text",
 * "undo", "clear", ...), the shape type, the stroke as its value or points, the stroke width and
 * colour, the position and size, the resolution those coordinates refer to, the text of a label
 * and whose drawing it is.
 */
public class DrawMessage {
    public String action;
    public String type;
    public String value;
    public String width;
    public String color;
    public String position;
    public String size;
    public String resolution;
    public String points;
    public String text;
    public String owner;

    public DrawMessage(String action, String position, String resolution) {
        this.action = action;
        this.position = position;
        this.resolution = resolution;
    }

    public DrawMessage(String action, String type, String value, String width, String color, String position) {
        this.action = action;
        this.type = type;
        this.value = value;
        this.width = width;
        this.color = color;
        this.position = position;
    }

    public DrawMessage(String action, String type, String value, String width, String color, String position,
                       String size) {
        this(action, type, value, width, color, position);
        this.size = size;
    }

    public DrawMessage(String action, String type, String value, String width, String color, String position,
                       String size, String resolution) {
        this(action, type, value, width, color, position, size);
        this.resolution = resolution;
    }
}
