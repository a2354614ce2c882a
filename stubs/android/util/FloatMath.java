// Stand-in for android.util.FloatMath, which Android dropped in API 23 and so the host's SDK lacks:
// the one member that ZoomListenter calls.
package android.util;

public class FloatMath {
	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}
}
