package scratchpdf;

import android.graphics.*;
import com.solrirel.etextbooks2.testutil.TestBooks;
import com.zaltero.gsdk.pdf.*;
import com.zaltero.gsdk.pdf.annots.*;
import com.zaltero.gsdk.pdf.action.*;
import com.zaltero.gsdk.utils.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScratchPdfTest {
    @Test
    public void scratch() throws Exception {
        System.loadLibrary("fsdk_android");
        File f = File.createTempFile("scr", ".pdf"); TestBooks.makePdf(f, false);
        PDFDocument d = PDFDocument.open(FileHandler.create(f.getPath(), 1), null);
        PDFPage p = d.getPage(0);
        int w = 306, h = 396;
        Matrix m = p.getDisplayMatrix(0, 0, w, h, 0);
        float[] pts = {0, 792, 612, 0}; m.mapPoints(pts);
        System.out.println("map " + java.util.Arrays.toString(pts));
        Matrix inv = new Matrix(); System.out.println("invert " + m.invert(inv));
        Matrix d2p = p.transformDeviceToPage(new Rect(0, 0, w, h), new RectF(0, 0, 612, 792), 0);
        float[] q = {0, 0, w, h}; d2p.mapPoints(q); System.out.println("d2p " + java.util.Arrays.toString(q));
        RectF r = new RectF(); m.mapRect(r, new RectF(72, 700, 100, 690)); System.out.println("mapRect " + r);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); b.eraseColor(Color.WHITE);
        Renderer rd = Renderer.create(b); RenderContext rc = RenderContext.create(); rc.setMatrix(m);
        long t0 = System.currentTimeMillis();
        Progress pr = p.startRender(rc, rd, 0); pr.continueProgress(0); pr.release();
        System.out.println("render ms " + (System.currentTimeMillis() - t0));
        int dark = 0, minx = w, miny = h; for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) if (Color.red(b.getPixel(x, y)) < 128) { dark++; minx = Math.min(minx, x); miny = Math.min(miny, y);} 
        System.out.println("dark " + dark + " first at " + minx + "," + miny + " (expect ~36, ~" + (396 - 700/2 - 6) + ")");
        java.io.FileOutputStream fo = new java.io.FileOutputStream("/tmp/scratch_render.png"); b.compress(Bitmap.CompressFormat.PNG, 100, fo); fo.close();
        p.loadAnnots();
        float[] lp = {100, 792 - 586}; // internal link at y 576..596
        float[] dp = {100, 586}; m.mapPoints(dp);
        Annot a = p.getAnnotAtDevicePos(null, m, new Point((int) dp[0], (int) dp[1]), 1f);
        System.out.println("annot " + (a == null ? null : a.getType()));
        PDFAction act = ((Link) a).getAction(3, 0); System.out.println("action type " + act.getType() + " page " + ((PDFGotoAction) act).getDestination().getPageIndex());
        float[] wp = {100, 626}; m.mapPoints(wp);
        Annot a2 = p.getAnnotAtDevicePos(null, m, new Point((int) wp[0], (int) wp[1]), 1f);
        System.out.println("web annot " + a2.getType() + " type " + ((Link) a2).getAction(3, 0).getType());
        System.out.println("none " + p.getAnnotAtDevicePos(null, m, new Point(5, 5), 1f));
        Highlight hl = (Highlight) p.addAnnot(new RectF(0,0,0,0), "Highlight", "Highlight", 0);
        hl.setContents("aGVsbG8=\n"); hl.setSubject("comment on text"); hl.setBorderColor(4294111816L);
        Annot.QuadpointsF qp = new Annot.QuadpointsF(); qp.x1 = 72; qp.y1 = 670; qp.x2 = 100; qp.y2 = 670; qp.x3 = 72; qp.y3 = 657; qp.x4 = 100; qp.y4 = 657;
        hl.setQuadPoints(new Annot.QuadpointsF[]{qp});
        DateTime dt = new DateTime(); dt.year = 2020; dt.month = 3; dt.day = 4; dt.hour = 5; dt.minute = 6; dt.second = 7; hl.setCreationDateTime(dt);
        File fdf = File.createTempFile("scr", ".fdf");
        d.exportAnnotsToFDF(f.getPath(), FileHandler.create(fdf.getPath(), 0));
        System.out.println(new String(java.nio.file.Files.readAllBytes(fdf.toPath())));
        d.close();
        PDFDocument d3 = PDFDocument.open(FileHandler.create(f.getPath(), 1), null);
        d3.importAnnotsFromFDF(FileHandler.create(fdf.getPath(), 1));
        PDFPage p3 = d3.getPage(0); p3.unloadAnnots(); p3.loadAnnots();
        int n = p3.countAnnots("Highlight"); System.out.println("imported " + n);
        Highlight h3 = (Highlight) p3.getAnnot("Highlight", 0);
        System.out.println(h3.getContents() + "|" + h3.getSubject() + "|" + h3.getBorderColor() + "|" + h3.getCreationDateTime().second + "|" + h3.getQuadPoints()[0].y4);
        p3.removeAnnot(h3); System.out.println("after remove count " + p3.countAnnots("Highlight") + " get " + p3.getAnnot("Highlight", 0));
        d3.close();
    }
}
