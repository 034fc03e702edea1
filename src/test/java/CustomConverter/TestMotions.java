package CustomConverter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

/** Builds small motions for the tests and reads their rotations back as X·Y·Z angles in degrees. */
class TestMotions {

    /** A motion key frame of bone name at frame, rotated by X·Y·Z angles in degrees. */
    static KeyFrame bone(String name, int frame, float x, float y, float z) {
        Matrix m = new Matrix();
        m.rotXYZR(new Angle3D(x, y, z).deg2rad());
        return new KeyFrame(name, frame, 0, 0, 0, 0, m.getQuaternion(), new byte[64], KeyFrame.MOTION, true);
    }

    static VmdData motion(KeyFrame... frames) {
        VmdData vmd = new VmdData();
        vmd.headerName = "Vocaloid Motion Data 0002";
        vmd.modelName = "テストモデル";
        vmd.motionFrames = frames;
        vmd.morphFrames = new KeyFrame[] {new KeyFrame("まばたき", 3, 0, 0, 0, 0.5f, null, null, KeyFrame.MORPH, true)};
        return vmd;
    }

    static Angle3D angles(Quaternion q) {
        Matrix m = new Matrix();
        m.setQuaternion(q.x, q.y, q.z, q.w);
        return m.getAngleXYZ().rad2deg();
    }

    static void assertAngles(float x, float y, float z, Quaternion q) {
        Angle3D a = angles(q);
        assertEquals(x, a.x, 0.01);
        assertEquals(y, a.y, 0.01);
        assertEquals(z, a.z, 0.01);
    }

    /** The frames of one bone, in the order the table holds them. */
    static List<KeyFrame> track(VmdData vmd, String name) {
        List<KeyFrame> out = new ArrayList<>();
        for (KeyFrame k : vmd.motionFrames) {
            if (name.equals(k.name)) out.add(k);
        }
        return out;
    }
}
