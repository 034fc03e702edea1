/*
 * Builds two lower-body tracks, 下半身 and 下半身２, from the 上半身 and 下半身 tracks. Per frame, the first
 * gets a blend of lower- and upper-body rotation at weight 0, and the second a blend at 0.25,
 * stored relative to the first.
 */
package CustomConverter;

public class LowerBodyConverter extends MotionConverter  {

	/** コンストラクタ */
	public LowerBodyConverter() {}
	
	@Override
	public VmdData convert(VmdData vd) {
		VmdData joshin = vd.getTableByName("上半身");
		VmdData shimo = vd.getTableByName("下半身");

		// Both tracks are expanded over one shared frame range, so index i refers to the same
		// frame in all three arrays.
		int max = Math.max(joshin.getMaxFrameNumber(), shimo.getMaxFrameNumber());
		int min = Math.min(joshin.getMinFrameNumber(), shimo.getMinFrameNumber());
		VmdData joshinStore = joshin.expand(min, max);
		VmdData shimoStore = shimo.expand(min, max);
		//2つに複製
		VmdData[] vdArray = new VmdData[2];
		vdArray[0] = shimoStore.copy();
		vdArray[1] = shimoStore.copy();
		for(int i = 0; i < shimoStore.motionFrames.length; i++) {
			smoothinglower(vdArray[0].motionFrames[i], vdArray[1].motionFrames[i],
					joshinStore.motionFrames[i]);
		}
		VmdData ans = vdArray[0].compress();
		ans.addMotion(vdArray[1].compress());
		return ans;
	}
	
	private void smoothinglower(KeyFrame bodyD1, KeyFrame bodyD2, KeyFrame bodyJ) {
		if(null == bodyD1.quat)System.out.println("bodyD1.quat == null Frame:" + bodyD1.frame);
		if(null == bodyD2.quat)System.out.println("bodyD2.quat == null Frame:" + bodyD2.frame);
		Quaternion q1 = bodyD1.quat.copy();
		Quaternion q2 = bodyD2.quat.copy();
		//balance = 0
		Quaternion l1 = q1.slerp(bodyD1.quat, bodyJ.quat, 0);
		Quaternion l2 = q2.slerp(bodyD1.quat, bodyJ.quat, 0.25f);
		// The second bone stores l1 inverse times l2, the rotation that remains after the first
		// bone's.
		Quaternion l2per = l1.copy().inv().mul(l2);
		bodyD1.quat = l1;
		bodyD2.quat = l2per;
		bodyD1.name = "下半身";
		bodyD2.name = "下半身２";
		// Upper-body key frames become key frames on both outputs.
		if(bodyJ.keyFrame) {
		bodyD1.keyFrame = true;
		bodyD2.keyFrame = true;
		}
	}
	
}
