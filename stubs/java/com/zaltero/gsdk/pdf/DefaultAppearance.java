// Stand-in for the PDF SDK's DefaultAppearance (the vendored SDK ships without it): the plain
// values the SDK's form wrappers read and write; the app never loads a form.
package com.zaltero.gsdk.pdf;

public class DefaultAppearance
{
	public int flags = 0;
	public float fontSize = 0.f;
	public Font font = null;

	public DefaultAppearance()
	{
	}
}
