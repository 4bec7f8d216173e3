// Stand-in for camera-mlkit-vision's androidx.camera.mlkit.vision.MlKitAnalyzer (no registry serves that
// artifact). A real analyzer on the served ML Kit and CameraX classes: each frame goes to every detector, with
// the transform to the controller's coordinate system, and the results reach the consumer together.
package androidx.camera.mlkit.vision;

import android.graphics.Matrix;
import android.media.Image;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.core.util.Consumer;

import com.google.mlkit.vision.interfaces.Detector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class MlKitAnalyzer implements ImageAnalysis.Analyzer {

    private final List<Detector<?>> detectors;
    private final int targetCoordinateSystem;
    private final Executor executor;
    private final Consumer<Result> consumer;
    private Matrix sensorToTarget;

    public MlKitAnalyzer(List<Detector<?>> detectors, int targetCoordinateSystem, Executor executor,
                         Consumer<Result> consumer) {
        this.detectors = detectors;
        this.targetCoordinateSystem = targetCoordinateSystem;
        this.executor = executor;
        this.consumer = consumer;
    }

    @Override
    public int getTargetCoordinateSystem() {
        return targetCoordinateSystem;
    }

    @Override
    public void updateTransform(Matrix matrix) {
        sensorToTarget = matrix == null ? null : new Matrix(matrix);
    }

    @Override
    public void analyze(ImageProxy imageProxy) {
        Image image = imageProxy.getImage();
        if (image == null || detectors.isEmpty()) {
            imageProxy.close();
            return;
        }
        // buffer -> sensor -> target; without a transform the results stay in the image's own coordinates
        Matrix bufferToTarget = null;
        if (targetCoordinateSystem != ImageAnalysis.COORDINATE_SYSTEM_ORIGINAL && sensorToTarget != null) {
            bufferToTarget = new Matrix();
            imageProxy.getImageInfo().getSensorToBufferTransformMatrix().invert(bufferToTarget);
            bufferToTarget.postConcat(sensorToTarget);
        }
        int rotation = imageProxy.getImageInfo().getRotationDegrees();
        Map<Detector<?>, Object> values = new HashMap<>();
        Map<Detector<?>, Throwable> errors = new HashMap<>();
        for (Detector<?> detector : detectors) {
            detector.process(image, rotation, bufferToTarget).addOnCompleteListener(executor, task -> {
                if (task.isSuccessful()) {
                    values.put(detector, task.getResult());
                } else {
                    errors.put(detector, task.getException());
                }
                if (values.size() + errors.size() == detectors.size()) {
                    imageProxy.close();
                    consumer.accept(new Result(values));
                }
            });
        }
    }

    public static final class Result {

        private final Map<Detector<?>, Object> values;

        Result(Map<Detector<?>, Object> values) {
            this.values = values;
        }

        /** The detector's result for this frame, or null when it failed. */
        @SuppressWarnings("unchecked")
        public <T> T getValue(Detector<T> detector) {
            return (T) values.get(detector);
        }
    }
}
