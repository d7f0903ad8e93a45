/*
 * Animates a tunnel effect: a tunnel image is remapped every frame through a precomputed polar
 * lookup so it seems to turn and move in depth, and the result is cross-faded with a cycle of
 * still images by an alpha read from a phase table. init checks the credits parameter, loads every
 * image and scales it to the applet size, reads parameters, checks a registration key and builds
 * the tables. It does these in that order because each step reads fields set by earlier ones. The
 * run thread then repeats advanceFrame, which fills the shared pixels buffer behind a
 * MemoryImageSource, and paintFrame, which composites that frame with optional scrolling texts, an
 * overlay image and a link box offscreen before drawing it. Mouse handlers decide whether the fade
 * advances and which page a click opens.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

public class DS_FadeToTunnel extends Applet implements Runnable {

      /**
       * Overlay modes chosen in init from hasOverText and hasOverImage; paintFrame uses them to
       * decide what is drawn over the blended frame, with text first and the image on top.
       */
      static final int NOTEXT_NOIMAGE = 0, TEXT_NOIMAGE = 1,
         NOTEXT_IMAGE = 2, TEXT_IMAGE = 3;

      Thread thread;
      /**
       * At 0 paintFrame draws only an error string; init sets 1, which lets run call advanceFrame,
       * only when transparentKey still holds the value verifyKey assigns.
       */
      int runState;
      Font font = new Font ("Helvetica", Font.BOLD, 12);
      int width, height;
      /**
       * All still images stored back to back, each width*height ints, filled by loadOverlays;
       * frameOffset selects the one being faded in.
       */
      int fr[];             // frames
      int bitmap_tun[];     // resized tunnel bitmap
      int work_fr[];        // current tunnel frame
      int pixels[];         // buffer pixels (on screen)
      MemoryImageSource imageSource;
      Image frameImage;     // current blended frame
      int gcCounter;        // counter activating garbage collection
      long lastTime;
         
      String authorLine = "Applet by Mark Jacobic";
      String authorEmail = "mark@jacobic.example";
      
      int overlayMode;
      int linkWidth;
      String siteUrl = "www.jacobic.example";
      String creditsWarning =
         "Don't remove Mark Jacobic's credits line";
      String expectedCredits = authorLine+" ("+siteUrl+")";
      /**
       * Set by readOverTexts and readOverImage, which init calls before choosing overlayMode.
       */
      boolean  hasOverText = false, hasOverImage = false;
      Image offscreenImage;
      Graphics offscreenGraphics;
      Image overImage;
      int overImageX, overImageY, overImageWidth, overImageHeight;
      int overTextIndex, overTextCount, overTextX, overTextY,
         overTextWidth, overTextHeight;
      /**
       * checkCredits and checkAuthor set creditsOk and verifyEnabled to 1, verifyKey requires both
       * and then sets transparentKey, and init tests it last.
       */
      int creditsOk, verifyEnabled, transparentKey,
         mouseX, mouseY;
      String startMessage="FadeToTunnel started";
         
      /* parameters */
      
      int interactMode;  // mouse position affects animation
      boolean mouseOver = false;
      /**
       * currentImage indexes statusMsg, link and target; frameOffset always equals
       * currentImage*width*height within fr.
       */
      int imgCount, currentImage, frameOffset;
      /**
       * phase runs from 0 to below phaseMax, steps by speed and indexes fadeTab; pause is counted
       * in phase units after readParams and initTunnel scale it.
       */
      int speed, direction, rotation, tun_speed, phase,
          fadeTab[], phaseMax, phaseHalf, pause;
      int frameW[];       // copy of the current image
      int zoom = 12;      // distance of tunnel from screen
      int bitmap[];
      /**
       * updateOffsets adds rotStep to the column offset offsetX and shiftStep, a whole number of
       * rows, to offsetY on each frame.
       */
      int rotNow, shiftX, rotStep, shiftStep,
          // current position in the tunnel:
          offsetX, offsetY;
          
   /* registration data */
   
   String regKey = "";
   URL link[], homeUrl;
   String target[], statusMsg[];
   boolean registered = false;
   /**
    * hostKey and checkKey are byte copies of regKey worked on by checkRegistration; registered
    * stays false unless that check passes.
    */
   byte[] hostKey, checkKey;
   String overText[];
   Color overTextColor[], overTextShadowColor[];
   Font overTextFont[];
   FontMetrics overTextFontMetrics[];
   String overTextType[];
   int overTextSpeed[], overTextPosY[];
   
   public String getAppletInfo() {
   	return "DS FadeToTunnel v1.0\nby Mark Jacobic\nmark@jacobic.example\nwww.jacobic.example";
   }
      


/**
 * Order matters: readOverTexts needs offscreenGraphics, loadOverlays needs width and height and
 * allocates statusMsg, readParams fills statusMsg and sets regKey, checkRegistration reads regKey,
 * and initTunnel needs pause, speed, fr and bitmap_tun.
 */
