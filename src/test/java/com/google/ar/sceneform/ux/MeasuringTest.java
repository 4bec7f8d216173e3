package com.google.ar.sceneform.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.ar.core.Pose;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.rendering.ViewRenderable;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The measuring tool as the call screen joins it: two points on the floor give a labelled segment. */
@RunWith(RobolectricTestRunner.class)
public class MeasuringTest {

    @Test
    public void twoPointsOnTheFloorShowTheirDistance() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FloorSession session = new FloorSession();
        ArSceneView view = session.view(context);
        Coordinator coordinator = new Coordinator(context, e -> Unit.INSTANCE, (a, b) -> Unit.INSTANCE, n -> Unit.INSTANCE);
        Measuring measuring = new Measuring();
        measuring.initAndApplyTo(view, coordinator);
        measuring.setEnabled(true);

        session.nextFrame(view);
        measuring.addPoint();
        session.hit = Pose.makeTranslation(0.456f, -1, -1.5f);
        session.nextFrame(view);
        measuring.addPoint();

        Node label = view.getScene().findInHierarchy(node -> node instanceof Layout && node.getScene() != null);
        assertNotNull(label);
        CardView card = (CardView) ((ViewRenderable) label.getRenderable()).getView();
        assertEquals("46 cm", ((TextView) card.getChildAt(0)).getText().toString());
        assertEquals(0.228f, label.getWorldPosition().x, 1e-4);
    }
}
