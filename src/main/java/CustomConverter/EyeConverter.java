/*
 * Limits the X-axis angle of eye rotations. convert reads the both-eyes bone table and, when
 * either single-eye bone has frames, hands everything to convert2 instead. Each frame's quaternion
 * goes through Matrix to XYZ Euler angles; the X angle is clamped; the angles are turned back into
 * a quaternion in the same XYZ order; and the tables are then compressed.
 */
package CustomConverter;

/**
 * 両目用コンバータ。
 */
public class EyeConverter extends MotionConverter {

    /**
     * Returns only the converted eye bones, not the whole motion; the caller deletes the old
     * entries and appends this result.
     */
    @Override
    public VmdData convert(VmdData vmdTable) {
        //テーブルの準備
        VmdData table0 = vmdTable.getTableByName("両目");
        VmdData table1 = vmdTable.getTableByName("右目");
        VmdData table2 = vmdTable.getTableByName("左目");

        // Any frame on the right or left eye bone switches to convert2, which also adjusts those
        // two bones relative to the both-eyes bone.
        if (table1.motionFrames.length > 0 || table2.motionFrames.length > 0) {
            return convert2(vmdTable);
        } else {
            //追加の両目
            VmdData table0add = table0.expand();
            VmdData[] addedTables = new VmdData[1];
            addedTables[0] = table0add.copy();
            //追加の両目のモーションを再定義
            for (int i = 0; i < table0add.motionFrames.length; i++) {
                smoothing(addedTables[0].motionFrames[i]);
            }
            //テーブルを圧縮
            return addedTables[0].compress(table0);
        }
    }

    private void smoothing(KeyFrame b1) {
        if (b1.quat == null) {
            System.out.println("eyeB1.quat == null Frame:" + b1.frame);
        }
        //両目クォータニオンからオイラー角を算出
        Quaternion q1 = b1.quat.copy();
        Matrix m1 = new Matrix();
        m1.setQuaternion(q1.x, q1.y, q1.z, q1.w);
        // Only X is clamped, and only from below: an X of -0.2 becomes 0 and an X of 0.3 stays,
        // while Y and Z keep their values.
        Angle3D a1 = m1.getAngleXYZ();
        //X軸回りの負の角度を0に補正
        if (a1.x < 0) {
            a1.x = 0;
        }
        //再び、クォータニオンでモーションを定義
        Matrix m2 = new Matrix();
        // Uses the same XYZ order as getAngleXYZ above, so the angles fed back differ from the
        // read ones only in the clamped X.
        m2.rotXYZR(a1);
        b1.quat = m2.getQuaternion();
        //Nameの補正
        b1.name = "両目";
    }

    public VmdData convert2(VmdData vmdTable) {
        //テーブルの準備
        VmdData table0 = vmdTable.getTableByName("両目");
        VmdData table1 = vmdTable.getTableByName("右目");
        VmdData table2 = vmdTable.getTableByName("左目");

        //追加するフレームの範囲
        // The range spans all three tables so that each is expanded over the same frames; the loop
        // below pairs entries by index across the three and relies on that.
        int maxFrame = Math.max(Math.max(table0.getMaxFrameNumber(), table1.getMaxFrameNumber()), table2.getMaxFrameNumber());
        int minFrame = Math.min(Math.min(table0.getMinFrameNumber(), table1.getMinFrameNumber()), table2.getMinFrameNumber());
        //追加後のテーブル
        VmdData table0add = table0.expand(minFrame, maxFrame);
        VmdData table1add = table1.expand(minFrame, maxFrame);
        VmdData table2add = table2.expand(minFrame, maxFrame);
        VmdData[] addedTables = new VmdData[3];
        addedTables[0] = table0add.copy();
        addedTables[1] = table1add.copy();
        addedTables[2] = table2add.copy();
        //追加のモーションを再定義
        for (int i = 0; i < table1add.motionFrames.length; i++) {
            smoothing2(addedTables[0].motionFrames[i], addedTables[1].motionFrames[i], addedTables[2].motionFrames[i]);
        }
        //テーブルを圧縮
        VmdData table0c = addedTables[0].compress();
        VmdData table1c = addedTables[1].compress();
        VmdData table2c = addedTables[2].compress();

        // Each table is compressed on its own, and then the right- and left-eye frames are
        // appended to the both-eyes table to form one result.
        table0c.addMotion(table1c);
        table0c.addMotion(table2c);
        return table0c;
    }

    private void smoothing2(KeyFrame b1, KeyFrame r1, KeyFrame l1) {
        if (b1.quat == null) {
            System.out.println("eyeB1.quat == null Frame:" + b1.frame);
        }
        if (r1.quat == null) {
            System.out.println("eyeR1.quat == null Frame:" + r1.frame);
        }
        if (l1.quat == null) {
            System.out.println("eyeL1.quat == null Frame:" + l1.frame);
        }
        //クォータニオンからオイラー角を算出(Matrix経由)
        Quaternion q1 = b1.quat.copy();
        Matrix m1 = new Matrix();
        m1.setQuaternion(q1.x, q1.y, q1.z, q1.w);
        Quaternion q2 = r1.quat.copy();
        Matrix m2 = new Matrix();
        m2.setQuaternion(q2.x, q2.y, q2.z, q2.w);
        Quaternion q3 = l1.quat.copy();
        Matrix m3 = new Matrix();
        m3.setQuaternion(q3.x, q3.y, q3.z, q3.w);

        Angle3D a1 = m1.getAngleXYZ();
        Angle3D a2 = m2.getAngleXYZ();
        Angle3D a3 = m3.getAngleXYZ();
        // The both-eyes X is left as read. Each single-eye X may not go below its negative, so
        // their sum stays at or above 0: with a both-eyes X of 0.3 and a right-eye X of -0.5, the
        // sum is -0.2, so the right eye is set to -0.3. When the both-eyes X is 0, this reduces to
        // clamping negatives to 0.
        //両目のX軸回りの角度を補正
        if (a1.x == 0) {
            if (a2.x < 0) {
                a2.x = 0;
            }
            if (a3.x < 0) {
                a3.x = 0;
            }
        } else {
            if ((a1.x + a2.x) < 0) {
                a2.x = -a1.x;
            }
            if ((a1.x + a3.x) < 0) {
                a3.x = -a1.x;
            }
        }
        //再び、クォータニオンでモーションを定義(Matrix経由)
        Matrix m4 = new Matrix();
        m4.rotXYZR(a1);
        Quaternion q4 = m4.getQuaternion();
        Matrix m5 = new Matrix();
        m5.rotXYZR(a2);
        Quaternion q5 = m5.getQuaternion();
        Matrix m6 = new Matrix();
        m6.rotXYZR(a3);
        Quaternion q6 = m6.getQuaternion();

        b1.quat = q4;
        r1.quat = q5;
        l1.quat = q6;
        //Nameの補正
        b1.name = "両目";
        r1.name = "右目";
        l1.name = "左目";
        // In the key flags below, a key on the both-eyes bone marks both single eyes, and a key on
        // either single eye marks the other, so the right and left frames end with the same flag;
        // the both-eyes flag is never set from them.
        //キーフレームの補正
        if (b1.keyFrame) {
            r1.keyFrame = true;
            l1.keyFrame = true;
        }
        if (r1.keyFrame) {
            l1.keyFrame = true;
        }
        if (l1.keyFrame) {
            r1.keyFrame = true;
        }
    }
}
