/*
 * Holds a 3×3 rotation matrix in nine row-major float fields and converts between it, quaternions
 * and Euler-angle triples. Rotations are composed in place: each rot method builds elementary X, Y
 * and Z matrices and multiplies them onto this one in a set order with mulL or mulR, and the
 * getAngle methods read angles back out for one order. getQuaternionAngle returns angles that
 * rotZXYR rebuilds on an identity matrix. getAngleXYZ reads the product X·Y·Z, which rotZYXL and
 * rotXYZR both build on an identity matrix.
 */
package CustomConverter;

public class Matrix
{
	/**
	 * The defaults form the identity matrix, so new Matrix() is a rotation by zero.
	 */
	public float m11 = 1;
	public float m12 = 0;
	public float m13 = 0;
	public float m21 = 0;
	public float m22 = 1;
	public float m23 = 0;
	public float m31 = 0;
	public float m32 = 0;
	public float m33 = 1;
	
	public Matrix()
	{
		
	}
	
	public Matrix(
			float m11, float m12, float m13,
			float m21, float m22, float m23,
			float m31, float m32, float m33)
	{
		this.m11 = m11;this.m12 = m12;
		this.m13 = m13;this.m21 = m21;
		this.m22 = m22;this.m23 = m23;
		this.m31 = m31;this.m32 = m32;
		this.m33 = m33;
	}
	
	/**
	 * Replaces this with this·m. All nine sums go to locals first because each reads original
	 * fields; writing a field early would corrupt later sums, and a.mulR(a) works for the same
	 * reason.
	 */
	public void mulR(Matrix m)
	{
		float m11 = this.m11*m.m11 + this.m12*m.m21 + this.m13*m.m31;
		float m12 = this.m11*m.m12 + this.m12*m.m22 + this.m13*m.m32;
		float m13 = this.m11*m.m13 + this.m12*m.m23 + this.m13*m.m33;
		float m21 = this.m21*m.m11 + this.m22*m.m21 + this.m23*m.m31;
		float m22 = this.m21*m.m12 + this.m22*m.m22 + this.m23*m.m32;
		float m23 = this.m21*m.m13 + this.m22*m.m23 + this.m23*m.m33;
		float m31 = this.m31*m.m11 + this.m32*m.m21 + this.m33*m.m31;
		float m32 = this.m31*m.m12 + this.m32*m.m22 + this.m33*m.m32;
		float m33 = this.m31*m.m13 + this.m32*m.m23 + this.m33*m.m33;
		
		this.m11 =m11 ;this.m12 = m12;this.m13 = m13;
		this.m21 =m21 ;this.m22 = m22;this.m23 = m23;
		this.m31 =m31 ;this.m32 = m32;this.m33 = m33;
	}
	
	/**
	 * Replaces this with m·this, with the same locals-first rule as mulR.
	 */
	public void mulL(Matrix m)
	{
		float m11 = m.m11*this.m11 + m.m12*this.m21 + m.m13*this.m31;
		float m12 = m.m11*this.m12 + m.m12*this.m22 + m.m13*this.m32;
		float m13 = m.m11*this.m13 + m.m12*this.m23 + m.m13*this.m33;
		float m21 = m.m21*this.m11 + m.m22*this.m21 + m.m23*this.m31;
		float m22 = m.m21*this.m12 + m.m22*this.m22 + m.m23*this.m32;
		float m23 = m.m21*this.m13 + m.m22*this.m23 + m.m23*this.m33;
		float m31 = m.m31*this.m11 + m.m32*this.m21 + m.m33*this.m31;
		float m32 = m.m31*this.m12 + m.m32*this.m22 + m.m33*this.m32;
		float m33 = m.m31*this.m13 + m.m32*this.m23 + m.m33*this.m33;
		
		this.m11 =m11 ;this.m12 = m12;this.m13 = m13;
		this.m21 =m21 ;this.m22 = m22;this.m23 = m23;
		this.m31 =m31 ;this.m32 = m32;this.m33 = m33;
	}
	