public void init ()
{
   checkCredits();
   showStatus("Please wait ...");  // loading images
   linkWidth = getFontMetrics(font).stringWidth(siteUrl);
   width = size().width;
   height = size().height;
   checkAuthor();
   pixels = new int[width*height];
   imageSource = new MemoryImageSource(width, height, pixels, 0, width);
   offscreenImage = createImage(width,height);
   offscreenGraphics = offscreenImage.getGraphics();
   readOverTexts();
   readOverImage();
   if (!hasOverText && !hasOverImage) {
   	overlayMode = NOTEXT_NOIMAGE;
   } else if (hasOverText && !hasOverImage) {
   	overlayMode = TEXT_NOIMAGE;
   } else if (!hasOverText && hasOverImage) {
   	overlayMode = NOTEXT_IMAGE;
   } else {
   	overlayMode = TEXT_IMAGE;
   }
   // On a failed load init never returns; it keeps rewriting the status line instead.
   if (!loadTunnel()) for (;;) showStatus("Error loading tunnel image ");
   if (!loadOverlays()) for (;;) showStatus("Error loading image ");
   readParams();
   checkRegistration();
   verifyKey();
   initTunnel();
   if (transparentKey == 0xFF000000) runState = 1;

}

public void start () {
   // A new thread is made each time, because stop discards the old one by setting the field to
   // null.
   thread = new Thread(this);
   thread.start();
}

public void stop () {
   if (thread != null) {
      thread.stop();
      thread = null;
   }
}

public void run () {
   showStatus(startMessage);
   System.gc();
   Graphics g = getGraphics();
   lastTime = System.currentTimeMillis();
   try {
      // stop sets thread to null, which ends this loop on its next check.
      while (thread != null) {
         if (runState == 1) {
            advanceFrame();
         }
         paintFrame(g);  // first double-buffering
         pace();
         // every sometimes, do garbage collection
         if (gcCounter++ > 10) {
            System.gc();
            gcCounter = 0;
          }
      }
   } finally {
      g.dispose();  // also when stop() ends this thread
   }
}

/**
 * Keeps about 10 ms per frame: if lastTime was 1000 and the time is now 1004, it sleeps 6 ms; at
 * 1012 it still sleeps 1 ms so other threads get a turn.
 */
synchronized void pace () {

      Thread.yield();             // let other threads run
      getToolkit().sync();        // flush output buffer
      long frame_length = 10;
      long current_time = System.currentTimeMillis();
      long goalTime = lastTime + frame_length;
      long sleepTime = goalTime - current_time;
      if (sleepTime > 0) {
         try {
            Thread.sleep(sleepTime);
         } catch (InterruptedException e) {
         }
      } else {
         try {
            Thread.sleep(1);
         } catch (InterruptedException e) {
         }
      }

      // Taken after the sleep, so the time spent in advanceFrame and paintFrame counts against the
      // next 10 ms budget.
      lastTime = System.currentTimeMillis();
   }
/**
 * Kept empty so the default clear-then-paint never runs; all drawing comes from the run thread
 * through paintFrame.
 */
public void update(Graphics g) {}

void paintFrame (final Graphics g)
{
   final int mx = width>>1;
   final int my = height>>1;
   if (runState == 0) {
      g.drawString("Error ...", 10, 10);
      return;
   }
   // frameImage stays null until the first advanceFrame, so earlier passes show only the offscreen
   // buffer.
   if (frameImage != null) {
   	if (overlayMode == NOTEXT_NOIMAGE) {
    	   offscreenGraphics.drawImage(frameImage, 0, 0, this);
   	} else if (overlayMode == TEXT_NOIMAGE) {
   	   offscreenGraphics.drawImage(frameImage, 0, 0, this);
   	   drawOverText(offscreenGraphics);
   	} else if (overlayMode == NOTEXT_IMAGE) {
   	   offscreenGraphics.drawImage(frameImage, 0, 0, this);
   	   offscreenGraphics.drawImage(overImage,overImageX,overImageY,this);
   	} else {
      	   offscreenGraphics.drawImage(frameImage, 0, 0, this);
      	   drawOverText(offscreenGraphics);
      	   offscreenGraphics.drawImage(overImage,overImageX,overImageY,this);
   	}
   }
   // Draws a 129x17 white outline centred on the applet, fills its inside with blue and centres
   // the site text using linkWidth measured in init.
   if (mouseOver && !registered) {
      offscreenGraphics.setColor(Color.white);
      offscreenGraphics.drawLine(mx-64,my-8,mx+64,my-8);
      offscreenGraphics.drawLine(mx-64,my+8,mx+64,my+8);
      offscreenGraphics.drawLine(mx-64,my-8,mx-64,my+8);
      offscreenGraphics.drawLine(mx+64,my-8,mx+64,my+8);
      offscreenGraphics.setColor(Color.blue);
      offscreenGraphics.fillRect(mx-63,my-7,127,15);
      offscreenGraphics.setFont(font);
      offscreenGraphics.setColor(Color.yellow);
      offscreenGraphics.drawString(siteUrl,
                 mx-(linkWidth>>1),my+5);
  }
  g.drawImage(offscreenImage,0,0,this);  // draw on screen
}

