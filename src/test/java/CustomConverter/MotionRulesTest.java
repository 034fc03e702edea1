/*
 * Checks the math and file rules the conversions rest on: slerp between quaternions, reading a
 * quaternion back from a rotation matrix, decoding a fixed size MS932 name field from a VMD file,
 * and expanding keys into one frame per step. Rotations are built and compared through TestMotions
 * as X·Y·Z degrees.
 */
package CustomConverter;

import static CustomConverter.TestMotions.assertAngles;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the jobs: interpolation, quaternion read-back and the VMD name fields. */
class MotionRulesTest {

    @Test
    void slerpTakesTheShorterArcAndKeepsEqualInputs() {
        Quaternion identity = new Quaternion();
        Quaternion quarter = TestMotions.bone("頭", 0, 0, 0, 90).quat;
        // Negating all four parts gives the same rotation, so slerp toward it must still land
        // halfway along the 90 degree turn, at 45, not the long way round.
        Quaternion negated = new Quaternion(-quarter.x, -quarter.y, -quarter.z, -quarter.w);
        assertAngles(0, 0, 45, new Quaternion().slerp(identity, quarter, 0.5f));
        assertAngles(0, 0, 45, new Quaternion().slerp(identity, negated, 0.5f));
        // Equal ends must give that same rotation back at t = 0.5.
        assertAngles(0, 0, 90, new Quaternion().slerp(quarter, quarter, 0.5f));
    }

    @Test
    void quaternionIsReadBackFromTurnsPastTwoThirdsOfAHalfTurn() {
        // |w| < 0.5 takes the branch that picks the largest diagonal entry
        for (Angle3D turn : new Angle3D[] {new Angle3D(150, 0, 0), new Angle3D(0, 150, 0), new Angle3D(0, 0, -150)}) {
            Matrix m = new Matrix();
            m.rotXYZR(turn.deg2rad());
            Quaternion q = m.getQuaternion();
            Matrix back = new Matrix();
            back.setQuaternion(q.x, q.y, q.z, q.w);
            float[] a = {m.m11, m.m12, m.m13, m.m21, m.m22, m.m23, m.m31, m.m32, m.m33};
            float[] b = {back.m11, back.m12, back.m13, back.m21, back.m22, back.m23, back.m31, back.m32, back.m33};
            // All nine entries must come back within 1e-5, which still holds if q comes out
            // negated, since q and -q build the same matrix.
            assertArrayEquals(a, b, 1e-5f);
        }
    }

    @Test
    void modelNameFillingItsFieldEndsBeforeACutCharacter(@TempDir File dir) throws Exception {
        Charset ms932 = Charset.forName("MS932");
        // 58 bytes: 30 byte header, 20 byte model name and two zero counts for motion and morph
        // frames.
        ByteBuffer b = ByteBuffer.allocate(58).order(ByteOrder.LITTLE_ENDIAN);
        b.put(Arrays.copyOf("Vocaloid Motion Data 0002".getBytes(ms932), 30));
        // Each あ takes 2 bytes, so nine of them and a fill 19 bytes and い is cut to its first byte
        // at 20; the half character must be dropped.
        b.put(Arrays.copyOf("あああああああああaい".getBytes(ms932), 20));
        b.putInt(0).putInt(0);
        File file = new File(dir, "cut.vmd");
        Files.write(file.toPath(), b.array());
        VmdData vmd = new VmdData();
        vmd.loadVmdFile(file);
        assertEquals("あああああああああa", vmd.modelName);
        assertEquals(0, vmd.morphFrames.length);

        // Ten あ fill all 20 bytes with no zero byte, and the whole name must still be read.
        b.position(30).put(Arrays.copyOf("ああああああああああ".getBytes(ms932), 20));
        Files.write(file.toPath(), b.array());
        vmd = new VmdData();
        vmd.loadVmdFile(file);
        assertEquals("ああああああああああ", vmd.modelName);
        assertEquals(0, vmd.motionFrames.length);
    }

    @Test
    void expandFromInsideTheKeysStartsAtTheRotationThereAndKeepsTheLaterKeys() {
        // Keys at 0, 6 and 10 with X at 0, 30 and 20; expand(5, 10) must give frames 5 to 10, six
        // in all.
        VmdData full = TestMotions.motion(TestMotions.bone("頭", 0, 0, 0, 0), TestMotions.bone("頭", 6, 30, 0, 0),
                TestMotions.bone("頭", 10, 20, 0, 0)).expand(5, 10);
        assertEquals(6, full.motionFrames.length);
        // Frame 5 is expected at 25, which is 5/6 of the way from 0 to 30.
        assertAngles(25, 0, 0, full.motionFrames[0].quat);
        assertTrue(full.motionFrames[1].keyFrame);
        assertAngles(30, 0, 0, full.motionFrames[1].quat);
        // Frame 8 lies halfway between the keys at 6 and 10, so 30 and 20 give 25.
        assertAngles(25, 0, 0, full.motionFrames[3].quat);
        assertAngles(20, 0, 0, full.motionFrames[5].quat);
    }
}
