/*
 * Builds the game's sounds once, on construction, into static Player fields: two AMR clips and a
 * MIDI track loaded from resources, plus eleven tone sequences played through the device tone
 * generator. After that, playSound picks one player by numeric id and starts it, while playBgm and
 * stopBgm start and rewind the MIDI player. The constructor has to run before any static call,
 * because those calls only read the fields it fills. Load failures are printed or ignored and may
 * leave a field null; a later start on that field then throws, and each play method catches and
 * prints the error.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

public final class SoundManager {
	/**
	 * These fields are static, so every play method reads the players set by the most recent
	 * construction.
	 */
	private static Player levelUpPlayer;
	private static Player landPlayer;
	private static Player rotatePlayer;
	private static Player openPlayer;
	private static Player closePlayer;
	private static Player gameOverPlayer;
	private static Player startPlayer;
	private static Player comboPlayer;
	private static Player clearPlayer;
	private static Player movePlayer;
	private static Player rollPlayer;
	private static Player longRunPlayer;
	private static Player timeWarningPlayer;
	private static Player bgmPlayer;
	public SoundManager() {
		try {
			// An IOException is printed, while a MediaException leaves the field unchanged without
			// a message.
			openPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/shutteropen.amr"), "audio/amr");
		} catch (MediaException e) {
		} catch (IOException e) {
			System.out.println("Can't find::GO");
		}
		try {
			closePlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/shutterclose.amr"), "audio/amr");
		} catch (MediaException e) {
		} catch (IOException e) {
			System.out.println("Can't find::GO");
		}
		// Each tone player is created on the device tone generator and realized before getControl,
		// because a Player hands out controls only once it is realized; the byte table is then
		// loaded as its tone sequence.
		byte[] seq0 = new byte[]{-2, 1, -3, 127, 72, 1, 76, 1, 81, 1, 79, 1, -1, 1, -8, 100};
		try {
			clearPlayer = Manager.createPlayer("device://tone");
			clearPlayer.realize();
			((ToneControl) clearPlayer.getControl("ToneControl")).setSequence(seq0);
		} catch (IOException e) {
		} catch (Exception e) {
		}
		byte[] seq1 = new byte[]{-2, 1, -3, 127, 71, 1, 67, 1, -8, 100};
		// Every failure here is swallowed, so a player may exist but carry no sequence if the
		// control lookup or setSequence fails.
		try {
			rotatePlayer = Manager.createPlayer("device://tone");
			rotatePlayer.realize();
			((ToneControl) rotatePlayer.getControl("ToneControl")).setSequence(seq1);
		} catch (IOException e) {
		} catch (Exception e) {
		}
		byte[] seq2 = new byte[]{-2, 1, -3, 127, 67, 1, -8, 100};
		try {
			movePlayer = Manager.createPlayer("device://tone");
			movePlayer.realize();
			((ToneControl) movePlayer.getControl("ToneControl")).setSequence(seq2);
		} catch (IOException e) {
		} catch (Exception e) {
		}
		byte[] seq3 = new byte[]{-2, 1, -3, 127, 65, 1, 60, 1, 67, 1, 71, 1, -8, 100};
		try {
			rollPlayer = Manager.createPlayer("device://tone");
			rollPlayer.realize();
			((ToneControl) rollPlayer.getControl("ToneControl")).setSequence(seq3);
		} catch (IOException e) {
		} catch (Exception e) {
		}
		byte[] seq4 = new byte[]{-2, 1, -3, 127, 63, 1, -8, 100};
		try {
			landPlayer = Manager.createPlayer("device://tone");
			landPlayer.realize();
			((ToneControl) landPlayer.getControl("ToneControl")).setSequence(seq4);
		} catch (IOException e) {
		} catch (Exception e) {
		}
		byte[] seq5 = new byte[]{-2, 1, -3, 40, 74, 4, 76, 2, 71, 4, 72, 2, 67, 6, -8, 100};
		try {
			gameOverPlayer = Manager.createPlayer("device://tone");
			gameOverPlayer.realize();
			((ToneControl) gameOverPlayer.getControl("ToneControl")).setSequence(seq5);
		} catch (IOException e) {
		} catch (Exception e) {
		}
		byte[] seq6 = new byte[]{-2, 1, -3, 127, 65, 1, 64, 1, 74, 3, 79, 3, 74, 2, 81, 3, 79, 3, 77, 3, -1, 3, -8, 100};
		try {
			levelUpPlayer = Manager.createPlayer("device://tone");
			levelUpPlayer.realize();
			((ToneControl) levelUpPlayer.getControl("ToneControl")).setSequence(seq6);
		} catch (IOException e) {
		} catch (Exception e) {
		}
		byte[] seq7 = new byte[]{-2, 1, -3, 127, 77, 1, 79, 1, 76, 1, 81, 1, 77, 1, 83, 1, 79, 1, 84, 1, 86, 3, -1, 1, -8, 100};
		try {
			comboPlayer = Manager.createPlayer("device://tone");
			comboPlayer.realize();
			((ToneControl) comboPlayer.getControl("ToneControl")).setSequence(seq7);
		} catch (IOException e) {
		} catch (Exception e) {
		}
		byte[] seq8 = new byte[]{-2, 1, -3, 127, 81, 1, 86, 1, 81, 1, 79, 1, 77, 1, 74, 1, -1, 1, 62, 1, -8, 100};
		try {
			startPlayer = Manager.createPlayer("device://tone");
			startPlayer.realize();
			((ToneControl) startPlayer.getControl("ToneControl")).setSequence(seq8);
		} catch (IOException e) {
		} catch (Exception e) {
		}
		byte[] seq9 = new byte[]{-2, 1, -3, 127, 67, 1, 69, 1, 64, 1, 72, 1, 60, 1, 74, 1, 69, 1, 67, 1, 69, 1, 64, 1, 72, 1, 74, 1, 69, 1, -8, 100};
		try {
			longRunPlayer = Manager.createPlayer("device://tone");
			longRunPlayer.realize();
			((ToneControl) longRunPlayer.getControl("ToneControl")).setSequence(seq9);
		} catch (IOException e) {
		} catch (Exception e) {
		}
		byte[] seq10 = new byte[]{-2, 1, -3, 127, 88, 1, 91, 1, 81, 1, 84, 1, -8, 100};
		try {
			timeWarningPlayer = Manager.createPlayer("device://tone");
			timeWarningPlayer.realize();
			((ToneControl) timeWarningPlayer.getControl("ToneControl")).setSequence(seq10);
		} catch (IOException e) {
		} catch (Exception e) {
		}
		try {
			// Unlike the tone players, this one is not realized here; start realizes and
			// prefetches it on first use.
			bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/dice.mid"), "audio/midi");
		} catch (MediaException e) {
		} catch (IOException e) {
			System.out.println("Can't find::dice.mid");
		}
		System.gc();
	}

	public static void playBgm() {
		// Calling start on a player that is already playing is ignored, so repeated calls do not
		// restart the music.
		try {
			bgmPlayer.start();
		} catch (Exception e) {
			System.out.println("Can't play::player_PLAY_BGM = " + e.getMessage());
		}
	}

	/**
	 * Stopping alone leaves the playback position where it was; the player is then realized, if it
	 * never started, and rewound, so the music starts again from the beginning.
	 */
	public static void stopBgm() {
		try {
			bgmPlayer.stop();
			// setMediaTime throws on an unrealized player, so realize has to come before it.
			bgmPlayer.realize();
			bgmPlayer.setMediaTime(0);
		} catch (Exception e) {
			System.out.println("Can't play::player_PLAY_BGM = " + e.getMessage());
		}
	}
	/**
	 * Maps each id to one fixed player and starts it: 1 level-up, 2 game over, 3 combo, 4 land, 5
	 * rotate, 6 clear, 7 open, 8 close, 9 start, 10 move, 11 roll, 12 long run, 13 time warning.
	 * Any other id plays nothing, and the id is returned through a byte cast either way, so 300
	 * returns 44.
	 */
	public static byte playSound(int soundId)
    {
        if (soundId == 1) {
            try {
				// Starting a player that is still playing is ignored, so a quick repeat of the
				// same id is dropped rather than restarted.
				levelUpPlayer.start();
			} catch (Exception e) {
				System.out.println("Can't play::PLAY_LEVELUP = " + e.getMessage());
			} 
        } else if (soundId == 9) {
        	try {
				startPlayer.start();
			} catch (Exception e) {
				System.out.println("Can't play::PLAY_START = " + e.getMessage());
			} 
        } else if (soundId == 3) {
            try {
				comboPlayer.start();
			} catch (Exception e) {
				System.out.println("Can't play::PLAY_COMBO = " + e.getMessage());
			} 
        } else if (soundId == 6) {
            try {
				clearPlayer.start();
			} catch (Exception e) {
				System.out.println("Can't play::PLAY_CLEAR = " + e.getMessage());
			} 
        } else if (soundId == 5) {
            try {
				rotatePlayer.start();
			} catch (Exception e) {
				System.out.println("Can't play::PLAY_ROTATE = " + e.getMessage());
			} 
        } else if (soundId == 4) {
            try {
				landPlayer.start();
			} catch (Exception e) {
				System.out.println("Can't play::PLAY_LAND = " + e.getMessage());
			} 
        } else if (soundId == 10) {
            try {
				movePlayer.start();
			} catch (Exception e) {
				System.out.println("Can't play::hori = " + e.getMessage());
			} 
        } else if (soundId == 11) {
            try {
				rollPlayer.start();
			} catch (Exception e) {
				System.out.println("Can't play::revoolve = " + e.getMessage());
			} 
        } else if (soundId == 12) {
            try {
				longRunPlayer.start();
			} catch (Exception e) {
				// Ids 11, 12 and 13 print the same label, so the message alone does not show which
				// one failed.
				System.out.println("Can't play::revoolve = " + e.getMessage());
			} 
        } else if (soundId == 13) {
            try {
				timeWarningPlayer.start();
			} catch (Exception e) {
				System.out.println("Can't play::revoolve = " + e.getMessage());
			} 
        } else if (soundId == 7) {
            try {
				openPlayer.start();
			} catch (Exception e) {
				System.out.println("Can't play::PLAY_OPEN_S = " + e.getMessage());
			} 
        } else if (soundId == 8) {
            try {
				closePlayer.start();
			} catch (Exception e) {
				System.out.println("Can't play::PLAY_CLOSE_S = " + e.getMessage());
			} 
        } else if (soundId == 2) {
            try {
				gameOverPlayer.start();
			} catch (Exception e) {
				System.out.println("Can't play::PLAY_GAMEOVER = " + e.getMessage());
			} 
        }
        return (byte) soundId;
    }

}
