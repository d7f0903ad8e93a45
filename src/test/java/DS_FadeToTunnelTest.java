/*
 * Tests for an applet that fades images over a tunnel backdrop. Each test builds a fresh TestHost
 * whose parameter map and temporary folder act as the web page. Most tests call init() on the test
 * thread and then drive advanceFrame, drawOverText or the mouse handlers directly, reading the
 * applet's fields. Failing inits are run on a separate thread because they block while showing a
 * status message.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import javax.swing.DebugGraphics;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DS_FadeToTunnelTest {

   /**
    * Opaque-free RGB values; the applet's pixel arrays carry an 0xFF alpha byte, so assertions OR
    * it in.
    */
   static final int RED = 0xFF0000, BLUE = 0x0000FF;
   /**
    * A fresh folder per test; the host uses it as document and code base, so relative image names
    * resolve here.
    */
   @TempDir File dir;
   TestHost host;

   @BeforeEach
   void setUp() throws Exception {
      // The host is rebuilt per test, so parameters put by one test never reach another.
      host = new TestHost(dir);
      // A 64x48 tunnel image in a checkerboard of 8x8 squares of two colours, and a plain red
      // image1, the one image init() requires.
      host.params.put("tunnelimage", host.png("tunnel.png", 64, 48,
            (x, y) -> ((x / 8 + y / 8) % 2 == 0) ? 0xFF8000 : 0x000080));
      host.params.put("image1", host.png("red.png", 80, 60, (x, y) -> RED));
   }

   @AfterEach
   void tearDown() {
      // Each test's frame is disposed, so shown windows don't pile up across tests.
      host.frame.dispose();
   }

   /** Runs init() as the host does, in a thread of its own, and expects it to hang showing message. */
   @SuppressWarnings("removal")
   void assertInitHangs(String message) throws Exception {
      // create() adds and sizes the applet without calling init().
      DS_FadeToTunnel applet = host.create(40, 30);
      Thread init = new Thread(applet::init);
      // Daemon, so a hung init can't keep the test JVM running.
      init.setDaemon(true);
      // Cleared first so a status left by an earlier call can't satisfy the wait.
      host.status = null;
      init.start();
      // Polls for at most 1000 x 10 ms, about ten seconds.
      for (int i = 0; i < 1000 && !message.equals(host.status); i++) Thread.sleep(10);
      assertEquals(message, host.status);
      // Still alive after showing the message, so init() is blocking rather than returning.
      assertTrue(init.isAlive());
      init.stop();
      init.join();
   }

   @Test
   void fadesImagesInTurnOverTheTunnel() throws Exception {
      host.params.put("image2", host.png("blue.png", 80, 60, (x, y) -> BLUE));
      DS_FadeToTunnel a = host.init(40, 30);
      assertEquals(1, a.runState);
      int steps = 0;
      boolean plateauSeen = false;
      // Each advanceFrame adds speed to phase; when phase wraps, currentImage moves on.
      while (a.currentImage == 0 && steps < 10000) {
         a.advanceFrame();
         steps++;
         // Checks the first frame where the fade table reaches 255, the point where image1 is
         // shown fully.
         if (!plateauSeen && a.fadeTab[a.phase] == 255) {
            plateauSeen = true;
            // Shifts 0, 8 and 16 pick blue, green and red; each may differ from pure red by one
            // step.
            for (int i = 0; i < a.pixels.length; i++)
               for (int shift = 0; shift <= 16; shift += 8)
                  assertTrue(Math.abs((a.pixels[i] >> shift & 255) - (RED >> shift & 255)) <= 1);
         }
      }
      assertTrue(plateauSeen);
      // Phase runs from 0 to phaseMax in steps of speed, so the count is phaseMax / speed.
      assertEquals(a.phaseMax / a.speed, steps);
      assertEquals(0, a.phase);
      assertArrayEquals(a.work_fr, a.pixels);
      // After the wrap the frame buffer holds the next image, blue with full alpha.
      assertEquals(0xFF000000 | BLUE, a.frameW[0]);
      // One step before the wrap on the last image, so advancing wraps back to image 0.
      a.phase = a.phaseMax - a.speed;
      a.advanceFrame();
      assertEquals(0, a.currentImage);
      assertEquals(0xFF000000 | RED, a.frameW[0]);

      boolean[] disposed = {false};
      // Checks that the animation thread disposes the Graphics it takes, once stop() ends run().
      DS_FadeToTunnel shown = new DS_FadeToTunnel() {
         public Graphics getGraphics() {   // run() takes its Graphics at start
            Graphics g = super.getGraphics();
            // Only the applet's own thread gets the wrapper, so painting from other threads is not
            // counted.
            return Thread.currentThread() != thread ? g : new DebugGraphics(g) {
               public void dispose() { disposed[0] = true; super.dispose(); }
            };
         }
      };
      shown.setStub(host);
      host.frame.add(shown);
      shown.start();
      Thread run = shown.thread;
      // lastTime turning non-zero shows run() has already fetched its Graphics.
      for (int i = 0; i < 1000 && shown.lastTime == 0; i++) Thread.sleep(10);   // set after getGraphics
      shown.stop();
      run.join();
      assertTrue(disposed[0]);
   }

   @Test
   void readsAndClampsAnimationParameters() throws Exception {
      host.params.put("speed", "12");
      host.params.put("tunnelspeed", "0");
      host.params.put("pause", "20");
      host.params.put("direction", "backward");
      host.params.put("rotdir", "counterclockwise");
      host.params.put("interactive", "IN");
      DS_FadeToTunnel a = host.init(40, 30);
      // The test expects speed 12 capped at 8, "backward" as a negative direction and
      // "counterclockwise" as rotation 1.
      assertEquals(8, a.speed);
      assertEquals(-1, a.direction);
      assertEquals(1, a.rotation);
      assertEquals(8 * 50 * 8, a.pause);
      // phaseMax is expected to be four pauses plus 510.
      assertEquals(4 * a.pause + 510, a.phaseMax);
      a.advanceFrame();
      assertEquals(0, a.phase);   // IN: still while the mouse is away
      a.mouseOver = true;
      a.advanceFrame();
      assertEquals(8, a.phase);
      a.mouseOver = false;
      // The mouse has left, but phase is no longer 0, so it keeps moving by speed.
      a.advanceFrame();           // away from phase 0 it swings toward phaseHalf
      assertEquals(16, a.phase);

      host.params.put("speed", "0");
      host.params.put("tunnelspeed", "9");
      host.params.put("pause", "-1");
      host.params.put("rotdir", "clockwise");
      host.params.put("interactive", "OUT");
      // readParams re-reads the changed map into the same applet; initTunnel runs before phaseMax
      // is checked.
      a.readParams();
      a.initTunnel();
      // Speed 0 is raised to 1 and tunnelspeed 9 to a direction of -8; pause -1 leaves phaseMax at
      // the bare 510.
      assertEquals(1, a.speed);
      assertEquals(-8, a.direction);
      assertEquals(-8, a.rotation);
      assertEquals(510, a.phaseMax);
      assertEquals(1, a.interactMode);

      host.params.put("rotdir", "sideways");
      host.params.put("interactive", "always");
      a.readParams();
      // An unknown rotdir gives rotation 0, and "always" gives interactive mode 2.
      assertEquals(0, a.rotation);
      assertEquals(2, a.interactMode);
   }

   @Test
   void scrollsOverTextsInTurn() throws Exception {
      host.params.put("overtext1", "Hello");
      host.params.put("overTextType1", "scrollright");
      host.params.put("overtextspeed1", "3");
      host.params.put("overtextcol1", "FF8000");
      host.params.put("overtext2", "World");
      host.params.put("overTextType2", "scrollup");
      host.params.put("overtextspeed2", "4");
      DS_FadeToTunnel a = host.init(40, 30);
      // Texts with no over image select TEXT_NOIMAGE.
      assertEquals(DS_FadeToTunnel.TEXT_NOIMAGE, a.overlayMode);
      assertEquals(new Color(0xFF8000), a.overTextColor[0]);
      int x = a.overTextX;
      a.drawOverText(a.offscreenGraphics);
      // scrollright moves x by that text's speed, 3, on each draw.
      assertEquals(x + 3, a.overTextX);
      // Draws until text 1 has scrolled out and the index moves to the second text.
      for (int i = 0; i < 1000 && a.overTextIndex == 0; i++) a.drawOverText(a.offscreenGraphics);
      assertEquals(1, a.overTextIndex);
      int y = a.overTextY;
      a.drawOverText(a.offscreenGraphics);
      // scrollup moves y up by its speed, 4, on each draw.
      assertEquals(y - 4, a.overTextY);
      for (int i = 0; i < 1000 && a.overTextIndex == 1; i++) a.drawOverText(a.offscreenGraphics);
      assertEquals(0, a.overTextIndex);
      // Back on text 1 the scroll restarts just left of the view, one text width out.
      assertEquals(-a.overTextWidth, a.overTextX);
   }

   @Test
   void placesOverImage() throws Exception {
      host.params.put("OverImage", host.png("over.png", 20, 10, (x, y) -> BLUE));
      DS_FadeToTunnel a = host.init(40, 30);
      assertEquals(DS_FadeToTunnel.NOTEXT_IMAGE, a.overlayMode);
      // With no position given, the 20x10 image is centred in the 40x30 applet: (40-20)/2 = 10 and
      // (30-10)/2 = 10.
      assertEquals(10, a.overImageX);
      assertEquals(10, a.overImageY);

      host.params.put("OverImageX", "3");
      host.params.put("OverImageY", "4");
      host.params.put("overtext1", "Hello");
      // A new applet, since the overlay mode is fixed at init; text plus image gives TEXT_IMAGE
      // and the explicit position.
      a = host.init(40, 30);
      assertEquals(DS_FadeToTunnel.TEXT_IMAGE, a.overlayMode);
      assertEquals(3, a.overImageX);
      assertEquals(4, a.overImageY);
   }

   @Test
   void mouseShowsStatusAndOpensAuthorSite() throws Exception {
      // Mouse events on an applet whose init() has not run must not throw, and they still track
      // mouseOver.
      DS_FadeToTunnel loading = host.create(40, 30);   // mouse over it before init() is done
      loading.mouseEnter(null, 5, 5);
      loading.mouseMove(null, 6, 6);
      assertTrue(loading.mouseOver);
      host.params.put("image2", host.png("blue.png", 80, 60, (x, y) -> BLUE));
      DS_FadeToTunnel a = host.init(40, 30);
      a.mouseEnter(null, 5, 5);
      assertEquals("Applet by Mark Jacobic", host.status);
      assertTrue(a.mouseOver);
      a.mouseExit(null, 50, 50);
      assertEquals("", host.status);
      assertFalse(a.mouseOver);
      a.mouseDown(null, 5, 5);
      // A click opens the author's site in a new browser window.
      assertEquals(new URL("http://www.jacobic.example"), host.shownUrl);
      assertEquals("_blank", host.shownTarget);

      host.params.put("regkey", "somekey12345");
      host.params.put("regstatusmsg2", "Second image");
      a.readParams();
      // Index 1 is the second image, so the status comes from the parameter ending in 2.
      a.currentImage = 1;
      a.mouseEnter(null, 6, 6);
      assertEquals("Second image", host.status);
      host.status = null;
      // Status was cleared, so seeing the message again shows mouseMove also sets it.
      a.mouseMove(null, 7, 7);
      assertEquals("Second image", host.status);
   }

   @Test
   void initHangsWithoutExactCredits() throws Exception {
      // init() blocks both with no credits and with a credits string that lacks the host's exact
      // text.
      host.params.remove("credits");
      assertInitHangs("Don't remove Mark Jacobic's credits line");
      host.params.put("credits", "Applet by Mark Jacobic");
      assertInitHangs("Don't remove Mark Jacobic's credits line");
   }

   @Test
   void invalidKeyOnAHostStaysUnregistered() throws Exception {
      // A document base not in the temp folder, so images are given as absolute file URLs.
      host.documentBase = new URL("http://localhost/page.html");
      host.params.put("tunnelimage", new File(dir, "tunnel.png").toURI().toString());
      host.params.put("image1", new File(dir, "red.png").toURI().toString());
      host.params.put("regkey", "localhostabcdefghi");
      host.params.put("reglink1", "elsewhere.example");
      DS_FadeToTunnel a = host.init(40, 30);
      assertEquals(1, a.runState);
      assertFalse(a.registered);
      // While unregistered, a click still opens the author's site and reglink1 is not used.
      a.mouseDown(null, 5, 5);
      assertEquals(new URL("http://www.jacobic.example"), host.shownUrl);
   }

   @Test
   void initHangsOnLoadErrors() throws Exception {
      host.params.remove("image1");
      assertInitHangs("Error, at least 1 images required");
      // A relative name that resolves to no file, then no tunnel parameter at all, both give the
      // tunnel error.
      host.params.put("image1", "red.png");
      host.params.put("tunnelimage", "missing.png");
      assertInitHangs("Error loading tunnel image ");
      host.params.remove("tunnelimage");
      assertInitHangs("Error loading tunnel image ");
   }

   @Test
   void colourScaleAndBlendRules() throws Exception {
      host.params.put("good", "FF8000");
      host.params.put("short", "FF80");
      host.params.put("nothex", "GG8000");
      DS_FadeToTunnel a = host.init(40, 30);
      assertEquals(new Color(0xFF8000), a.parseColor("good", Color.white));
      // A colour needs six hex digits; a short, non-hex or missing value yields the default.
      assertEquals(Color.white, a.parseColor("short", Color.white));
      assertEquals(Color.white, a.parseColor("nothex", Color.white));
      assertEquals(Color.white, a.parseColor("missing", Color.white));

      int[] src = new int[400 * 300];
      for (int i = 0; i < src.length; i++) src[i] = i;
      // Halving 400x300 into 200x150 from offset 5 takes every second pixel of every second row;
      // dest[5 + 1*200 + 1] is src[2*400 + 2] = src[802].
      int[] dest = a.scaleInto(5, new int[5 + 200 * 150], 200, 150, src, 400, 300);
      for (int y = 0; y < 150; y++)
         for (int x = 0; x < 200; x++)
            assertEquals(src[2 * y * 400 + 2 * x], dest[5 + y * 200 + x]);

      int[] black = new int[40 * 30], white = new int[40 * 30], out = new int[40 * 30];
      Arrays.fill(black, 0xFF000000);
      Arrays.fill(white, 0xFFFFFFFF);
      // Weight 0 copies the first source unchanged.
      a.blend(0, out, black, white);
      assertArrayEquals(black, out);
      a.blend(255, out, black, white);
      // Weight 255 gives 0xFE per channel, not 0xFF, at both ends of the array.
      assertEquals(0xFFFEFEFE, out[0]);
      assertEquals(0xFFFEFEFE, out[out.length - 1]);
   }
}
