/*
 * Splits the upper-body track into three copies that chain toward the lower-body rotation. convert
 * expands both tracks over their joint frame range and, frame by frame, passes the three copies
 * and the lower frame to smoothing. It then merges the three compressed copies into one result.
 */
package CustomConverter;

public class UpperBodyConverter extends MotionConverter
{
	public VmdData convert(VmdData input)
	{
		VmdData 
		body1=input.getTableByName("上半身"),
		body2=input.getTableByName("下半身");
		
		int 
		maxFrame=Math.max(body1.getMaxFrameNumber(),body2.getMaxFrameNumber()),
		minFrame=Math.min(body1.getMinFrameNumber(),body2.getMinFrameNumber());
		
		body1 = body1.expand(minFrame,maxFrame);
		body2 = body2.expand(minFrame,maxFrame);

		VmdData tmp[] = new VmdData[3];
		tmp[0] = body1.copy();
		tmp[1] = body1.copy();
		tmp[2] = body1.copy();

		for(int i=0;i< body1.motionFrames.length;i++)
		{
				smoothing(tmp[0].motionFrames[i],tmp[1].motionFrames[i],tmp[2].motionFrames[i],body2.motionFrames[i]);
		}
		VmdData output;
		output = tmp[0].compress();
		output.addMotion(tmp[1].compress());
		output.addMotion(tmp[2].compress());
		
		return output;
	}
	
	private void smoothing(KeyFrame bodyU1,KeyFrame bodyU2,KeyFrame bodyU3,KeyFrame bodyD)
	{
		if(bodyU1.quat == null) System.out.println("bodyU1.quat == null Frame:"+bodyU1.frame);
		if(bodyU2.quat == null) System.out.println("bodyU2.quat == null Frame:"+bodyU2.frame);
		if(bodyU3.quat == null) System.out.println("bodyU3.quat == null Frame:"+bodyU3.frame);
		
		Quaternion 
		q1 = bodyU1.quat.copy(),
		q2 = bodyU2.quat.copy(),
		q3 = bodyU3.quat.copy();

		// slerp reads only its arguments: q1 lands halfway from upper to lower and q2 a quarter of
		// the way. At t = 0, q3 is the upper rotation itself.
		q1 = q1.slerp	(	bodyU1.quat,
							bodyD.quat,
							0.5f
						);
		
		q2 = q2.slerp	(	bodyU1.quat,
								bodyD.quat,
								0.25f
							);
		
		q3 = q3.slerp	(	bodyU1.quat,
								bodyD.quat,
								0.0f
							);

		
		// Each later bone stores its rotation relative to the one before, so for unit quaternions
		// q1·q2·q3 multiplies back to the original upper rotation. q3 must be computed before q2
		// is overwritten.
		q3 = q2.copy()
				.inv()
				.mul(q3);

		q2 = q1.copy()
				.inv()
				.mul(q2);

		bodyU1.quat = q1;
		bodyU2.quat = q2;
		bodyU3.quat = q3;
		
		bodyU1.name = "上半身";
		bodyU2.name = "上半身２";
		bodyU3.name = "上半身３";
		
		// A key frame on the lower body marks all three upper frames as key frames.
		if(bodyD.keyFrame)
		{
			bodyU1.keyFrame = true;
			bodyU2.keyFrame = true;
			bodyU3.keyFrame = true;
		}
	}
	
}