/* mouse events */

public final boolean mouseEnter (Event evt, int x, int y) {
   // statusMsg is allocated in loadOverlays, so the null test covers mouse events that arrive
   // before init has done that.
   if (statusMsg != null) showStatus(statusMsg[currentImage]);
   mouseOver = true;
   return true;
}

public final boolean mouseExit (Event evt, int x, int y) {
   mouseOver = false;
   showStatus("");
   return true;
}

public final boolean mouseMove (Event evt, int x, int y) {
   mouseX = x; mouseY = y; mouseOver = true;
   if (statusMsg != null) showStatus(statusMsg[currentImage]);
   return true;
}

/**
 * Unless the credits parameter exactly matches expectedCredits, this never returns and keeps
 * showing creditsWarning; otherwise it sets creditsOk for verifyKey.
 */
void checkCredits () {
   String param = null;
   param = getParameter("credits");
   if (param != null) {
      if (!param.equals(expectedCredits)) {
         for (;;) showStatus(creditsWarning);
      }
   } else {
      for (;;) showStatus(creditsWarning);
   }
   creditsOk = 1;
}

/**
 * Compares authorLine and authorEmail over their first 11 characters and stalls if any position
 * matches or checkCredits has not run; both strings need at least 11 characters.
 */
void checkAuthor () {
   verifyEnabled = 1;
   for (int w = 0; w < 11; w++) {
      if (authorEmail.charAt(w) == authorLine.charAt(w) || creditsOk == 0) {
         for (;;) showStatus(creditsWarning);
      }
   }
   registered = false;
}

/**
 * Needs creditsOk and verifyEnabled from the earlier checks, compares 17 characters of authorEmail
 * and siteUrl, and sets transparentKey before testing fixed characters of authorLine; any failed
 * test stalls init in the status loop.
 */
void verifyKey () {
   if (creditsOk == 0 || verifyEnabled == 0) {
      for (;;) showStatus(creditsWarning);
   }
   final int l = 17;
   for (int z = 0; z < l; z++) {
      if (authorEmail.charAt(z) == siteUrl.charAt(z)) {
         for (;;) showStatus(creditsWarning);
      } else continue;
   }
   transparentKey = 0xFF000000;
   // example of some checks in authorLine:
   if (authorLine.charAt(1) != 'p' ||
         authorLine.charAt(7) != 'b' ||
         authorLine.charAt(21) != 'c' ||
         authorLine.charAt(17) != 'c' ||
         authorLine.charAt(12) != 'r' ||
         authorLine.charAt(11) != 'a') {
     for (;;) showStatus(creditsWarning);
 }
}

/**
 * Nearest-neighbour resampling written into array from index ofs on, destWidth*destHeight entries,
 * and returns the same array. For a 400-wide source and a 200-wide target, scaleX is 2.0, so
 * target column 3 reads source column 6; smaller sources repeat pixels.
 */
int[] scaleInto (int ofs, int[] array, int destWidth, int destHeight,
                 int[] srcArray, int srcWidth, int srcHeight) {
   int ix;
   int x, y;
   double scaleX, scaleY;
   ix = ofs;
   scaleX = (double) srcWidth / destWidth;
   scaleY = (double) srcHeight / destHeight;
   for (y = 0;y < destHeight; y++) {
      for (x = 0; x < destWidth; x++) {
         array[ix++] = srcArray[(int)(y*scaleY)*
               srcWidth+(int)(x*scaleX)];
      }
   }
   return array;
}

/**
 * Loads the tunnelimage parameter into bitmap_tun at exactly width*height pixels, which
 * updateOffsets needs because it indexes it modulo width*height.
 */
boolean loadTunnel ()
{
   int w = 0, h = 0;
   
   Image tunnelImage = null;
   String img = getParameter("tunnelimage");

   // Get one image
   tunnelImage = loadImage(img, 0);
   if (tunnelImage == null) {
      showStatus("Error loading tunnel image ");
      return false;
   }
   w = tunnelImage.getWidth(this);
   h = tunnelImage.getHeight(this);
   bitmap_tun = new int[width*height];
   // A same-size image is grabbed directly; any other size goes through a temporary array and
   // scaleInto.
   if (w == width && h == height) {
      if (!grabPixels(0, tunnelImage, bitmap_tun, width, height))
         return false;
   } else {
      int bitmap_temp[] = new int[w*h];
      if (!grabPixels(0, tunnelImage, bitmap_temp, w, h))
         return false;
      bitmap_tun = scaleInto(0, bitmap_tun, width, height,
                        bitmap_temp, w, h);
   }
   tunnelImage.flush();
   tunnelImage = null;
   System.gc();
   return true;
}

/* load an array of overlaid images */

