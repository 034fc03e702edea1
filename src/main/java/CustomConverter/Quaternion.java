/*
 * A mutable quaternion (x, y, z, w) that is the identity by default and carries bone rotations.
 * sub, mul and inv change the receiver and return it so calls chain, which is why callers copy()
 * first. slerp and copy return new objects.
 */
package CustomConverter;

public class Quaternion
{
	float x=0,y=0,z=0,w=1;
	
	public Quaternion()
	{
		
	}
	
	public Quaternion(float x,float y,float z,float w)
	{
		this.x=x;
		this.y=y;
		this.z=z;
		this.w=w;
	}
	
	/**
	 * Subtracts q component by component, in place.
	 */
	public Quaternion sub(Quaternion q)
	{
		w = w-q.w;
		x = x-q.x;
		y = y-q.y;
		z = z-q.z;
		return this;
	}
	
	/**
	 * Computes the Hamilton product this·q. Results go to locals because each reads the old
	 * values; the unqualified y and z on the right still mean the fields, since their locals are
	 * declared later.
	 */
	public Quaternion mul(Quaternion q)
	{
		float w = this.w*q.w - x*q.x - y*q.y - z*q.z;
		float x = y*q.z - z*q.y + this.w*q.x + this.x*q.w;
		float y = z*q.x - this.x*q.z + this.w*q.y + this.y*q.w;
		float z = this.x*q.y - this.y*q.x + this.w*q.z + this.z*q.w;
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		
		return this;
	}
	
	/**
	 * Negates the vector part to give the conjugate, which equals the inverse only at unit length.
	 */
	public Quaternion inv()
	{
		x=-x;
		y=-y;
		z=-z;
		return this;
	}
	
	/**
	 * Interpolates from v0 (t = 0) to v1 (t = 1) without reading the receiver. The weights are
	 * sin((1−t)ω)/sin ω and sin(tω)/sin ω: for ω = 60° and t = 0.5, each is about 0.577.
	 */
	public Quaternion slerp(Quaternion v0,Quaternion v1,float t)
	{
		Quaternion v2;
	    // Compute the cosine of the angle between the two vectors.
	    float dot = v0.w
	    		   * v1.w
	    		   + v0.x
	    		   * v1.x
	    		   + v0.y
	    		   * v1.y
	    		   + v0.z
	    		   * v1.z;
	    float epsilon = 1e-6f;
	    // dot² near 1 means the inputs are nearly equal or nearly opposite, where sin ω near 0
	    // would blow up the weights.
	    if (1.0f - (dot*dot) < epsilon) 
	    {
	    	// The vectors are nearly parallel: return a copy of v0.
	        return new Quaternion ( v0.x,
	        						v0.y,
	        						v0.z,
	        						v0.w );
	    }
	    double omega = Math.acos(dot);
	    float outsin;
	    float insin;
	    
	    
	    // acos of a negative dot always exceeds π/2, so this is the dot < 0 case. Subtracting v1's
	    // share blends with −v1 and takes the shorter arc.
	    if (dot < 0.0f&&omega>Math.PI/2) 
	    {
	        // Negate the second quaternion and compute its cosine to ensure movement in the
	        // correct direction.
	    	dot = v0.w
		    	* -v1.w
		    	+ v0.x
		    	* -v1.x
		    	+ v0.y
		    	* -v1.y
		    	+ v0.z
		    	* -v1.z;
	    	omega = Math.acos(dot);
		    
		    outsin = (float)( Math.sin( omega * (1.0 - t) ) / Math.sin(omega) );
		    insin =  (float)( Math.sin ( omega * t) / Math.sin(omega) );

	        v2 = new Quaternion ( 
	        	v0.x * outsin - v1.x * insin,
	        	v0.y * outsin - v1.y * insin,
	        	v0.z * outsin - v1.z * insin,
	        	v0.w * outsin - v1.w * insin
	        	);
	    } 
	    else 
	    {
	    	outsin = (float)( Math.sin( omega * (1.0 - t) ) / Math.sin(omega) );
		    insin =  (float)( Math.sin ( omega * t) / Math.sin(omega) );
		    
	        v2 = new Quaternion(
	            v0.x * outsin + v1.x * insin,
	            v0.y * outsin + v1.y * insin,
	            v0.z * outsin + v1.z * insin,
	            v0.w * outsin + v1.w * insin
	            );

	    }
	    
	    return v2;
	}
	
	public Quaternion copy()
	{
		return new Quaternion(x,y,z,w);
	}
	
	/**
	 * Returns the rotation axis: angle is the turn 2·acos(w), and dividing by sin(angle/2)
	 * normalises x, y, z. A w of 1, or rounded past it, is no turn and gives the zero axis.
	 */
	public Angle3D getAngle()
	{
		float angle = 2 * (float)Math.acos(Math.min(w, 1));
		
		Angle3D axis = new Angle3D();
		if(angle == 0) return axis;
		axis.x = x/(float)Math.sin(angle/2);
		axis.y = y/(float)Math.sin(angle/2);
		axis.z = z/(float)Math.sin(angle/2);
		
		return axis;
	}
}
