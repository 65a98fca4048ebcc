/*
 * Runs a splash sequence on a full-screen canvas: a logo shown and hidden one quarter at a time,
 * then a title screen with a blinking message, and optionally a looping scroll of credit lines.
 * The owning midlet is expected to call update once per tick. Each call advances the frame
 * counters and state, then repaints and waits for paint through serviceRepaints, and returns 1
 * once the screen has finished. paint reads the same state, frame, phase and blink counter to
 * decide what to draw, and phase 0 means the background must be redrawn in full. A key press ends
 * the title or credits screen, and showCredits switches into the credits loop.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
	
	/**
	 * Screen states. update moves logo to title, keyPressed moves title or credits to finished,
	 * and showCredits enters credits.
	 */
	private static int stateLogo = 1;
	private static int stateTitle = 2;
	private static int stateCredits = 3;
	private static int stateFinished = 4;
	
	private DieManic midlet;
	private Image buffer = null;
	private Image logoImage;
	private Image titleImage;
	private Image logImage;
	private String message;
	private int foreColor;
	private int shadowColor;
	private int textX;
	private int textY;
	private int lineHeight;
	private int imageX;
	private int imageY;
	private int imageHalfWidth;
	private int imageHalfHeight;
	private int slideX;
	private int slideSpan;
	private int screenWidth;
	private int screenHeight;
	private boolean shown;
	private int state;
	/**
	 * Counts update calls within the current state; paint uses it to time each step of the logo
	 * and credits screens.
	 */
	private int frame;
	/**
	 * 0 makes the next paint redraw the whole background and then set it to 1; hideNotify and the
	 * state changes reset it to 0.
	 */
	private byte phase;
	/**
	 * Above 0 the title message is drawn, and at 0 or below it is erased, so the message blinks.
	 */
	private byte blinkCounter;
	private int fontHeight = 0;
	
	public Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public Font creditsFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	

		/**
		 * Top y of each of the seven credit lines, set by layoutCredits and moved up by
		 * scrollCredits.
		 */
		private int creditsY[] = new int[7];

						
		public SplashCanvas(DieManic midlet, int screenWidth, int screenHeight, String title, String message, int textX, int textY, int foreColor, int shadowColor) {
		setFullScreenMode(true);
				this.midlet = midlet;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.message = message;
		this.phase = 0;
		// The message keeps a bold medium font unless it is wider than the screen, in which case
		// it drops to small; the chosen font replaces plainFont for the title screen.
		Font messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		if (messageFont.stringWidth(this.message) > this.screenWidth) {
			messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		}
				// -1 asks for the message to be centred horizontally.
				if (textX == -1) 
		{
							textX = this.screenWidth/2;
					}
		this.textX = textX;
		// Height of the band that paint clears and redraws around the message, 5 pixels above
		// textY plus 5 below the text.
		this.lineHeight = messageFont.getHeight() + 10;
		this.plainFont = messageFont;
					fontHeight = creditsFont.getHeight();
		this.textY = textY;
		this.foreColor = foreColor;
		this.shadowColor = shadowColor;
		try {
			logoImage = Image.createImage("/image/itch.png");
		} catch (IOException e) {
			this.midlet.destroyApp(true);
		}
		try {
			titleImage = Image.createImage("/image/tit.png");
		} catch (IOException e) {
			this.midlet.destroyApp(true);
		}
		try {
			logImage = Image.createImage("/image/log.png");
		} catch (IOException e) {
			this.midlet.destroyApp(true); 
		}		
		// The clip window is half the logo in each direction and sits centred on screen. For
		// example, with a 128-wide screen and an 80-wide logo, the half width is 40 and imageX is
		// (128-40)/2 = 44.
		this.imageHalfWidth = this.logoImage.getWidth()/2;
		this.imageHalfHeight = this.logoImage.getHeight()/2;
		this.imageX = (this.screenWidth-this.imageHalfWidth)/2;
		this.imageY = (this.screenHeight-this.imageHalfHeight)/2;
		this.state = stateLogo;
		this.slideX = -80;
		this.slideSpan = 160;
	}
	
	
	/**
	 * Drops the canvas's references; paint returns at once while midlet is null.
	 */
	public final void release(){
		this.midlet = null;
		this.buffer = null;
		this.logoImage = null;
		this.message = null;
		System.gc();
	}
	
	/**
	 * Reuses logoImage for the credits picture; if loading fails, the previous image stays and the
	 * credits still run.
	 */
	public final void showCredits() {
		
		try {
			logoImage = Image.createImage("/image/credits.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		phase = 0;
		frame = 0;
		layoutCredits();
		state = stateCredits;
		
	}
	
	/**
	 * Places the first line at y 150, the bottom of the visible band, with groups spaced below it.
	 * With fontHeight 12 the lines land at 150, 202, 214, 256, 268, 310 and 322.
	 */
	private void layoutCredits() {
		
		creditsY[0] = 150;
		creditsY[1] = creditsY[0] + fontHeight + 40;
		creditsY[2] = creditsY[1] + fontHeight;
		creditsY[3] = creditsY[2] + fontHeight + 30;
		creditsY[4] = creditsY[3] + fontHeight;
		creditsY[5] = creditsY[4] + fontHeight + 30;
		creditsY[6] = creditsY[5] + fontHeight;
		
		
		
	}
	
	/**
	 * Moves every line up one pixel per call, so the spacing set by layoutCredits is kept.
	 */
	private void scrollCredits() {
		
	
			creditsY[0]--;
			creditsY[1]--;
			creditsY[2]--;
			creditsY[3]--;
			creditsY[4]--;
			creditsY[5]--;
			creditsY[6]--;
		
	
	}
		
	public final void showNotify() {
		// Only the first showing resets the frame, so later shows carry on the logo timing where
		// it stopped.
		if(!shown) {
			shown = true;
			this.frame = 0;
			this.phase = 0;
		}
		System.out.println("Acme Show");

	}
	
	public final void hideNotify() {
		
		// Forces the next paint to redraw the full background, since the screen may have been
		// covered while hidden.
		this.phase = 0;
		System.out.println("Acme Hide");
		
	}
	 	   	
   	public final void keyPressed(int keyCode) {
    	// Keys are ignored during the logo, so it always plays through.
    	if(state == stateTitle || state == stateCredits) {
			 state = stateFinished;
		 } 
   	}
  
	public final void paint(Graphics graphics) {
		Graphics canvasGraphics = graphics;
		if (this.midlet == null) {
			return;
		}
		
		// The credits branch draws straight to the screen and returns before any off-screen buffer
		// is used.
		if (this.state == stateCredits)
		{
			if (this.phase == 0)
			{
				canvasGraphics.setColor(0xFFFFFF);
				canvasGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				drawClippedImage(canvasGraphics, this.logoImage, 46, 10, 0, 0, 36, 50);
				this.phase = 1;
			}
			
								// Frames 0 and 1 only draw the background; the scroll band starts
								// after them, matching update, which starts scrolling then.
								if (this.frame > 1)
			{
				// The band from y 70 to 150 matches the bandTop and bandBottom limits given to
				// drawFadedText, so lines fade in and out at its edges.
				canvasGraphics.setClip(0, 70, 128, 80);
				canvasGraphics.setColor(0xFFFFFF);
				canvasGraphics.fillRect(0, 70, 128, 80);
		
				
								// Anchor 17 is TOP|HCENTER, so each line is centred on x 64.
								canvasGraphics.setFont(titleFont);
				drawFadedText(canvasGraphics, "DieManic", 64, creditsY[0], 17, 70, 150 - fontHeight, false);
				
				//Credits
				canvasGraphics.setFont(creditsFont);
				drawFadedText(canvasGraphics, "Developed by", 64, creditsY[1], 17, 70, 150 - fontHeight, false);
				drawFadedText(canvasGraphics, "Acme Studio Co", 64, creditsY[2], 17, 70, 150 - fontHeight, false);	
				
				//Support 
				drawFadedText(canvasGraphics, "Support available at", 64, creditsY[3], 17, 70, 150 - fontHeight, false);
				drawFadedText(canvasGraphics, "www.acme-studio.example", 64, creditsY[4], 17, 70, 150 - fontHeight, false);
				
				//Copyright
				drawFadedText(canvasGraphics, "copyright(c) 2005,", 64, creditsY[5], 17, 70, 150 - fontHeight, false);
				drawFadedText(canvasGraphics, "Acme Studio Co ", 64, creditsY[6], 17, 70, 150 - fontHeight, false);
				
				
				
			}
			return;
		}
	 	// Without native double buffering, drawing goes to one screen-sized off-screen image that
	 	// is created once and copied to the screen at the end of paint.
	 	if (!this.isDoubleBuffered()) {
			if (this.buffer == null) {
				this.buffer = Image.createImage(this.screenWidth, this.screenHeight);
			}
			canvasGraphics = this.buffer.getGraphics();			
		}			
		
				
		
		if (this.state == stateLogo) {
	
			if (this.phase == 0) {
				canvasGraphics.setColor(0xFFFFFF);
				// Offsetting by the translation makes the fill cover the whole canvas whatever
				// origin the graphics has.
				canvasGraphics.fillRect(-canvasGraphics.getTranslateX(), -canvasGraphics.getTranslateY(), getWidth(), getHeight());
				this.phase = 1;	
				
		}
										
				// Until frame 50 every draw is clipped to the centred quarter-sized window, so
				// each drawImage below shows one quarter of the logo.
				if (this.frame < 51) {
				
				canvasGraphics.setClip(imageX, imageY, imageHalfWidth, imageHalfHeight);											
				}
				if (this.frame == 10) {
				canvasGraphics.setColor(0xFFFFFF);
				canvasGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					
				// Anchor 20 is TOP|LEFT, so each offset by half the logo shows another quarter of it.
				canvasGraphics.drawImage(this.logoImage, imageX, imageY, 20);
				}
				else if (this.frame == 12) {
				canvasGraphics.drawImage(this.logoImage, imageX - imageHalfWidth, imageY, 20);
				}
				else if (this.frame == 14) {
				canvasGraphics.drawImage(this.logoImage, imageX, imageY - imageHalfHeight, 20);
				
				}
				else if (this.frame == 16) {
				canvasGraphics.drawImage(this.logoImage, imageX - imageHalfWidth, imageY - imageHalfHeight, 20);
							
				}
				else if (this.frame == 44) {
							
				canvasGraphics.drawImage(this.logoImage, imageX, imageY - imageHalfHeight, 20);
				}
				else if (this.frame == 46) {
								
				canvasGraphics.drawImage(this.logoImage, imageX - imageHalfWidth, imageY, 20);		
				}
				else if (this.frame == 48) {
					
				canvasGraphics.drawImage(this.logoImage, imageX, imageY , 20);		
				}
				else if (this.frame == 50) {
					canvasGraphics.setColor(0xFFFFFF);
					canvasGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
						
				}	
		
		}
		else
		if (this.state == stateTitle) {
			if (this.phase == 0) {
				// Phase 0 paints black, then the title picture's top 160 rows, the second picture
				// at (3, 15), and the title picture's rows 160 to 174 at y 145.
				canvasGraphics.setColor(0);
				canvasGraphics.fillRect(-canvasGraphics.getTranslateX(), -canvasGraphics.getTranslateY(), getWidth(), getHeight());
				drawClippedImage(canvasGraphics, this.titleImage, 0, 0, 0, 0, 128, 160);
				drawClippedImage(canvasGraphics, this.logImage, 3, 15, 0, 0, 122, 68 );
				drawClippedImage(canvasGraphics, this.titleImage, 0, 145, 0, 160, 128, 15 );
				this.phase = 1;
					
			}
			if (this.blinkCounter > 0) {
				canvasGraphics.setFont(this.plainFont);
				canvasGraphics.setColor(this.shadowColor);
				canvasGraphics.drawString(this.message, this.textX + 1, this.textY + 1, 17);
				canvasGraphics.setColor(this.foreColor);
				canvasGraphics.drawString(this.message, this.textX, this.textY, 17);
				// After 16 shown frames the counter becomes -8, so update needs eight more calls
				// before it passes 0 and the message shows again.
				if (this.blinkCounter > 15) {
					this.blinkCounter =- 8;
				}
			}
			else {
				// Erases the message by redrawing only the title picture's pixels under the
				// message band.
				canvasGraphics.setClip(0, this.textY - 5, this.screenWidth, this.lineHeight);
				canvasGraphics.drawImage(this.titleImage, 0, 0, 20);
			}
		}
  
		// Copies the finished off-screen image to the real screen.
		if (this.isDoubleBuffered() == false && this.buffer != null) {
			graphics.drawImage(this.buffer, 0, 0, 20);
		}

		
   }
	
	/**
	 * Copies the width x height region at (srcX, srcY) of img to (x, y), then restores the
	 * full-screen clip. A null image draws nothing.
	 */
	private void drawClippedImage(Graphics g, Image img, int x, int y, int srcX, int srcY, int width, int height) {
		if (img == null) {
			return;
		}
		g.setClip(x, y, width, height);
		// Offsetting the draw by the source corner puts pixel (srcX, srcY) at (x, y), and the clip
		// trims the rest.
		g.drawImage(img, x - srcX, y - srcY, 20);
		// The clip is reset so later drawing on the same graphics is not trimmed.
		g.setClip(0, 0, getWidth(), getHeight());
	}
			
	
	/**
	 * Picks a shade from where y sits in the band. Lines at or above bandTop are not drawn. Lines
	 * within 6 pixels of either edge are lighter, and lines below bandBottom get the faintest
	 * shade. For example, with bandTop 70, y 73 gets shade 2.
	 */
	private static void drawFadedText(Graphics g, String text, int x, int y, int anchor, int bandTop, int bandBottom, boolean forceBlack) {
	        // Shade 0, meaning y at or above bandTop, draws nothing.
	        int shade = 0;
	{
	            if (y <= bandBottom) {
	                if (y > bandBottom - 2) {
	                    shade = 2;
	                } else if (y > bandBottom - 4) {
	                    shade = 3;
	                } else if (y > bandBottom - 6) {
	                    shade = 4;
	                } else if (y > bandTop + 8) {
	                    shade = 5;
	                } else if (y > bandTop + 6) {
	                    shade = 4;
	                } else if (y > bandTop + 4) {
	                    shade = 3;
	                } else if (y > bandTop + 2) {
	                    shade = 2;
	                } else if (y > bandTop) {
	                    shade = 1;
	                }
	            } else {
	                shade = 1;
	            }
	        }
	        // Shades 1 to 4 draw a grey copy one pixel down and right as a shadow, then the text
	        // over it in a paler colour.
	        if (shade == 1) {
	            g.setColor(0xF3F3F3);
	            g.drawString(text, x + 1, y + 1, anchor);
	            g.setColor(0xFAFAF7);
	        } else if (shade == 2) {
	            g.setColor(0xDBDBDB);
	            g.drawString(text, x + 1, y + 1, anchor);
	            g.setColor(0xF1F1E6);
	        } else if (shade == 3) {
	            g.setColor(0xBEBEBE);
	            g.drawString(text, x + 1, y + 1, anchor);
	            g.setColor(0xE7E7D3);
	        } else if (shade == 4) {
	            g.setColor(0x9A9A9A);
	            g.drawString(text, x + 1, y + 1, anchor);
	            g.setColor(0xDDDDBE);
	        } else if (shade >= 5) {
	            // forceBlack draws plain black text with no shadow.
	            if (forceBlack) {
	                g.setColor(0);
	            } else {
	                g.setColor(0x404040);
	                g.drawString(text, x + 1, y + 1, anchor);
	                g.setColor(0xCCCC99);
	            }
	        } else {
	            return;
	        }
	        g.drawString(text, x, y, anchor);
	    }
	
	
	
	/**
	 * Returns 1 once the screen has finished and 0 otherwise. State changes made here take effect
	 * in the paint forced below.
	 */
	public final int update() {

		if (this.state == stateFinished) {
			return 1;
		}
		if (this.state == stateCredits)
		{
			
			this.frame++;
						
			if (this.frame > 1)
			{
				scrollCredits();
				// Once the last line has scrolled wholly above the band top at 70, the layout
				// restarts. With fontHeight 12, the last line goes from 322 to below 58 after 265
				// scroll steps.
				if (creditsY[creditsY.length - 1] < 70 - fontHeight)
				{
					layoutCredits();
				}
			}
		}
		else	
		if (this.state == stateLogo)
		{
			this.frame++;
			// The logo state counts past frame 49, so case 1 is frame 50 and case 13 is frame 62.
			if (this.frame > 49) {
				switch (this.frame - 49) {
				case 1:
					// The sound plays once, on frame 50, and only when the midlet reports sound
					// on.
					if (midlet.isSoundOn()) {
						SoundManager.playSound(8);		
									}
					// Four steps of 16 take slideX from -80 to -16 and slideSpan from 160 to 96,
					// and case 5 then snaps them to 0 and 80.
					this.slideX += 16;
					this.slideSpan -= 16;
					break;
				case 2:
					this.slideX += 16;
					this.slideSpan -= 16; 
					break;
				case 3:
					this.slideX += 16;
					this.slideSpan -= 16;
					break;
				case 4:
					this.slideX += 16;
					this.slideSpan -= 16;
					break;
				case 5:
					this.slideX = 0;
					this.slideSpan = 80;
					break;
				case 6:
					this.phase = 2;
					this.slideX -= 5;
					this.slideSpan += 5;
					break;
				case 7:
					this.phase = 2;
					this.slideX -= 5;
					this.slideSpan += 5;
					break;
				// Cases 6 to 11 take slideX down by 10 and back up by 9, and case 12 snaps both
				// values again.
				case 8:
					this.slideX += 3;
					this.slideSpan -= 3;
					break;
				case 9:
					this.slideX += 2;
					this.slideSpan -= 2;
					break;
				case 10:
					this.slideX += 2;
					this.slideSpan -= 2;
					break;
				case 11:
					this.slideX += 2;
					this.slideSpan -= 2;
					break;
				case 12:
					this.slideX = 0;
					this.slideSpan = 80;
					break;
				case 13:
					// Resetting frame and phase makes the title screen start with its full phase-0
					// draw.
					this.midlet.startMusic(false);
					this.state = stateTitle;
					this.frame = 0;
					this.phase = 0;
					break;
				default :
					break;			}
			}} else {
			// Only the title state reaches here, so the blink counter advances once per update.
			this.blinkCounter++;
		}
		
		
		repaint();
		// Waits for the repaint to finish, so the next update sees the phase that paint has set.
		serviceRepaints();





		return 0;
	}
	
	
}
