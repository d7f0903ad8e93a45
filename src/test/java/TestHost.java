/*
 * Plays the browser's part for the applet under test: parameters come from a map, the temporary
 * folder is both document and code base, and status lines and opened documents are recorded in
 * fields for assertions. create() and init() place the applet in a shown frame before it runs, as
 * a page would. Images load through the default AWT toolkit.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import javax.imageio.ImageIO;

/** The host's part in the tests: parameters from a map, a folder as document base, a shown Frame. */
class TestHost implements AppletStub, AppletContext {

   final Map<String, String> params = new HashMap<>();
   final File dir;
   /**
    * Not final, so a test can point the applet at a different host.
    */
   URL documentBase;
   /**
    * Volatile because a separate init thread writes it while the test thread polls it.
    */
   volatile String status;
   URL shownUrl;
   String shownTarget;
   final Frame frame = new Frame();

   TestHost(File dir) throws Exception {
      this.dir = dir;
      documentBase = dir.toURI().toURL();
      // Set by default because init() blocks without this exact credits text.
      params.put("credits", "Applet by Mark Jacobic (www.jacobic.example)");
   }

   /** Writes a w x h PNG into the document base; pixel (x,y) is rgb.applyAsInt(x, y). */
   String png(String name, int w, int h, IntBinaryOperator rgb) throws Exception {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < h; y++)
         for (int x = 0; x < w; x++) img.setRGB(x, y, rgb.applyAsInt(x, y));
      ImageIO.write(img, "png", new File(dir, name));
      // Returns the bare name, which resolves against the document base.
      return name;
   }

   /** Adds a new applet to the shown frame, sizes it and calls init() as a host does. */
   DS_FadeToTunnel init(int width, int height) {
      DS_FadeToTunnel applet = create(width, height);
      applet.init();
      return applet;
   }

   DS_FadeToTunnel create(int width, int height) {
      DS_FadeToTunnel applet = new DS_FadeToTunnel();
      applet.setStub(this);
      // A null layout keeps the bounds set below; the frame is larger to leave room for its
      // borders.
      frame.setLayout(null);
      frame.add(applet);
      frame.setSize(width + 40, height + 60);
      // Shown, so the applet has a screen peer from which graphics can be taken.
      frame.setVisible(true);
      applet.setBounds(10, 30, width, height);
      return applet;
   }

   public boolean isActive() { return true; }
   public URL getDocumentBase() { return documentBase; }
   public URL getCodeBase() { return documentBase; }
   public String getParameter(String name) { return params.get(name); }
   public AppletContext getAppletContext() { return this; }
   public void appletResize(int width, int height) {}

   public AudioClip getAudioClip(URL url) { return null; }
   public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
   public Applet getApplet(String name) { return null; }
   public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
   /**
    * The one-argument form is recorded with a null target.
    */
   public void showDocument(URL url) { showDocument(url, null); }
   public void showDocument(URL url, String target) { shownUrl = url; shownTarget = target; }
   public void showStatus(String status) { this.status = status; }
   public void setStream(String key, InputStream stream) {}
   public InputStream getStream(String key) { return null; }
   public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
