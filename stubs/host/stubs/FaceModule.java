/*
 * Stand-in for Google Play services' face module, which the real FaceDetector loads from the Play
 * services app (not here): a Robolectric shadow of FaceDetector's detect and isOperational, named
 * in robolectric.properties (its package is instrumented there). It finds the face in each frame's
 * luma: the skin-bright region gives where the face is and its size; the dark pixels in the upper
 * half of each side give that eye, open when they fill an eye-sized disc, closed when only a lid
 * line is left; the eyes' line gives the head's tilt. A face keeps its id while it stays in view.
 */
package stubs;

import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(FaceDetector.class)
public class FaceModule {
    private int faceId = -1;
    private boolean inView;

    @Implementation
    protected boolean isOperational() {
        return true;
    }

    @Implementation
    protected SparseArray<Face> detect(Frame frame) {
        int width = frame.getMetadata().getWidth(), height = frame.getMetadata().getHeight();
        ByteBuffer luma = frame.getGrayscaleImageData();
        int left = width, right = -1, top = height, bottom = -1, skin = 0;
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; x += 2) {
                int value = luma.get(y * width + x) & 0xFF;
                if (value >= 150 && value <= 230) {
                    skin++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        SparseArray<Face> faces = new SparseArray<>();
        boolean wasInView = inView;
        inView = skin * 4 > width * height / 100;
        if (!inView) {
            return faces;
        }
        if (!wasInView) {
            faceId++;
        }
        int centerX = (left + right) / 2, faceHeight = bottom - top + 1;
        int eyesFrom = top + faceHeight * 15 / 100, eyesTo = top + faceHeight / 2;
        // Image right is the participant's left eye.
        float[] rightEye = eye(luma, width, left, centerX, eyesFrom, eyesTo);
        float[] leftEye = eye(luma, width, centerX, right + 1, eyesFrom, eyesTo);
        float eulerY = ((leftEye[0] + rightEye[0]) / 2 - centerX) / ((right - left + 1) / 2f) * 45;
        float eulerZ = (float) Math.toDegrees(Math.atan2(leftEye[1] - rightEye[1], leftEye[0] - rightEye[0]));
        faces.append(faceId, new Face(faceId, new PointF(left, top), right - left + 1, faceHeight, eulerY, eulerZ, 0,
                new Landmark[0], new Contour[0], leftEye[2], rightEye[2], Face.UNCOMPUTED_PROBABILITY, 1));
        return faces;
    }

    /**
     * The dark pixels of one eye within the given columns and rows: their centre, and how open the
     * eye is, as the height of the dark patch over its width (a disc when open, a lid line when closed).
     */
    private static float[] eye(ByteBuffer luma, int width, int fromX, int toX, int fromY, int toY) {
        int left = toX, right = -1, top = toY, bottom = -1, count = 0;
        float sumX = 0, sumY = 0;
        for (int y = fromY; y < toY; y++) {
            for (int x = fromX; x < toX; x++) {
                if ((luma.get(y * width + x) & 0xFF) < 80) {
                    count++;
                    sumX += x;
                    sumY += y;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (count == 0) {
            return new float[] {(fromX + toX) / 2f, (fromY + toY) / 2f, 0};
        }
        return new float[] {sumX / count, sumY / count, Math.min(1f, (bottom - top + 1f) / (right - left + 1f))};
    }
}
