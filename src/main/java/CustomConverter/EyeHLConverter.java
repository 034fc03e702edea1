/*
 * Turns the 両目 track into two tracks named 右目HL and 左目HL. For each expanded frame, both tracks
 * take the same rotation: only the X part of the original angle, forced to be non-positive.
 */
package CustomConverter;

public class EyeHLConverter extends MotionConverter {

	@Override
	public VmdData convert(VmdData vd) {
		VmdData eye = vd.getTableByName("両目");
		VmdData store = eye.expand();
		VmdData[] vdArray = new VmdData[2];
		vdArray[0] = store.copy();
		vdArray[1] = store.copy();
		for(int i = 0; i < store.motionFrames.length; i++) {
			smoothing(vdArray[0].motionFrames[i], vdArray[1].motionFrames[i]);
		}
		// Both copies are compressed with the 両目 key-frame list and merged into one result.
		VmdData ans = vdArray[0].compress(eye.getKeyFrameList());
		ans.addMotion(vdArray[1].compress(eye.getKeyFrameList()));
		return ans;
		
	}

	private void smoothing(KeyFrame eyeU1, KeyFrame eyeU2) {
		if(null == eyeU1.quat)System.out.println("bodyU1.quat == null Frame:" + eyeU1.frame);
		if(null == eyeU2.quat)System.out.println("bodyU1.quat == null Frame:" + eyeU2.frame);

		Quaternion q = eyeU1.quat.copy();
		Matrix m3d = new Matrix();
		m3d.setQuaternion(q.x, q.y, q.z, q.w);
		Angle3D ag = m3d.getAngleXYZ();
		// X回転のみ、常に負の向きに揃える
		if(ag.x > 0) {
			ag.x = -ag.x;
		}
		// Y and Z are dropped, so angles (0.3, 0.1, -0.2) become (-0.3, 0, 0) before the
		// quaternion is rebuilt.
		ag.y = 0;
		ag.z = 0;
		m3d = new Matrix();
		m3d.rotXYZR(ag);
		q = m3d.getQuaternion();
		eyeU1.quat = q;
		eyeU2.quat = q.copy();
		eyeU1.name = "右目HL";
		eyeU2.name = "左目HL";

	}
}
