package camera;

/**
 * The frame buffer that a camera's device profile keeps for its stream.
 */
public class CameraBuffer {
}
