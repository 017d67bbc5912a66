/*
 * Single-method contract reporting through isReady whether an implementer is ready.
 */
package unnamed;

public interface Readiness {
	
	public boolean isReady();
}
