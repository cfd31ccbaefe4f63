/*
 * Tests editor pieces under Robolectric without an activity: ACV curve files become per-channel
 * lookup tables, channel-mixer files become a colour matrix and offset, CATexture hit tests follow
 * translate, scale and rotate, and RotationGestureDetector reports angles. writeShorts builds the
 * binary inputs in app-private files, which each filter's load(context) then reads by name.
 */
package io.kam.app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.util.RotationGestureDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EditorLogicTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void writeShorts(String name, int... shorts) throws IOException {
        // DataOutputStream writes each value as a big-endian 16-bit short, so -50 is stored in
        // two's complement.
        DataOutputStream out = new DataOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
        for (int s : shorts) {
            out.writeShort(s);
        }
        out.close();
    }

    @Test
    public void acvCurvesGiveSplineLookups() throws IOException {
        // version 4, 5 curves; points are (output, input). Composite inverts; red identity;
        // green a natural spline through (0,0) (64,128) (128,64), flat after 128; blue inverts.
        writeShorts("test.acv", 4, 5,
                2, 255, 0, 0, 255,
                2, 0, 0, 255, 255,
                3, 0, 0, 128, 64, 64, 128,
                2, 255, 0, 0, 255,
                2, 0, 0, 255, 255);
        ACVFilter filter = new ACVFilter("test.acv", R.raw.kamio_filter_vertex, R.raw.kamio_acv_fragment);
        filter.load(context);

        // Each row applies a channel's curve and then the composite curve: red is identity and
        // then inverted, so 0 maps to 255 and 100 to 155.
        assertEquals(255, filter.lookup[0][0]);
        assertEquals(155, filter.lookup[0][100]);
        // Spline at 32 and 96 is 82 and 114 (linear would give 64 and 96), then inverted.
        assertEquals(255 - 82, filter.lookup[1][32]);
        assertEquals(255 - 128, filter.lookup[1][64]);
        assertEquals(255 - 114, filter.lookup[1][96]);
        // Green is flat at 64 past 128, so 200 reads 255 - 64.
        assertEquals(255 - 64, filter.lookup[1][200]);
        // Blue inverts and the composite inverts again, so 77 maps back to 77.
        assertEquals(77, filter.lookup[2][77]);
        // Overshooting splines are clamped.
        int[] clamped = ACVFilter.curveLookup(new float[] { 0, 10, 255 }, new float[] { 0, 255, 255 });
        assertEquals(255, clamped[40]);
    }

    @Test
    public void bundledCurvesAndMissingFile() {
        ACVFilter bundled = new ACVFilter(R.raw.bundled_curves, R.raw.kamio_filter_vertex, R.raw.kamio_acv_fragment);
        bundled.load(context);
        assertEquals(0, bundled.lookup[0][0]);
        assertEquals(150, bundled.lookup[0][128]);
        assertEquals(235, bundled.lookup[2][255]);
        assertEquals(20, bundled.lookup[2][0]);

        // A file that doesn't exist must load without an exception and leave identity lookups,
        // with 200 mapping to 200.
        ACVFilter missing = new ACVFilter("nothing.acv", R.raw.kamio_filter_vertex, R.raw.kamio_acv_fragment);
        missing.load(context);
        assertEquals(200, missing.lookup[1][200]);
    }

    @Test
    public void channelMixerReadsPercentages() throws IOException {
        // Two header shorts come first, then one row of five per output channel: three input
        // percentages, a fourth value and a constant. Each is divided by 100, so 150 becomes 1.5
        // and a constant of 10 becomes offset 0.1.
        writeShorts("test.cha", 1, 0,
                150, -50, 0, 0, 10,
                0, 100, 0, 0, -20,
                20, 30, 40, 0, 0);
        ChannelMixerFilter filter = new ChannelMixerFilter("test.cha", R.raw.kamio_filter_vertex, R.raw.kamio_channel_mixer_fragment);
        filter.load(context);
        // The fourth matrix row stays 0, 0, 0, 1, which passes alpha through.
        assertArrayEquals(new float[] { 1.5f, -0.5f, 0, 0, 0, 1, 0, 0, 0.2f, 0.3f, 0.4f, 0, 0, 0, 0, 1 }, filter.colorMatrix, 1e-6f);
        assertArrayEquals(new float[] { 0.1f, -0.2f, 0, 0 }, filter.colorOffset, 1e-6f);

        // With the second header short set to 1, a single row follows, and the test checks it in
        // the third row: 59 becomes element 9 (0.59) and 5 becomes offset 2 (0.05).
        writeShorts("mono.cha", 1, 1, 30, 59, 11, 0, 5);
        ChannelMixerFilter mono = new ChannelMixerFilter("mono.cha", R.raw.kamio_filter_vertex, R.raw.kamio_channel_mixer_fragment);
        mono.load(context);
        assertEquals(0.59f, mono.colorMatrix[9], 1e-6f);
        assertEquals(0.05f, mono.colorOffset[2], 1e-6f);
    }

    @Test
    public void pickingFollowsTranslateScaleRotate() {
        // A square part, 120x120 px on a 480x640 view, moved right by 120 px: centre (360, 320).
        Integer id = CATexture.loadTexture(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertNotNull(id);
        CATexture part = new CATexture(id, null);
        part.setImageProportion(1.0f);
        // Scale 0.25 of the 480 px width gives 120 px, and a translate of 0.5 out of the -1..1
        // span is 120 px.
        part.setScale(0.25f);
        part.translate(0.5f, 0);
        // This point is 55 px right of and above the centre, inside the 60 px half side; (290,
        // 250) is 70 px out on both axes.
        assertTrue(part.isPickedByPoint(415, 265, 480, 640));
        assertFalse(part.isPickedByPoint(290, 320 - 70, 480, 640));

        // Turned 45 degrees it is a diamond reaching 84.9 px from the centre along the axes.
        part.rotate(45);
        assertFalse(part.isPickedByPoint(415, 265, 480, 640));
        assertTrue(part.isPickedByPoint(440, 320, 480, 640));
        assertTrue(part.isPickedByPoint(360, 320 - 80, 480, 640));
        assertFalse(part.isPickedByPoint(460, 320, 480, 640));

        // Doubled, the tips reach about 169.7 px, so 100 px to the right now hits.
        part.scale(2);
        assertTrue(part.isPickedByPoint(460, 320, 480, 640));
        // Same point on a view twice as large.
        assertTrue(part.isPickedByPoint(920, 640, 960, 1280));

        // A 120x60 px bar turned 30 degrees clockwise on screen points right and down.
        CATexture bar = new CATexture(0, null);
        bar.setImageProportion(2.0f);
        bar.setScale(0.25f);
        bar.rotate(30);
        // The long axis runs 30 degrees below horizontal. (43.3, 25) is 50 px along it, within the
        // 60 px half length, while (43.3, -25) lies 43.3 px off the axis, past the 30 px half
        // height.
        assertTrue(bar.isPickedByPoint(240 + 43.3f, 320 + 25, 480, 640));
        assertFalse(bar.isPickedByPoint(240 + 43.3f, 320 - 25, 480, 640));

        // A texture without an id is never picked.
        assertFalse(new CATexture(null, null).isPickedByPoint(240, 320, 480, 640));
        assertEquals(CATexture.kFATexture2DBlendMultiply, CATexture.stringToBlendEnum("kFATexture2DBlendMultiply"));
        assertEquals(CATexture.kFATexture2DBlendNormal, CATexture.stringToBlendEnum("unknown"));
    }

    private static MotionEvent twoFingers(int action, float x1, float y1, float x2, float y2) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] xy = { { x1, y1 }, { x2, y2 } };
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i][0];
            coords[i].y = xy[i][1];
        }
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void rotationAngleBetweenFingerLines() {
        final boolean[] handled = { false };
        final float[] reported = new float[1];
        RotationGestureDetector detector = new RotationGestureDetector(new RotationGestureDetector.OnRotationGestureListener() {
            @Override
            public boolean OnRotation(RotationGestureDetector d) {
                reported[0] = d.getAngle();
                return handled[0];
            }
        });
        detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The action's index bits carry pointer index 1; the start line runs from (100, 100) to
        // (200, 100).
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        // Second finger moves above the first: the line turns 90 degrees counterclockwise.
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 100, 100, 100, 0));
        // Angles count as positive counterclockwise as seen on screen, where y grows downward.
        assertEquals(90f, reported[0], 1e-3f);
        // Unhandled, so the angle still counts from the start line; now clockwise by 45.
        handled[0] = true;
        // (200, 200) lies 45 degrees below the start line's direction, so the angle reads -45.
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 100, 100, 200, 200));
        assertEquals(-45f, reported[0], 1e-3f);
        // Handled: the reference moved to the current line.
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 100, 100, 200, 200));
        assertEquals(0f, reported[0], 1e-3f);
    }
}
