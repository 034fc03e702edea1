/*
 * Splits the upper-body motion into two bones, guided by the lower-body track. convert aligns both
 * tracks frame by frame, and smoothing rewrites two copies of the upper track in place. Only
 * frames keyed in the lower body survive the final compress.
 */
package CustomConverter;

/**
 * 下半身キーを元にして、上半身モーションを上半身と上半身２に分ける
 */
public class UpperBodyConverter2 extends MotionConverter{
	public UpperBodyConverter2(){}

	public VmdData convert(VmdData mocap) {
		//モーションが合わないと困るので、まずはサイズを合わせる。
		VmdData upper = mocap.getTableByName("上半身");
		VmdData lower = mocap.getTableByName("下半身");
		int maxFrame = Math.max(upper.getMaxFrameNumber(), lower.getMaxFrameNumber());
		int minFrame = Math.min(upper.getMinFrameNumber(), lower.getMinFrameNumber());
		// Both tracks now span minFrame to maxFrame, so index i is the same frame number in upper
		// and lower.
		upper = upper.expand(minFrame, maxFrame);
		lower = lower.expand(minFrame, maxFrame);

		//実処理：上半身の分離。上半身(0), 上半身２(1)
		VmdData bodyUpper[] = {upper.copy(), upper.copy(), null};

		//差分計算
		for(int i=0;i<upper.motionFrames.length;i++){
			smoothing(bodyUpper[0].motionFrames[i], bodyUpper[1].motionFrames[i], lower.motionFrames[i]);
		}

		VmdData result = bodyUpper[0].compress();
		result.addMotion(bodyUpper[1].compress());

		return result;
	}

	/**
	 * 下半身を基に差分計算を行う
	 * 上半身=上半身と下半身の中間、上半身２=その中間から元の上半身への差分
	 */
	private void smoothing(KeyFrame bodyU1, KeyFrame bodyU2, KeyFrame bodyD){
		if(bodyU1.quat == null) System.out.println("bodyU1.quat == null Frame:"+bodyU1.frame);
		if(bodyU2.quat == null) System.out.println("bodyU2.quat == null Frame:"+bodyU2.frame);

		Quaternion q1 = bodyU1.quat.copy();
		Quaternion q2 = bodyU2.quat.copy();
		Quaternion q3;
		q1 = q1.slerp(bodyU1.quat,bodyD.quat,0.5f);
		q2 = q2.slerp(bodyU1.quat,bodyD.quat,0.0f);
		// The second bone gets the rotation from the midpoint to the original pose, so q1 times q3
		// equals the original upper rotation.
		q3 = q1.copy().inv().mul(q2);
		bodyU1.quat = q1;
		bodyU2.quat = q3;
		bodyU1.name = "上半身";
		bodyU2.name = "上半身２";
		if(bodyD.keyFrame){
			bodyU1.keyFrame = true;
			bodyU2.keyFrame = true;
		}
	}
}
