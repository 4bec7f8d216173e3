package svg.path;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

public abstract class SvgPathParser {

    /**
     * Builds an Android Path from SVG path data. A number where a command letter is expected
     * repeats the previous command, except that coordinates following M or m continue as L or l,
     * and a number after Z or z, which takes none, ends the path there.
     */
    public static Path parsePathData(String s) {
        final int length = s.length();
        PathDataReader ph = new PathDataReader(s);
        ph.skipWhitespace();

        final Path path = new Path();
        RectF bounds = new RectF();

        // previous contains previous command char
        // current holds current command, this may be different from previous after parsing completed
        // (ie 40,40 50 50 ; means 2 commands, "moveto(M)" and "line to(l)")
        char previousCmd = 'x', currentCmd = 'm';
        float currentX = 0f, currentY = 0f;
        float ctrlPointX = 0f, ctrlPointY = 0f;
        float startX = 0f, startY = 0f;
        while (ph.position < length) {
            // command of the previous segment, 'm' before the first one
            char lastCmd = currentCmd;
            char command = s.charAt(ph.position);
            boolean wasCurve = false;
            // Only a digit, '.' or '-' starts an implicit repeat. The position is not advanced, so
            // the number is read as the next argument.
            if (Character.isDigit(command) || command == '.' || command=='-') {
                if (previousCmd=='Z' || previousCmd=='z')
                    break;
                if(previousCmd=='M')
                    currentCmd = 'L';
                else if (previousCmd=='m') // Draw line (relative)
                    currentCmd = 'l';
                else
                    currentCmd = previousCmd;
            } else {
                currentCmd = command;
                ph.advance();
            }

            path.computeBounds(bounds, true);

            switch (currentCmd) {
                case 'M':
                case 'm':
                    // Start a new sub-path
                    float x = ph.nextFloat();
                    float y = ph.nextFloat();
                    if(currentCmd=='m') {
                    	path.rMoveTo(x, y);
                        // A relative move adds to the current point. For a leading 'm' the current
                        // point is still (0,0), so it acts like an absolute move.
                        currentX += x;
                        currentY += y;
                    }
                    else {
                    	path.moveTo(x, y);
                        currentX = x;
                        currentY = y;
                    }
                    // Remembered so that Z can return the current point to the start of this
                    // sub-path.
                    startX = currentX;
                    startY = currentY;
                    break;
                case 'C':
                case 'c':
                    wasCurve = true;
                    // Draw a cubic Bézier curve
                    float c1x = ph.nextFloat();
                    float c1y = ph.nextFloat();
                    ctrlPointX = ph.nextFloat();
                    ctrlPointY = ph.nextFloat();
                    float endX = ph.nextFloat();
                    float endY = ph.nextFloat();
                    if(currentCmd=='c') {
                        path.cubicTo(currentX + c1x, currentY + c1y,
                        		ctrlPointX + currentX, ctrlPointY + currentY,
                        		endX + currentX, endY + currentY);
                        // The second control point is stored in absolute coordinates so that a
                        // following S or T can reflect it.
                        ctrlPointX += currentX;
                        ctrlPointY += currentY;
                        endX += currentX;
                        endY += currentY;
                    }
                    else {
                    	path.cubicTo(c1x, c1y, ctrlPointX, ctrlPointY, endX, endY);
                    }
                    currentX = endX;
                    currentY = endY;
                    break;
                case 'Q':
                case 'q':
                	// Draw a quadratic Bézier curve
                	wasCurve = true;
                    ctrlPointX = ph.nextFloat();
                    ctrlPointY = ph.nextFloat();
                    float endx = ph.nextFloat();
                    float endy = ph.nextFloat();
                    if(currentCmd=='q') {
                        endx += currentX;
                        endy += currentY;
                        // The control point is stored absolute for a following T or S, just as in
                        // the cubic case.
                        ctrlPointX += currentX;
                        ctrlPointY += currentY;
                    }
                    path.quadTo(ctrlPointX, ctrlPointY, endx, endy);
                    currentX = endx;
                    currentY = endy;
                    break;
                case 'T':
                case 't':
                	// Draw a quadratic Bézier curve (reflected control point)
                	wasCurve = true;
                	float t1x = ph.nextFloat();
                	float t1y = ph.nextFloat();
                	if(currentCmd=='t') {
                		t1x += currentX;
                		t1y += currentY;
                	}
                	// The previous control point is reflected through the current point. With
                	// current (10,10) and previous control (6,8), the new control is (14,12).
                	// After a non-curve command the control equals the current point, so the
                	// reflection is the current point itself.
                	ctrlPointX = 2*currentX-ctrlPointX;
                	ctrlPointY = 2*currentY-ctrlPointY;
                	path.quadTo(ctrlPointX, ctrlPointY, t1x, t1y);
                    currentX = t1x;
                    currentY = t1y;
                	break;
                case 'S':
                case 's':
                    wasCurve = true;
                    // Reflected control point
                    c1x = ph.nextFloat();
                    c1y = ph.nextFloat();
                    endX = ph.nextFloat();
                    endY = ph.nextFloat();
                    if(currentCmd=='s') {
                        c1x += currentX;
                        endX += currentX;
                        c1y += currentY;
                        endY += currentY;
                    }
                    // The first control point reflects the previous curve's second control point
                    // through the current point. The new second control point is kept absolute for
                    // the next S or T.
                    path.cubicTo(2*currentX-ctrlPointX, 2*currentY-ctrlPointY, c1x, c1y, endX, endY);
                    ctrlPointX = c1x;
                    ctrlPointY = c1y;
                    currentX = endX;
                    currentY = endY;
                    break;
                case 'H':
                case 'h':
                    // Draw an horizontal line
                	float hx = ph.nextFloat();
                	if(currentCmd=='h') {
                		path.rLineTo(hx, 0f);
                		currentX += hx;
                	}
                	else {
                		path.lineTo(hx, currentY);
                		currentX = hx;
                	}
                    break;
                case 'V':
                case 'v':
                	// Draw a vertical line
                    float vy = ph.nextFloat();
                    if(currentCmd=='v') {
                    	path.rLineTo(0f, vy);
                        currentY += vy;
                    }
                    else {
                    	path.lineTo(currentX, vy);
                        currentY = vy;
                    }
                    break;
                case 'L':
                case 'l':
                    // Draw a line; a zero-length line right after a move draws a dot
                    float ly;
                    x = ph.nextFloat();
                    ly = ph.nextFloat();
                    if(currentCmd=='l') {
                        // A zero-length segment right after a move adds a radius-1 circle, so the
                        // dot stays visible. The current point does not change.
                        if((lastCmd=='M' || lastCmd=='m') && x==0 && ly==0)
                            path.addCircle(currentX, currentY, 1, Path.Direction.CW);
                        else {
                        	path.rLineTo(x, ly);
                            currentX += x;
                            currentY += ly;
                        }
                    }
                    else {
                        // In absolute form, "zero length" means the target equals the current
                        // point.
                        if((lastCmd=='M' || lastCmd=='m') && x==currentX && ly==currentY)
                            path.addCircle(x, ly, 1, Path.Direction.CW);
                        else {
                        	path.lineTo(x, ly);
                            currentX = x;
                            currentY = ly;
                        }
                    }
                    break;
                case 'A':
                case 'a':
                    float rx = ph.nextFloat();
                    float ry = ph.nextFloat();
                    float theta = ph.nextFloat();
                    // Flags are read as numbers and truncated. Only a value of exactly 1 counts as
                    // set.
                    int isLargeArc = (int) ph.nextFloat();
                    int sweepDirection = (int) ph.nextFloat();
                    float x2 = ph.nextFloat();
                    float y2 = ph.nextFloat();
                    if(currentCmd=='a') {
                        x2 += currentX;
                        y2 += currentY;
                    }
                    drawArc(path, currentX, currentY, x2, y2, rx, ry, theta,
                            isLargeArc == 1, sweepDirection == 1);
                    currentX = x2;
                    currentY = y2;
                    break;
                case 'Z':
                case 'z':
                    path.close();
                    // After Z, relative commands continue from the sub-path start, not from the
                    // last drawn point.
                    currentX = startX;
                    currentY = startY;
                    break;
                default:
                    Log.w("PATH_PARSER", "Invalid path command: " + currentCmd);
                    ph.advance();
            }
            // if none curve command, then set both control X,Y with currentX, currentY
            // so that any subsequent curve operations can use these points
            if (!wasCurve) {
                ctrlPointX = currentX;
                ctrlPointY = currentY;
            }
            ph.skipWhitespace();

            // Used on the next pass to resolve implicit repeats.
            previousCmd = currentCmd;
        }

        return path;
    }

