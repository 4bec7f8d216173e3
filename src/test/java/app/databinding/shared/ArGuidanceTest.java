package app.databinding.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ar.core.HitResult;
import com.google.ar.core.Pose;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ViewRenderable;
import com.google.ar.sceneform.ux.Arrow;
import com.google.ar.sceneform.ux.Coordinator;
import com.google.ar.sceneform.ux.DrawingNode;
import com.google.ar.sceneform.ux.FloorSession;
import com.pelnerio.norlevan.mcu.JsonMessage;

import java.util.ArrayList;

import javax.vecmath.Vector2f;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AR guidance on the field worker's phone: the expert's drawings, as the call hands them on, land
 * on the floor that ARCore tracks, and undo, clear and the numbered arrows follow who drew what.
 */
@RunWith(RobolectricTestRunner.class)
public class ArGuidanceTest {
    private static final String WORKER = "01001";
    private static final String EXPERT = "01002";

    private ArSceneView view;
    private ArDrawManager drawings;

    /** ARCore started as ScreenAV starts it, on a phone held 45 degrees down, 1 m over the floor. */
    @Before
    public void startArCore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FloorSession session = new FloorSession();
        session.hit = null;
        session.cameraPose = new Pose(new float[3], new float[] {-0.38268343f, 0, 0, 0.9238795f});
        view = session.view(context);
        Coordinator coordinator = new Coordinator(context, e -> Unit.INSTANCE, (a, b) -> Unit.INSTANCE, n -> Unit.INSTANCE);
        drawings = new ArDrawManager(context, coordinator, view);
        drawings.setLocalUserId(WORKER);
    }

    @Test
    public void expertsLineFromTheCallLiesOnTheFloor() {
        // The expert's stroke as the call code hands it to the screen, drawn on a screen of the
        // worker's size, so its points need no scaling (ScreenAvMcuListener.onArCoreCommand).
        JsonMessage line = new JsonMessage("{\"id\":\"7\",\"sender\":\"01002\",\"category\":\"remoteguidance\","
                + "\"mode\":\"direct\",\"target\":\"01001\",\"command\":\"ar_core\",\"action\":\"draw>line\","
                + "\"color\":\"ff0000\",\"value\":\"540,960>540,1200>800,1200\",\"resolution\":\"1080,1920\"}");
        ArrayList<Vector2f> points = new ArrayList<>();
        for (String xy : line.getValue().split(">")) {
            points.add(new Vector2f(Float.parseFloat(xy.split(",")[0]), Float.parseFloat(xy.split(",")[1])));
        }
        drawings.drawLine(line.getSender(), Color.parseColor("#" + line.getColor()), points);

        DrawingNode drawn = drawnBy(EXPERT);
        assertTrue(drawn.isPlaneDrawing());
        // anchored where the first point's ray meets the floor, straight ahead 1 m down
        Pose anchor = drawn.getAnchor().getPose();
        assertEquals(0, anchor.tx(), 1e-4);
        assertEquals(-1, anchor.ty(), 1e-4);
        assertEquals(-1, anchor.tz(), 1e-4);
        // every point of the stroke lies on the floor, the last one to the right
        assertEquals(3, drawn.getStroke().getPoints().size());
        Vector3 world = null;
        for (Vector3 point : drawn.getStroke().getPoints()) {
            world = drawn.getAnchorNode().localToWorldPoint(point);
            assertEquals(-1, world.y, 1e-4);
        }
        assertTrue(world.x > 0.1f);
    }

    @Test
    public void aStrokeStartingBeyondTwoMetresOfFloorHangsInTheAir() {
        drawings.drawLine(EXPERT, Color.RED, points(540, 200, 600, 200));

        DrawingNode drawn = drawnBy(EXPERT);
        assertFalse(drawn.isPlaneDrawing());
        Pose anchor = drawn.getAnchor().getPose();
        assertEquals(0.5f, (float) Math.sqrt(anchor.tx() * anchor.tx() + anchor.ty() * anchor.ty() + anchor.tz() * anchor.tz()), 1e-4);
    }

    @Test
    public void undoAndClearFollowWhoDrew() {
        drawings.drawLine(EXPERT, Color.RED, points(540, 960, 600, 960));
        DrawingNode expert = drawnBy(EXPERT);
        drawings.drawLine(WORKER, Color.BLUE, points(540, 1200, 600, 1200));
        DrawingNode worker = drawnBy(WORKER);

        drawings.clear(WORKER, "others");
        assertFalse(shown(expert));
        assertTrue(shown(worker));
        drawings.undo(WORKER);
        assertTrue(shown(expert));
        assertTrue(shown(worker));

        drawings.undo(EXPERT);
        assertFalse(shown(expert));
        assertTrue(shown(worker));
        drawings.redo(EXPERT);
        assertTrue(shown(expert));

        drawings.clearAll();
        assertFalse(shown(expert));
        assertFalse(shown(worker));
    }

    @Test
    public void arrowsStandWhereTheTapsMeetTheFloorAndAreNumberedAsShown() {
        ConfigurationStore.getInstance().putBoolean("ENABLE_AR_ARROW_INDEX", true, true);
        try {
            Arrow first = (Arrow) drawings.addArrow(hit(540, 960), EXPERT, Color.RED);
            Arrow second = (Arrow) drawings.addArrow(hit(540, 1200), WORKER, Color.BLUE);
            assertEquals(-1, first.getWorldPosition().z, 1e-4);
            assertEquals(-1, second.getWorldPosition().y, 1e-4);
            assertEquals("1", label(first));
            assertEquals("2", label(second));

            drawings.undo(EXPERT);
            assertFalse(shown(first));
            assertEquals("1", label(second));
            drawings.redo(EXPERT);
            assertEquals("1", label(second));
            assertEquals("2", label(first));
        } finally {
            ConfigurationStore.getInstance().putBoolean("ENABLE_AR_ARROW_INDEX", false, true);
        }
    }

    private HitResult hit(float x, float y) {
        return view.getArFrame().hitTest(x, y).get(0);
    }

    private static ArrayList<Vector2f> points(float... xy) {
        ArrayList<Vector2f> points = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) {
            points.add(new Vector2f(xy[i], xy[i + 1]));
        }
        return points;
    }

    private DrawingNode drawnBy(String user) {
        return (DrawingNode) view.getScene().findInHierarchy(n -> n instanceof DrawingNode && user.equals(((DrawingNode) n).getDrawBy()));
    }

    private static boolean shown(Node node) {
        return node.getScene() != null;
    }

    private static String label(Arrow arrow) {
        Node index = arrow.getIndex();
        android.view.View root = ((ViewRenderable) index.getRenderable()).getView();
        return ((TextView) (root instanceof TextView ? root : ((ViewGroup) root).getChildAt(0))).getText().toString();
    }
}
