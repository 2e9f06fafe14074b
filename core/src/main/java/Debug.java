/*
 * Keeps the first reported error (an exception plus a message) and draws debug readouts: free
 * memory and the stored error in a toggleable overlay, plus a counter. The drawing methods and
 * clearError return at once while the constant enabled is false. recordError ignores that flag, so
 * errors are still stored. In drawOverlay, key-state bit 0x80000 toggles the overlay and bit 1
 * clears the stored error.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Debug {

	private static boolean overlayVisible = false;
	private static boolean counterVisible = true;
	private static final boolean enabled = false;	
	
	private static Exception lastException;
	private static String lastMessage;
	
	/**
	 * Replaces each %d with the next int in decimal and each %h with it in hex. For example,
	 * "Sound_Play(%d)" with {3} gives "Sound_Play(3)". Once the args run out, any further % is
	 * copied literally, as is a % in the last position.
	 */
	private static final String formatMessage(String message, int[] args) {
		StringBuffer sb = new StringBuffer();
		int nextArg = 0;
		int messageLength = message.length();
		
		for (int i = 0; i < messageLength; i++) {
			
			if (((i < messageLength - 1) && (message.charAt(i) == '%')) && nextArg < args.length) {
				if (message.charAt(i + 1) == 'd') { 
					sb.append(args[nextArg]);
					nextArg++; 
					i++;
					continue; 
				} else if (message.charAt(i + 1) == 'h') {	 
					sb.append(Integer.toHexString(args[nextArg])); 
					nextArg++;	
					i++;
					continue; 
				}				
			} 

			sb.append(message.charAt(i));				
		}
		
		return sb.toString();		
	}

	/**
	 * Only the first error is kept; later calls are dropped until clearError empties both fields.
	 */
	public static final void recordError(Exception e, String message) {		
		
		if (lastException == null) {
			lastException = e;
			lastMessage = message;			
		}					
	}

	public static final void recordErrorWithSuffix(Exception e, String message, String arg) {
		recordError(e, message + arg);
	}
	
	/**
	 * The suffix is appended after formatting, so any % inside arg is never expanded.
	 */
	public static final void recordFormattedError(Exception e, String message, String arg, int anotherArg) {		
		int[] args = { anotherArg };
		recordError(e, formatMessage(message, args) + arg);
	}    
    
	public static final void clearError() {
		// With enabled false this returns early, so the first recorded error is never cleared.
		if (!enabled)
			return;		
		lastException = null;
		lastMessage = null;
	}
	
	public static final void drawOverlay(Graphics g, int keyState) {

		if (!enabled)
			return;
		
		// The toggle runs before the visibility check, so the key can both show and hide the
		// overlay.
		if ((keyState & 0x80000) != 0)
			overlayVisible = !overlayVisible;
			
		if (!overlayVisible) 
			return;
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setClip(0, 0, 208, 208);
		
		long memoryK = Runtime.getRuntime().freeMemory() / 1024;

		g.setColor(0x000000);
		g.fillRect(0, 18, 30, 18);	

		g.setColor(0xff8000);
		g.drawString("" + memoryK + "K", 0, 19, Graphics.LEFT | Graphics.TOP);
		
		if ((lastMessage != null) || (lastException != null)) {
			g.setColor(0xff0000);	
			// The message is drawn left-aligned at x=5, and the exception is right-aligned at
			// x=203 on the line below.
			g.drawString(lastMessage, 5, 54, Graphics.LEFT | Graphics.TOP);
			g.drawString("[" + lastException + "]", 203, 72, Graphics.RIGHT | Graphics.TOP);
		}
		
		// handle clearing error			
		if ((keyState & 1) != 0)
			clearError();
	}

	public static final void drawCounter(Graphics g, int counter) {

		if (!enabled)
			return;
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setClip(0, 0, 208, 208);		
					
		if (counterVisible) {
			g.setColor(0x000000);
			g.fillRect(100, 18, 30, 18);	
			g.setColor(0xff8000);
			g.drawString("" + counter, 100, 19, Graphics.LEFT | Graphics.TOP);
		}		
	}
}
