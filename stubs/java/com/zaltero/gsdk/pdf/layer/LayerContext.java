// Stand-in for the PDF SDK's LayerContext (the vendored SDK ships without it): only the type, which
// PDFDocument names; it builds one by reflection on paths the app never reaches.
package com.zaltero.gsdk.pdf.layer;

public class LayerContext
{
}
