/*
 * Callback that binds a Brush and reports a span, optionally forced tall.
 */
package unnamed;

public interface PanelCallback
{
	void bind(Brush brush);
	int getSpan(boolean forceTall);
}