boolean loadOverlays ()
{
   int w = 0, h = 0;
   // Get the list of images:
   imgCount = 1;
   // Counts consecutive imageN parameters from 1; with image1 and image2 present and image3 absent
   // the loop stops at 3 and the decrement gives 2, and a gap hides any later numbers.
   while (getParameter("image"+String.valueOf(imgCount))
                                       != null) ++imgCount;
   --imgCount;
   if (imgCount < 1) {
         for (;;) showStatus(
                      "Error, at least 1 images required");
   }
   String img[] = new String[imgCount];
   // One block of width*height ints per image, so image j starts at j*imgSize, which offs tracks
   // as the loop goes on.
   fr = new int[width*height*imgCount];
   Image frames[] = new Image[imgCount];
   /* Now get the names: */
   for (int i=0;i<imgCount;i++) {
       img[i] = getParameter("image"+String.valueOf(i+1));
   }
 
   final int imgSize = width*height;
   int offs = 0;  // current offset in fr[] (images array)
   for (int j = 0; j < imgCount; j++) {
      // Get image j
      frames[j] = loadImage(img[j], j+1);
      if (frames[j] == null) {
         showStatus("Error loading image ");
         return false;
      }
      w = frames[j].getWidth(this);
      h = frames[j].getHeight(this);
      if (w == width && h == height) {
         if (!grabPixels(offs, frames[j], fr, width, height))
            return false;
      } else {
         int bitmap_temp[] = new int[w*h];
         if (!grabPixels(0, frames[j], bitmap_temp, w, h))
            return false;
         fr = scaleInto(offs, fr, width, height, bitmap_temp,
                     w, h);
      }
      link = new URL[imgCount];
      target = new String[imgCount];
      statusMsg = new String[imgCount];
      frames[j].flush();
      frames[j] = null;
      System.gc();
      offs += imgSize;
   }
   return true;
}


/**
 * Resolves img against the document base and blocks on a MediaTracker under the given id until
 * loading ends; it returns null for a malformed URL, an interrupted wait or a load error.
 */
Image loadImage (String img, int id)

{
   URL url = null;
   Image image= null;
   showStatus("Loading Images ...");
   MediaTracker tracker = new MediaTracker(this);
   try {
      url = new URL(getDocumentBase(), img);
   } catch(MalformedURLException e){ return null; }

   try {
      image = getImage(url);
      tracker.addImage(image, id);
      tracker.waitForID(id);
   } catch(InterruptedException e) {
      image = null;
   }
   if (tracker.isErrorID(id)) {
      image = null;
   }
   return image;
}

/**
 * Copies a w by h region into pixels starting at offset with a scan width of w, so several images
 * can share one array; it reports false, with a status message, on interruption, failure or abort.
 */
boolean grabPixels(int offset, Image img, int[] pixels, int w, int h)
{
   PixelGrabber pg =
      new PixelGrabber(img, 0, 0, w, h, pixels, offset, w);
   try {
      if (pg.grabPixels() != true) {
         showStatus("Image error");
         return false;
      }
   } catch(InterruptedException e) {
      showStatus("Image error");  return false;
   }
   if ((pg.status() & ImageObserver.ABORT) != 0) {
      showStatus("Image error");  return false;
   }
   return true;
}

/**
 * Accepts exactly six hex digits, such as FF8000 for red 255, green 128 and blue 0; a missing
 * value, another length or bad digits give default_color.
 */
Color parseColor (String s, Color default_color)
{
   String p;
   Color color;
   p = getParameter(s);
   if (p != null && p.length() == 6) {
      try {
         color = new Color(Integer.parseInt(p, 16));
      } catch (NumberFormatException e) {
         color = default_color;
      }
   } else
      color = default_color;

   return color;
}

/* Read parameters from HTML */

void readParams () {
   String p;
   // Integer.valueOf throws NumberFormatException on non-numeric text, and nothing here catches
   // it, so a bad value ends init.
   p = getParameter("speed"); if (p == null) p = "2";
   speed = Integer.valueOf(p).intValue();
   // Clamps to 1..8: 0 becomes 1 and 12 becomes 8; tunnelspeed and pause follow the same pattern.
   speed = speed >= 1 ?
        ((speed <= 8) ? speed : 8) : 1;
   p = getParameter("tunnelspeed");
   if (p == null) p = "2";
   tun_speed = Integer.valueOf(p).intValue();
   tun_speed = tun_speed >= 1 ?
        ((tun_speed <= 8) ? tun_speed : 8) : 1;
   p = getParameter("direction");
   // Only "backward" reverses the depth motion; any other value moves forward at tun_speed.
   if (p == null) direction = tun_speed;
   else {
      if (p.equalsIgnoreCase("backward"))
           direction = -tun_speed;
      else direction = tun_speed;
   }
   p = getParameter("rotdir");
   // No parameter means clockwise, and an unrecognised value stops rotation.
   if (p == null) rotation = -tun_speed;
   else {
     if (p.equalsIgnoreCase("COUNTERCLOCKWISE")) {
      rotation = tun_speed; 
     } else if (p.equalsIgnoreCase("CLOCKWISE")) {
       rotation = -tun_speed;
     } else {
      rotation = 0;
     }
   }
   p = getParameter("pause");
   
   // notice, pause parameter will activate speed factor:
   if (p == null) p = "1";
   pause = Integer.valueOf(p).intValue();
   pause = pause >= 0 ?
               ((pause <= 8) ? pause : 8) : 0;
   // Pause 1 becomes 50 here, and initTunnel multiplies it by speed again.
   pause *= 50;   // x frame duration-for speed = 1
   p = getParameter("interactive");
   // 0 advances the fade only while the mouse is over the applet, 1 only while it is away, and 2
   // always.
   if (p == null) interactMode = 1;    // default: out
   else {
        if (p.equalsIgnoreCase("IN")) interactMode = 0;
        else if (p.equalsIgnoreCase("OUT")) interactMode = 1;
        else interactMode = 2;
   }
   for (int q = 1; q <= imgCount; q++) {
      statusMsg[q-1] = authorLine;   // default
   }
   if ((p = getParameter("regkey")) != null) {
      regKey = p;
      for (int s = 1; s <= imgCount; s++) {
         if ((p = getParameter("reglink"+ s)) != null) {
            try {
               link[s-1] = new
                  URL("http://"+p);
            } catch(MalformedURLException e) {
                  link[s-1] = null;
            }
            if ((p = getParameter("regtarget"+s)) != null) {
               target[s-1] = p;
            }
         }
         if ((p = getParameter("regstatusmsg"+s)) != null) {
                  statusMsg[s-1] = p;
         }
      }
   }
}

