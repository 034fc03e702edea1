/*
 * Moves any positive x-axis rotation from the neck track onto the head track, frame by frame.
 * convert pulls both named tracks and expands each over the union of their frame ranges, so index
 * i means the same frame in both. It edits copies pairwise through smoothing, then compresses both
 * and merges them into one result.
 */
package CustomConverter;

public class NeckConverter extends MotionConverter
{
	public VmdData convert(VmdData input)
	{
		VmdData 
		head=input.getTableByName("頭"),
		neck=input.getTableByName("首");
		
		// The shared range gives both expanded arrays equal length, which the index loop relies
		// on.
		int 
		maxFrame=Math.max(head.getMaxFrameNumber(),neck.getMaxFrameNumber()),
		minFrame=Math.min(head.getMinFrameNumber(),neck.getMinFrameNumber());
		
		head = head.expand(minFrame,maxFrame);
		neck = neck.expand(minFrame,maxFrame);

		VmdData tmp[] = new VmdData[2];
		tmp[0] = head.copy();
		tmp[1] = neck.copy();

		for(int i=0;i< head.motionFrames.length;i++)
		{
				smoothing(tmp[0].motionFrames[i],tmp[1].motionFrames[i]);
		}
		VmdData output;
		output = tmp[0].compress();
		output.addMotion(tmp[1].compress());
		
		return output;
	}
	
	private void smoothing(KeyFrame head,KeyFrame neck)
	{
		if(head.quat == null) System.out.println("head.quat == null Frame:"+head.frame);
		if(neck.quat == null) System.out.println("neck.quat == null Frame:"+neck.frame);

		Quaternion 
		q1 = head.quat.copy();
		Matrix m1 = new Matrix();
		m1.setQuaternion(q1.x, q1.y, q1.z, q1.w);
		
		Quaternion
		q2 = neck.quat.copy();
		Matrix m2 = new Matrix();
		m2.setQuaternion(q2.x, q2.y, q2.z, q2.w);

		Angle3D
		a1,a2;

		if(neck.frame==391)
		{
			System.out.println(neck.frame);
		}

		// getQuaternionAngle and rotZXYR use the same Z·X·Y order. getAngleXYZ then re-reads each
		// matrix as X·Y·Z, the product rotZYXL rebuilds below.
		a1= m1.getQuaternionAngle();
		a2= m2.getQuaternionAngle();
		
		
		a1.copy().rad2deg();
		a2.copy().rad2deg();
		
		if( ((a2.z)/Math.PI)*180 > 20 )
		{
		}
		if( ((a2.z)/Math.PI)*180 < -20 )
		{
		}
		
		Matrix mz1,mz2;

		mz1 = new Matrix();
		mz1.rotZXYR(a1);
		mz2 = new Matrix();
		mz2.rotZXYR(a2);

		Angle3D
		ma1 = mz1.getAngleXYZ(),
		ma2 = mz2.getAngleXYZ();
		
		// Move the neck's positive x rotation onto the head
		if(ma2.x>0)
		{
			ma1.x += ma2.x;
			ma2.x = 0;

		}

		mz1 = new Matrix();
		mz1.rotZYXL(ma1);
		mz2 = new Matrix();
		mz2.rotZYXL(ma2);

		q1 = mz1.getQuaternion();
		q2 = mz2.getQuaternion();
		
		head.quat = q1;
		neck.quat = q2;
		
		head.name = "頭";
		neck.name = "首";
		
		// The head frame takes on the neck's key-frame flag; the neck's flag is left unchanged.
		if(neck.keyFrame)
		{
			head.keyFrame = true;
		}
	}
	
}