	/**
	 * Builds the rotation for quaternion (x, y, z, w), laid out so m12 = 2xy + 2wz. The 1 − 2(…)
	 * diagonal assumes unit length.
	 */
	public void setQuaternion(float x ,float y ,float z ,float w)
	{
		m11 = 1 - 2*y*y - 2*z*z; m12 =     2*x*y + 2*w*z; m13 =     2*x*z - 2*w*y;
		m21 =     2*x*y - 2*w*z; m22 = 1 - 2*x*x - 2*z*z; m23 =     2*y*z + 2*w*x;
		m31 =     2*x*z + 2*w*y; m32 =     2*y*z - 2*w*x; m33 = 1 - 2*x*x - 2*y*y;

	}
	
	/**
	 * Uses the same layout as setQuaternion, but writes the diagonal as x²+w²−y²−z², so the two
	 * agree only at unit length. For example, (0,0,0,2) gives the identity there but 4 on this
	 * diagonal.
	 */
	public void setQuaternion2(float x,float y,float z,float w)
	{
		m11=x*x+w*w-y*y-z*z; m12=2*(x*y+z*w); m13=2*(x*z-y*w);
		m21=2*(x*y-z*w); m22=y*y+w*w-x*x-z*z; m23=2*(y*z+x*w);
        m31=2*(x*z+y*w); m32=2*(y*z-x*w); m33=z*z+w*w-x*x-y*y;

	}
	
	/**
	 * Inverts setQuaternion. tr is trace + 1, which is 4w² for a unit quaternion, so the first
	 * branch runs when |w| ≥ 0.5. It takes w = ½√tr and x, y, z from antisymmetric differences:
	 * the identity gives tr = 4, s = 0.25, w = 1. Otherwise the largest diagonal entry picks which
	 * of x, y, z gets the square root, keeping its argument away from zero.
	 */
	public Quaternion getQuaternion()
	{
		float s=0;
		Quaternion q = new Quaternion();
		float tr = m11+m22+m33+1;
		if( tr >= 1 )
		{
			s = 0.5f/(float)StrictMath.sqrt(tr);
			q.w = 0.25f/s;
			q.x = ( m23 - m32 )*s;
			q.y = ( m31 - m13 )*s;
			q.z = ( m12 - m21 )*s;
		}
		else
		{
			double max;
			if( m22 > m33 )
				max = m22;
			else
				max = m33;

			// For a half turn about X (m11 = 1, m22 = m33 = −1), tr = 0 and max = −1 < m11. So s =
			// √4 = 2 and q.x = 1, then s = 0.25 and y, z, w come out 0.
			if( max < m11 )
			{
				s = (float)StrictMath.sqrt( m11 - ((m22 + m33)) + 1 );
				q.x = s*0.5f;
				s = 0.5f / s;
				q.y = ( m12 + m21 ) * s;
				q.z = ( m31 + m13 ) * s;
				q.w = ( m23 - m32 ) * s;
			}
			else if( max == m22 )
			{
				s = (float)StrictMath.sqrt( m22 - ((m33 + m11)) + 1 );
				q.y = s*0.5f;
				s = 0.5f / s;
				q.x = ( m12 + m21 ) * s;
				q.z = ( m23 + m32 ) * s;
				q.w = ( m31 - m13 ) * s;
			}
			else
			{
				s = (float)StrictMath.sqrt( m33 - ((m11 + m22)) + 1 );
				q.z = s*0.5f;
				s = 0.5f / s;
				q.x = ( m31 + m13 ) * s;
				q.y = ( m23 + m32 ) * s;
				q.w = ( m12 - m21 ) * s;
			}
		}
		
		return q;
	}
	