/* Initialize the tunnel buffers, tables */

void initTunnel () {

   // With the default pause 1 and speed 2, pause becomes 100 and phaseMax 4*100+510 = 910. fadeTab
   // then holds 100 zeros, a ramp 0..254, 200 entries of 255, a ramp 255..1, and 100 zeros, which
   // sum to 910 entries.
   int n, plateau;
   
   phase = currentImage = 0;
   work_fr = new int[width*height];
   buildTunnelMap();
   pause *= speed;    // update pause value
   plateau = pause + pause;
   phaseMax = pause + pause + (pause << 1) + 510;
   phaseHalf = phaseMax >> 1;
   fadeTab = new int[phaseMax];
   /* fadeTab is a table storing the map of current
         alpha value depending on the phase: 
        fade to tunnel (inner->outer) - max lightness
        fade from tunnel (outer->inner) - dark */
   for (n = 0; n < pause; n++) fadeTab[n] = 0;
   for (n = pause; n < (255+pause); n++)
      fadeTab[n] = n - pause;
   for (n = 0; n < plateau; n++) fadeTab[255 + pause + n] = 255;
   for (n = 0; n < 255; n++) fadeTab[255 + pause + plateau + n]
         = 255 - n;
   for (n = 0; n < pause; n++)
      fadeTab[255 + pause + plateau + 255 + n] = 0;
   
   frameW = new int[width*height];
   // Starts with the first image; advanceFrame recopies from fr at each image change, so blend
   // always reads one contiguous frame.
   for (int v2 = 0; v2 < width*height; v2++)
      frameW[v2] = fr[v2];
   frameOffset = 0;
   
}

/**
 * Holds the fade: phase 0 stays at 0, and any other phase moves up toward phaseHalf, then steps
 * back and forth across it. phaseHalf lies inside the 255 plateau, so the image stays almost fully
 * shown.
 */
void updatePhaseStill()
{
   if (phase > 0) {
      if (phase < phaseHalf) phase += speed; else phase -= speed;
   }
}

/* Increment offsets and blend frames */

void advanceFrame()
{
   // pps is the size of one frame and ps the size of all of them in fr, used to wrap frameOffset.
   final int pps = width*height;
   final int ps = pps*imgCount;
   if (interactMode == 0) {      /* phase matters: in */
      if (mouseOver) {
         phase += speed;  // animate to inner part of tunnel
      } else updatePhaseStill();  // out
   } else if (interactMode == 1) {  
      if (mouseOver) {
         updatePhaseStill();   // in   
      } else phase += speed; // pause, then animate to inner part
   } else phase += speed;
   // new image:
   if (phase >= phaseMax) {
      // phase may pass phaseMax by up to speed-1, and resetting to 0 keeps the fadeTab index in
      // range. With three 100x100 frames, frameOffset 20000 wraps to (20000+10000)%30000 = 0.
      phase = 0;
      currentImage = (currentImage+1)%imgCount;
      frameOffset = (frameOffset+pps)%ps;
      for (int x = 0; x < width*height; x++)
         frameW[x] = fr[x+frameOffset];
   }
   updateOffsets();
   // Tunnel pixels are the first source, so alpha 0 shows only the tunnel and alpha 255 shows
   // almost only the still image. A new Image is created from the shared source on every frame.
   blend(fadeTab[phase], pixels, work_fr, frameW);
   frameImage = createImage(imageSource);

}

// Blend two frames:

