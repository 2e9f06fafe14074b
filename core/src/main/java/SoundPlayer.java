/*
 * Plays one sound at a time from preloaded byte streams. queueSound stores an ID in pendingSound.
 * Each run call plays that sound once and resets pendingSound, or yields when nothing is pending.
 * GameCore.soundInfo holds two bytes per sound: a type and a priority. When a media call fails,
 * the player is dropped, garbage collection is requested and the error goes to Debug.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer extends Thread {		
	
	public static int pendingSound = -1;       
	public static int currentSound;
	public static Player player;
		
	public static GameCore game;
			
	public static ByteArrayInputStream[] soundData;
	
	public static void setSoundData(ByteArrayInputStream data[]) {				
		
		// Copies the array of references into a new array; the streams themselves are shared.
		soundData = new ByteArrayInputStream[data.length];			
				
		int dataLength = data.length;		
		
		for (int i = 0; i < dataLength; i++)
			soundData[i] = data[i];			
	}

	private static boolean isPlaying() {
		try { 			
			if (player == null) 
				return false;
			
			if (player.getState() == Player.STARTED)
                    return true;
            return false;
		} catch (Exception e) {
			player = null; 
			System.gc(); 
			Debug.recordError(e, "IsPlaying()"); 
			return false;			
		}
	}
	
	private void playSound(int soundID) {		
		
		if (soundData[soundID] == null)
			return;
		
		try {		
			// For example, ID 3 reads its type from index 6 and its priority from index 7.
			byte soundType = GameCore.soundInfo[(soundID << 1) + 0];			
			byte soundPriority = GameCore.soundInfo[(soundID << 1) + 1];
			
			// A new sound is skipped while another plays if its priority byte is greater. A lower
			// value wins, and an equal value interrupts.
			if (isPlaying() && (currentSound >= 0) && (soundPriority > GameCore.soundInfo[(currentSound << 1) + 1])) 
				return;					
			
			if (soundType > 0) { 				
				// Rewinds the stream so the sound plays from its start each time.
				soundData[soundID].reset();
			
				switch (soundType) {
				
					case 1:						
						// the same sound is resumed instead of recreated
						if ((soundID == currentSound) && (player != null)) {
							player.start();							
							return;	
						} else { 							
							stopSound();	
							player = Manager.createPlayer(soundData[soundID], GameCore.mimeTypes[1]);
						}		
						break;
					case 5:
						stopSound(); 						
						player = Manager.createPlayer(soundData[soundID], GameCore.mimeTypes[3]);
						break;
					default:
						player = null; 
						return;
				}				
				
				// currentSound is set only once a player exists. The player is then realized,
				// prefetched and set to play once.
				currentSound = soundID;				
				player.realize(); 
				player.prefetch(); 
				player.setLoopCount(1); 
				player.start();
			}		
		} catch (Exception e) { 
			player = null; 
			System.gc(); 			
			Debug.recordFormattedError(e, "Sound_Play(%d)", "", soundID); 
		}
	}
	
	public static void stopSound() {
		try {			
			if (player != null) {								
				// Setting -1 makes the priority check in playSound skip the comparison.
				currentSound = -1;
				player.close();
				player = null;
				System.gc();
			}
		} catch (Exception e) { 
			player = null;
			System.gc();
			Debug.recordError(e, "Sound_Stop()"); 			
		}
	}
	
	public static void queueSound(int soundID) {
		if (soundData[soundID] == null)
			return;		
		// This overwrites any earlier pending ID, so only the latest ID queued before run plays.
		pendingSound = soundID;
	}		
	
	public final void run() {
		
		try {	
			
			// Handles at most one pending sound per call.
			if (pendingSound != -1) {
				playSound(pendingSound);
				pendingSound = -1;	 			
			} else {			
				this.yield();
			}
		} catch (Exception e) {}
    }	
}