	/**
	 * Reads angles for the product Z·X·Y of the elementary matrices below. There m32 = −sin x, m31
	 * = cos x·sin y, m33 = cos x·cos y, m12 = sin z·cos x and m22 = cos z·cos x, so rotZXYR on an
	 * identity matrix rebuilds the result. x lies in [−π/2, π/2], and y and z in [−π, π].
	 */
	public Angle3D getQuaternionAngle()
	{
		Angle3D v = new Angle3D();
		v.x = (float)Math.asin(-m32);
		v.y = (float)Math.atan2(m31, m33);
		v.z = (float)Math.atan2(m12, m22);
		
		// Near gimbal lock: shift y and z by pi
		if( Math.abs( Math.cos( v.x ) ) < 0.000001f  )
		{
			if( m12 > 0)
				v.z += Math.PI;
			else
				v.z -=Math.PI;
			
			if( m31 > 0)
				v.y += Math.PI;
			else
				v.y -= Math.PI;
		}
		
		return v;
	}
	
	/**
	 * Each rot method multiplies in the order its name gives. The L form premultiplies, so rotXYZL
	 * leaves Z·Y·X·this, while the R form postmultiplies, so rotXYZR leaves this·X·Y·Z.
	 */
	public void rotXYZL(Angle3D v)
	{
		Matrix x,y,z;
		x = getRotMatrixX2(v.x);
		y = getRotMatrixY2(v.y);
		z = getRotMatrixZ2(v.z);
		
		mulL(x);
		mulL(y);
		mulL(z);
	}
	
	public void rotXYZR(Angle3D v)
	{
		Matrix x,y,z;
		x = getRotMatrixX2(v.x);
		y = getRotMatrixY2(v.y);
		z = getRotMatrixZ2(v.z);
		
		mulR(x);
		mulR(y);
		mulR(z);
	}
	
	public void rotYXZL(Angle3D v)
	{
		Matrix x,y,z;
		x = getRotMatrixX2(v.x);
		y = getRotMatrixY2(v.y);
		z = getRotMatrixZ2(v.z);
		
		mulL(y);
		mulL(x);
		mulL(z);
	}
	
	/**
	 * Leaves X·Y·Z·this, which on an identity matrix equals what rotXYZR gives.
	 */
	public void rotZYXL(Angle3D v)
	{
		Matrix x,y,z;
		x = getRotMatrixX2(v.x);
		y = getRotMatrixY2(v.y);
		z = getRotMatrixZ2(v.z);

		mulL(z);
		mulL(y);
		mulL(x);
	}
	
	public void rotZYXR(Angle3D v)
	{
		Matrix x,y,z;
		x = getRotMatrixX2(v.x);
		y = getRotMatrixY2(v.y);
		z = getRotMatrixZ2(v.z);

		mulR(z);
		mulR(y);
		mulR(x);
	}
	
	public void rotZXYL(Angle3D v)
	{
		Matrix x,y,z;
		x = getRotMatrixX2(v.x);
		y = getRotMatrixY2(v.y);
		z = getRotMatrixZ2(v.z);

		mulL(z);
		mulL(x);
		mulL(y);
	}
	
	public void rotZXYR(Angle3D v)
	{
		Matrix x,y,z;
		x = getRotMatrixX2(v.x);
		y = getRotMatrixY2(v.y);
		z = getRotMatrixZ2(v.z);

		mulR(z);
		mulR(x);
		mulR(y);
	}
	
	/**
	 * Reads angles for X·Y·Z, where m11 = cos y·cos z, m12 = cos y·sin z, m13 = −sin y and m23 =
	 * sin x·cos y.
	 */
	public Angle3D getAngleXYZ()
	{
		double a,ax,ay,az;
		az=StrictMath.atan2( m12,m11 );

		ay=-StrictMath.asin(m13);
		a=m23/StrictMath.cos(ay);
		a=StrictMath.asin(a);
		// NaN when the argument of asin is out of range: rounding past ±1 gives ±90°, after m23's sign
		if(a!=a) a=StrictMath.asin(Math.signum(m23));
		// asin only covers ±90°, so a negative m33 (cos x < 0) moves the x angle to π − a.
		if( m33<0)a=Math.PI - a;
		ax=a;

		// ay comes from asin, so cos(ay) is never negative. Near ±90° the x and z turns cannot be
		// told apart, so the whole remaining turn goes to the z angle (atan2(−m21, m22)) and the x
		// angle becomes 0.
		if(StrictMath.cos(ay)<0.000001f)
		{
			az=StrictMath.atan2(-m21,m22 );
			ay=-StrictMath.asin(m13);
			ax=0;
		}

		return new Angle3D( (float)ax,(float)ay,(float)az);
	}
	