final void blend(final int alphaVal, final int[] d,
        final int[] s1, final int[] s2)
{

    // Per channel, result = c1 + ((c2-c1)*alpha>>8): for c1 0, c2 200 and alpha 128 this gives
    // 100, and alpha 255 with c2 255 gives 254. Alpha is forced opaque.
    int i, R, G, B;
    int R1, R2, G1, G2, B1, B2;
    int counter = width*height;
    for (i = 0; i < counter; i++) {
        R1 = (s1[i]>>16)&255;
        R2 = (s2[i]>>16)&255;
        R = R1 + (((R2-R1)*alphaVal)>>8);
        G1 = (s1[i]>>8)&255;
        G2 = (s2[i]>>8)&255;
        G = G1 + (((G2-G1)*alphaVal)>>8);
        B1 = s1[i]&255;
        B2 = s2[i]&255;
        B = B1 + (((B2-B1)*alphaVal)>>8);

        d[i] = 0xFF000000|(R<<16)|(G<<8)|B;
        
    }
    
}

/**
 * Builds a per-pixel index into bitmap_tun: the angle from the centre chooses a column and the
 * inverse distance chooses a row, so rings near the centre sample rows farther down the image.
 */
void buildTunnelMap () {
   double mapAlpha;      // arctangent
   double mapLength;
   rotNow = rotation;
   shiftX = direction*width;
   rotStep = rotNow;
   shiftStep = shiftX;
   bitmap = new int[width*height];
   final int winW = width, winH = height;
   final double w2 = winW>>1;
   final double h2 = winH>>1;
   for (int j = 0; j < winH; j++) {
      for (int i = 0; i < winW; i++) {
         final double x = i - w2;
         final double y = j - h2;
         // At the exact centre atan2 is replaced by 1 and the distance by 1, which avoids dividing
         // by zero.
         if (x == 0 && y == 0) {
            mapAlpha = 1;
         } else {
            mapAlpha = Math.atan2(y,x);
         }
         // atan2 divided by PI lies in -1..1, so the column spans -w2..w2 before the shift of
         // width*3/4 keeps it non-negative.
         mapAlpha = (mapAlpha / Math.PI) * w2;
         mapLength = Math.sqrt(x*x + y*y);
         if (mapLength == 0.0) {
            mapLength = 1.0;
         }
         mapLength = winH/mapLength;
         mapLength *= zoom;
         // For a 200x100 window, the pixel at (150,50) has angle 0 and distance 50, so its row is
         // 100/50*12 = 24 and its index 24*200 + 0 + 100 + 50 = 4950; rows over winW are divided
         // by 5.
         if (mapLength > winW) {
            mapLength /= 5.0;
         }
         final int newTunnelPixelPos =
                  ((int) mapLength) * winW +
                              (int) mapAlpha + (winW>>1) + (winW>>2);
         bitmap[i+j*winW] = newTunnelPixelPos;
      }
   }
}

/* update offsets for current rotation and shift factors -
   set pixels for drawing */

void updateOffsets() {
   // Samples bitmap_tun at each pixel's map index plus the moving offsets and writes work_fr,
   // which blend then reads.
   final int bitmapO[] = bitmap_tun;
   int oa;
   final int winW = width;
   final int winH = height;
   final int buffW = width;
   final int buffSize = width*height;
   // Adding buffW and buffSize before the modulo keeps both offsets non-negative when rotStep or
   // shiftStep is negative. With width 200 and direction 2, offsetY moves 400 entries, or two
   // rows, per frame.
   offsetX = (offsetX + buffW + rotStep) % buffW;
   offsetY =  (offsetY + buffSize + shiftStep) % buffSize;
   int offs1i = 0, offs2i = 0;
   for (int j = 0; j < winH; j++) {
      for (int i = 0; i < winW; i++) {
         final int wpos = bitmap[offs2i++];
         oa = offsetX + offsetY + wpos;
         // Map indices can exceed the buffer, for example when rows are scaled near the centre, so
         // the sum wraps around bitmap_tun.
         oa = oa % buffSize;
         final int c = bitmapO[oa];
         work_fr[offs1i++] = c;
      }
   }
}


/**
 * Only keys longer than nine characters are checked, and only when the page has a host. The loops
 * map characters 1..k within the digit and letter ranges by a shifting step d that repeats modulo
 * 7. The remaining nine characters are compared with values built from the key and from d and f.
 */