    /**
     * Converts an endpoint arc (two points, radii, rotation in degrees, two flags) to a center,
     * start angle and extent. It then adds that arc to the path.
     */
    private static void drawArc(Path path, double fromX, double fromY, double toX, double toY,
              double radiusX, double radiusY, double angle, boolean largeArc, boolean sweepArc) {
        // Step 1 : Compute (x1, y1), the rotated half distance between the end points
        double dx2 = (fromX - toX) / 2.0;
        double dy2 = (fromY - toY) / 2.0;
        // The modulo keeps the sign, so -30 stays -30 before conversion to radians.
        angle = Math.toRadians(angle % 360.0);
        double cosAngle = Math.cos(angle);
        double sinAngle = Math.sin(angle);
        double x1 = (cosAngle * dx2 + sinAngle * dy2);
        double y1 = (-sinAngle * dx2 + cosAngle * dy2);

        // Negative radii are treated as their magnitude.
        radiusX = Math.abs(radiusX);
        radiusY = Math.abs(radiusY);
        double Prx = radiusX * radiusX;
        double Pry = radiusY * radiusY;
        double Px1 = x1 * x1;
        double Py1 = y1 * y1;

        // check that radii are large enough
        double radiiCheck = Px1 / Prx + Py1 / Pry;
        // Radii too small to span both endpoints are scaled up uniformly. For example, a check
        // value of 4 doubles both radii, which makes the check exactly 1.
        if (radiiCheck > 1) {
            radiusX = Math.sqrt(radiiCheck) * radiusX;
            radiusY = Math.sqrt(radiiCheck) * radiusY;
            Prx = radiusX * radiusX;
            Pry = radiusY * radiusY;
        }

        // Step 2 : Compute (cx1, cy1)
        double sign = (largeArc == sweepArc) ? -1 : 1;
        double sq = ((Prx * Pry) - (Prx * Py1) - (Pry * Px1)) / ((Prx * Py1) + (Pry * Px1));
        // Rounding can push this slightly below zero when the radii were just scaled. Clamping
        // keeps the square root real.
        sq = (sq < 0) ? 0 : sq;
        double coef = (sign * Math.sqrt(sq));
        // This is the center in the rotated frame, relative to the chord midpoint.
        double cx1 = coef * ((radiusX * y1) / radiusY);
        double cy1 = coef * -((radiusY * x1) / radiusX);

        // Step 3 : Compute (cx, cy) from (cx1, cy1)
        double sx2 = (fromX + toX) / 2.0;
        double sy2 = (fromY + toY) / 2.0;
        double cx = sx2 + (cosAngle * cx1 - sinAngle * cy1);
        double cy = sy2 + (sinAngle * cx1 + cosAngle * cy1);

        // Step 4 : Compute the angle_start (angle1) and the angle_extent (dangle)
        double ux = (x1 - cx1) / radiusX;
        double uy = (y1 - cy1) / radiusY;
        double vx = (-x1 - cx1) / radiusX;
        double vy = (-y1 - cy1) / radiusY;
        double p, n, angleStart, angleExtent;
        // Compute the angle start
        n = Math.sqrt((ux * ux) + (uy * uy));
        p = ux;
        sign = (uy < 0) ? -1 : 1;
        // The start angle is the signed angle from the x-axis to the start vector, in degrees. The
        // sign comes from uy.
        angleStart = Math.toDegrees(sign * Math.acos(p / n));

        // Compute the angle extent
        n = Math.sqrt((ux * ux + uy * uy) * (vx * vx + vy * vy));
        p = ux * vx + uy * vy;
        // The cross product's sign gives the turning direction from the start vector to the end
        // vector.
        sign = (ux * vy - uy * vx < 0) ? -1.0 : 1.0;
        angleExtent = Math.toDegrees(sign * Math.acos(p / n));
        // The extent's sign is forced to match the sweep flag. For example, 90 with no sweep
        // becomes -270, and -90 with sweep becomes 270.
        if (!sweepArc && angleExtent > 0) {
            angleExtent -= 360f;
        } else if (sweepArc && angleExtent < 0) {
            angleExtent += 360f;
        }
        // A full 360 extent becomes 0 here.
        angleExtent %= 360;
        angleStart %= 360;

        // The oval is axis-aligned around the computed center with the possibly enlarged radii. The
        // path is turned back by the x-axis rotation about that center, the arc joined on, and the
        // path turned forward again, so the arc is rotated and continues the outline.
        RectF bounds = new RectF((float) (cx - radiusX), (float) (cy - radiusY),
                (float) (cx + radiusX), (float) (cy + radiusY));
        Matrix rot = new Matrix();
        rot.setRotate((float) Math.toDegrees(angle), (float) cx, (float) cy);
        Matrix unrot = new Matrix();
        rot.invert(unrot);
        path.transform(unrot);
        path.arcTo(bounds, (float) angleStart, (float) angleExtent, false);
        path.transform(rot);
    }
}