	/**
	 * ax comes from −asin(m23), the y angle from m13/cos(ax) (moved to π − a when m33 < 0) and az
	 * from atan2(m21, m22).
	 */
	public Angle3D getAngleYXZ()
	{
		double a,ax,ay,az;

		ax=-StrictMath.asin(m23);
		a=m13/StrictMath.cos(ax);
		a=StrictMath.asin(a);
		if( m33<0) a=Math.PI - a;
		ay=a;

		az=StrictMath.atan2( m21,m22 );
		return new Angle3D( (float)ax,(float)ay,(float)az);
	}
	
	/**
	 * ax comes from −asin(m32), az from m12/cos(ax) (moved to π − a when m22 < 0) and ay from
	 * atan2(m31, m33).
	 */
	public Angle3D getAngleZXY()
	{
		double a,ax,ay,az;

		ax=-StrictMath.asin(m32);
		a=m12/StrictMath.cos(ax);
		a=StrictMath.asin(a);
		if( m22<0) a=Math.PI-a;
		az=a;

		ay=StrictMath.atan2( m31,m33 );
		return new Angle3D( (float)ax,(float)ay,(float)az);
	}
	
	/**
	 * ax comes from atan2(m32, m33), ay from −asin(m31), and az from m21/cos(ay), moved to π − az
	 * when m11 < 0.
	 */
	public Angle3D getAngleZYX()
	{
		double a,ax,ay,az;

		ax = StrictMath.atan2(m32,m33);
		ay = -StrictMath.asin(m31);
		a = m21/ StrictMath.cos(ay);
		az = StrictMath.asin(a);
		if( m11<0 ) az = Math.PI - az;

		if(Math.abs(Math.cos(ay))<0.000001f)
		{
			ax=StrictMath.atan2(-m23,m22 );
			ay=-StrictMath.asin(m31);
			az=0;
		}

		return new Angle3D( (float)ax,(float)ay,(float)az);
	}
	
	/**
	 * The 1 variants are transposes of the 2 variants, that is, the same axis turned by the
	 * opposite angle; the rot methods call only the 2 variants.
	 */
	private Matrix getRotMatrixX1(float ax)
	{
		return new Matrix(
				1, 0, 				 0,
				0, (float)Math.cos(ax),-(float)Math.sin(ax),
				0, (float)Math.sin(ax), (float)Math.cos(ax) );
	}
	
	private Matrix getRotMatrixY1(float ay)
	{
		return new Matrix(
				(float)Math.cos(ay),0,(float)Math.sin(ay),
				 0, 1, 0,
				-(float)Math.sin(ay),0,(float)Math.cos(ay) );
	}
	
	
	private Matrix getRotMatrixZ1(float az)
	{
		return new Matrix(
				(float)Math.cos(az),-(float)Math.sin(az),0,
				(float)Math.sin(az), (float)Math.cos(az),0,
				 0, 0, 1 );
	}
	
	/**
	 * Matches setQuaternion's layout: X2(a) equals setQuaternion(sin(a/2), 0, 0, cos(a/2)).
	 */
	private Matrix getRotMatrixX2(float ax)
	{
		return new Matrix(
				1, 0, 				 0,
				0, (float)Math.cos(ax), (float)Math.sin(ax),
				0,-(float)Math.sin(ax), (float)Math.cos(ax)
				);
		
	}
	
	private Matrix getRotMatrixY2(float ay)
	{
		return new Matrix(
				(float)Math.cos(ay), 0, -(float)Math.sin(ay),
				0, 1, 0,
				(float)Math.sin(ay), 0, (float)Math.cos(ay)
				);
	}
	
	private Matrix getRotMatrixZ2(float az)
	{
		return new Matrix(
				(float)Math.cos(az), (float)Math.sin(az), 0,
				-(float)Math.sin(az), (float)Math.cos(az), 0,
				0, 0, 1
				);
	}

}
