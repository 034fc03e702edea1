/*
 * Base for motion converters; this convert returns null and subclasses override it.
 */
package CustomConverter;

public class MotionConverter 
{
	public VmdData convert(VmdData vmd)
	{
		return null;
	}
}