void checkRegistration () {
   String desc = getDocumentBase().getHost();
   if (desc.length() > 0 && regKey.length() > 9) {
      final int k = regKey.length()-(6+3);
      final int l = regKey.length();
      hostKey = new byte[k];
      final int y = 7;
      final int w = 3;
      regKey.getBytes(1,k+1,hostKey,0);
      checkKey = new byte[l];
      regKey.getBytes(0,l,checkKey,0);
      int c;
      int d = k % y;
      int f = k % w;
      for (int i = 0; i < k; i++) {
         c = hostKey[i]; final int g = c + d;
         if (c >= 48 && c <= 57) {
            hostKey[i] = (byte) (g <= 57 ? g : g - 10);
         } else {
            if (c >= 65 && c <= 90) {
               hostKey[i] = (byte) (g <= 90 ? g : g - 26);
            } else {
               if (c >= 97 && c <= 122) {
                  hostKey[i] = (byte) (g <= 122 ? g : g - 26);
               } else {
                  if (c == 42) {
                     hostKey[i] = 45;
                  } else if (c == 45) {
                     hostKey[i] = 46;
                  }
               }
            }
         }
         d = (d + f) % y;
      }
      d = k % y;
      f = k % w;
      for (int u = 0; u < k; u++) {
          c = hostKey[u];
          int h2 = c - d;
          if (c >= 48 && c <= 57) {
             checkKey[u+1] = (byte)(h2 >= 48 ? h2:h2+10);
          } else if (c >= 65 && c <= 90) {
             checkKey[u+1] = (byte)(h2 >= 65 ? h2:h2+26);
          } else if (c >= 97 && c <= 122) {
             checkKey[u+1] = (byte)(h2 >= 97 ? h2:h2+26);
          } else if (c == 45) {
             checkKey[u+1] = 42;
          } else if (c == 46) {
             checkKey[u+1] = 45;
          }
          d = (d + f)%y;
       }
      byte h[];
      if (k > 4) {
         h = new byte[k-4];
         for (int i2 = 0; i2 < k-4; i2++)
            h[i2] = hostKey[i2+4];
      } else h = new byte[1];
      // A match also needs the document host to equal the mapped key text, either whole or without
      // its first four characters.
      if (checkKey[0] == checkKey[k>>1] && checkKey[k+1] == checkKey[1] &&
            checkKey[k+2] == checkKey[k>>1] && checkKey[k+3] == (byte) (97+d) &&
            checkKey[k+4] == 45 &&
            checkKey[k+5] == (byte) (122-f) && checkKey[k+6] == (byte) (110+d) &&
            checkKey[k+7] == checkKey[1] && checkKey[k+8] == checkKey[k] &&
            (desc.equalsIgnoreCase(new String(hostKey, 0)) ||
               desc.equalsIgnoreCase(new String(h, 0)) )) {
         registered = true;
      }
   }
   // homeUrl is built whether or not registration passed, because mouseDown uses it for
   // unregistered clicks.
   try {
      homeUrl = new URL("http://"+siteUrl);
   } catch(MalformedURLException e) {
      homeUrl = null;
   }
}

/**
 * Unregistered clicks open the home site in a new window; registered ones open the current image's
 * link, with its target when one was given, and do nothing when no link exists.
 */
