// Stand-in for the PDF SDK's DateTime (the vendored SDK ships without it): a plain date and time
// value carried through highlight annotations; written from its callers for the PDFBox stand-in.
package com.zaltero.gsdk.utils;

public class DateTime
{
	public int year = 0;
	public int month = 0;
	public int day = 0;
	public int hour = 0;
	public int minute = 0;
	public int second = 0;

	public DateTime()
	{
	}
}