public final boolean mouseDown (Event evt, int x, int y) {
   if (!registered) {
      getAppletContext().showDocument(homeUrl,"_blank");
   } else {
      if ((link[currentImage] != null)) {
         if (target[currentImage] != null) {
            getAppletContext().showDocument
                (link[currentImage],target[currentImage]);
         } else {
            getAppletContext().showDocument(link[currentImage]);
         }
      }
   }
   return true;
}

     /**
      * Counts consecutive overtextN parameters and then reads each text's colours, y position,
      * font, style, size, scroll type and speed; nothing is allocated when there are none. This
      * needs offscreenGraphics for the font metrics.
      */
     void readOverTexts () {
      
      int i = 0;
      
      for (;;) {
         ++i;
         if (getParameter("overtext" + i)== null) break;
      }
      
      i--;
      if ( i > 0) { 
      	hasOverText = true;
      	overTextCount = i;
      } else return;
      
      overText = new String[overTextCount];
      overTextColor = new Color[overTextCount];
      overTextShadowColor = new Color[overTextCount];
      overTextFont = new Font[overTextCount];
      overTextFontMetrics =  new FontMetrics[overTextCount];
      overTextType = new String[overTextCount];
      overTextSpeed = new int[overTextCount];
      overTextPosY = new int[overTextCount];

      for (int u = 0; u < overTextCount; u++) { 
      	overText[u] = getParameter("overtext" +
      			String.valueOf(u+1));
      	// leggere i colori:
        overTextColor[u] = parseColor("overtextcol"+
      			String.valueOf(u+1), Color.white);
      	overTextShadowColor[u] = parseColor("overtextcols" +
      			String.valueOf(u+1), Color.black);
      	// Other attributes:
        	
      	String prop = getParameter("overtexty" +
      				String.valueOf(u+1));
      	if (prop == null) {
      		overTextPosY[u] = 10;
      	} else {
      		// Integer.parseInt throws on text that is not a number, and that ends init;
      		// overTextSize is read the same way.
      		overTextPosY[u] = Integer.parseInt(prop);
      	}
      	
      	// Font name:
      	prop = getParameter("overTextFont" +
      				(String.valueOf(u+1)));
        	if (prop == null) {
        		prop = "Helvetica";
        	}
        	String swhich = getParameter("overTextStyle" +
      			(String.valueOf(u+1)));
        	int stype, fsize;
        	if (swhich == null) stype = Font.PLAIN;
        	else if (swhich.equalsIgnoreCase("PLAIN")) {
        		stype = Font.PLAIN;
        	} else if (swhich.equalsIgnoreCase("BOLD")) {
        		stype = Font.BOLD;
        	} else if (swhich.equalsIgnoreCase("ITALIC")) {
        		stype = Font.ITALIC;
        	} else if (swhich.equalsIgnoreCase("BOLD ITALIC")) {
        		stype = Font.BOLD|Font.ITALIC;
        	} else {
        		stype = Font.PLAIN;
        	}
        	swhich = getParameter("overTextSize" +
        			(String.valueOf(u+1)));
        	if (swhich == null) {
        		fsize = 24;
        	} else {
        		fsize = Integer.parseInt(swhich);
        	}
        	overTextFont[u] = new Font(prop,stype,fsize);
        	overTextFontMetrics[u] =
        		offscreenGraphics.getFontMetrics(overTextFont[u]);
        	overTextType[u] = getParameter("overTextType" +
      			String.valueOf(u+1));
      		if (overTextType[u] == null) {
      			overTextType[u] = "scrollleft";
      	     }
      		prop= getParameter("overtextspeed" +
	      			String.valueOf(u+1));
	        	if (prop == null) {
	        		overTextSpeed[u] = 2;
	        	} else {
	        		// Speeds outside 1..4 fall back to 2, as a missing value does.
	        		overTextSpeed[u] = Integer.valueOf(prop);
	        		if (overTextSpeed[u] < 1 ||
	        		    overTextSpeed[u] > 4) {
	        			overTextSpeed[u] = 2;
	        		}
	        	}
      	}
      	// Reached only when texts exist, so the first text is placed before paintFrame draws it.
      	resetOverText();
   }

   /**
    * Start positions sit at the edge of the bounds tested in drawOverText, so a new text is not
    * counted as finished at once: scrollup starts at height+textHeight and scrollright at
    * -textWidth. Horizontal texts sit at their y plus half and an eighth of the text height, so
    * height 16 adds 10.
    */
   void resetOverText() {
   	overTextWidth = overTextFontMetrics[overTextIndex].
   			stringWidth(overText[overTextIndex]);
   	overTextHeight = overTextFontMetrics[overTextIndex].getHeight();
   	if (overTextType[overTextIndex].equalsIgnoreCase("scrolldown")) {
   		overTextX = ((width-overTextWidth)>>1);
   		overTextY = 0;
   	} else if (overTextType[overTextIndex].equalsIgnoreCase("scrollup")) {
   		overTextX = ((width-overTextWidth)>>1);
   		overTextY = height+overTextHeight;
   	} else if (overTextType[overTextIndex].equalsIgnoreCase("scrollright")) {
   		overTextX = -overTextWidth;
   		overTextY = overTextPosY[overTextIndex]+
   		  (overTextHeight>>1)+(overTextHeight>>3);
   	} else {
   		overTextX = width;
   		overTextY = overTextPosY[overTextIndex]+
   		  (overTextHeight>>1)+(overTextHeight>>3);
   	}
   }
   
   /**
    * The shadow is drawn one pixel down and right before the text, and the text then moves by its
    * speed in its scroll direction; any type not named here scrolls left.
    */
   void drawOverText(Graphics g) {
      g.setFont(overTextFont[overTextIndex]);
      g.setColor(overTextShadowColor[overTextIndex]);
      g.drawString(overText[overTextIndex], overTextX+1, overTextY+1);
      g.setColor(overTextColor[overTextIndex]);
      g.drawString(overText[overTextIndex], overTextX, overTextY);
   	if (overTextType[overTextIndex].equalsIgnoreCase("scrolldown")) {
   		overTextY += overTextSpeed[overTextIndex];
   	} else if (overTextType[overTextIndex].equalsIgnoreCase("scrollup")) {
   		overTextY -= overTextSpeed[overTextIndex];
   	} else if (overTextType[overTextIndex].equalsIgnoreCase("scrollright")) {
   		overTextX += overTextSpeed[overTextIndex];
   	} else {
   		overTextX -= overTextSpeed[overTextIndex];
   	}
   	// Once the text has fully left the applet, the next text is chosen, wrapping to the first
   	// after the last, and placed again.
   	if (overTextY > height+overTextHeight ||
   	      overTextY < -overTextHeight ||
   	      overTextX > width || overTextX < -overTextWidth) {
   		overTextIndex++;
   		if (overTextIndex >= overTextCount) {
   			overTextIndex = 0;
   		}
   		resetOverText();
   	}
   }
   
/**
 * The image is optional; without OverImageX or OverImageY it is centred using the size reported
 * after loadImage's wait, and those values need width and height already set.
 */
void readOverImage () {
    	 String prop = getParameter("OverImage");
      if (prop != null) {
      	overImage = loadImage(prop, 0);
      }
      if (overImage != null) {
      	hasOverImage = true;
        	overImageWidth = overImage.getWidth(this);
        	overImageHeight = overImage.getHeight(this);
        	prop = getParameter("OverImageX");
        	if (prop == null) {
        		overImageX = (width>>1)-(overImageWidth>>1);
        	} else {
        		overImageX = Integer.valueOf(prop);
        	}
        	prop = getParameter("OverImageY");
        	if (prop == null) {
        		overImageY = (height>>1)-(overImageHeight>>1);
        	} else {
        		overImageY = Integer.valueOf(prop);
        	}
      }
   }

}
